package com.lorrarel.ppa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Edits one subsection. Values arrive as intent extras and are written back into the same intent,
 * which is returned with EDIT_FINALIZED.
 */
public class EditSubsectionActivity extends Activity {
	
	public Intent intent;
	public EditText subsectionNameInput;
	public EditText notesInput;
	public EditText masteryProgressInput;
	public EditText masteryScoreInput;
	public EditText masteryTargetInput;
	public EditText decayRateInput;
	public EditText easeInput;
	public EditText suggestedTimeInput;
	public CheckBox learningCheckBox;
	public CheckBox deleteCheckBox;
	public SeekBar masterySeekInput;
	
	/**
	 * progress is mastery as a rounded whole percentage of target. Each listener recomputes the
	 * other values from the one field that was edited.
	 */
	public int mastery = 50;
	public int target = 100;
	public int progress = 50;
	
	public static final int EDIT_FINALIZED = 1;
	
	@Override 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        setContentView(R.layout.fragment_edit_subsection);
        
        ((TextView) findViewById(R.id.countView)).setText(String.valueOf(intent.getIntExtra("practiceCount",0)) + " practice sessions logged");
        ((TextView) findViewById(R.id.timeView)).setText(intent.getStringExtra("totalTimeString") + " practice time logged");
        ((TextView) findViewById(R.id.titleView)).setText(intent.getStringExtra("pieceName"));
        ((TextView) findViewById(R.id.composerView)).setText(intent.getStringExtra("composer"));
        ((TextView) findViewById(R.id.sectionNameView)).setText(intent.getStringExtra("sectionName"));
        
        subsectionNameInput = ((EditText) findViewById(R.id.subsectionNameInput));
        subsectionNameInput.setText(intent.getStringExtra("name"));
        
        // mastery, target, mastery % of target
        mastery = (int) Math.round(intent.getDoubleExtra("mastery", 0));
        target = (int) Math.round(intent.getDoubleExtra("target", RepertoireItem.DEFAULT_TARGET));
        // For example, mastery 30 with target 120 gives progress 25.
        progress = (int) Math.round(((double)mastery)*100/target);
        
        // Mastery % input (editable percentage of target)
	    InputFilter[] FilterArray = new InputFilter[1];
	    // The percentage field takes at most three characters: a filter also cuts set text, and a
	    // score at its target shows 100.
	    FilterArray[0] = new InputFilter.LengthFilter(3);
	    masteryProgressInput = ((EditText) findViewById(R.id.masteryNumInput));
	    masteryProgressInput.setFilters(FilterArray);
	    masteryProgressInput.setText(String.valueOf(progress));
	    
	    // Suggested time in minutes
	    suggestedTimeInput = ((EditText) findViewById(R.id.suggestedTimeInput));
	    // practiceTimer is in seconds and is shown in whole minutes, with integer division
	    // truncating: 1200 gives 20 and 90 gives 1. finalizeEdit multiplies by 60 again.
	    suggestedTimeInput.setText(String.valueOf(intent.getIntExtra("practiceTimer", 1200)/60));
	    
	    // Daily decay rate in percent (0 for no decay)
	    decayRateInput = ((EditText) findViewById(R.id.decayFactorInput));
	    // decayFactor is shown as the percent lost per day, so 0.8 shows as 20. finalizeEdit
	    // returns this percentage as "decayRate" and does not convert it back to a factor.
	    decayRateInput.setText(String.valueOf((int) Math.round(100*(1-intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
	    
	    // Increase factor based on ease input
	    easeInput = ((EditText) findViewById(R.id.easeInput));
        easeInput.setText(String.valueOf(intent.getDoubleExtra("ease", 2.0)));
        // Ease is clamped to the RepertoireItem range only when an editor action fires; a blank
        // field needs no correction. finalizeEdit parses whatever text is in the field. Returning
        // false leaves the default action handling in place.
        easeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
            {
                double ease = LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0));
                if (ease > RepertoireItem.MAX_EASE)
                {
                	ease = RepertoireItem.MAX_EASE;
                	easeInput.setText(String.valueOf(ease));
                }
                if (ease < RepertoireItem.MIN_EASE)
                {
                	ease = RepertoireItem.MIN_EASE;
                	easeInput.setText(String.valueOf(ease));
                }
                return false;
            }
        });
        
        // Notes field
        notesInput = ((EditText) findViewById(R.id.notesInput));
	    notesInput.setText(String.valueOf(intent.getStringExtra("notes")));
        
	    // Numerical mastery input
        masteryScoreInput = ((EditText) findViewById(R.id.masteryScoreInput));
        masteryScoreInput.setText(String.valueOf(mastery));
        masteryScoreInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
            {
                // Only mastery changes here. Target stays fixed and progress follows it. A blank
                // score keeps the old one, and updateMastery shows it again.
                mastery = LorraRel.intOr(v.getText(), mastery);
                progress = (int) Math.round((100.0*mastery)/target);
                updateMastery();
                return false;
            }
        });
	
  	  	// Numerical mastery target input
  	  	masteryTargetInput = ((EditText) findViewById(R.id.masteryTargetInput));
  	  	masteryTargetInput.setText(String.valueOf(target));
  	  	masteryTargetInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
  	  	{
  		  	@Override
  		  	public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
  	    	{
  		  		// Mastery is kept and only its percentage changes. updateMastery also resets the
  		  		// seek bar maximum to the new target. A blank or zero target keeps the old one:
  		  		// nothing is a share of 0.
  		  		int newTarget = LorraRel.intOr(v.getText(), 0);
  		  		if (newTarget > 0) target = newTarget;
  		  		progress = (int) Math.round((100.0*mastery)/target);
  		  		updateMastery();
  	    		return false;
  	    	}
  	    });
  	  	
	    // SeekBar
	    masterySeekInput = ((SeekBar) findViewById(R.id.masterySeekInput));
		// The max must be set before progress, because SeekBar clamps progress to its current max,
		// which defaults to 100.
		masterySeekInput.setMax(target);
		// Secondary bar contains last mastery score (which is displayed as grey underneath the current progress bar)
	    masterySeekInput.setProgress(mastery);
	    masterySeekInput.setSecondaryProgress((int) Math.round(intent.getDoubleExtra("lastMastery", 0)));
	    
	    // Checkbox
	    deleteCheckBox = ((CheckBox) findViewById(R.id.deleteCheckBox));
	    
	    // Event listeners
	    masteryProgressInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
	    	{
	    		// Mastery is derived from the percentage. For example, 40% of a target of 150
	    		// gives 60.
	    		progress = LorraRel.intOr(v.getText(), progress);
	    		mastery = (int) Math.round(progress*target/100.0);
	    		updateMastery();
	    		return false;
	    	}
	    });
	    
	    masterySeekInput.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	    {
	    	@Override
	    	public void onStopTrackingTouch(SeekBar seekBar)
	    	{
	    	}
	 
	    	@Override
	    	public void onStartTrackingTouch(SeekBar seekBar)
	    	{
	    	}
	 
	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) 
	    	{
	    		// updateMastery calls setProgress, which fires this listener again with fromUser
	    		// false. Without this check, that programmatic change would be handled as a user
	    		// edit.
	    		if (fromUser)
	    		{
	    			mastery = value;
	    			progress = (int) Math.round((100.0*mastery)/target);
	    			updateMastery();
	    		}
	    	}
	    });
    }
	
	/**
	 * Pushes the three values into the fields and the bar. setText does not fire the editor-action
	 * listeners, so this does not recurse.
	 */
	public void updateMastery()
	{
		masteryProgressInput.setText(String.valueOf(progress));
	    masteryScoreInput.setText(String.valueOf(mastery));
	    masteryTargetInput.setText(String.valueOf(target));
	    masterySeekInput.setMax(target);
		masterySeekInput.setProgress(mastery);
	}
	
	/**
	 * An empty name falls back to "New Subsection", and a blank number field to the value that the
	 * form opened with. suggestedTime goes back in seconds.
	 */
	public void finalizeEdit(View v)
    {
    	String enteredName = subsectionNameInput.getText().toString();
    	if (enteredName.length()==0)
    		enteredName = "New Subsection";
    	intent.putExtra("name",enteredName);
    	intent.putExtra("mastery", mastery);
    	intent.putExtra("target", target);
    	intent.putExtra("suggestedTime", 60*LorraRel.intOr(suggestedTimeInput.getText(),
    			intent.getIntExtra("practiceTimer", 1200)/60));
    	intent.putExtra("decayRate", LorraRel.intOr(decayRateInput.getText(),
    			(int) Math.round(100*(1-intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
    	intent.putExtra("ease", LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0)));
    	intent.putExtra("notes", notesInput.getText().toString());
    	intent.putExtra("delete", deleteCheckBox.isChecked());
    	
    	setResult(EDIT_FINALIZED, intent);
    	finish();
    }
	
	/**
	 * This takes a View, so it does not override the lifecycle onPause. It finishes without
	 * calling setResult, so the caller receives RESULT_CANCELED.
	 */
	public void onPause(View v)
    {
        super.onPause();
        finish();
    }
}
