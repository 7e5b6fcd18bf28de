/*
 * Collects a new piece's details on a form and hands them back to the starting activity as extras
 * on its own launch intent, with result code ADD_FINALIZED. The mastery number field and the seek
 * bar share the mastery field: each listener writes mastery and then calls updateMastery to push
 * the value into both views. finalizeAdd is the one method here that sets a result; it fills
 * blanks with defaults, turns minutes into seconds and finishes the screen.
 */
package com.lorrarel.ppa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/*
<p>A secondary Activity that is started from a main Activity in order to obtain the details of a
new piece from the user. The details are returned to the main activity parent in the result intent.</p>
 */
public class AddPieceActivity extends Activity {
    /**
     * Result code the parent checks to know the form was confirmed; it equals 1, the platform's
     * first user result code, so it is distinct from the canceled code the parent gets when the
     * screen closes without a result.
     */
    public static final int ADD_FINALIZED = 1;

    public EditText composerInput;
    public EditText titleInput;
    public SeekBar masterySeekInput;
    public CheckBox learningCheckBox;
    public EditText suggestedTimeInput;
    public EditText sectionTimeInput;
    public EditText subsectionTimeInput;
    public EditText nSectionsInput;
    public EditText nSubsectionsInput;
    public EditText masteryNumInput;


    /**
     * Score kept in step between the number field and the slider by their listeners; updateMastery
     * copies it into both views.
     */
    public int mastery = 50;

    /**
     * The launch intent, reused as the result intent, so any extras the parent sent travel back
     * alongside the new ones.
     */
    public Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        intent = getIntent();

        setContentView(R.layout.fragment_add_piece);

        // One shared filter limits the count fields to two characters, so typed values run from 0
        // to 99.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(2);

        nSectionsInput = (EditText) findViewById(R.id.nSectionsInput);
        nSectionsInput.setFilters(FilterArray);
        nSubsectionsInput = (EditText) findViewById(R.id.nSubsectionsInput);
        nSubsectionsInput.setFilters(FilterArray);
        masteryNumInput = (EditText) findViewById(R.id.masteryNumInput);
        // The mastery field takes three characters, since a filter also cuts set text and the
        // slider's 100 must show whole.
        masteryNumInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });

        composerInput = (EditText) findViewById(R.id.composerInput);
        titleInput = (EditText) findViewById(R.id.titleInput);
        masterySeekInput = (SeekBar) findViewById(R.id.masterySeekInput);
        learningCheckBox = (CheckBox) findViewById(R.id.learningCheckBox);
        suggestedTimeInput = (EditText) findViewById(R.id.suggestedTimeInput);
        sectionTimeInput = (EditText) findViewById(R.id.sectionTimeInput);
        subsectionTimeInput = (EditText) findViewById(R.id.subsectionTimeInput);

        masteryNumInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A blank field keeps the mastery, and updateMastery shows it again.
                mastery = LorraRel.intOr(v.getText(), mastery);
                updateMastery();
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling for that action still runs.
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The setProgress call in updateMastery also fires this callback, with fromUser
                // false; the check keeps that echo from writing mastery again and calling
                // updateMastery in a loop.
                if (fromUser) {
                    Log.v("mastery", String.valueOf(progress));
                    mastery = progress;
                    updateMastery();
                }
            }
        });

    }


    /**
     * Pushes mastery into the text field and the slider so both agree, whichever one the user
     * changed.
     */
    public void updateMastery() {
        masteryNumInput.setText(Integer.toString(mastery));
        masterySeekInput.setProgress(mastery);
    }

    /**
     * Click handler that builds the result: a blank title becomes New Piece, blank counts become
     * 0, and blank times keep 20, 10 and 3 minutes, held in seconds as 1200, 600 and 180.
     */
    public void finalizeAdd(View view) {

        String titleString = titleInput.getText().toString();
        String composerString = composerInput.getText().toString();
        String nSectionsString = nSectionsInput.getText().toString();
        String nSubsectionsString = nSubsectionsInput.getText().toString();

        int nSections = 0;
        int nSubsections = 0;

        if (titleString.length() == 0) {
            titleString = "New Piece";
        }
        if (nSectionsString.length() != 0) {
            nSections = Integer.parseInt(nSectionsString);
        }
        if (nSubsectionsString.length() != 0) {
            nSubsections = Integer.parseInt(nSubsectionsString);
        }

        int suggestedTime = 1200;
        int sectionTime = 600;
        int subsectionTime = 180;

        String suggestedTimeString = suggestedTimeInput.getText().toString();
        String sectionTimeString = sectionTimeInput.getText().toString();
        String subsectionTimeString = subsectionTimeInput.getText().toString();

        if (suggestedTimeString.length() != 0) {
            // The fields take minutes and the extras carry seconds, so 15 becomes 900. A number
            // too long for an int keeps the default.
            suggestedTime = LorraRel.intOr(suggestedTimeString, suggestedTime / 60) * 60;
        }

        if (sectionTimeString.length() != 0) {
            sectionTime = LorraRel.intOr(sectionTimeString, sectionTime / 60) * 60;
        }

        if (subsectionTimeString.length() != 0) {
            subsectionTime = LorraRel.intOr(subsectionTimeString, subsectionTime / 60) * 60;
        }

        intent.putExtra("name", titleString);
        intent.putExtra("composer", composerString);
        // Mastery is read from the slider, not the mastery field, so a typed number reaches the
        // result only after its editor action has run updateMastery.
        intent.putExtra("mastery", masterySeekInput.getProgress());
        intent.putExtra("learning", learningCheckBox.isChecked());
        intent.putExtra("nSections", nSections);
        intent.putExtra("nSubsections", nSubsections);
        intent.putExtra("suggestedTime", suggestedTime);
        intent.putExtra("sectionTime", sectionTime);
        intent.putExtra("subsectionTime", subsectionTime);

        // The code and the intent reach the parent's result callback once finish() closes this
        // screen.
        setResult(ADD_FINALIZED, intent);
        finish();

    }

}
