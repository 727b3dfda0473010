/*
 * Lets the user edit a forum's or a thread's title and locked flag, plus a sticky flag in thread
 * mode, and send the update or a delete request to the server. onCreate reads the ids, the
 * starting values and the mode from the intent extras and loads the checkbox images before
 * building the form. The checkbox listeners write straight into the mIsLocked and mIsSticky
 * fields, and the submit handlers read those fields and the text box when they build their
 * requests. Deleting sets mFinished, and the next onResume call then closes the activity.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildEditForumActivity extends PMActivity {
	/**
	 * Starting values from the extras. The setters and submit handlers overwrite them, so they
	 * always hold the latest edited state.
	 */
	private String mTitle;
	private boolean mIsLocked;
	private boolean mIsSticky;

	private String mForumId;
	private String mTopicId;
	
	/**
	 * Set only after a delete request is queued. onResume checks it and closes the activity.
	 */
	private boolean mFinished = false;
	
	/**
	 * Shared by the locked and sticky rows. Both are loaded in onCreate before doLayout, which
	 * needs them for the initial checkbox state.
	 */
	private BitmapDrawable mCheckboxOn;
	private BitmapDrawable mCheckboxOff;
	
	/**
	 * Chooses thread mode or forum mode for the titles, the sticky row, the submit endpoint and
	 * the delete endpoint.
	 */
	private boolean mIsEditThread = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// When mStartingIntro is set, no extras are read and no layout is built, so every field
		// keeps its default.
		if (mStartingIntro) {
			return;
		}
		
		// Missing boolean keys read as false and missing string keys read as null. A null title
		// leaves the text box empty, and a missing is_edit_thread gives forum mode.
		Bundle stuff = getIntent().getExtras();
		
		mForumId = stuff.getString("forum_id");
		mTopicId = stuff.getString("topic_id");
		mTitle = stuff.getString("title");
		mIsLocked = stuff.getBoolean("locked");
		mIsSticky = stuff.getBoolean("sticky");
		
		mIsEditThread = stuff.getBoolean("is_edit_thread");
		
		mCheckboxOn = (BitmapDrawable)ImageManager.getImageDrawable(this, "checkbox_on_btn");
		mCheckboxOff = (BitmapDrawable)ImageManager.getImageDrawable(this, "checkbox_off_btn");
		
		// Must run after the extras and drawables are loaded, because the layout reads
		// mIsEditThread, mIsLocked, mIsSticky and both checkbox images.
		doLayout();
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mStartingIntro) {
			return;
		}

		// The flag is cleared before finish, so the close happens once per delete.
		if (mFinished) {
			mFinished = false;
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate((mIsEditThread ? "Edit Thread" :"Edit Forum")), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// Separator line
		ImageView line = new ImageView(this);
		line.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(line);
		
		// Content body
		mCellLayout = getForumEditView();
		setLayout();
	}
	
	/**
	 * Builds a vertical form from top to bottom: title label, title box, locked row, sticky row
	 * (thread mode only), submit button and delete button.
	 */
	private LinearLayout getForumEditView() {

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setPadding(0, pad, 0, pad);

		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// Title label
		TextView title = new TextView(this);
		title.setTextColor(getResources().getColor(R.color.newScrollColor));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		title.setText(Translator.translate("Title"));
		title.setTypeface(ValorTypeface.getTrebuchet());
		title.setPadding(pad, pad, pad, pad/2);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		title.setLayoutParams(params);
		mainLayout.addView(title);

		// Title EditText box
		final ValorEditText titleEdit = new ValorEditText(this){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
				if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)){
					String title = getText().toString();
					GuildEditForumActivity.this.setTitle(title);	
				    return true;
			    } else {
			    	return false;
			    }
			}
		};
		if(null != mTitle) titleEdit.setText(mTitle);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad/2, pad, pad*2);
		titleEdit.setLayoutParams(params);
		mainLayout.addView(titleEdit);

		// Locked
		LinearCellView lockedView = new LinearCellView(this);
		lockedView.setPadding(0, pad, 0, pad);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lockedView.setLayoutParams(llParams);
		
		TextView lockedLabel = new TextView(this);
		lockedLabel.setText(Translator.translate("Locked"));
		lockedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		lockedLabel.setTypeface(ValorTypeface.getTrebuchet());
		lockedLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		lockedLabel.setTypeface(ValorTypeface.getTrebuchet());
		lockedLabel.setPadding(pad, pad, pad, pad);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lockedLabel.setLayoutParams(params);
		lockedView.addView(lockedLabel);

		// The zero-width spacer has weight 1, so it takes the spare width and pushes the checkbox
		// to the row's right edge.
		View spacer = new View(this);
		params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1f);
		spacer.setLayoutParams(params);
		lockedView.addView(spacer);

		final ImageView lockedRadioImageView = new ImageView(this);
		lockedRadioImageView.setScaleType(ImageView.ScaleType.CENTER);
		if(mIsLocked){
			lockedRadioImageView.setImageDrawable(mCheckboxOn);
		} else {
			lockedRadioImageView.setImageDrawable(mCheckboxOff);
		}
		// This acts as a toggle that follows mIsLocked, because setLocked keeps the field in step.
		// For example, starting unlocked: boxOn stays false, so the box turns on and mIsLocked
		// becomes true. On the next click, mIsLocked forces boxOn true, so the box turns off and
		// the field becomes false.
		lockedRadioImageView.setOnClickListener(new View.OnClickListener() {
			boolean boxOn = false;
			@Override
			public void onClick(View v) {
				if(mIsLocked) boxOn = true;
				if (boxOn) {
					((ImageView)v).setImageDrawable(mCheckboxOff);
					boxOn = false;
					setLocked(false);
				} else {
					((ImageView)v).setImageDrawable(mCheckboxOn);
					boxOn = true;					
					setLocked(true);
				}
			}
		});			
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		params.gravity = Gravity.CENTER;
		params.setMargins(pad, pad, pad, pad);
		lockedRadioImageView.setLayoutParams(params);
		lockedView.addView(lockedRadioImageView);
		
		mainLayout.addView(lockedView);

		//Sticky
		if(mIsEditThread){
			LinearCellView stickyView = new LinearCellView(this);
			stickyView.setPadding(0, pad, 0, pad);
			llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			stickyView.setLayoutParams(llParams);
			
			TextView stickyLabel = new TextView(this);
			stickyLabel.setText(Translator.translate("Sticky"));
			stickyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			stickyLabel.setTypeface(ValorTypeface.getTrebuchet());
			stickyLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
			stickyLabel.setTypeface(ValorTypeface.getTrebuchet());
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			params.setMargins(pad, pad, pad, pad);
			params.gravity = Gravity.CENTER;
			stickyLabel.setLayoutParams(params);
			stickyView.addView(stickyLabel);
	
			spacer = new View(this);
			params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1f);
			spacer.setLayoutParams(params);
			stickyView.addView(spacer);
	
			final ImageView stickyRadioImageView = new ImageView(this);
			stickyRadioImageView.setScaleType(ImageView.ScaleType.CENTER);
			if(mIsSticky){
				stickyRadioImageView.setImageDrawable(mCheckboxOn);
			} else {
				stickyRadioImageView.setImageDrawable(mCheckboxOff);
			}
			// Same toggle as the locked row, driven by mIsSticky through setSticky.
			stickyRadioImageView.setOnClickListener(new View.OnClickListener() {
				boolean boxOn = false;
				@Override
				public void onClick(View v) {
					if(mIsSticky) boxOn = true;
					if (boxOn) {
						((ImageView)v).setImageDrawable(mCheckboxOff);
						boxOn = false;
						setSticky(false);
					} else {
						((ImageView)v).setImageDrawable(mCheckboxOn);
						boxOn = true;		
						setSticky(true);
					}
				}
			});	
	
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			params.gravity = Gravity.CENTER;
			params.setMargins(pad, pad, pad, pad);
			stickyRadioImageView.setLayoutParams(params);
			stickyView.addView(stickyRadioImageView);
			
			mainLayout.addView(stickyView);
		}
		// Done
		LinearCellView doneView = new LinearCellView(this);
		doneView.setPadding(0, pad, 0, pad);

		final Button doneButton = new Button(this);
		doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		doneButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		
		if(mIsEditThread)doneButton.setText(Translator.translate("Edit Thread"));
		else doneButton.setText(Translator.translate("Edit Forum"));
		// Passes the current box text, not mTitle, so text typed without pressing Enter is still
		// submitted.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsEditThread) editThread(titleEdit.getText().toString());
				else editForum(titleEdit.getText().toString());
			}
		});
		doneButton.setTypeface(ValorTypeface.getTrajan());
		doneButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		params.gravity = Gravity.CENTER;

		params.setMargins(pad, pad, pad, pad);
		doneButton.setLayoutParams(params);

		doneView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		doneView.addView(doneButton);
		mainLayout.addView(doneView);
		
		// Delete
		LinearCellView deleteView = new LinearCellView(this);
		deleteView.shouldDrawBot = false;
		deleteView.setPadding(0, pad, 0, pad);

		final Button deleteButton = new Button(this);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		deleteButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		deleteButton.setPadding(0, 0, 0, (int) (2 * CompatibilityTester.compatibilityRatio));
		if(mIsEditThread)deleteButton.setText(Translator.translate("Delete Thread"));
		else deleteButton.setText(Translator.translate("Delete Forum"));
		// Clicking queues the delete request at once through deleteThreadOrForum.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteThreadOrForum();
			}
		});
		deleteButton.setTypeface(ValorTypeface.getTrajan());
		deleteButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		params.gravity = Gravity.CENTER;

		params.setMargins(pad, pad, pad, pad);
		deleteButton.setLayoutParams(params);

		deleteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		deleteView.addView(deleteButton);
		mainLayout.addView(deleteView);

		// Build and return
		return mainLayout;
	}
	
	/**
	 * Called only from the title box's Enter handler.
	 */
	private void setTitle(String title) {
		mTitle = title;
	}
	
	private void setLocked(boolean locked) {
		mIsLocked = locked;
	}
	
	private void setSticky(boolean sticky) {
		mIsSticky = sticky;
	}
		
	/**
	 * A null or empty title shows dialog 1 with a prompt and sends nothing. Otherwise it sends the
	 * title, the flags as "1" or "0", both ids and the guild id to topics/update at immediate
	 * priority. Along with these it passes close_on_success and the GuildForumActivity class,
	 * leaving the Connection to handle them.
	 */
	private void editThread(String title) {
		mTitle = title;
		if (mTitle == null || mTitle.length() == 0) {
			Bundle extras = new Bundle();
			extras.putString("body", "Please add Title");
			showDialog(1, extras);
			return;
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("title", mTitle);
		// The flags go out as the strings "1" and "0", not as booleans. For example, a locked,
		// non-sticky thread sends locked "1" and sticky "0".
		params.put("locked", (mIsLocked ? "1" : "0"));
		params.put("sticky", (mIsSticky ? "1" : "0"));
		params.put("topic_id", mTopicId);
		params.put("forum_id", mForumId);
		
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		
		params.put("close_on_success", true);
		params.put("new_intent", com.brimevio.valor.GuildForumActivity.class);
		
		Connection connection = new Connection(this, "base_server", "topics/update", params);

		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
				connection);
	}
	/**
	 * Uses the same empty-title check as editThread. The differences are the forum_-prefixed keys,
	 * a fixed description value, no sticky flag, an added login value, no close_on_success, and
	 * the forums/update endpoint.
	 */
	private void editForum(String title) {
		mTitle = title;
		if (mTitle == null || mTitle.length() == 0) {
			Bundle extras = new Bundle();
			extras.putString("body", "Please add Title");
			showDialog(1, extras);
			return;
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("forum_title", mTitle);
		params.put("forum_description", "nada");
		params.put("forum_locked", (mIsLocked ? "1" : "0"));

		params.put("forum_id", mForumId);
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		
		params.put("new_intent", com.brimevio.valor.GuildForumActivity.class);
		
		params.put("login", delegate.getUser_2().getLogin());
		
		Connection connection = new Connection(this, "base_server", "forums/update",
				params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
				connection);
	}
	
	/**
	 * Threads are identified by topic_id and forums by id, and both add the guild id and login.
	 * RESULT_OK and mFinished are set right after queuing, without waiting for the server's reply.
	 */
	private void deleteThreadOrForum() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (mIsEditThread) {//deleting a thread
			params.put("topic_id", mTopicId);
			
		} else {//Deleting a forum
			params.put("id", mForumId);
		}
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		params.put("login", delegate.getUser_2().getLogin());
		
		Connection connection = null;
		if (mIsEditThread) {//deleting a thread
			connection = new Connection(this, "base_server", "topics/destroy", params);
		} else {//Deleting a forum
			connection = new Connection(this, "base_server", "forums/destroy", params);
		}
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
				connection);
		setResult(RESULT_OK);
		mFinished = true;
	}
	
}
