package org.slf4j.impl;

/**
 * Stand-in for the maker's Android slf4j logger adapter: holds the settings the app sets at start.
 * Logging itself goes through the served slf4j binding (slf4j-simple).
 */
public class HandroidLoggerAdapter {
	/** Whether debug messages are logged. */
	public static boolean DEBUG = false;
	/** The Android API level the app runs on. */
	public static int ANDROID_API_LEVEL = 0;
	/** The name the log lines are tagged with. */
	public static String APP_NAME = "";
}
