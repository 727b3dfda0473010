/*
 * Builds a settings screen: an email entry with validation controls, links to account transfer and
 * legal screens, and checkbox rows that each toggle one value in the "Settings" shared
 * preferences. onCreate writes a starting preference and creates a SettingsAdapter that is fed the
 * delegate's data. The doLayout override adds the title bar and then the rows. Taps on tagged
 * views reach onClick, which either queues a server request with the adapter or starts another
 * activity. Checkbox rows use inner listeners that flip and commit their own preference. onResume
 * shows a success dialog once the adapter reports a validated email after the validate button was
 * pressed.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class SettingsActivity extends PMActivity
{
	/**
	 * Also assigned to the inherited pmAdapter, so both references share one instance; onResume
	 * reads and clears its mValidated flag.
	 */
	private SettingsAdapter mAdapter;
	private SharedPreferences mSettings;
	/**
	 * Set only by the validate button, so the success dialog needs a check started from this
	 * screen and not just a validated flag in the user data.
	 */
	private boolean mClickedValidate = false;
	
	/**
	 * Tags for the two text cells; onClick compares them with equals, so any view carrying the
	 * same string takes the same branch.
	 */
	private static final String TRANSFER = "TRANSFER";
	private static final String LEGAL = "LEGAL";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// While the intro is being started no setup runs, so mAdapter stays null; onResume checks
		// the same flag before touching it.
		if (mStartingIntro)
			return;
		
		mSettings = getSharedPreferences("Settings", 0);
		// Overwrites sound_fx with true on every creation, whatever was stored before; commit
		// writes it synchronously.
		mSettings.edit().putBoolean("sound_fx", true).commit();
		
		mAdapter = new SettingsAdapter(this);
		pmAdapter = mAdapter;
		
		// Feeds the delegate's current data without bitmaps, so mValidated reflects the stored
		// user record as soon as the screen opens.
		mAdapter.updateData(delegate.getDatalist(), false);
	}
	
    @Override
	protected void doLayout()
	{
    	super.doLayout();
		
    	mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
    	
    	mTitleBar = new TitleBar(this, Translator.translate("Settings"), PMTime.timeDelta, false);
    	mContentView.addView(mTitleBar);
    	mTitleBar.setFocusableInTouchMode(true);
    	
        //titlebar border
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(imageView);
        
        // The email block and setting rows go into mCellLayout before setLayout runs.
        setSettingsLayout();
        setLayout();
	}
    
    @Override 
  	public void onResume() 
    {
    	super.onResume();
    	if (mStartingIntro)
			return;
    	// Both flags must hold; clearing mValidated afterwards keeps a later resume from showing
    	// dialog 2 again unless new data sets it.
    	if (mAdapter.mValidated && mClickedValidate)
    	{
    		Bundle success = new Bundle();
			success.putString("title", "Success");
			success.putString("image", "happy");
			success.putString("body",  Translator.translate("email_validated"));
			success.putString("button", "OK");
			showDialog(2, success);
			mAdapter.mValidated = false;
    	}
    }
    
    private void setSettingsLayout()
	{
		LinearCellView layout = new LinearCellView(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.shouldDrawTop = false;
		layout.setPadding(0, pad, 0, pad);
        
        InputSubmitView iSView = new InputSubmitView(this);
        // A null email means none is set: the hint falls back to the translated prompt and the
        // validation block below is added.
        String email = delegate.getUser_2().getEmail();
        String hint = email;
        if (hint == null)
        	hint = Translator.translate("Enter email");
        iSView.setHint(hint);
        layout.addView(iSView.getView());
        
        //Validation information, only while no email is set
        if (email == null)
        {
	        TextView textView = new TextView(this);
	        textView.setTextColor(Color.BLACK);
	        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        textView.setTypeface(ValorTypeface.getTrebuchet());
	        tParams.setMargins(pad, 0, pad, pad);
	        textView.setLayoutParams(tParams);
	        textView.setText(Translator.translate("email_explain"));
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	        layout.addView(textView);
	        
	        textView = new TextView(this);
	        textView.setTextColor(Color.BLACK);
	        tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        textView.setTypeface(ValorTypeface.getTrebuchet());
	        tParams.setMargins(pad, 0, pad, pad);
	        textView.setLayoutParams(tParams);
	        textView.setText(Translator.translate("validation"));
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	        layout.addView(textView);
	        
	        // The variable is reused for a Button, which is a TextView; the "validate" tag routes
	        // its clicks to the matching branch in onClick.
	        textView = new Button(this);
	        textView.setTextColor(Color.BLACK);
	        ((Button)textView).setText("Check Validation");
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	        textView.setTypeface(ValorTypeface.getTrebuchet());
	        textView.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "guild_kick_btn"));
	        textView.setOnClickListener(this);
	        textView.setTag("validate");
	        textView.setPadding(0, pad/3, 0, 0);
	        tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        tParams.gravity = Gravity.CENTER_HORIZONTAL;
	        tParams.setMargins(pad, pad, pad, pad);
	        textView.setLayoutParams(tParams);
	        layout.addView(textView);
        }
        // The email block is added first, so it sits above every settings row.
        mCellLayout.addView(layout);
        
        //Music row, also used to size the text cells
        boolean musicOn = getSharedPreferences("Settings", 0).getBoolean("music", true);
        // Built ahead of the text cells because its checkbox background sets their height: a 40px
        // drawable with pad 5 gives 40 + 10 = 50; with no background the height is pad*6, here 30.
        SettingsRowLayout settingsRow = new SettingsRowLayout(this, musicOn);
        int height = 0;
        if (settingsRow.getCheckbox().getBackground() == null)
			height = pad*6;
		else
			height = settingsRow.getCheckbox().getBackground().getIntrinsicHeight() + (2 * pad);
        
        //Account transfer
        TextCell textCell = new TextCell(this, false, null, true, 0);
        textCell.setLeftText(Translator.translate("Account Transfer"));
        textCell.setTag(TRANSFER);
        textCell.setOnClickListener(this);
        textCell.setTextColor(Color.BLACK);
        // Giving the arrow the row height keeps the text cells as tall as the checkbox rows.
        textCell.getArrowParams().height = height;
		mCellLayout.addView(textCell);
		
		//Music
        settingsRow.setText("Music");
        // SettingsRowLayout forwards this listener to its CheckBox, so the listener receives the
        // checkbox as its view.
        settingsRow.setOnClickListener(new SettingsActivity.MusicCheckBoxListener());
        mCellLayout.addView(settingsRow);
        
        //Sound effects
        boolean soundOn = getSharedPreferences("Settings", 0).getBoolean("sound", true);
        settingsRow = new SettingsRowLayout(this, soundOn);
        settingsRow.setText("Sound Effects");
        settingsRow.setOnClickListener(new SoundCheckBoxListener());
        mCellLayout.addView(settingsRow);
        
        //Notifications
        boolean notificationsOn = getSharedPreferences("Settings", 0).getBoolean("notifications", true);
        settingsRow = new SettingsRowLayout(this, notificationsOn);
        settingsRow.setText("Notifications");
        settingsRow.setOnClickListener(new NotificationCheckBoxListener());
        mCellLayout.addView(settingsRow);
        
        //Graphical city option
        if (CompatibilityTester.showGCO)
        {
	        boolean gco_on = getSharedPreferences("Settings", 0).getBoolean("gco_on", true);
	        settingsRow = new SettingsRowLayout(this, gco_on);
	        settingsRow.setText("Graphical City");
	        settingsRow.setOnClickListener(new GCOCheckBoxListener());
	        mCellLayout.addView(settingsRow);
        }
        
        //Crash reports
        boolean crashReports = getSharedPreferences("Settings", 0).getBoolean("acra.enable", false);
        settingsRow = new SettingsRowLayout(this, crashReports);
        settingsRow.setText("Send Crash Reports");
        settingsRow.setOnClickListener(new CrashReportsCheckBoxListener());
        mCellLayout.addView(settingsRow);
        
        //Legal
        textCell = new TextCell(this, false, null, true, 0);
        textCell.setLeftText("Legal");
        textCell.setTag(LEGAL);
        textCell.setOnClickListener(this);
        textCell.setTextColor(Color.BLACK);
        textCell.getArrowParams().height = height;
		mCellLayout.addView(textCell);
	}
    
    
    @Override
    public void onClick(View view){
    	// The base handler runs first; the inner listeners call this method with null, which
    	// reaches the base handler and then returns here.
    	super.onClick(view);
    	
    	if (view == null)
        {
        	return;
        }
    	
    	Object tag = view.getTag();
    	if ("change_name".equals(tag))
        {
    		HashMap<String,Object> arguments = new HashMap<String,Object>();
    		// The entered email is read from a tag stored on the clicked view under R.id.editText,
    		// so the view must carry that tag.
    		arguments.put("email", view.getTag(R.id.editText).toString());
    		// mAdapter is handed to the connection with the server name and path; the request is
    		// queued at immediate priority.
    		Connection connection = new Connection(mAdapter, "pm_server", "app_center/profile_edit", arguments);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        }
    	else if ("validate".equals(tag))
        {
    		HashMap<String,Object> arguments = new HashMap<String,Object>();
    		// Set before the request is launched, so the flag is already true when the activity
    		// next resumes.
    		mClickedValidate = true;
    		Connection connection = new Connection(mAdapter, "base_server", "api/get_email_validation_data", arguments);
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
        }
    	else if (LEGAL.equals(tag)) 
    	{
    		Intent myIntent = new Intent(SettingsActivity.this, LegalActivity.class);
			// Each extra is the inverse of this activity's own bar flag, so the started screen
			// hides exactly the bars hidden here.
			myIntent.putExtra("hide_top_bar",!addTopBar);
			myIntent.putExtra("hide_bottom_bar",!addBottomBar);
			myIntent.putExtra("hide_chat_bar",!addChatBar);
			myIntent.putExtra("hide_system_menu",!addSystemMenu);
			startActivity(myIntent);
    	}
    	else if (TRANSFER.equals(tag)) 
    	{
    		Intent myIntent = new Intent(SettingsActivity.this, AccountTransferActivity.class);
			myIntent.putExtra("hide_top_bar",!addTopBar);
			myIntent.putExtra("hide_bottom_bar",!addBottomBar);
			myIntent.putExtra("hide_chat_bar",!addChatBar);
			myIntent.putExtra("hide_system_menu",!addSystemMenu);
			startActivity(myIntent);
    	}
    	
    }
    
    /**
     * Rereads the stored value on every click, so the preference, not the field, is the source of
     * truth; the field only holds the latest result.
     */
    private class CrashReportsCheckBoxListener implements View.OnClickListener
    {
    	private boolean mCrashReportsOn = false;
		@Override
		public void onClick(View v) 
		{
			mCrashReportsOn = getSharedPreferences("Settings", 0).getBoolean("acra.enable", false);
			// Inverts the stored value: a stored false, the default, becomes true and is written
			// back below.
			if (mCrashReportsOn) mCrashReportsOn = false; else mCrashReportsOn = true;
			((CheckBox) v).setChecked(mCrashReportsOn);
			SharedPreferences.Editor settings_editor = getSharedPreferences("Settings", 0).edit();
			settings_editor.putBoolean("acra.enable", mCrashReportsOn);
			settings_editor.commit();
		}
    }
    
    /**
     * Toggles the music preference and starts or stops playback to match, in the same steps as the
     * crash report listener.
     */
    private class MusicCheckBoxListener implements View.OnClickListener
    {
    	private boolean mMusicOn = false;
		@Override
		public void onClick(View v) {
			SettingsActivity.this.onClick(null);
			mMusicOn = getSharedPreferences("Settings", 0).getBoolean("music", true);
			if (mMusicOn) {mMusicOn = false; MusicManager.stop();} 
			else 
			{
				mMusicOn = true; 
				// The player is initialized with R.raw.brave before looping is set and play is
				// called.
				MusicManager.init(getApplicationContext(), R.raw.brave);
				MusicManager.setLooping(true);
				MusicManager.play();
			}
			((CheckBox) v).setChecked(mMusicOn);
			SharedPreferences.Editor musicPrefs = getSharedPreferences("Settings", 0).edit();
			musicPrefs.putBoolean("music", mMusicOn);
			musicPrefs.commit();
		}
    }
    
    /**
     * Toggles the sound preference, which defaults to true, and commits it.
     */
    private class SoundCheckBoxListener implements View.OnClickListener
    {
    	private boolean mSoundOn = false;
		@Override
		public void onClick(View v) {
			SettingsActivity.this.onClick(null);
			mSoundOn = getSharedPreferences("Settings", 0).getBoolean("sound", true);
			if (mSoundOn) mSoundOn = false; else mSoundOn = true;
			((CheckBox) v).setChecked(mSoundOn);
			SharedPreferences.Editor soundPrefs = getSharedPreferences("Settings", 0).edit();
			soundPrefs.putBoolean("sound", mSoundOn);
			soundPrefs.commit();
		}
    }
    
    /**
     * Toggles the notifications preference, defaulting to true; no other side effect.
     */
    private class NotificationCheckBoxListener implements View.OnClickListener
    {
    	private boolean mNotifications = false;
		@Override
		public void onClick(View v) 
		{
			SettingsActivity.this.onClick(null);
			mNotifications = getSharedPreferences("Settings", 0).getBoolean("notifications", true);
			if (mNotifications) mNotifications = false; else mNotifications = true;
			((CheckBox) v).setChecked(mNotifications);
			SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
			editor.putBoolean("notifications", mNotifications);
			editor.commit();
		}
    }
    
    /**
     * Toggles gco_on, defaulting to true; attached only when the graphical city row is shown.
     */
    private class GCOCheckBoxListener implements View.OnClickListener
    {
    	private boolean mGCOOn = false;
		@Override
		public void onClick(View v) 
		{
			SettingsActivity.this.onClick(null);
			mGCOOn = getSharedPreferences("Settings", 0).getBoolean("gco_on", true);
			if (mGCOOn) mGCOOn = false; else mGCOOn = true;
			((CheckBox) v).setChecked(mGCOOn);
			SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
			editor.putBoolean("gco_on", mGCOOn);
			editor.commit();
		}
    }
}
