/*
 * Process-wide static flags; PlayerService reads isAppOpen when a track ends.
 */
package com.pelvivio.utils;

public class AppFlags {
    public static boolean isLoginEnabled;
    public static boolean isLoggedIn;
    public static boolean isAppOpen;
}
