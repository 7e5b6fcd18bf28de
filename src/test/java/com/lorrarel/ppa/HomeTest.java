package com.lorrarel.ppa;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void firstStartAddsTheExamplePieceAndPreviewsIt() {
		MainActivity main = App.start().get();
		assertEquals("Currently selected:\nMozart: [Example] Piano Sonata No. 14 in C minor, K. 457: I. Molto allegro\n",
				((TextView) main.findViewById(R.id.previewView)).getText().toString());
	}
}
