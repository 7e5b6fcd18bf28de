/*
 * Two checks on the metronome. The practice screen's checkbox, +/- buttons, bpm field and
 * lifecycle start and stop the Metronome service with an int "bpm" extra. The service itself
 * writes mono PCM ticks to an AudioTrack. ShadowApplication keeps queues of started and stopped
 * service intents, and startedBpm drains them one pair at a time.
 */
package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

	/**
	 * Each tempo change is expected to queue one start and one stop of Metronome. Reading both
	 * here keeps the two queues in step. The result is the "bpm" extra, or 0 if it is absent.
	 */
	private static int startedBpm(ShadowApplication app) {
		Intent started = app.getNextStartedService();
		assertEquals(Metronome.class.getName(), started.getComponent().getClassName());
		assertEquals(Metronome.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		return started.getIntExtra("bpm", 0);
	}

	@Test
	public void checkboxStartsTheServiceAtTheTempoAndTempoChangesRestartIt() {
		MainActivity main = App.start().get();
		App.click(main, "Start practice");
		ActivityController<PracticeActivity> screen = Robolectric.buildActivity(PracticeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		PracticeActivity practice = screen.get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Clears services started earlier, so the queues hold only the metronome's.
		app.clearStartedServices();
		App.click(practice, "Metronome");
		// The default is 120. Two "-" presses queue 120 and then 119, and the queues return them
		// in that order.
		assertEquals(120, startedBpm(app));
		App.click(practice, "+");
		assertEquals(121, startedBpm(app));
		App.click(practice, "-");
		App.click(practice, "-");
		assertEquals(120, startedBpm(app));
		assertEquals(119, startedBpm(app));
		App.enter(practice, R.id.bpmInput, "1");
		assertEquals(1, startedBpm(app));
		// At 1 bpm, "-" restarts at 1 and never goes lower.
		App.click(practice, "-");
		assertEquals(1, startedBpm(app));
		App.enter(practice, R.id.bpmInput, "90");
		assertEquals(90, startedBpm(app));
		// leaving the screen stops the metronome and coming back starts it again
		screen.pause().stop();
		assertEquals(Metronome.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		screen.restart().resume();
		assertEquals(90, startedBpm(app));
		// A non-numeric tempo starts nothing and stays in the field as typed.
		App.enter(practice, R.id.bpmInput, "fast");
		assertNull(app.getNextStartedService());
		assertEquals("fast", ((EditText) practice.findViewById(R.id.bpmInput)).getText().toString());
		// Unchecking queues a stop and no start.
		App.click(practice, "Metronome");
		assertNull(app.getNextStartedService());
		assertEquals(Metronome.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serviceWritesATickAtEveryBeatUntilStopped() throws Exception {
		int bpm = 96;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Copies every buffer written to any AudioTrack. It is synchronized because the worker
		// thread writes while the test thread reads.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
			synchronized (written) { written.write(data, 0, data.length); }
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Metronome.class).putExtra("bpm", bpm);
		ServiceController<Metronome> service = Robolectric.buildService(Metronome.class, intent).create();
		// onHandleIntent keeps writing beats until the service is destroyed, so it runs on its own
		// thread.
		Thread worker = new Thread(() -> service.get().onHandleIntent(intent));
		worker.start();
		// Waits up to 20 s for 3 seconds of audio at the 8000 samples a second assumed here. At 2
		// bytes a sample that is 48000 bytes.
		long end = System.currentTimeMillis() + 20000;
		while (written.size() < 2 * 8000 * 3 && System.currentTimeMillis() < end) Thread.sleep(10);
		// Destroying the service must end the write loop: the worker has to finish within the
		// join's 10 s.
		service.destroy();
		worker.join(10000);
		ShadowAudioTrack.removeAudioDataListener(listener);
		assertFalse(worker.isAlive());

		byte[] pcm;
		synchronized (written) { pcm = written.toByteArray(); }
		assertTrue(pcm.length >= 2 * 8000 * 3);
		// At 96 bpm a beat is 8000 * 60 / 96 = 5000 samples. Windows start at 0, 5000, 10000 and
		// 15000; the next window would end at 25000, past 24000.
		int beat = 8000 * 60 / bpm;
		for (int start = 0; start + beat <= 8000 * 3; start += beat) {
			int loudest = 0;
			for (int i = start; i < start + beat; i++) {
				// Rebuilds the little-endian signed sample. The low byte is masked to 0..255, and
				// the high byte keeps its sign through the shift.
				int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
				// The first 1000 samples of a beat are the tick and must peak above 30000. Every
				// later sample in the beat must be exactly 0.
				if (i - start < 1000) loudest = Math.max(loudest, Math.abs(sample));
				else assertEquals("silence at " + i, 0, sample);
			}
			assertTrue("tick at " + start, loudest > 30000);
		}
	}
}
