/*
 * Edits one section of a piece: it shows the parent piece's name and composer as fixed text, lets
 * the user change the section's name, mastery, timing, decay, ease and notes, and returns them as
 * extras on the launch intent with code EDIT_FINALIZED. The score, target and percentage fields
 * and the seek bar are linked through mastery, target and progress; each listener updates one
 * value, recomputes another and calls updateMastery. There is no copy path; finalizeEdit is the
 * one method here that sets a result.
 */
package com.lorrarel.ppa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class EditSectionActivity extends Activity {
    /**
     * Result code the parent checks before applying the section edits; closing the screen without
     * it leaves the platform's canceled code.
     */
    public static final int EDIT_FINALIZED = 1;

    public EditText sectionNameInput;
    public SeekBar masterySeekInput;
    public CheckBox masteryOverrideCheckBox;
    public CheckBox deleteCheckBox;
    public CheckBox learningCheckBox;
    public EditText suggestedTimeInput;
    public EditText decayRateInput;
    public EditText easeInput;
    public EditText masteryProgressInput;
    public EditText masteryScoreInput;
    public EditText masteryTargetInput;
    public EditText notesInput;

    public RepertoireItem piece;
    public int mastery = 50;
    public int target = 100;
    public int progress = 50;

    /**
     * Launch intent, reused as the result intent; its practiceTimer, decayFactor and ease extras
     * are the fallbacks for blank fields in finalizeEdit.
     */
    public Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();

        setContentView(R.layout.fragment_edit_section);

        String countTitle = String.valueOf(intent.getIntExtra("practiceCount", 0)) + " practice sessions logged";
        String timeTitle = intent.getStringExtra("totalTimeString") + " practice time logged";
        TextView countView = (TextView) findViewById(R.id.countView);
        TextView timeView = (TextView) findViewById(R.id.timeView);
        countView.setText(countTitle);
        timeView.setText(timeTitle);

        TextView titleView = (TextView) findViewById(R.id.titleView);
        // The piece's name comes in as pieceName, kept apart from name, which holds the section
        // name and is the one written back.
        titleView.setText(intent.getStringExtra("pieceName"));
        TextView composerView = (TextView) findViewById(R.id.composerView);
        composerView.setText(intent.getStringExtra("composer"));

        sectionNameInput = (EditText) findViewById(R.id.sectionNameInput);
        sectionNameInput.setText(intent.getStringExtra("name"));


        // Rounding to ints means a stored 44.6 comes back as 45 when the form is saved, even if
        // untouched.
        mastery = (int) (Math.round(intent.getDoubleExtra("mastery", 0)));
        target = (int) (Math.round(intent.getDoubleExtra("target", RepertoireItem.DEFAULT_TARGET)));
        // Score 45 against target 60 gives 4500 / 60.0 = 75 percent.
        progress = (int) Math.round((mastery * 100) / ((double) target));

        InputFilter[] FilterArray = new InputFilter[1];
        // Three characters, since a filter also cuts set text and a score at its target shows 100.
        FilterArray[0] = new InputFilter.LengthFilter(3);

        masteryProgressInput = (EditText) findViewById(R.id.masteryNumInput);
        masteryProgressInput.setFilters(FilterArray);
        masteryProgressInput.setText(String.valueOf(progress));

        suggestedTimeInput = (EditText) findViewById(R.id.suggestedTimeInput);
        // Seconds to whole minutes by integer division: 1230 shows 20, and saving returns 1200.
        suggestedTimeInput.setText(String.valueOf(intent.getIntExtra("practiceTimer", 1200) / 60));
        decayRateInput = (EditText) findViewById(R.id.decayFactorInput);
        // Decay shows as a whole percentage, 100 × (1 − factor), so 0.9 shows 10; the result holds
        // this percentage under decayRate.
        decayRateInput.setText(String.valueOf((int) Math.round(100. * (1 - intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
        // clamp an entered ease to the allowed range and show the corrected value
        easeInput = (EditText) findViewById(R.id.easeInput);
        easeInput.setText(String.valueOf(intent.getDoubleExtra("ease", 2.0)));
        easeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the field text is corrected. The returned ease is read from the field again
                // at finalizeEdit. A blank field needs no correction.
                double ease = LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0));
                if (ease > RepertoireItem.MAX_EASE) {
                    ease = RepertoireItem.MAX_EASE;
                    easeInput.setText(String.valueOf(ease));
                }
                if (ease < RepertoireItem.MIN_EASE) {
                    ease = RepertoireItem.MIN_EASE;
                    easeInput.setText(String.valueOf(ease));
                }
                // Returning false leaves the editor action unconsumed, so its default handling
                // still runs.
                return false;
            }
        });
        notesInput = (EditText) findViewById(R.id.notesInput);
        notesInput.setText(String.valueOf(intent.getStringExtra("notes")));

        masteryScoreInput = (EditText) findViewById(R.id.masteryScoreInput);
        masteryScoreInput.setText(String.valueOf(mastery));
        masteryScoreInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A blank score keeps the old one, and updateMastery shows it again.
                mastery = LorraRel.intOr(v.getText(), mastery);
                progress = (int) Math.round((100. * mastery) / target);
                updateMastery();
                return false;

            }
        });
        masteryTargetInput = (EditText) findViewById(R.id.masteryTargetInput);
        masteryTargetInput.setText(String.valueOf(target));
        masteryTargetInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int newTarget = LorraRel.intOr(v.getText(), 0);
                // A new target keeps the score and rescales the percentage: score 45 with target
                // 60 gives 75. A blank or zero target keeps the old one: nothing is a share of 0.
                if (newTarget > 0) target = newTarget;
                progress = (int) Math.round((100. * mastery) / target);
                updateMastery();
                return false;

            }
        });

        masterySeekInput = (SeekBar) findViewById(R.id.masterySeekInput);
        // Bar range is 0 to target, so the bar position is the score; lastMastery is drawn as the
        // secondary mark on that same scale.
        masterySeekInput.setMax(target);
        masterySeekInput.setProgress(mastery);
        masterySeekInput.setSecondaryProgress((int)Math.round(intent.getDoubleExtra("lastMastery", 0)));
        masteryOverrideCheckBox = (CheckBox) findViewById(R.id.overrideMasteryCheckBox);
        deleteCheckBox = (CheckBox) findViewById(R.id.deleteCheckBox);

        // Percentage to score on the current target: 50 with target 80 gives 4000 / 100.0 = 40. A
        // blank field keeps the old percentage.
        masteryProgressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                progress = LorraRel.intOr(v.getText(), progress);
                mastery = (int) Math.round(progress * target / 100.);
                updateMastery();
                return false;
            }
        });

        masterySeekInput.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                return;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // updateMastery's setProgress call echoes here with fromUser false; ignoring it
                // stops a score above target from being cut down to the bar's max.
                if (fromUser) {
                    mastery = value;
                    progress = (int) Math.round((100. * mastery) / target);
                    updateMastery();
                }
            }
        });
    }

    /**
     * Max is set before progress because the bar clamps progress to its current max; all three
     * text fields are rewritten even when only one changed.
     */
    public void updateMastery() {
        masteryProgressInput.setText(String.valueOf(progress));
        masteryScoreInput.setText(String.valueOf(mastery));
        masteryTargetInput.setText(String.valueOf(target));
        masterySeekInput.setMax(target);
        masterySeekInput.setProgress(mastery);
    }

    /**
     * Click handler: a blank name becomes New Section; unlike the piece form, no composer is
     * returned, since composer is display-only here.
     */
    public void finalizeEdit(View view) {

        String sectionNameString = sectionNameInput.getText().toString();
        if (sectionNameString.length() == 0) {
            sectionNameString = "New Section";
        }

        intent.putExtra("name", sectionNameString);
        // Score and target are returned as the ints from the linked fields, not the doubles that
        // came in.
        intent.putExtra("mastery", mastery);
        intent.putExtra("target", target);
        // Converts minutes back to seconds, so 20 becomes 1200. A blank number field keeps the
        // value that the form opened with.
        intent.putExtra("suggestedTime", LorraRel.intOr(suggestedTimeInput.getText(),
                intent.getIntExtra("practiceTimer", 1200) / 60) * 60);
        intent.putExtra("decayRate", LorraRel.intOr(decayRateInput.getText(),
                (int) Math.round(100. * (1 - intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
        intent.putExtra("ease", LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0)));
        intent.putExtra("notes", notesInput.getText().toString());
        // The flags are only reported; this screen neither deletes nor overrides anything itself.
        intent.putExtra("masteryOverride", masteryOverrideCheckBox.isChecked());
        intent.putExtra("delete", deleteCheckBox.isChecked());

        setResult(EDIT_FINALIZED, intent);
        finish();

    }

    /**
     * Its View parameter means this is not the lifecycle onPause(); used as a click handler, it
     * closes the screen without setting a result, so the parent sees the canceled code.
     */
    public void onPause(View view) {
        super.onPause();
        finish();
    }
}
