package com.lorrarel.ppa;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Makes the metronome's tones and streams them to an AudioTrack as mono 16-bit PCM.
 */
public class AudioGenerator {

	private final int sampleRate;
	private AudioTrack audioTrack;

	public AudioGenerator(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	// That many samples, from -1 to 1, of a sine at frequency Hz played at sampleRate samples a second
	public double[] getSineWave(int samples, int sampleRate, double frequency)
	{
		double[] wave = new double[samples];
		for (int i = 0; i < samples; i++)
			wave[i] = Math.sin(2 * Math.PI * frequency * i / sampleRate);
		return wave;
	}

	public void createPlayer()
	{
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	// Each sample becomes a little-endian 16-bit value; write blocks while the track's buffer is full.
	public void writeSound(double[] samples)
	{
		byte[] pcm = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++)
		{
			short value = (short) (samples[i] * Short.MAX_VALUE);
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
		}
		audioTrack.write(pcm, 0, pcm.length);
	}

	public void destroyAudioTrack()
	{
		// The service can be stopped before its worker thread has made the track.
		if (audioTrack != null)
		{
			audioTrack.stop();
			audioTrack.release();
		}
	}
}
