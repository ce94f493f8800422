/*
 * Value object holding an id, an action and an x/y position, and compared, hashed and printed by
 * all four fields.
 */
package com.zendavel.afotalk.remotedesktop.model;

public final class RemoteDesktopParameter {

	private final int paramId;
	private final int action;
	private int xPos;
	private int yPos;

	public RemoteDesktopParameter(
			final int paramId,
			final int action,
			final int xPos,
			final int yPos) {

		this.paramId = paramId;
		this.action = action;
		this.xPos = xPos;
		this.yPos = yPos;
	}

	public int getId() {
		return paramId;
	}

	public int getAction() {
		return action;
	}

	public int getXPos() {
		return xPos;
	}

	public int getYPos() {
		return yPos;
	}

	@Override
	public boolean equals(
			final Object o) {

		if (this == o) {

			return true;
		}

		// The instanceof check also rejects null, so equals(null) returns false.
		if (!(o instanceof RemoteDesktopParameter)) {

			return false;
		}

		final RemoteDesktopParameter that = (RemoteDesktopParameter) o;

		return paramId == that.paramId &&
				action == that.action &&
				xPos == that.xPos &&
				yPos == that.yPos;
	}

	@Override
	public int hashCode() {

		// Folds the four fields with the multiplier 31, wrapping silently on overflow; for example
		// id 1, action 2, x 3, y 4 gives ((1*31+2)*31+3)*31+4 = 31810.
		int result = paramId;
		result = 31 * result + action;
		result = 31 * result + xPos;
		result = 31 * result + yPos;

		return result;
	}

	@Override
	public String toString() {

		return "RemoteDesktopParameter(id=" + paramId + ", action=" + action + ", xPos=" + xPos + ", yPos=" + yPos + ")";
	}
}
