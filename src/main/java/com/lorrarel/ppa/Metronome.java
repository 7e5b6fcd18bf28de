/*
 * Plays a repeating click on the IntentService worker: onHandleIntent creates the player, reads
 * bpm and calls play, which fills 8000-sample buffers and writes each one until stop clears play,
 * as onDestroy does.
 */
package com.lorrarel.ppa;

import android.app.IntentService;
import android.content.Intent;

public class Metronome extends IntentService
{
	private double tockFrequency;
	private double tickFrequency;
	private double bpm;
	private int beat;
	private int silence;
	private int noteValue;
	private final int tick=1000;
	
	// volatile, since stop() clears it on the main thread while play() loops on the worker
	private volatile boolean play = true;
	
	private AudioGenerator audioGenerator;
	
	public Metronome()
	{
		super("Metronome");
		audioGenerator = new AudioGenerator(8000);
	}
	
	public void calcSilence(){
		// Samples of silence after each 1000-sample click; at 120 bpm, 0.5*8000-1000 gives 3000,
		// so one beat spans 4000 samples.
		silence = (int)(((60/bpm)*8000)-tick);
	}
	
	public void play()
	{
		calcSilence();
		
		double[] tockSound = audioGenerator.getSineWave(tick, 8000, tockFrequency);
		double[] tickSound = audioGenerator.getSineWave(tick, 8000, tickFrequency);
		double[] sound = new double[8000];
		int tickCount = 0;
		int silentCount = 0;
		// These counters carry over between buffers, so a single beat may straddle two writes.
		int beatCount = 0;
		
		do {
			for (int i = 0; i < sound.length && play; i++){
				if (tickCount < tick){
					if (beatCount == 0){
						sound[i] = tickSound[tickCount];
					}else{
						sound[i] = tockSound[tickCount];
					}
					tickCount++;
				}else{
					sound[i] = 0;
					silentCount++;
					if (silentCount >= silence){
						tickCount = 0;
						silentCount = 0;
						beatCount++;
						// beatCount cycles from 0 to beat-1, and only beat 0 takes tickSound.
						if (beatCount > (beat - 1)){
							beatCount = 0;
						}
					}
				}
			}
			audioGenerator.writeSound(sound);
		} while (play);
	}
	
	public void stop()
	{
		play = false;
		audioGenerator.destroyAudioTrack();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		audioGenerator.createPlayer();
		bpm = intent.getIntExtra("bpm", 120);
		beat = 4;
		tockFrequency = 440;
		tickFrequency = 440;
		play();
	}
	
	@Override
    public void onDestroy()
	{
        super.onDestroy();
        stop();
    }
}
