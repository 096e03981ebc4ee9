package com.qualevik;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app's MAIN/LAUNCHER activity under Robolectric against the stand-ins,
 * follows the screens it opens by itself, then prints what the screen shows and writes a PNG of it.
 * Run with: mvn -q test-compile exec:java
 */
public class Launch {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {

		@Test
		public void start() throws Exception {
			standin.StandIns.start();
			Activity screen = Host.launch();
			for (Activity next = Host.next(screen); next != null; next = Host.next(screen)) {
				screen = next;
			}
			System.out.println("Screen: " + screen.getClass().getName());
			for (String text : Host.texts(screen)) {
				System.out.println("  " + text);
			}
			File png = new File("target/screen.png");
			Host.screenshot(screen, png);
			System.out.println("Picture: " + png.getAbsolutePath());
		}
	}
}
