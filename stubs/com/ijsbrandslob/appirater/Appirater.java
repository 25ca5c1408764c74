// Stand-in for Appirater (com.ijsbrandslob.appirater.Appirater, the "rate this app" prompt), which no
// registry serves: it takes the foreground notice and never prompts.
package com.ijsbrandslob.appirater;

import android.content.Context;

public class Appirater {
	public Appirater(Context context) {
	}

	public void appEnteredForeground(boolean canPromptForRating) {
	}
}
