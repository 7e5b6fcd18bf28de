package com.lorrarel.ppa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen. It loads the repertoire once in the background, lists the selected pieces, and
 * starts practice with the chosen timer length.
 */
public class MainActivity extends ActionBarActivity {
	
	public int timerMinutes = 30;
	
	private ProgressDialog pd = null;
	private Integer nPieces = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_main);
		
		// An indeterminate, non-cancelable dialog blocks the screen until DbTask posts its result.
		pd = ProgressDialog.show(this, "Working..", "Loading repertoire...", true,
	              false);
		new DbTask().execute("Any parameters my download task needs here");
	}
	
	/*
	 *  Requires that pieces are loaded from db in background already
	 */
	private void onFinishedLoading()
	{
		List<RepertoireItem> selected = new ArrayList<RepertoireItem>();
		
		PracticeActivity.populateSelectedPieces(selected);
		
		EditText et = ((EditText) findViewById(R.id.timerInput));
		// An empty field, or a number too long for an int, leaves timerMinutes at its previous
		// value, so clearing the field keeps the last number typed, or 30.
		et.addTextChangedListener(new TextWatcher() 
		{
		     public void beforeTextChanged(CharSequence cs, int arg1, int arg2,int arg3)
		     {
		     }

		     public void onTextChanged(CharSequence cs, int a, int b, int c) {}

		     public void afterTextChanged(Editable editable)
		     {
		    	String s = editable.toString();
		     	if (s.length()>0)
		     	{
		     		timerMinutes = LorraRel.intOr(s, timerMinutes);
		     	}
		    	
		     }
		});
		
		TextView preview = ((TextView)findViewById(R.id.previewView));
		preview.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Each line reads "Composer: Name". The prefix is dropped when the composer is empty, and
		// "None" is shown when nothing is selected.
		String replistString = "Currently selected:\n";
		if (selected.size()==0)
			replistString += "None";
		for (int i=0; i<selected.size(); i++)
		{
			RepertoireItem piece = selected.get(i);
			String composerLabel = piece.getComposer();
			if (composerLabel.length()>0)
				composerLabel += ": ";
			replistString+=composerLabel+piece.getName()+"\n";
		}
		preview.setText(replistString);
	}
	
	private class DbTask extends AsyncTask<String, Void, Integer> {
	     @Override
	     protected Integer doInBackground(String... args)
	     {
	 		// pieces is static in the Application, so the database is read only while the list is
	 		// empty. An empty database gets one example piece and no decay. The lock keeps
	 		// onStart's decay off the list until it is filled and decayed.
	 		synchronized (LorraRel.pieces)
	 		{
		 		int nPieces = LorraRel.pieces.size();
		        if (nPieces==0)
		        {
		        	nPieces = RepertoireManagerActivity.loadPiecesFromDb();
		            if (nPieces==0)
		            {
		            	RepertoireManagerActivity.addExamplePiece();
		            	nPieces = 1;
		            }
		        	else
		        	{
		            	// Decay if not decayed yet today
		                doDecays();
		        	}
		        }
		        return nPieces;
	 		}
	     }

	     @Override
	     protected void onPostExecute(Integer result) {
	 		nPieces = result;
	 		// The preview and timer listener are set up only while the dialog reference exists.
	 		if (pd!=null)
	 		{
	 			pd.dismiss();
	 			onFinishedLoading();
	 		}
	     }
	}
	
	/**
	 * The first run only records today. Decay applies only after a version has been stored once.
	 * With lastDecayed 100 and today 103, each piece decays 3 steps and lastDecayed becomes 103.
	 */
	private void doDecays()
	{
    	int today = LorraRel.today();
    	int lastDecayed = LorraRel.sp.getInt(getString(R.string.saved_last_decayed) , -1);
    	// -1 marks that no last-decayed day has been stored yet.
    	if (lastDecayed==-1)
    	{
    		// Set last-decayed to today. No decays.
    		SharedPreferences.Editor editor = LorraRel.sp.edit();
        	editor.putInt(getString(R.string.saved_last_decayed), today);
        	editor.commit();
    	}
    	else
    	{
            String versionName = getVersionName(this);
            String lastVersion = LorraRel.sp.getString(getString(R.string.saved_last_version),"");
        	SharedPreferences.Editor editor = LorraRel.sp.edit();
            if (!versionName.equals(lastVersion))
            {
            	editor.putString(getString(R.string.saved_last_version), versionName);
            	editor.commit();
            }
        	// When no version was stored before, this run records the version and leaves
        	// lastDecayed unchanged. A later run then decays over the whole gap.
        	if (!lastVersion.equals(""))
        	{
            	// Compare to today
            	int nDecays = today - lastDecayed;
            	if (nDecays>0)
            	{
            		for (int i=0; i<LorraRel.pieces.size(); i++)
            		{
            			RepertoireItem piece = LorraRel.pieces.get(i);
            			piece.doDecayRec(nDecays);
            		}
                	editor.putInt(getString(R.string.saved_last_decayed),today);
                	editor.commit();
            	}
        	}
    	}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// This runs on the main thread on every start after the first load, and waits for a load
		// in progress. Repeat calls on the same day do nothing because nDecays is 0.
		synchronized (LorraRel.pieces)
		{
			if (LorraRel.pieces.size()!=0) // otherwise, decay has already been done
	    	    doDecays();
		}
	}
	
    public static String getVersionName(Context context){
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The fallback is non-empty, so version tracking still proceeds.
            versionName = "Not found";
        }
        return versionName;
    }

	@Override
	protected void onDestroy()
	{
		// A screen closed during the load (turned, say) closes its dialog; its task then finds
		// pd null and leaves the preview to the new screen's task.
		if (pd!=null)
			pd.dismiss();
		pd = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the same preview on every return to this screen. During the first load the list
		// may still be empty and show "None".
		List<RepertoireItem> selected = new ArrayList<RepertoireItem>();
		
		PracticeActivity.populateSelectedPieces(selected);
		
		TextView preview = ((TextView)findViewById(R.id.previewView));
		String replistString = "Currently selected:\n";
		if (selected.size()==0)
			replistString += "None";
		for (int i=0; i<selected.size(); i++)
		{
			RepertoireItem piece = selected.get(i);
			String composerLabel = piece.getComposer();
			if (composerLabel.length()>0)
				composerLabel += ": ";
			replistString+=composerLabel+piece.getName()+"\n";
		}
		preview.setText(replistString);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_website) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.keyboard-coach.example"));
			startActivity(browserIntent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
    	
		return handled;
	}
	
	public void startRepertoireManager(View v)
	{
		Intent intent = new Intent(this, RepertoireManagerActivity.class);
		startActivity(intent);
	}
	
	public void startPractice(View v)
	{
		Intent intent = new Intent(this, PracticeActivity.class);
		intent.putExtra("timerMinutes", timerMinutes);
		startActivity(intent);
	}
	
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}
}
