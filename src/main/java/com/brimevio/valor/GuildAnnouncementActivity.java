/*
 * Lets a guild member edit the guild announcement through a text field prefilled from the adapter,
 * formatting buttons tied to that field, and a submit button. onCreate creates a
 * GuildAnnouncementAdapter, makes it the activity's pmAdapter and feeds it the current datalist.
 * doLayout then reads the announcement from it, so it relies on mAdapter already being set.
 * Submitting sends the text to the server and hides the keyboard.
 */
package com.brimevio.valor;

import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildAnnouncementActivity extends PMActivity
{
	GuildAnnouncementAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Make sure we are not just intro'ing
		if (mStartingIntro)
		{
			return;
		}
		
		//Keep the keyboard hidden when the page opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		mAdapter = new GuildAnnouncementAdapter(this);
		
		//Important, hook up our instance attribute (in PMActivity) to the specialized guild adapter
		pmAdapter = mAdapter;	
		
		HashMap<String, Object> datalist = delegate.getDatalist();
		mAdapter.updateData(datalist, false);
	}
	
	@Override
	public void doLayout()
	{
		super.doLayout();
	    
	    //Put the Title bar on the top of the page
	    mTitleBar = new TitleBar(this, "Announcement", PMTime.timeDelta);
	    mContentView.addView(mTitleBar);
	    
	    ImageView divView = new ImageView(this);
	    divView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
	    mContentView.addView(divView);
	    
	    mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "main_bg"));

	    //"1" dp converted to px (no configuration or density scaling)
	    int p = (int) (4.0f * CompatibilityTester.compatibilityRatio);
	    
	    //Field for the announcement text
	    final ValorEditText editText = new ValorEditText(this);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // The field spans the row with p on each side and twice that above and below: at a ratio
	    // of 1.5, p is 6 px, so the vertical margins are 12 px.
	    layoutParams.setMargins(p, p*2, p, p*2);
	    editText.setLayoutParams(layoutParams);
	    
	    String anonnoucementText = mAdapter.getAnnouncement();
	    
	    // Without an announcement, the field starts with no preset text.
	    if (anonnoucementText != null)
	    {
	    	editText.setText(anonnoucementText);
	    }
	    
	    mCellLayout.addView(editText);	    
	    
	    // A horizontal row, with shouldDrawBot off, holds the formatting buttons and the submit
	    // button.
	    LinearCellView ViewBtn = new LinearCellView(this);
	    ViewBtn.setPadding(0, p, 0, p);
	    ViewBtn.shouldDrawBot = false;
	    ViewBtn.setOrientation(LinearLayout.HORIZONTAL);
	    
	    //BBButtons for editText field
	    BBButtons buttons = new BBButtons(this, editText);
	    ((LinearLayout.LayoutParams)buttons.getLayoutParams()).gravity = Gravity.CENTER;
	    ((LinearLayout.LayoutParams)buttons.getLayoutParams()).weight = 1.0f;
	    // The formatting buttons and the submit button both have weight 1, so they split the row's
	    // leftover width evenly.
	    ViewBtn.addView(buttons);
	    
	    //Set the submit Button
	    Button button = new Button(this);
	    button.setText(Translator.translate("submit"));
	    button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mid_brown_btn"));
	    button.setTypeface(ValorTypeface.getTrajan());
	    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	    button.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
	    
	    LinearLayout.LayoutParams prm_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    		LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
	    prm_btn.gravity = Gravity.CENTER;
	    prm_btn.leftMargin = p;
	    prm_btn.rightMargin = p;
	    button.setLayoutParams(prm_btn);
	    button.setOnClickListener(new View.OnClickListener() {
			// The text is read at click time, so edits made after layout are the ones sent. The
			// keyboard is then hidden using the field's window token.
			public void onClick(View v)
			{
				//Get the announcement message
				submitAnnouncement(editText.getText().toString());
				
				//Hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
	    ViewBtn.addView(button);
	    mCellLayout.addView(ViewBtn);
	    
	    ImageView divView1 = new ImageView(this);
	    divView1.setBackgroundDrawable(ImageManager.getImageDrawable(this, "q_gray_div"));
	    mCellLayout.addView(divView1);
	    
	    setLayout();
	}

	private void submitAnnouncement(String announcement)
	{
		// The request carries the text as news, the current guild's id and close_on_success set to
		// 1. The guild id comes from the user's GuildModel, so that model must exist.
		HashMap<String, Object> getData = new HashMap<String, Object>();
	    getData.put("news", announcement);
	    getData.put("id", delegate.getUser_2().getGuildModel().getGuildId()); 
	    getData.put("close_on_success", "1");
	    	
	    Connection c = new Connection(mAdapter, "base_server", "g/edit_news", getData);
		// The connection is queued at immediate priority with mAdapter as its adapter, the same
		// object installed as pmAdapter.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
	}
	
}
