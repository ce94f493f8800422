/*
 * Abstract base for data tracks that holds only a name for subclasses.
 */
package com.zendavel.rtc.room;

public abstract class DataTrack {
	protected String name;
}
