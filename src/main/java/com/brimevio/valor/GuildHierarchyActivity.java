package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Screen for setting one guild member's rank or kicking them. The four rank checkboxes act as a
 * single-choice group through mRadio and mSelected. Save and Kick each ask for confirmation before
 * any request is sent.
 */
public class GuildHierarchyActivity extends PMActivity {
	private Drawable mCheckboxOn;
	private Drawable mCheckboxOff;
	private ImageButton mRadio;
	private int mSelected; // 0 warlord, 1 general, 2 captain, 3 warrior, -1 none
	private int mUserId;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the intro is starting, the extras are not read and no layout is built.
		if (mStartingIntro) return;
	
		Bundle extras = getIntent().getExtras();
		mUserId = extras.getInt("id");
		// Bundle.getInt returns 0 when the key is missing, so an absent "level" extra preselects
		// Warlord. Any value outside 0..3 leaves every box unchecked.
		mSelected = extras.getInt("level");
		mCheckboxOn = ImageManager.getImageDrawable(this, "checkbox_on_btn");
		mCheckboxOff = ImageManager.getImageDrawable(this, "checkbox_off_btn");

		doLayout();
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable( this, "full_paper_bg"));
			
		mTitleBar = new TitleBar( this, Translator.translate("Edit Member"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
	
		ImageView divider = new ImageView( this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable( this, "base_div"));
		mContentView.addView(divider);
		
		LinearLayout warMain = new LinearLayout(this);
		warMain.setOrientation(LinearLayout.HORIZONTAL);
		warMain.setPadding(0, pad, 0, pad);
		// contentLp is shared by all four rank rows, so changing it changes every row.
		LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		warMain.setLayoutParams(contentLp);
			
		TextView warlord = new TextView( this);
		warlord.setText("Warlord");
		warlord.setTextColor(Color.BLACK);
		warlord.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		warlord.setPadding(pad, pad, pad, pad);
		warlord.setTypeface(ValorTypeface.getTrebuchet());
		// warWidth is reused for the General and Captain labels.
		LinearLayout.LayoutParams warWidth =  new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		warWidth.gravity = Gravity.CENTER;
		warlord.setLayoutParams(warWidth);
		warMain.addView(warlord);
	
		ImageView flag = new ImageView( this);
		flag.setImageDrawable(ImageManager.getImageDrawable( this, "guild_warlord_img"));
		flag.setPadding(pad, 0, pad, 0);
		LinearLayout.LayoutParams flagWid = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		flagWid.gravity = Gravity.CENTER;
		flag.setLayoutParams(flagWid);
		warMain.addView(flag);
	
		View wSep = new View( this);
		// With zero width and weight 1, this spacer takes up the leftover width and pushes the
		// checkbox to the right edge of the row.
		LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.FILL_PARENT,
				1.0f);
		wSep.setLayoutParams(wLp);
		warMain.addView(wSep);
	
		ImageButton warCheckbox = new ImageButton( this);
		// With no background, only the checkbox image is drawn.
		warCheckbox.setBackgroundDrawable( null);
	
		warCheckbox.setImageDrawable(mCheckboxOff);
		warCheckbox.setScaleType(ScaleType.CENTER);
	
		// clicked must stay true exactly while this button is the one held in mRadio. A first
		// click checks the box. A second click unchecks it and leaves mSelected at -1.
		warCheckbox.setOnClickListener(new View.OnClickListener() {
			private boolean clicked = false;
			
			@Override
			public void onClick(View v) {
				if (clicked == false) {
					((ImageButton)v).setImageDrawable(mCheckboxOn);

					if (mRadio != null) { // uncheck previous selection
						mRadio.performClick();
					}

					mRadio = ((ImageButton)v);
					clicked = true;
					// mSelected is set only after mRadio.performClick(). That call runs the
					// previous box's else branch, which resets mSelected to -1 and mRadio to null.
					mSelected = 0;
				}
				else {
					((ImageButton)v).setImageDrawable(mCheckboxOff);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
		});	

		// This must come after setOnClickListener, or the click would not run the listener. On a
		// first layout mRadio is still null, so nothing is unchecked.
		if (mSelected == 0)
			warCheckbox.performClick();

		LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		paramsRight.gravity = Gravity.CENTER;
		warCheckbox.setLayoutParams(paramsRight);
		warMain.addView(warCheckbox);
		mCellLayout.addView(warMain);
		
		TextView promoteTxt = new TextView( this);
		promoteTxt.setText("- Promote / Demote Members");
		promoteTxt.setTextColor(Color.BLACK);
		promoteTxt.setPadding(pad, pad, pad, pad);
		promoteTxt.setTypeface(ValorTypeface.getTrebuchet());
		promoteTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(promoteTxt);
		
		TextView disbandTxt = new TextView( this);
		disbandTxt.setText("- Disband Guild");
		disbandTxt.setTextColor(Color.BLACK);
		disbandTxt.setPadding(pad, pad, pad, pad);
		disbandTxt.setTypeface(ValorTypeface.getTrebuchet());
		disbandTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(disbandTxt);
		
		TextView generalPrivText = new TextView( this);
		generalPrivText.setText("- General and Captain Privileges");
		generalPrivText.setTextColor(Color.BLACK);
		generalPrivText.setPadding(pad, pad, pad, pad);
		generalPrivText.setTypeface(ValorTypeface.getTrebuchet());
		generalPrivText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(generalPrivText);
		
		LinearLayout genMain = new LinearLayout(this);
		genMain.setOrientation(LinearLayout.HORIZONTAL);
		genMain.setGravity(Gravity.CENTER);
		genMain.setLayoutParams(contentLp);
		
		TextView general = new TextView( this);
		general.setText("General");
		general.setPadding(pad, pad, pad, pad);
		general.setTextColor(Color.BLACK);
		general.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		general.setTypeface(ValorTypeface.getTrebuchet());
		general.setLayoutParams(warWidth);
		genMain.addView(general);
		
		ImageView genFlag = new ImageView( this);
		genFlag.setPadding(pad, pad / 2, pad, pad / 2);
		genFlag.setBackgroundDrawable(ImageManager.getImageDrawable( this, "guild_general_img"));
		genFlag.setLayoutParams(flagWid);
		genMain.addView(genFlag);
		
		View gSep = new View( this);
		LinearLayout.LayoutParams zLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.FILL_PARENT,
				1.0f);
		gSep.setLayoutParams(zLp);
		genMain.addView(gSep);
		
		ImageButton genCheckbox = new ImageButton( this);
		genCheckbox.setBackgroundDrawable( null);
		
		genCheckbox.setImageDrawable(mCheckboxOff);
		genCheckbox.setScaleType(ScaleType.CENTER);
		
		genCheckbox.setOnClickListener(new View.OnClickListener() {
			private boolean clicked = false;
			
			@Override
			public void onClick(View v) {
				if (clicked == false) {
					((ImageButton)v).setImageDrawable(mCheckboxOn);

					if (mRadio != null) { // uncheck previous selection
						mRadio.performClick();
					}

					mRadio = ((ImageButton)v);
					clicked = true;
					// The value is set after the previous box was unchecked, for the same reason
					// as in the Warlord listener.
					mSelected = 1;
				}
				else {
					((ImageButton)v).setImageDrawable(mCheckboxOff);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
		});	

		if (mSelected == 1)
			genCheckbox.performClick();
	
		// genRight is also used by the Captain checkbox.
		LinearLayout.LayoutParams genRight = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		genRight.gravity = Gravity.CENTER;
		genCheckbox.setLayoutParams(genRight);
		genMain.addView(genCheckbox);
		mCellLayout.addView(genMain);
		
		TextView inviteTxt = new TextView( this);
		inviteTxt.setText("- Invite / Uninvite Members");
		inviteTxt.setTextColor(Color.BLACK);
		inviteTxt.setPadding(pad, pad, pad, pad);
		inviteTxt.setTypeface(ValorTypeface.getTrebuchet());
		inviteTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(inviteTxt);
		
		TextView diploTxt = new TextView( this);
		diploTxt.setText("- Diplomacy Privileges");
		diploTxt.setTextColor(Color.BLACK);
		diploTxt.setPadding(pad, pad, pad, pad);
		diploTxt.setTypeface(ValorTypeface.getTrebuchet());
		diploTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(diploTxt);

		TextView cappyPrivTxt = new TextView( this);
		cappyPrivTxt.setText("- Captain Privileges");
		cappyPrivTxt.setTextColor(Color.BLACK);
		cappyPrivTxt.setPadding(pad, pad, pad, pad);
		cappyPrivTxt.setTypeface(ValorTypeface.getTrebuchet());
		cappyPrivTxt.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(cappyPrivTxt);
		
		LinearLayout capMain = new LinearLayout(this);
		capMain.setOrientation(LinearLayout.HORIZONTAL);
		capMain.setGravity(Gravity.CENTER);
		capMain.setLayoutParams(contentLp);
	
		TextView capText = new TextView( this);
		capText.setText("Captain");
		capText.setTextColor(Color.BLACK);
		capText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		capText.setPadding(pad, pad, pad, pad);
		capText.setTypeface(ValorTypeface.getTrebuchet());
		capText.setLayoutParams(warWidth);
		capMain.addView(capText);
	
		ImageView capFlag = new ImageView( this);
		capFlag.setPadding(pad, 0, pad, 0);
		capFlag.setBackgroundDrawable(ImageManager.getImageDrawable( this, "guild_captain_img"));
		capFlag.setLayoutParams(flagWid);
		capMain.addView(capFlag);
	
		View cSep = new View( this);
		LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.FILL_PARENT,
				1.0f);
		cSep.setLayoutParams(cLp);
		capMain.addView(cSep);
	
		ImageButton capCheckbox = new ImageButton( this);
		capCheckbox.setBackgroundDrawable( null);
		
		capCheckbox.setImageDrawable(mCheckboxOff);
		capCheckbox.setScaleType(ScaleType.CENTER);
		
		capCheckbox.setOnClickListener(new View.OnClickListener() {
			private boolean clicked = false;
			
			@Override
			public void onClick(View v) {
				if (clicked == false) {
					((ImageButton)v).setImageDrawable(mCheckboxOn);

					if (mRadio != null) { // uncheck previous selection
						mRadio.performClick();
					}

					mRadio = ((ImageButton)v);
					// This is still after performClick, so the reset to -1 done by the previous
					// box is overwritten.
					mSelected = 2;
					clicked = true;
				}
				else {
					((ImageButton)v).setImageDrawable(mCheckboxOff);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
		});	

		if (mSelected == 2)
			capCheckbox.performClick();
	
		capCheckbox.setLayoutParams(genRight);
		capMain.addView(capCheckbox);
		mCellLayout.addView(capMain);
		
		TextView forumPriv = new TextView( this);
		forumPriv.setText("- Forum Admin Privileges");
		forumPriv.setTextColor(Color.BLACK);
		forumPriv.setPadding(pad, pad, pad, pad);
		forumPriv.setTypeface(ValorTypeface.getTrebuchet());
		forumPriv.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCellLayout.addView(forumPriv);
		
		LinearLayout memMain = new LinearLayout(this);
		memMain.setOrientation(LinearLayout.HORIZONTAL);
		memMain.setGravity(Gravity.CENTER);
		memMain.setLayoutParams(contentLp);
		
		TextView member = new TextView( this);
		member.setText("Warrior");
		member.setTextColor(Color.BLACK);
		member.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		member.setTypeface(ValorTypeface.getTrebuchet());
		member.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams memLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		member.setLayoutParams(memLp);
		memMain.addView(member);
		
		ImageView memFlag = new ImageView( this);
		// This ImageView gets layout params but no drawable, so the Warrior row shows no flag
		// image.
		memFlag.setLayoutParams(flagWid);
		memMain.addView(memFlag);
		
		View msep = new View( this);
		LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.FILL_PARENT,
				1.0f);
		msep.setLayoutParams(mLp);
		memMain.addView(msep);
		
		ImageButton memCheckbox = new ImageButton( this);
		memCheckbox.setBackgroundDrawable( null);
		
		memCheckbox.setImageDrawable(mCheckboxOff);
		memCheckbox.setScaleType(ScaleType.CENTER);
		
		memCheckbox.setOnClickListener(new View.OnClickListener() {
			private boolean clicked = false;
			
			@Override
			public void onClick(View v) {
				if (clicked == false) {
					((ImageButton)v).setImageDrawable(mCheckboxOn);

					if (mRadio != null) { // uncheck previous selection
						mRadio.performClick();
					}

					mRadio = ((ImageButton)v);
					clicked = true;
					// As in the other rows, the value must be assigned after the previous box has
					// been unchecked.
					mSelected = 3;
				}
				else {
					((ImageButton)v).setImageDrawable(mCheckboxOff);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
		});	

		if (mSelected == 3)
			memCheckbox.performClick();
	
		LinearLayout.LayoutParams memRight = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		memRight.gravity = Gravity.CENTER;
		memCheckbox.setLayoutParams(memRight);
		memMain.addView(memCheckbox);
		mCellLayout.addView(memMain);
		
		TextView regMem = new TextView( this);
		regMem.setText("- Regular Guild Member");
		regMem.setTextColor(Color.BLACK);
		regMem.setPadding(pad, pad, pad, pad);
		regMem.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		regMem.setTypeface(ValorTypeface.getTrebuchet());
		mCellLayout.addView(regMem);
		
		LinearLayout saveExit = new LinearLayout(this);
		saveExit.setOrientation(LinearLayout.HORIZONTAL);
		saveExit.setPadding(0, pad, 0, pad);
		TableLayout.LayoutParams savelp = new TableLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		saveExit.setLayoutParams(savelp);
		
		Button kick = new Button( this);
		kick.setText("Kick From Guild");
		kick.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		kick.setTypeface(ValorTypeface.getTrajan());
		kick.setBackgroundDrawable(ImageManager.getImageDrawable( this, "medium_brown_btn"));
		kick.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
		// Kick and Save share these params. Both have weight 1, so they split the row's width
		// equally.
		LinearLayout.LayoutParams kicks = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		kicks.setMargins(pad, pad, pad, pad);
		kicks.gravity = Gravity.CENTER;
		kick.setLayoutParams(kicks);
		kick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doDialogKick();
			}
		});
		saveExit.addView(kick);
		
		Button save = new Button( this);
		save.setText("Save");
		save.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		save.setTypeface(ValorTypeface.getTrajan());
		save.setBackgroundDrawable(ImageManager.getImageDrawable( this, "medium_brown_btn"));
		save.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
		save.setLayoutParams(kicks);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doDialogSave();
			}
		});
		saveExit.addView(save);
		mCellLayout.addView(saveExit);
		
		setLayout();
	}

	/**
	 * Save and Kick both use dialog id 2. dialogReceiver tells them apart only by the "title"
	 * string, which must match the literal compared there.
	 */
	private void doDialogSave() {
		Bundle b = new Bundle();
		b.putString("title", "Save User");
		b.putString("image", "happy");
		b.putString("body", "Are you sure?");
		b.putString("button", "Yes");
		showDialog(2, b);	

	}

	private void doDialogKick() {
		Bundle b = new Bundle();
		b.putString("title", "Kick User");
		b.putString("image", "sad");
		b.putString("body", "Are you sure?");
		b.putString("button", "Yes");
		showDialog(2, b);	
	}

	@Override
	public Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = new ValorDialog(this).getDialog(id, bundle);
		
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dia) {
				// Cancelling runs onCancel before the dismiss listener, so a cancelled dialog
				// skips dialogReceiver. Either way the dialog is removed, so the next one is built
				// with its own bundle, and the flag is reset so it starts uncancelled.
				if (mDialogCancelled == false) {
					dialogReceiver(bundle);
				}
				removeDialog(id);
				mDialogCancelled = false;
			}
		});
		
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dia) {
				mDialogCancelled = true;
			}
		});
		
		return dialog;
	}

	/**
	 * Runs after a confirmed dialog. It sends either a kick request or an access-level request for
	 * mUserId to "base_server". A title that matches neither branch sends nothing.
	 */
	public void dialogReceiver(Bundle bundle) {
		super.dialogReceiver(bundle);
		
		if (mDialogCancelled) 
			return;
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", mUserId);
		// The value is the string "true", not a Boolean.
		params.put("close_on_success", "true");

		if (bundle.getString("title").equals("Kick User")) {
			dialogSkipFixer = true;
			
			Connection connection = new Connection(
					this, "base_server", "g/kick", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
					ConnectionManager.IMMEDIATE_PRIORITY, connection);

		}
		else if (bundle.getString("title").equals("Save User")) {
			// The level sent is mSelected: 0 Warlord, 1 General, 2 Captain, 3 Warrior, or -1 when
			// no box is checked.
			params.put("level", mSelected);

			dialogSkipFixer = true;

			// The Adapter merges the reply's guild_info (num_admins) into the application data.
			Connection connection = new Connection(
					new Adapter(this), "base_server", "g/set_access_level", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
					ConnectionManager.IMMEDIATE_PRIORITY, connection);

		}
	}
}
