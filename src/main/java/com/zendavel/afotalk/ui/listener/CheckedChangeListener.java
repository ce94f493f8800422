/*
 * Binds a fixed list position to a checked-change listener, so one callback can serve many
 * compound buttons and tell which row changed.
 */
package com.zendavel.afotalk.ui.listener;

import android.widget.CompoundButton;

/**
 * Forwards checked-state changes to a callback together with the item position.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final CheckedChangeCallback callback;
	final int position;

	public CheckedChangeListener(final CheckedChangeCallback callback, final int position) {

		this.callback = callback;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(
			final CompoundButton buttonView,
			final boolean isChecked) {

		// Reports the position given at construction, so a reused view needs a new listener to
		// report its new row.
		callback.onItemChecked(position, buttonView, isChecked);
	}

	public interface CheckedChangeCallback {

		void onItemChecked(
				final int position,
				final CompoundButton buttonView,
				final boolean isChecked);
	}
}
