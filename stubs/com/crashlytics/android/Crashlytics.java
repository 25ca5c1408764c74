// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: it
// accepts what it is given and drops it.
package com.crashlytics.android;

public class Crashlytics {
	public static void setUserIdentifier(String identifier) {
	}

	public static void setUserName(String name) {
	}

	public static void setUserEmail(String email) {
	}

	public static void log(String msg) {
	}

	public static void setString(String key, String value) {
	}
}
