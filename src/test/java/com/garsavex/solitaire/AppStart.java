package com.garsavex.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does and follows the activities it opens. */
public final class AppStart {

	private AppStart() {
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper as time passes until done holds (work on other threads), at most 10 s. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
			if (System.nanoTime() > end)
				throw new AssertionError("still waiting after 10 s");
			idle(5);
		}
	}

	/** The launcher activity, from the intent a launcher (or a notification) gives. */
	public static SplashscreenActivity splash(Intent intent) {
		return Robolectric.buildActivity(SplashscreenActivity.class, intent).setup().get();
	}

	/** Splash, then the lobby it opens after its second. */
	public static LobbyActivity lobby() {
		SplashscreenActivity splash = splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		idle(1000);
		return next(splash, LobbyActivity.class);
	}

	/** Starts the activity that {@code from} asked for last, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(from, type).get();
	}

	/** As {@link #next}, keeping the activity's controller for its later lifecycle. */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle(100);
		return controller;
	}
}
