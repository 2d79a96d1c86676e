/*
 * start returns the main menu's controller after the splash has finished. The splash field holds
 * that splash activity for later checks.
 */
package com.garrovex.tarot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of the start: launches EnterTarot as Android would, brings up the splash screen
 * that it starts, waits for the background initialisation to end and resumes the main menu.
 */
final class AppStart {
	static SplashScreenActivity splash;

	static ActivityController<EnterTarot> start() throws InterruptedException {
		ActivityController<EnterTarot> main = Robolectric.buildActivity(EnterTarot.class).setup();
		// EnterTarot only records the splash intent, so the test builds that activity from it.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		Tarot tarot = (Tarot) main.get().getApplication();
		// Checks isStopSplash every 10 ms for up to 60 seconds; the loop ends at the deadline even
		// if the flag never turns true.
		long end = System.currentTimeMillis() + 60000;
		while (!tarot.isStopSplash() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Running the main looper delivers what the start posted before the menu is paused and
		// resumed.
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().resume();
		return main;
	}
}
