/*
 * Server addresses and a user serial are picked from three drop-downs and saved to shared
 * preferences, then the intro screen is started. init loads six parallel string arrays and resets
 * the three selected indexes to 0; it must run before doLayout, which builds spinners over the
 * name arrays and fills the description labels from those indexes. One listener serves all three
 * spinners and tells them apart by tag, updating the matching index and label. Pressing Select
 * writes the chosen values and hands over to IntroActivity.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SelectOverrideActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/**
	 * The names arrays feed the spinners; each pairs by index with the URLs or serials array
	 * below, so each pair must be the same length.
	 */
	public String[] mPMServerNames;
	public String[] mBaseServerNames;
	public String[] mUserNames;
	public String[] mPMServerURLs;
	public String[] mBaseServerURLs;
	public String[] mUserSerials;
	
	/**
	 * Selected positions, used as indexes into both arrays of each pair.
	 */
	public int mSelectedPM;
	public int mSelectedServer;
	public int mSelectedUser;

	public TextView mPMText;
	public TextView mServerText;
	public TextView mUserText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must come before setContentView, which doLayout calls at its end.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		init();
		doLayout();
	}

	public void doLayout(){
		FrameLayout baseLayout = new FrameLayout(this);
		baseLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		baseLayout.setBackgroundColor(Color.GRAY);
		
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.addView(contentLayout);

		Spinner spinner = new Spinner(this);
		spinner.setTag("pm_spinner");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				mPMServerNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		contentLayout.addView(spinner);

		mPMText = new TextView(this);
		// The label is filled before any selection event, using the index 0 set in init.
		setPMText();
		contentLayout.addView(mPMText);

		spinner = new Spinner(this);
		spinner.setTag("server_spinner");
		adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				mBaseServerNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		contentLayout.addView(spinner);

		mServerText = new TextView(this);
		setServerText();
		contentLayout.addView(mServerText);

		spinner = new Spinner(this);
		spinner.setTag("user_spinner");
		adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, 
				mUserNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		contentLayout.addView(spinner);
		
		mUserText = new TextView(this);
		setUserText();
		contentLayout.addView(mUserText);
		
		Button selectButton = new Button(this);
		selectButton.setOnClickListener(this);
		selectButton.setText("Select");
		selectButton.setTag("select_overrides");
		selectButton.setBackgroundColor(Color.GREEN);
		contentLayout.addView(selectButton);

		setContentView(baseLayout);
	}
	
	public void setPMText(){
		// Shows the selected name above its URL; an index past the end of the URLs array throws.
		mPMText.setText("PM Server: " + mPMServerNames[mSelectedPM] + "\n" +
    			mPMServerURLs[mSelectedPM]);
	}
	
	public void setServerText(){
    	mServerText.setText("User Server: " + mBaseServerNames[mSelectedServer] + "\n" +
    			mBaseServerURLs[mSelectedServer]);
	}
	
	public void setUserText(){
		mUserText.setText("User: " + mUserNames[mSelectedUser] + "\n" +
				mUserSerials[mSelectedUser]);

	}

	public void init(){
		Resources res = getResources();
		mPMServerNames = res.getStringArray(R.array.PM_Server_names);
		mPMServerURLs = res.getStringArray(R.array.PM_Server_URLs);
		mBaseServerNames = res.getStringArray(R.array.Base_Server_names);
		mBaseServerURLs = res.getStringArray(R.array.Base_Server_URLs);
		mUserNames = res.getStringArray(R.array.User_names);
		mUserSerials = res.getStringArray(R.array.User_serials);
		mSelectedPM = 0;
		mSelectedServer = 0;
		mSelectedUser = 0;
		// These placeholder labels are replaced by the ones doLayout creates, so the setters never
		// touch a null label.
		mPMText = new TextView(this);
		mServerText = new TextView(this);
		mUserText = new TextView(this);
	}

	@Override
	public void onClick(View v) {
		if("select_overrides".equals(v.getTag())){
			saveAndProceed();
		}
	}
	
	public void saveAndProceed(){
		//init shared preferences
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("serial", mUserSerials[mSelectedUser]);
		editor.putString("base_server", mBaseServerURLs[mSelectedServer]);
		editor.putString("pm_server", mPMServerURLs[mSelectedPM]);
		
		// commit writes synchronously, so the values are stored before the next activity starts.
		editor.commit();
		
		Intent intent = new Intent(SelectOverrideActivity.this, IntroActivity.class);
		// override_set tells the intro screen that the values were chosen here.
		intent.putExtra("override_set", true);
    	startActivity(intent);
    	// finish removes this screen so back from the intro does not return to it.
    	finish();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// The spinner's tag picks which index and label change; a spinner also reports its first
		// item when it is laid out, which sets index 0 again.
		if("pm_spinner".equals(parent.getTag())){
			mSelectedPM = pos;
			setPMText();
		}else if("server_spinner".equals(parent.getTag())){
			mSelectedServer = pos;
			setServerText();
		}else if("user_spinner".equals(parent.getTag())){
			mSelectedUser = pos;
			setUserText();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
