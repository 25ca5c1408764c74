package com.torvitec.pyramids;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host. Starts the stand-in servers, launches the
 * manifest's launcher activity through the app's Application and saves a screenshot of it as
 * target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		App.servers();
		Activity launcher = App.launch(null);
		assertNotNull(launcher);
		App.screenshot(launcher, "target/start.png");
		System.out.println("Started " + launcher.getClass().getName() + "; screenshot: target/start.png");
	}
}
