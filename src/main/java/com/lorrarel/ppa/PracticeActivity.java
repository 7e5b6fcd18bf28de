/*
 * Runs a timed practice session over the repertoire items checked in LorraRel.pieces, showing one
 * item at a time with its clocks, mastery percentages, notes and four rating buttons. onCreate
 * collects the checked pieces, builds a shuffled schedule, picks a first item and starts a
 * one-second CountDownTimer whose ticks advance the item and session clocks and may chime or move
 * on. Moves go either as a ring through the shuffled schedule or in tree order through pieces,
 * sections and subsections, and can skip items not below the forgotten cutoff. Every successful
 * move ends in refreshGUI, which resets the item clock and rebuilds the rating buttons; a rating
 * logs mastery and then moves on, while a separate Metronome service follows the checkbox and BPM.
 */
package com.lorrarel.ppa;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PracticeActivity extends Activity {
  /**
   * Quality weights for the four rating buttons, passed unchanged to getHypotheticalDays for the
   * labels and to updateMasteryWithPractice when a rating is logged.
   */
  protected static final double Q_POOR = 1.0;
  protected static final double Q_OK = 2.0;
  protected static final double Q_GOOD = 4.0;
  protected static final double Q_GREAT = 7.0;
  public static final String TEXT_LOGGED = "Practice logged";
  /**
   * Set by the notes TextWatcher on any change; the next tick or item move copies the text into
   * currentItem and clears it.
   */
  private boolean notesEdited = false;
  private EditText notesView;
  /**
   * Index into the tips string array for automatic notes; wraps to 0 after the last tip.
   */
  private int autoNotesIndex = 0;
  private boolean paused = false;
  /**
   * Item and session clocks, all in whole seconds; targets come from currentItem.getTimer() and
   * the timerMinutes extra.
   */
  private int curItemTargetTime;
  private int curItemCurTime;
  private int targetTime;
  private int curTime;
  private int bpm = 120;
  private TextView totalTimeView;
  private TextView itemTimeView;
  private TextView composerView;
  private TextView pieceNameView;
  private TextView sectionNameView;
  private TextView subsectionNameView;
  private ImageButton nextButton;
  private ImageButton prevButton;
  private TextView itemTimeLabel;
  private TextView curMasteryTextView;
  private TextView lastMasteryTextView;
  private TextView bestMasteryTextView;
  private EditText bpmInput;
  private CheckBox metronomeCheckBox;
  private CheckBox shuffleBox;
  private CheckBox forgottenBox;
  /**
   * Mastery percentage from preferences; with forgottenBox checked, moves accept only items whose
   * current progress is strictly below it.
   */
  private int forgottenCutoff;
  private ProgressBar masteryBar;
  private Button hardButton;
  private Button okButton;
  private Button goodButton;
  private Button greatButton;
  private CountDownTimer cdTimer;
  /**
   * Wall-clock milliseconds at onStop, used by onRestart to credit the time spent away.
   */
  private long stoppedTime;
  
  public List<RepertoireItem> selectedPieces;
  /**
   * Shuffled post-order list of all checked items, walked as a ring in shuffle mode.
   */
  public List<RepertoireItem> practiceSchedule;
  public List<RepertoireItem> practicedSoFar;
  public RepertoireItem currentItem;
  /**
   * Position of currentItem in practiceSchedule while shuffling, kept in range by wrapping in both
   * directions.
   */
  public int currentScheduleIndex;
  private Chronometer globalChron;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeping the screen on is the default when the preference is unset.
    if(LorraRel.actualPrefs.getBoolean(getResources().getString(R.string.pref_key_wake_lock), true)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    selectedPieces = new ArrayList<>();
    practicedSoFar = new ArrayList<>();
    practiceSchedule = new ArrayList<>();
    int timerMinutes = getIntent().getIntExtra("timerMinutes", 30);
    // The default of 30 minutes gives a target of 1800 seconds.
    targetTime = timerMinutes * 60;

    populateSelectedPieces(selectedPieces);
    // Finishes before setContentView, so no view is bound and no timer starts when nothing is
    // checked.
    if(selectedPieces.size()==0){
      Toast t = Toast.makeText(this, "No pieces selected", Toast.LENGTH_SHORT);
      t.show();
      finish();
      return;
    }

    setContentView(R.layout.fragment_practice);

    // Must run before the checkbox reads below, which use the fields it binds.
    setupGUI();
    
    // This also shuffles selectedPieces in place, so ordered mode starts on a random piece and
    // walks the pieces in that random order.
    scheduleInterleavedPractice();
    
    currentScheduleIndex = 0;
    if(!shuffleBox.isChecked())
      currentItem = selectedPieces.get(0);
    else
      currentItem = practiceSchedule.get(currentScheduleIndex);
    
    // The initial skip fires only above the cutoff, while moveToNextPracticeItem then looks for an
    // item strictly below it; if none qualifies, this item stays and a toast is shown.
    if(forgottenBox.isChecked() && currentItem.getProgress(RepertoireItem.CURRENT)>forgottenCutoff)
      moveToNextPracticeItem();
    
    // Runs after setupGUI because it reads metronomeCheckBox.
    initializeMetronome();

    paused = false;
    // The chronometer is hidden, and its tick listener follows the same steps as onCountdownTick.
    globalChron = (Chronometer) findViewById(R.id.chronometer1);
    globalChron.setVisibility(View.GONE);
    globalChron.setBase(0);
    globalChron.setOnChronometerTickListener(new OnChronometerTickListener() {
      @Override
      public void onChronometerTick(Chronometer chronometer) {
        if(notesEdited){
          currentItem.setNotes(notesView.getText().toString());
          notesEdited=false;
        }
        if(paused) return;
        curItemCurTime += 1;
        curItemTargetTime = currentItem.getTimer();
        setCurrentItemTimeView();
        if((curItemCurTime==curItemTargetTime || curTime==targetTime)&& 
            LorraRel.actualPrefs.getBoolean(
                getResources().getString(R.string.pref_chime), false)){
          MediaPlayer mp = MediaPlayer.create(PracticeActivity.this, R.raw.chime);
          mp.start();
        }
        if(curItemCurTime == curItemTargetTime && 
            LorraRel.actualPrefs.getBoolean(
                getResources().getString(R.string.pref_auto_next), false)){
          moveToNextPracticeItem();
        }
        else{
          if(curItemCurTime >= curItemTargetTime){
            itemTimeView.setTextColor(getResources().getColor(R.color.gold));
            itemTimeLabel.setTextColor(getResources().getColor(R.color.gold));
          }
          curTime += 1;
          setGlobalTimeView();
          if(curTime>targetTime)
            totalTimeView.setTextColor(getResources().getColor(R.color.gold));
        }
      }
    }

        );
    // refreshGUI at the end of onCreate zeroes the item clock again for the first item.
    curTime = 0;
    curItemCurTime = 0;
    // runs for at least a day, longer if the session target is longer
    cdTimer = new CountDownTimer(Math.max(targetTime*1000,
        DateUtils.DAY_IN_MILLIS), 1000) {

      public void onTick(long millisUntilFinished) {
        onCountdownTick();
      }

      public void onFinish() {
      }
    };

    cdTimer.start();
    refreshGUI();
  }

  /**
   * Called once a second by cdTimer. Notes are saved even while paused, and only then does a
   * paused session stop here. Chime and auto-advance fire only on the tick where a count equals
   * its target exactly, so a clock that jumps past it in onRestart does not trigger them. When
   * auto-advance moves on, the session clock skips that tick. Example: a 300-second item target
   * turns the item clock gold at tick 300, and it stays gold as counting continues.
   */
  public void onCountdownTick() {
    
    if(notesEdited){
      currentItem.setNotes(notesView.getText().toString());
      notesEdited=false;
    }
    if(paused) return;
    curItemCurTime++;
    // Read again on every tick instead of being cached from refreshGUI.
    curItemTargetTime = currentItem.getTimer();
    setCurrentItemTimeView();
    if((curItemCurTime==curItemTargetTime || curTime==targetTime)&& LorraRel.actualPrefs.getBoolean(getResources().getString(R.string.pref_chime), false)){
      MediaPlayer mp = MediaPlayer.create(PracticeActivity.this, R.raw.chime);
      // Each chime gets its own player, which releases itself once playback completes.
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
        public void onCompletion(MediaPlayer player){ player.release(); }
      });
      mp.start();
    }
    if(curItemCurTime == curItemTargetTime && LorraRel.actualPrefs.getBoolean(getResources().getString(R.string.pref_auto_next), false)){
      moveToNextPracticeItem();
    }
    else{
      if(curItemCurTime >= curItemTargetTime){
        itemTimeView.setTextColor(getResources().getColor(R.color.gold));
        itemTimeLabel.setTextColor(getResources().getColor(R.color.gold));
        
      }
      curTime += 1;
      setGlobalTimeView();
      // Strictly greater: with an 1800-second target the session clock turns gold from 1801
      // onward.
      if(curTime>targetTime){
        totalTimeView.setTextColor(getResources().getColor(R.color.gold));
      }
    }
  }

  /**
   * Tapping either time view calls this, and onRestart skips crediting elapsed time while paused.
   */
  public void pauseTimers(){
    paused = !paused;
  }
  
  public void incrementBPM(View view){
    bpm++;
    bpmInput.setText(String.valueOf(bpm));
    initializeMetronome();
  }
  
  public void decrementBPM(View view){
    bpm--;
    // Clamped so decrementing from 1 stays at 1.
    if(bpm<=0) bpm=1;
    bpmInput.setText(String.valueOf(bpm));
    initializeMetronome();
  }
  
  /**
   * Always stops the service first, so a running metronome restarts with the new bpm extra; it
   * starts again only when the box is checked.
   */
  private void initializeMetronome() {
    Intent intent = new Intent(this, Metronome.class);
    stopService(intent);
    if(metronomeCheckBox.isChecked()){
      intent.putExtra("bpm", bpm);
      startService(intent);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // No ticks arrive while stopped; onRestart credits the gap instead.
    cdTimer.cancel();
    stoppedTime = System.currentTimeMillis();
    
    Intent intent = new Intent(this, Metronome.class);
    stopService(intent);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    // Whole seconds away, e.g. 95400 ms gives 95, added to both clocks unless paused.
    int elapsedTime = (int) ((System.currentTimeMillis()-stoppedTime)/1000);
    if(!paused){
      curItemCurTime += elapsedTime;
      curTime += elapsedTime;
    }
    // CountDownTimer.start restarts the countdown from its full length.
    cdTimer.start();
    // onStop stopped the metronome; it plays again if its box is still checked.
    initializeMetronome();
  }

  /**
   * Converts seconds to m:ss, padding only the seconds: 125 gives "2:05" and 3600 gives "60:00",
   * since minutes never roll into hours.
   */
  public static String getMinutesColonSecondsString(int time) {
    String secondString = String.valueOf(time % 60);
    if(secondString.length() == 1)
      secondString = "0" + secondString;
    String minuteString = String.valueOf(time / 60);
    return minuteString + ":" + secondString;
  }
  
  public void setCurrentItemTimeView() {
    String itemTimerString = "Current selection: " + getMinutesColonSecondsString(curItemCurTime) + " / " + getMinutesColonSecondsString(curItemTargetTime);
    itemTimeView.setText(itemTimerString);
  } 
  
  public void setGlobalTimeView() {
  String globalTimerString = "Practice session: " + getMinutesColonSecondsString(curTime) + " / " + getMinutesColonSecondsString(targetTime);
  totalTimeView.setText(globalTimerString);
  }
  
  /**
   * Called after every change of currentItem. Restores default colours, zeroes the item clock,
   * fills names, percentages and notes, and sets up the manual seek bar and rating buttons.
   */
  public void refreshGUI(){
    totalTimeView.setTextColor(getResources().getColor(R.color.date_color));
    itemTimeView.setTextColor(getResources().getColor(R.color.date_color));
    itemTimeLabel.setTextColor(getResources().getColor(R.color.date_color));
    curItemCurTime = 0;
    curItemTargetTime = currentItem.getTimer();
    setCurrentItemTimeView();
    setGlobalTimeView();
    composerView.setText(currentItem.getComposer());
    pieceNameView.setText(currentItem.getPiece().getName());
    // Pieces show the placeholder; sections and subsections show their section name.
    if(currentItem.getLevel()>=RepertoireItem.LEVEL_SECTION)
      sectionNameView.setText(currentItem.getSection().getName());
    else
      sectionNameView.setText("(All selections)");
    if(currentItem.getLevel()==RepertoireItem.LEVEL_SUBSECTION)
      subsectionNameView.setText(currentItem.getName());
    else
      subsectionNameView.setText("(All subselections)");
    curMasteryTextView.setText(String.valueOf(currentItem.getProgress(RepertoireItem.CURRENT)) + "%");
    lastMasteryTextView.setText(String.valueOf(currentItem.getProgress(RepertoireItem.LAST)) + "%");
    bestMasteryTextView.setText(String.valueOf(currentItem.getProgress(RepertoireItem.BEST)) + "%");
    String notes = currentItem.getNotes();
    // Empty notes get an automatic tip when the preference is on, which is its default; the tip is
    // only displayed and is stored only if the user then edits it.
    if(notes.length()==0 && LorraRel.actualPrefs.getBoolean(getResources().getString(R.string.pref_auto_notes), true))
      notes = getNextTip();
    notesView.setText(notes);
    // setText fires the TextWatcher, so the flag is cleared here to keep loaded notes or a tip
    // from being saved as an edit.
    notesEdited=false;
    
    int currentProgress = currentItem.getProgress(RepertoireItem.CURRENT);
    int lastProgress = currentItem.getProgress(RepertoireItem.LAST);
    // The primary bar shows current mastery, the secondary shows last mastery.
    masteryBar.setProgress(currentProgress);
    masteryBar.setSecondaryProgress(lastProgress);
    // The listener is replaced on every refresh; moving the seek bar relabels the manual text and
    // rebuilds the rating buttons for the chosen percentage.
    manualSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
      
      public void onStopTrackingTouch(SeekBar seekBar){} 
      public void onStartTrackingTouch(SeekBar seekBar){}
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        manualButton.setText("New mastery: " + String.valueOf(manualSeekBar.getProgress()) + "%");
        setButtons(progress);
      }
    });
    // Starts at the last mastery; the listener above may already rebuild the buttons here, and the
    // call below builds them again with the same value.
    manualSeekBar.setProgress(currentItem.getProgress(RepertoireItem.LAST));
    manualButton.setText("New mastery: " + String.valueOf(manualSeekBar.getProgress()) + "%");
    manualSeekBar.setSecondaryProgress(currentItem.getProgress(RepertoireItem.LAST));
    
    //review info
    setButtons(lastProgress);
  }

  /**
   * Each call replaces all four listeners, which log the progress shown when the labels were built.
   */
  private void setButtons(final int hypProgress){
    // Each label shows the interval getHypotheticalDays predicts for that quality from
    // hypProgress.
    hardButton.setText("Hard\n(" + daysToString(currentItem.getHypotheticalDays(hypProgress, PracticeActivity.Q_POOR)) + ")");
    hardButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        logPracticeAndContinue(hypProgress, PracticeActivity.Q_POOR);
      }
    });
    okButton.setText("OK\n(" + daysToString(currentItem.getHypotheticalDays(hypProgress, PracticeActivity.Q_OK)) + ")");
    okButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        logPracticeAndContinue(hypProgress, PracticeActivity.Q_OK);
      }
    });
    goodButton.setText("Good\n(" + daysToString(currentItem.getHypotheticalDays(hypProgress, PracticeActivity.Q_GOOD)) + ")");
    goodButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        logPracticeAndContinue(hypProgress, PracticeActivity.Q_GOOD);
      }
    });
    greatButton.setText("Great!\n(" + daysToString(currentItem.getHypotheticalDays(hypProgress, PracticeActivity.Q_GREAT)) + ")");
    greatButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        logPracticeAndContinue(hypProgress, PracticeActivity.Q_GREAT);
      }
    });
  }
  
  /**
   * Logs the rating with the seconds spent on this item, then moves on; if no other item
   * qualifies, the move only shows a toast, so the item stays and its clock keeps running from the
   * logged value.
   */
  protected void logPracticeAndContinue(int hypProgress, double q) {
    currentItem.updateMasteryWithPractice(hypProgress, curItemCurTime, q);
    Toast t = Toast.makeText(PracticeActivity.this, TEXT_LOGGED, Toast.LENGTH_SHORT);
    t.show();
    moveToNextPracticeItem();
  }

  /**
   * Chooses the next item by shuffle ring or tree order, honouring the forgotten filter, and calls
   * refreshGUI only when a different item was found.
   */
  public void moveToNextPracticeItem(){
    // Notes typed since the last tick go to the item they were typed for.
    if(notesEdited) currentItem.setNotes(notesView.getText().toString());
    boolean success = false;
    RepertoireItem prospect = null;
    // prospect starts null so the first pass skips the stop check; meeting currentItem again means
    // a full lap found nothing, e.g. with 3 items at index 2 it tries 0, 1, then 2.
    if(shuffleBox.isChecked()){
      while(!success){
        if(prospect==currentItem){
          Toast t = Toast.makeText(PracticeActivity.this, "Nothing else to practice!", Toast.LENGTH_SHORT);
          t.show();
          return;
        }
        currentScheduleIndex++;
        if(currentScheduleIndex>=practiceSchedule.size())
          currentScheduleIndex -= practiceSchedule.size();
        prospect = practiceSchedule.get(currentScheduleIndex);
        if(forgottenBox.isChecked()){
          if(prospect.getProgress(RepertoireItem.CURRENT)<forgottenCutoff) success=true;
        }
        else{ success=true; }
      }
      currentItem = prospect;
      refreshGUI();
    }
    else{
      // getOrderedPracticeItem reads currentItem, so currentItem is advanced on every try; past
      // the last item it wraps to the first selected piece. Reaching oldItem again ends the search
      // with a toast and leaves currentItem back on oldItem.
      RepertoireItem oldItem = currentItem;
      while(!success){
        prospect = getOrderedPracticeItem(true);
        if(prospect!=null)
          currentItem = prospect;
        else
          currentItem = selectedPieces.get(0);
        if(currentItem==oldItem){
          Toast t = Toast.makeText(PracticeActivity.this, "Nothing else to practice!", Toast.LENGTH_SHORT);
          t.show();
          return;
        }
        if(forgottenBox.isChecked()){
          if(currentItem.getProgress(RepertoireItem.CURRENT)<forgottenCutoff) success=true;
        }
        else{ success=true; }
      }
      refreshGUI();
    }
  }

  /**
   * Inside the last 240 seconds of the target (from 1561 seconds of an 1800-second session)
   * returns the peak-end tip without advancing the index; otherwise returns the next tip in
   * rotation.
   */
  private String getNextTip() {
    String[] tips = getResources().getStringArray(R.array.tips);
    String ret = "";
    if(curTime>targetTime-240)//last 4 minutes!
      ret = getResources().getString(R.string.peak_end_tip);
    else{
      ret = tips[autoNotesIndex];
      autoNotesIndex++;
      if(autoNotesIndex>=tips.length) autoNotesIndex = 0;
    }
    return ret;
  }

  /**
   * 1 gives "1 day"; every other count, 0 included, is plural.
   */
  public String daysToString(int nDays){
    String days = String.valueOf(nDays) + " days";
    if(nDays == 1) days = String.valueOf(nDays) + " day";
    return days;
  }
  
  /**
   * Binds view fields and listeners; must run after setContentView and before any code that reads
   * the checkboxes or time views.
   */
  public void setupGUI(){
    totalTimeView = (TextView) findViewById(R.id.totalTimeView);
    itemTimeView = (TextView) findViewById(R.id.itemTimeView);
    totalTimeView.setClickable(true);
    itemTimeView.setClickable(true);
    totalTimeView.setOnClickListener(new OnClickListener(){
      public void onClick(View view){
        pauseTimers();
      }
    });
    itemTimeView.setOnClickListener(new OnClickListener(){
      public void onClick(View view){
        pauseTimers();
      }
    });
    composerView = (TextView) findViewById(R.id.composerView);
    pieceNameView = (TextView) findViewById(R.id.pieceNameView);
    sectionNameView = (TextView) findViewById(R.id.sectionNameView);
    subsectionNameView = (TextView) findViewById(R.id.subsectionNameView);
    itemTimeLabel = (TextView) findViewById(R.id.textView7);
    curMasteryTextView = (TextView) findViewById(R.id.curMasteryTextView);
    lastMasteryTextView = (TextView) findViewById(R.id.lastMasteryTextView);
    bestMasteryTextView = (TextView) findViewById(R.id.bestMasteryTextView);
    
    shuffleBox = (CheckBox) findViewById(R.id.shuffleBox);
    shuffleBox.setTextColor(getResources().getColor(R.color.date_color));
    
    String cutoffString = LorraRel.actualPrefs.getString(getResources().getString(R.string.pref_key_forgotten_cutoff), "80");
    // An empty or non-numeric preference falls back to 80.
    if (cutoffString.length() == 0) cutoffString = "80";
    forgottenCutoff = LorraRel.intOr(cutoffString, 80);
    forgottenBox = (CheckBox) findViewById(R.id.forgottenBox);
    // A cutoff of 80 gives the label "Below 80% only".
    forgottenBox.setText("Below " + String.valueOf(forgottenCutoff) + "% only");
    forgottenBox.setTextColor(getResources().getColor(R.color.date_color));
    
    notesView = (EditText) findViewById(R.id.notesView);
    notesView.addTextChangedListener(new TextWatcher(){

      @Override
      public void afterTextChanged(Editable arg0){
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after){
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count){
        notesEdited=true;
      }
    });
    metronomeCheckBox = (CheckBox) findViewById(R.id.metronomeCheckBox);
    // Checking or unchecking starts or stops the service through initializeMetronome.
    metronomeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        initializeMetronome();
      }
    });
    
    bpmInput = (EditText) findViewById(R.id.bpmInput);
    // Parses the text as the new bpm on an editor action; non-numeric text leaves bpm and the
    // metronome unchanged. Returning false lets the default editor action run as well.
    bpmInput.setOnEditorActionListener(new OnEditorActionListener(){
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event){//Enter press listener
        try {
          bpm = Integer.parseInt(v.getText().toString());
        } catch (NumberFormatException e) {
          return false;
        }
        initializeMetronome();
        return false;
      }
    });
    masteryBar = (ProgressBar) findViewById(R.id.masteryBar);
    prevButton = (ImageButton) findViewById(R.id.prevButton);
    prevButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        // Shuffle mode steps backwards cyclically. As going forward, the forgotten filter accepts
        // only items strictly below the cutoff. If the walk returns to the old item it shows a
        // toast, and refreshGUI still resets the item timer. Notes typed since the last tick are
        // saved first.
        if(notesEdited) currentItem.setNotes(notesView.getText().toString());
        if(shuffleBox.isChecked()){
          boolean success = false;
          RepertoireItem oldItem = currentItem;
          while(!success){
            currentScheduleIndex--;
            if(currentScheduleIndex<0)
              currentScheduleIndex += practiceSchedule.size();
            currentItem = practiceSchedule.get(currentScheduleIndex);
            if(currentItem==oldItem){
              Toast t = Toast.makeText(PracticeActivity.this, "Nothing else to practice!", Toast.LENGTH_SHORT);
              t.show();
              break;
            }
            if(forgottenBox.isChecked()){
              if(currentItem.getProgress(RepertoireItem.CURRENT)<forgottenCutoff) success=true;
            }
            else{ success=true; }
          }
          refreshGUI();
        }
        else{
          // Ordered mode takes the item before currentItem in tree order; at the first item this
          // is null and nothing changes, so there is no backwards wrap.
          RepertoireItem prev = getOrderedPracticeItem(false);
          if(prev!=null){
            currentItem = prev;
            refreshGUI();
          }
        }
      }
    });
    nextButton = (ImageButton) findViewById(R.id.nextButton);
    nextButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v){
        moveToNextPracticeItem();
      }
    });
    hardButton = (Button) findViewById(R.id.hardButton);
    okButton = (Button) findViewById(R.id.okButton);
    goodButton = (Button) findViewById(R.id.goodButton);
    greatButton = (Button) findViewById(R.id.greatButton);
    manualButton = (TextView) findViewById(R.id.manualButton);
    manualSeekBar = (SeekBar) findViewById(R.id.manualSeekBar);
  }
  
  /**
   * Appends each top-level piece whose checked flag is set, keeping the order of LorraRel.pieces;
   * sections and subsections are reached later through children.
   */
  public static void populateSelectedPieces(List<RepertoireItem> sel) {
    for(int i = 0;i<LorraRel.pieces.size();i++){
      RepertoireItem piece = LorraRel.pieces.get(i);
      if(piece.getChecked())
        sel.add(piece);
    }
  }
  
  /**
   * Pre-order walk over checked items: each piece, then its checked sections, each followed by its
   * checked subsections. next returns the item after currentItem, otherwise the item before it;
   * null when there is none. Example: piece P with sections A (holding a1) and B gives P, A, a1,
   * B; from a1, next gives B and previous gives A.
   */
  public RepertoireItem getOrderedPracticeItem(boolean next){//pass in false for previous mode
    boolean found = false;
    RepertoireItem prev = null;
    for(int i = 0;i<selectedPieces .size();i++){
      RepertoireItem item = selectedPieces.get(i);
      // Once currentItem has been matched, the very next visited item is returned.
      if(found) return item;
      if(item == currentItem){
        found = true;
        if(!next) return prev;
      }
      prev = item;
      for(int j = 0;j<item.children.size();j++){
        RepertoireItem section = item.children.get(j);
        if(section.getChecked()){
          if(found) return section;
          if(section == currentItem){
            found = true;
            if(!next) return prev;
          }
          prev = section;
          for(int k = 0;k<section.children.size();k++){
            RepertoireItem subsection = section.children.get(k);
            if(subsection.getChecked()){
              if(found) return subsection;
              if(subsection == currentItem){
                found = true;
                if(!next) return prev;
              }
              prev = subsection;
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Builds a post-order schedule: for each piece, its checked sections, each preceded by its
   * checked subsections, then the piece itself, with siblings shuffled. Example: P with section S
   * holding a and b may give b, a, S, P. Only copies of the children lists are shuffled, so the
   * tree order used by getOrderedPracticeItem stays as it was.
   */
  public void scheduleInterleavedPractice(){
    //completely randomly shuffles items, but groups prerequisites together
    Collections.shuffle(selectedPieces);
    for(int i = 0;i<selectedPieces.size();i++){
      RepertoireItem piece = selectedPieces.get(i);
      List<RepertoireItem> children;
      if(piece.children!=null){
        children = new ArrayList<>(piece.children);
        Collections.shuffle(children);
        for(int j = 0;j<children.size();j++){
          RepertoireItem section = children.get(j);
          if(section.getChecked()){
            List<RepertoireItem> grandchildren;
            if(section.children!=null){
              grandchildren = new ArrayList<>(section.children);
              Collections.shuffle(grandchildren);
              for(int k = 0;k<grandchildren.size();k++){
                RepertoireItem subsection = grandchildren.get(k);
                if(subsection.getChecked())
                  practiceSchedule.add(subsection);
              }
            }
            practiceSchedule.add(section);
          }
        }
      }
      // Added without a check because selectedPieces holds only checked pieces.
      practiceSchedule.add(piece);
    }
  }
  
  /**
   * Returns the schedule entry at the current index without moving it.
   */
  public RepertoireItem getNextInterleavedPracticeItem(){
    return practiceSchedule.get(currentScheduleIndex);
  }
  
/**
 * Manual mastery label and seek bar, bound in setupGUI and reset by each refreshGUI.
 */
private TextView manualButton;
private SeekBar manualSeekBar;
}
