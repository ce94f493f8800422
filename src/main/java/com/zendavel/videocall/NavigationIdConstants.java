/*
 * One named int constant; ViewIdConstants holds a different value under this name.
 */
package com.zendavel.videocall;

public final class NavigationIdConstants {
    public static final int calling_navigation_graph = 2131689472;
}
