package com.brimevio.valor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Form for creating a guild forum. The title comes from the edit field or from Enter, the locked
 * flag from the checkbox, and the optional forum_id from the starting intent.
 */
public class GuildForumCreateActivity extends PMActivity {
	
    private String mTitle;
    private String mForumId;
    private boolean mIsLocked;
    private GuildForumAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// While the intro is starting, extras are not read and no layout is built.
    	if (mStartingIntro == true) return;
    	Bundle extras = getIntent().getExtras();
       // The intent must carry extras. forum_id may be absent; it then stays null and is left out
       // of the request.
       mForumId = extras.getString( "forum_id");
       mAdapter = new GuildForumAdapter( this );
   	doLayout();
   
   }    
    
    protected void doLayout()
	{
    	super.doLayout();
		mTitleBar = new TitleBar(this, Translator.translate("Create Forum"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		ImageView baseDiv = new ImageView(this);
		baseDiv.setBackgroundDrawable((ImageManager.getImageDrawable(this, "base_div")));
		mContentView.addView(baseDiv);
		
		mCellLayout = getForumCreateView();
		setLayout();
	}
	
    private LinearLayout getForumCreateView() {

		LinearLayout mainLayout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(params);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearCellView title= new LinearCellView(this);
		title.setOrientation(LinearLayout.VERTICAL);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.setPadding(0, pad, 0, pad);
		TextView titleLabel = new TextView(this);
		titleLabel.setText(Translator.translate("Title"));
		titleLabel.setTypeface(ValorTypeface.getTrebuchet());
		titleLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		titleLabel.setPadding(pad, pad, pad, pad / 2);
		titleLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.addView(titleLabel);

		// Enter stores the typed title
		final ValorEditText titleEdit = new ValorEditText(this) {
	    	public boolean onKey( View v, int keyCode, KeyEvent event ) {
	    		super.onKey(v, keyCode, event);
	    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    			switch (keyCode)
	    			{
	    			case KeyEvent.KEYCODE_ENTER:
	    				String title = this.getText().toString();
	    				setTitle(title);
	    				return true;
	    			default:
	    				break;
	    			}
	    		}
	    		return false;
	    	}
	    };

	    LayoutParams edit_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    edit_params.setMargins(pad, pad / 2, pad, pad);
		titleEdit.setLayoutParams(edit_params);
		title.addView(titleEdit);
	    mainLayout.addView(title);
	    
	    LinearCellView locked= new LinearCellView(this);
	    LayoutParams lockedParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		locked.setPadding(0, pad, 0, pad);
	    locked.setLayoutParams(lockedParams);
	    final TextView lockedLabel = new TextView(this);
	    lockedLabel.setText(Translator.translate("Locked"));
	    lockedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	    lockedLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
	    lockedLabel.setTypeface(ValorTypeface.getTrebuchet());
	    // Weight 1 on the label and 0 on the checkbox gives the label the spare width, so the
	    // checkbox sits at the right edge.
	    LayoutParams lockedLabel_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		lockedLabel_params.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
		lockedLabel_params.setMargins(pad,  pad,  pad, pad);
		lockedLabel.setLayoutParams(lockedLabel_params);
		locked.addView(lockedLabel);
		
		final ImageButton lockedCheckbox = new ImageButton(this);
		lockedCheckbox.setBackgroundDrawable(null);
		lockedCheckbox.setImageDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));
		
		// boxOn starts false to match the checkbox_off_btn image set above. Each click swaps the
		// image and copies the new state into mIsLocked.
		class LockedCheckboxListener implements View.OnClickListener {
			boolean boxOn = false;

			@Override
			public void onClick(View btn) {
				if(boxOn == false) {
					((ImageButton) btn).setImageDrawable(ImageManager.getImageDrawable(btn.getContext(), "checkbox_on_btn"));
					boxOn = true;
					setLocked(true);
				} else {
					((ImageButton) btn).setImageDrawable(ImageManager.getImageDrawable(btn.getContext(), "checkbox_off_btn"));
					boxOn = false;
					setLocked(false);
				}
			}

		}
		
		lockedCheckbox.setOnClickListener(new LockedCheckboxListener());
		LayoutParams lockedCheckbox_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		lockedCheckbox_params.setMargins(pad,  pad,  pad, pad);
		lockedCheckbox_params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		lockedCheckbox.setLayoutParams(lockedCheckbox_params);
		locked.addView(lockedCheckbox);
		
	    mainLayout.addView(locked);
	    
	    LinearCellView create = new LinearCellView(this);
		create.shouldDrawBot = false;
		create.setPadding(0, pad, 0, pad);
		
		create.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		Button createButton = new Button(this);
		createButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		createButton.setText("Create Forum");
		createButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		createButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(0x4D, 0xFF, 0xFF, 0xFF));
		
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The field is read again, so edits made after Enter are sent too.
				mTitle = titleEdit.getText().toString();
				createNewForum();
		}
		});
		createButton.setTypeface(ValorTypeface.getTrajan());
		LayoutParams createParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1);
		createParams.setMargins(0, pad, 0, pad);
		createButton.setLayoutParams(createParams);
		create.addView(createButton);
		mainLayout.addView(create);
		return mainLayout;
	}

    private void setTitle(String title) {
	mTitle = title;
    }

    private void setLocked(boolean b) {
	mIsLocked = b;
	
    }
    
    private void createNewForum() {
		// This runs before validation, so it happens even when the dialog for a missing title is
		// shown.
		super.onClick(null);
	
	if(mTitle == null || mTitle.length() == 0) {
	    Bundle bun = new Bundle();
	    bun.putString("body", "Please add Title");
	    showDialog(1, bun);
	}
	else {
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("forum_title", mTitle);
	    // The locked flag is sent as an Integer, 1 or 0, not as a string.
	    int getLocked = mIsLocked ? 1 : 0;
	    params.put("forum_locked", getLocked);
		if(mForumId != null){
			params.put("forum_id", mForumId);
		}
		params.put("forum_description", "iono");
		String guildId = delegate.getUser_2().getGuildModel().getGuildId();
		params.put("group_id", guildId);
		params.put( "close_on_success", 1 );
		SharedPreferences prefs = this.getSharedPreferences("Settings", MODE_PRIVATE);
		// With no stored base_server, the URL is just "forums/create".
		String BaseServer = prefs.getString("base_server", "");
		callRequest( BaseServer + "forums/create", params, true, mAdapter );
    }
    }
}
