/*
 * Shows a bar of three image buttons between two end-cap images. Each button appends a markup tag
 * pair to a ValorEditText: a player tag, a guild tag or a coordinate tag. After appending, the
 * placeholder between the tags is selected so that typing replaces it, and the soft keyboard is
 * asked to show for the field.
 */
package com.brimevio.valor;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BBButtons extends LinearLayout implements View.OnClickListener {
	
	private Context mCtx;
	/**
	 * The field the buttons append to, kept for the whole life of the bar.
	 */
	private ValorEditText mEditText;
	
	public BBButtons(Context context, ValorEditText editText) {
		super(context);
		
		mCtx = context;
		mEditText = editText;
		
		int userSpecificMargin = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(userSpecificMargin, userSpecificMargin,
				userSpecificMargin, userSpecificMargin);
		setLayoutParams(layoutParams);
		
		
		ImageView capLeftImg = new ImageView(mCtx);
		capLeftImg.setImageDrawable(ImageManager.getImageDrawable(context, "bb_cap_left_img"));
		capLeftImg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.addView(capLeftImg);
		
		ImageView playerButton = new ImageView(mCtx);
		playerButton.setImageDrawable(ImageManager.getButtonDrawable(context, "bb_player_btn"));
		playerButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		playerButton.setTag("player");
		
		playerButton.setOnClickListener(this);
		
		this.addView(playerButton);
		
		ImageView guildButton = new ImageView(mCtx);
		guildButton.setImageDrawable(ImageManager.getButtonDrawable(context, "bb_guild_btn"));
		guildButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		guildButton.setTag("guild");
		
		guildButton.setOnClickListener(this);
		
		this.addView(guildButton);
		
		ImageView coordsButton = new ImageView(mCtx);
		coordsButton.setImageDrawable(ImageManager.getButtonDrawable(context, "bb_location_btn"));
		coordsButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		coordsButton.setTag("coords");
		
		coordsButton.setOnClickListener(this);
		
		this.addView(coordsButton);
		
		ImageView capRightImg = new ImageView(mCtx);
		capRightImg.setImageDrawable(ImageManager.getImageDrawable(context, "bb_cap_right_img"));
		capRightImg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.addView(capRightImg);
	}

	@Override
	public void onClick(View view) {
		// Each branch appends at the end of the current text, and tags are compared with equals,
		// so they must match the strings set in the constructor exactly.
		if (view.getTag().equals("player")) {
			String text = mEditText.getText().toString();
			// The opening tag "[player]" is 8 characters, so the selection starts right after it
			// and spans the 5 characters of "LOGIN": for the text "hi", lastPos is 10 and the
			// selection runs from 10 to 15.
			int lastPos = text.length() + 8;
			text += "[player]LOGIN[/player]";
			mEditText.setText(text);
			mEditText.setSelection(lastPos, lastPos + 5);
		}
		else if (view.getTag().equals("guild")) {
			String text = mEditText.getText().toString();
			// "[guild]" is 7 characters, and the 3-character selection covers "TAG".
			int lastPos = text.length() + 7;
			text += "[guild]TAG[/guild]";
			mEditText.setText(text);
			mEditText.setSelection(lastPos, lastPos + 3);
		}
		else if (view.getTag().equals("coords")) {
			String text = mEditText.getText().toString();
			// "[coord]" is also 7 characters, and the selection covers the 3 characters of "X,Y".
			int lastPos = text.length() + 7;
			text += "[coord]X,Y[/coord]";
			mEditText.setText(text);
			mEditText.setSelection(lastPos, lastPos + 3);
		}
		
		// This runs after every branch, so each tap also asks for the soft keyboard on the edit
		// field.
		InputMethodManager imgr = (InputMethodManager) mCtx.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(mEditText, 0);
	}

}
