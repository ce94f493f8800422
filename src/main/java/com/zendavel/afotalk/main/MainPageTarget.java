/*
 * Lists three page targets as constants: MAIN, NO_AFOBOT and BACK.
 */
package com.zendavel.afotalk.main;

public enum MainPageTarget {
	MAIN,
	NO_AFOBOT,
	BACK,
}
