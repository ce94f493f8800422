/*
 * Enumerates four connection states: connecting, connected, failed and disconnected.
 */
package com.zendavel.afotalk.remotedesktop.model;

public enum RemoteDesktopState {
	CONNECTING,
	CONNECTED,
	FAILED,
	DISCONNECTED
}
