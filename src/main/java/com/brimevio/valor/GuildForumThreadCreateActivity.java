/*
 * Screen for creating a thread in a guild forum. onCreate reads an optional forum_id extra and
 * seeds a GuildForumAdapter with the delegate's data list. doLayout builds title and description
 * fields, locked and sticky checkboxes, and a row holding the create button and BBButtons bound to
 * the description field. getStringOptionView builds labelled edit fields, which are found again
 * through their edit_text tag; getBooleanOptionView builds checkbox rows whose caller-supplied
 * listener holds the state. Pressing create passes both fields' current text to createNewThread,
 * which validates it and sends the thread to the topics/create path of the stored base server.
 */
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

public class GuildForumThreadCreateActivity extends PMActivity {
	
    /**
     * Last title stored by Enter or submitted by create; it also prefills the title field whenever
     * the form is built.
     */
    private String mTitle;
    private String mForumId;
    private boolean mIsLocked;
    private boolean mIsSticky;
    /**
     * Last description stored by Enter or submitted by create; it also prefills the description
     * field whenever the form is built.
     */
    private String mDesc;
    /**
     * Declared as Adapter, but onCreate fills it with a GuildForumAdapter.
     */
    private Adapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (mStartingIntro == true) return;
	Bundle extras = getIntent().getExtras();
	mForumId = extras.getString( "forum_id");
	mAdapter = new GuildForumAdapter( this );
	// The adapter gets the delegate's current data list before any request is made.
	mAdapter.updateData( delegate.getDatalist(), false );
    }    
    
    protected void doLayout()
    {
    	super.doLayout();
		mTitleBar = new TitleBar(this, Translator.translate("Create Thread"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		ImageView baseDiv = new ImageView(this);
		baseDiv.setBackgroundDrawable((ImageManager.getImageDrawable(this, "base_div")));
		mContentView.addView(baseDiv);
		
		mCellLayout = getForumCreateView();
		setLayout();
	}

    // Label above an edit field; the edit field is tagged "edit_text"
    private LinearLayout getStringOptionView(String labelText, String editHelper) {
    	LinearCellView subject = new LinearCellView(this);
		subject.setOrientation(LinearLayout.VERTICAL);
		subject.setPadding(0, pad, 0, pad);
		final TextView subjectLabel = new TextView(this);
		subjectLabel.setText(labelText);
		subjectLabel.setTypeface(ValorTypeface.getTrebuchet());
		subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		subjectLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		subjectLabel.setPadding(pad, pad, pad, pad/2);
		subjectLabel.setLayoutParams(textParams);
		subject.addView(subjectLabel);
		
		final ValorEditText edit = new ValorEditText(this);
		if( editHelper != null )
			edit.setText(editHelper);
	    LayoutParams edit_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    edit_params.setMargins(pad, pad / 2, pad, pad);
		edit.setLayoutParams(edit_params);
		edit.setTag("edit_text");
		subject.addView(edit);
		
		return subject;
    }
    
    /**
     * The checkbox starts with the off image. The caller's listener receives the checkbox itself
     * as its view and must swap the image and record the state.
     */
    private LinearLayout getBooleanOptionView(String labelText, View.OnClickListener listener) {
    	LinearCellView lockedLayout = new LinearCellView(this);
    	lockedLayout.setPadding(pad, pad, pad, pad);
		LayoutParams lockedParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    lockedLayout.setLayoutParams(lockedParams);
	    TextView lockedLabel = new TextView(this);
	    lockedLabel.setText(labelText);
	    lockedLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
	    lockedLabel.setTypeface(ValorTypeface.getTrebuchet());
	    lockedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	    LayoutParams lockedLabel_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		lockedLabel_params.gravity = (Gravity.LEFT | Gravity.CENTER_VERTICAL);
		lockedLabel.setLayoutParams(lockedLabel_params);
		lockedLayout.addView(lockedLabel);
		
		ImageButton lockedCheckbox = new ImageButton(this);
		lockedCheckbox.setBackgroundDrawable(null);
		lockedCheckbox.setImageDrawable(ImageManager.getImageDrawable(this, "checkbox_off_btn"));
		lockedCheckbox.setOnClickListener(listener);
		LayoutParams lockedCheckbox_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		lockedCheckbox_params.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		lockedCheckbox_params.bottomMargin = pad;
		lockedCheckbox_params.topMargin = pad;
		lockedCheckbox.setLayoutParams(lockedCheckbox_params);
		
		lockedLayout.addView(lockedCheckbox);
		
		return lockedLayout;
    }
	
    private LinearLayout getForumCreateView() {

		LinearLayout mainLayout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mainLayout.setLayoutParams(params);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleLayout = getStringOptionView(Translator.translate("Title"), mTitle);
		// findViewWithTag searches only this row, so it finds the title field even though the
		// description row uses the same tag.
		final ValorEditText titleEdit = (ValorEditText) titleLayout.findViewWithTag("edit_text");
		titleEdit.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
	    		// The shared ValorEditText key handling runs first. Only key-down Enter stores the
	    		// text and is consumed. The stored title is replaced anyway when create is
	    		// pressed, because createNewThread takes the field's text.
	    		ValorEditText.onKeyImpl(v.getContext(), (TextView) v, keyCode, event);
	    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    			switch (keyCode)
	    			{
	    			case KeyEvent.KEYCODE_ENTER:
	    				String title = ((TextView) v).getText().toString();
	    				setTitle(title);
	    				return true;
	    			default:
	    				break;
	    			}
	    		}
	    		return false;
			}
	    });
		mainLayout.addView(titleLayout);
		mainLayout.addView(getBooleanOptionView(Translator.translate("Locked"),
			new View.OnClickListener() {
				// Each anonymous listener has its own boxOn, so Locked and Sticky toggle
				// independently. Each flag starts false to match the off image.
				boolean boxOn = false;
				@Override
				public void onClick(View btn) {
					if(boxOn == false) {
						((ImageButton) btn).setImageDrawable(
							ImageManager.getImageDrawable(btn.getContext(), "checkbox_on_btn"));
						boxOn = true;
						setLocked(true);
					} else {
						((ImageButton) btn).setImageDrawable(
							ImageManager.getImageDrawable(btn.getContext(), "checkbox_off_btn"));
						boxOn = false;
						setLocked(false);
					}
				}
			}
		));

		mainLayout.addView(getBooleanOptionView(Translator.translate("Sticky"),
			new View.OnClickListener() {
				boolean boxOn = false;
				@Override
				public void onClick(View btn) {
					if(boxOn == false) {
						((ImageButton) btn).setImageDrawable(
							ImageManager.getImageDrawable(btn.getContext(), "checkbox_on_btn"));
						boxOn = true;
						setSticky(true);
					} else {
						((ImageButton) btn).setImageDrawable(
							ImageManager.getImageDrawable(btn.getContext(), "checkbox_off_btn"));
						boxOn = false;
						setSticky(false);
					}
				}
			}
		));
	    
		LinearLayout descLayout = getStringOptionView(Translator.translate("Description"), mDesc);
		final ValorEditText descEdit = (ValorEditText) descLayout.findViewWithTag("edit_text");
		descEdit.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
	    		// Same handling as the title field, but the text goes into mDesc through setDesc.
	    		ValorEditText.onKeyImpl(v.getContext(), (TextView) v, keyCode, event);
	    		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    			switch (keyCode)
	    			{
	    			case KeyEvent.KEYCODE_ENTER:
	    				String desc = ((TextView) v).getText().toString();
	    				setDesc(desc);
	    				return true;
	    			default:
	    				break;
	    			}
	    		}
	    		return false;
			}
	    });
		mainLayout.addView(descLayout);
	    
	    LinearCellView create = new LinearCellView(this);
	    create.shouldDrawBot = false;
		create.setPadding(0, pad, 0, pad);
		LayoutParams createlinearParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		create.setLayoutParams(createlinearParams);
		Button createButton = new Button(this);
		createButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mid_brown_btn"));
		createButton.setText("Create Thread");
		createButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		createButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(0x4D, 0xFF, 0xFF, 0xFF));
		createButton.setTypeface(ValorTypeface.getTrajan());
		createButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		// Both fields are read at click time, so any edits made after Enter are included.
	    		createNewThread(
	    			titleEdit.getText().toString(),
	    			descEdit.getText().toString());
	    	}
		});
		LayoutParams btn_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btn_params.gravity = Gravity.CENTER;
		btn_params.leftMargin = pad;
		createButton.setLayoutParams(btn_params);
		create.addView(createButton);
		View padder = new View(this);
		// The padder is pad wide but has weight 1, so it fills the space between the button and
		// BBButtons and puts them at opposite ends of the row.
		LayoutParams paddParams = new LayoutParams(pad, LayoutParams.MATCH_PARENT, 1);
		padder.setLayoutParams(paddParams);
		create.addView(padder);
		// BBButtons is given the description field, not the title field.
		BBButtons bbButtons = new BBButtons(this, descEdit);
		LayoutParams bbButtonsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bbButtonsParams.gravity = Gravity.CENTER;
		bbButtonsParams.rightMargin = pad;
		bbButtons.setLayoutParams(bbButtonsParams);
		create.addView(bbButtons);
		mainLayout.addView(create);
		return mainLayout;
	}

    private void setTitle(String title) {
    	mTitle = title;
    }
    
    private void setDesc(String desc) {
    	mDesc = desc;
    }

    private void setLocked(boolean b) {
    	mIsLocked = b;
    }
    
    private void setSticky(boolean b) {
    	mIsSticky = b;
    }
    
    private void createNewThread(String title, String desc) {
		// Runs before validation, so it happens even when the thread is then rejected.
		super.onClick(null);
		mTitle = title;
		mDesc = desc;
		// The title is checked before the description, so a click with both empty shows only the
		// title dialog. Each failed check returns before any request is built.
		if(mTitle == null || mTitle.length() == 0) {
			Bundle bun = new Bundle();
			bun.putString("body", "Please add Title");
			showDialog(1, bun);
			return;
		}
		if(mDesc == null || mDesc.length() == 0) {
			Bundle bun = new Bundle();
			bun.putString("body", "Please add Description");
			showDialog(1, bun);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", mTitle);
		params.put("body", mDesc);
		// Flags are sent as strings. For example, with Locked checked and Sticky not, locked is
		// "1" and sticky is "0".
		int getLocked = mIsLocked ? 1 : 0;
		params.put("locked", getLocked+"");
		getLocked = mIsSticky ? 1 : 0;
		params.put("sticky", getLocked+"");
		if(mForumId != null) {
			params.put("forum_id", mForumId);
	    	}
		// group_id and login come from the delegate's user; close_on_success is sent as the
		// Integer 1.
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		params.put("login", delegate.getUser_2().getLogin());
		params.put("close_on_success", 1);
		// The base URL comes from the private Settings preferences, with an empty string as the
		// default when base_server is unset.
		SharedPreferences prefs = this.getSharedPreferences("Settings", MODE_PRIVATE);
		String BaseServer = prefs.getString("base_server", "");
		// mAdapter comes first here, before the URL, the params and the boolean flag.
		callRequest( mAdapter, BaseServer + "topics/create",
					params, true );
    }
}
