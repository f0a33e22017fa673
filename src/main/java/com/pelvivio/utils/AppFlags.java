package com.pelvivio.utils;

public class AppFlags {
    // Sign-in is not part of this program: nothing sets the first two.
    public static boolean isLoginEnabled;
    public static boolean isLoggedIn;
    public static boolean isAppOpen;
}
