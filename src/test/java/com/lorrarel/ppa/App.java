package com.lorrarel.ppa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part in tests: starts the app as the launcher does and follows its intents. */
final class App {

	private App() {}

	/**
	 * Launches the launcher activity with the launcher's intent, then lets its background load
	 * run to its end, as it does on a device once the screen is up.
	 */
	static ActivityController<MainActivity> start() {
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		background.forEach(Runnable::run);
		idle();
		return main;
	}

	/** The app started again on the same files: a new LorraRel, then the launcher activity. */
	static ActivityController<MainActivity> restart() {
		((LorraRel) RuntimeEnvironment.getApplication()).onCreate();
		return start();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from last asked to start, with the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	static void result(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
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

	/** The row of list that shows text. */
	static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/** Taps the group row that shows text, as a user expands it. */
	static void expand(ExpandableListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Types text into a field and presses the keyboard's action key. */
	static void enter(Activity activity, int field, String text) {
		EditText edit = (EditText) activity.findViewById(field);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void click(Activity activity, String text) {
		text(activity.getWindow().getDecorView(), text).performClick();
		idle();
	}
}
