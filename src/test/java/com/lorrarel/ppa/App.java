package com.lorrarel.ppa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host's part in tests: starts the app as the launcher does and follows its intents. */
final class App {

	private App() {}

	/** Launches the launcher activity with the launcher's intent and lets its background load finish. */
	static ActivityController<MainActivity> start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		long end = System.currentTimeMillis() + 20000;
		while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Starts the activity that from last asked for, with the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	static void result(Activity from, Activity to) {
		org.robolectric.shadows.ShadowActivity done = shadowOf(from);
		shadowOf(to).receiveResult(done.getResultIntent() == null ? from.getIntent() : done.getResultIntent(),
				done.getResultCode(), done.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view under root whose text is text. */
	static View text(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	static void click(Activity activity, String text) {
		text(activity.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
