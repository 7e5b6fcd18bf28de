/*
 * Shows an existing piece's settings, lets the user change them, and returns them as extras on the
 * launch intent with code EDIT_FINALIZED or, through a confirm dialog, MAKE_COPY. Mastery is kept
 * as three linked values: a score (mastery), a target, and progress, the score as a rounded
 * percentage of the target. Each of the three mastery text fields and the seek bar has a listener
 * that updates its own value, recomputes another from it, and calls updateMastery so every view
 * agrees. finalizeEdit and the dialog's Continue button put the same extras; only the result code
 * differs.
 */
package com.lorrarel.ppa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class EditPieceActivity extends Activity {
    /**
     * Result codes telling the parent whether to apply the edits to this piece or to create a copy
     * that carries them.
     */
    public static final int EDIT_FINALIZED = 1;
    public static final int MAKE_COPY = 2;


    public EditText composerInput;
    public EditText titleInput;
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
    /**
     * Working mastery state, filled from the extras in onCreate; these defaults are replaced
     * before any view shows them.
     */
    public int mastery = 50;
    public int target = 100;
    public int progress = 50;

    /**
     * Launch intent, reused as the result intent, so extras such as practiceTimer, decayFactor and
     * ease stay readable when the form finishes and supply the fallbacks for blank fields.
     */
    public Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();

        setContentView(R.layout.fragment_edit_piece);

        // Read-only summary lines; with no totalTimeString extra, string concatenation makes the
        // time line begin with the text null.
        String countTitle = String.valueOf(intent.getIntExtra("practiceCount", 0)) + " practice sessions logged";
        String timeTitle = intent.getStringExtra("totalTimeString") + " practice time logged";
        TextView countView = (TextView) findViewById(R.id.countView);
        TextView timeView = (TextView) findViewById(R.id.timeView);
        countView.setText(countTitle);
        timeView.setText(timeTitle);

        composerInput = (EditText) findViewById(R.id.composerInput);
        composerInput.setText(intent.getStringExtra("composer"));
        titleInput = (EditText) findViewById(R.id.titleInput);
        titleInput.setText(intent.getStringExtra("name"));

        // Mastery and target arrive as doubles and are rounded to ints for the fields and the seek
        // bar, so a stored 44.6 comes back as 45 when the form is saved, even if untouched.
        mastery = (int) (Math.round(intent.getDoubleExtra("mastery", 0)));
        target = (int) (Math.round(intent.getDoubleExtra("target", RepertoireItem.DEFAULT_TARGET)));
        // Percentage of target, rounded: score 30 with target 80 gives 3000 / 80.0 = 37.5, shown
        // as 38.
        progress = (int) Math.round((mastery * 100) / ((double) target));

        InputFilter[] FilterArray = new InputFilter[1];
        // Three characters, since a filter also cuts set text and a score at its target shows 100.
        FilterArray[0] = new InputFilter.LengthFilter(3);

        masteryProgressInput = (EditText) findViewById(R.id.masteryNumInput);
        masteryProgressInput.setFilters(FilterArray);
        masteryProgressInput.setText(String.valueOf(progress));
        suggestedTimeInput = (EditText) findViewById(R.id.suggestedTimeInput);
        // practiceTimer is in seconds; integer division shows whole minutes, so 1230 shows as 20,
        // and saving returns 1200, dropping the leftover 30 seconds.
        suggestedTimeInput.setText(String.valueOf(intent.getIntExtra("practiceTimer", 1200) / 60));
        decayRateInput = (EditText) findViewById(R.id.decayFactorInput);
        // The field shows decay as a whole percentage, 100 × (1 − factor), so a factor of 0.95
        // shows 5. The result carries this percentage under decayRate, not a factor under
        // decayFactor.
        decayRateInput.setText(String.valueOf((int) Math.round(100. * (1 - intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
        // clamp an entered ease to the allowed range and show the corrected value
        easeInput = (EditText) findViewById(R.id.easeInput);
        easeInput.setText(String.valueOf(intent.getDoubleExtra("ease", 2.0)));
        easeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the field text is corrected here. The ease that is returned is read from
                // the field again when the screen finishes. A blank field needs no correction.
                double ease = LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0));
                if (ease > RepertoireItem.MAX_EASE) {
                    ease = RepertoireItem.MAX_EASE;
                    easeInput.setText(String.valueOf(ease));
                }
                if (ease < RepertoireItem.MIN_EASE) {
                    ease = RepertoireItem.MIN_EASE;
                    easeInput.setText(String.valueOf(ease));
                }
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });
        notesInput = (EditText) findViewById(R.id.notesInput);
        // String.valueOf on a missing notes extra yields the text null, which then appears in the
        // field.
        notesInput.setText(String.valueOf(intent.getStringExtra("notes")));

        masteryScoreInput = (EditText) findViewById(R.id.masteryScoreInput);
        masteryScoreInput.setText(String.valueOf(mastery));
        masteryScoreInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mastery = LorraRel.intOr(v.getText(), mastery);
                // A new score keeps target fixed and recomputes the percentage; a blank one keeps
                // the score, and updateMastery shows it again.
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
        // The bar runs from 0 to target, so its position is the score itself rather than the
        // percentage.
        masterySeekInput.setMax(target);
        masterySeekInput.setProgress(mastery);
        // Shows the lastMastery extra as a second mark on the same score scale as the main
        // progress.
        masterySeekInput.setSecondaryProgress((int)Math.round(intent.getDoubleExtra("lastMastery", 0)));
        masteryOverrideCheckBox = (CheckBox) findViewById(R.id.overrideMasteryCheckBox);
        deleteCheckBox = (CheckBox) findViewById(R.id.deleteCheckBox);

        // A typed percentage becomes a score on the current target: 75 with target 60 gives 4500 /
        // 100.0 = 45. A blank field keeps the old percentage.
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
                // Skipping changes with fromUser false ignores the bar's echo of updateMastery's
                // own setProgress call; otherwise that echo would feed back and clamp a score
                // above target down to target.
                if (fromUser) {
                    mastery = value;
                    progress = (int) Math.round((100. * mastery) / target);
                    updateMastery();
                }
            }
        });
    }

    /**
     * Refreshes all four views from the three values. setMax comes before setProgress because the
     * bar clamps progress to its current max: raising target from 60 to 120 with score 90 would
     * otherwise leave the bar at 60.
     */
    public void updateMastery() {
        masteryProgressInput.setText(String.valueOf(progress));
        masteryScoreInput.setText(String.valueOf(mastery));
        masteryTargetInput.setText(String.valueOf(target));
        masterySeekInput.setMax(target);
        masterySeekInput.setProgress(mastery);
    }

    /**
     * Click handler that asks for confirmation first; only Continue sets the MAKE_COPY result and
     * finishes, while Cancel just closes the dialog and leaves the form open.
     */
    public void makeCopy(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Using the above settings, make a copy of this piece and its subsections," +
                " then return to the repertoire list. (Changes above will not be applied to the " +
                "original.)")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String titleString = titleInput.getText().toString();
                        String composerString = composerInput.getText().toString();
                        if (titleString.length() == 0) {
                            titleString = "New Piece";
                        }
                        setResult(MAKE_COPY, intent);
                        intent.putExtra("name", titleString);
                        intent.putExtra("composer", composerString);
                        intent.putExtra("mastery", mastery);
                        intent.putExtra("target", target);
                        // Converts minutes back to seconds, so 20 becomes 1200. A blank field
                        // keeps the value that the form opened with.
                        intent.putExtra("suggestedTime", LorraRel.intOr(suggestedTimeInput.getText(),
                                intent.getIntExtra("practiceTimer", 1200) / 60) * 60);
                        intent.putExtra("decayRate", LorraRel.intOr(decayRateInput.getText(),
                                (int) Math.round(100. * (1 - intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
                        intent.putExtra("ease", LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0)));
                        intent.putExtra("notes", notesInput.getText().toString());
                        intent.putExtra("masteryOverride", masteryOverrideCheckBox.isChecked());
                        intent.putExtra("delete", deleteCheckBox.isChecked());
                        setResult(MAKE_COPY, intent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        AlertDialog copyDialog = builder.create();
        copyDialog.show();
    }

    /**
     * Click handler for confirming the edit: a blank title falls back to New Piece, and mastery
     * and target are the ints from the linked fields rather than the original doubles.
     */
    public void finalizeEdit(View view) {

        String titleString = titleInput.getText().toString();
        String composerString = composerInput.getText().toString();
        if (titleString.length() == 0) {
            titleString = "New Piece";
        }

        intent.putExtra("name", titleString);
        intent.putExtra("composer", composerString);
        intent.putExtra("mastery", mastery);
        intent.putExtra("target", target);
        // A blank number field keeps the value that the form opened with.
        intent.putExtra("suggestedTime", LorraRel.intOr(suggestedTimeInput.getText(),
                intent.getIntExtra("practiceTimer", 1200) / 60) * 60);
        intent.putExtra("decayRate", LorraRel.intOr(decayRateInput.getText(),
                (int) Math.round(100. * (1 - intent.getDoubleExtra("decayFactor", RepertoireItem.INIT_DECAY_FACTOR)))));
        intent.putExtra("ease", LorraRel.doubleOr(easeInput.getText(), intent.getDoubleExtra("ease", 2.0)));
        intent.putExtra("notes", notesInput.getText().toString());
        // The override and delete checkboxes are passed on as plain flags; this screen only
        // reports them and acts on neither.
        intent.putExtra("masteryOverride", masteryOverrideCheckBox.isChecked());
        intent.putExtra("delete", deleteCheckBox.isChecked());

        setResult(EDIT_FINALIZED, intent);
        finish();

    }

    /**
     * Its View parameter matches a layout click handler, so this is not the lifecycle onPause();
     * it closes the screen with no result set here, leaving the parent the canceled code.
     */
    public void onPause(View view) {
        super.onPause();
        finish();
    }
}
