/*
 * A full-screen notice with a message and two choices is shown: start over in the current world,
 * or pick another world. onCreate sets the base-class flags that turn off the system menu, bars
 * and tutorial before calling doLayout, which stacks title, dividers, message and buttons into
 * mContentView and then calls setLayout. Button clicks are routed by tag: one sends a request
 * through the shared connection manager with mAdapter, the other clears the last world and opens
 * the world list. The back key does not reach the superclass's key handling.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class RimActivity extends PMActivity{
    /**
     * The same adapter is also stored in pmAdapter so this class and its base work with one
     * instance.
     */
    Adapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intro is being started the rest of setup is skipped, so no flags are set and no
		// layout is built.
		if(mStartingIntro)
			return;
		
		// These flags are set before doLayout, which runs super.doLayout and reads them.
		addSystemMenu = false;
		delegate.inWorld = false;
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		showTutorialOkay = false;
		addTopBar = false;
		addBottomBar = false;
		doLayout();
	}
	
	@Override
	protected void doLayout(){
		super.doLayout();
		//math
		int compatibilityMargin = (int)(CompatibilityTester.compatibilityRatio * 4);
		
		//background
		mContentView.setBackgroundResource(R.drawable.quest_popup_bg);
		
		//title bar
		mTitleBar = new TitleBar(this, Translator.translate("OH NO!"), PMTime.timeDelta, false);
		// The left button is hidden but still takes its space, so the title stays where it would
		// be with the button shown.
		mTitleBar.leftButton.setVisibility(View.INVISIBLE);
		mContentView.addView(mTitleBar);
		
				
		//divider
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		//npc message
		LinearLayout npc = new LinearLayout(this);
		
		ImageView npcImage = new ImageView(this);
		npcImage.setBackgroundDrawable((ImageManager.getImageDrawable(this, "npc_transparent_img")));
		npc.addView(npcImage);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER;
		// The right margin of two scaled units keeps the message text off the popup's right edge.
		params.setMargins(0, 0, compatibilityMargin * 2, 0);
		TextView npcTitle = new TextView(this);
		npcTitle.setLayoutParams(params);
		npcTitle.setText(Translator.translate("rimmed_text"));
		npcTitle.setTextColor(Color.BLACK);
		npcTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		npcTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * CompatibilityTester.compatibilityRatio);
		npcTitle.setTypeface(ValorTypeface.getTrajan());
		npc.addView(npcTitle);		
		mContentView.addView(npc);
		
		ImageView divider2 = new ImageView(this);
		divider2.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider2);
		//details buttons
		FrameLayout buttonFrame = new FrameLayout(this);
		// Weight 1 lets the button area take the height left below the message, and the nested
		// gravity centres the buttons within it.
		buttonFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		LinearLayout detailsButtons = new LinearLayout(this);
		detailsButtons.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		flParams.gravity = Gravity.CENTER;
		detailsButtons.setLayoutParams(flParams);
		
		Button finishButton = new Button(this);
		finishButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		finishButton.setText(Translator.translate("Start Over"));
		// Tags are what onClick compares against, so changing a tag here needs the same change
		// there.
		finishButton.setTag("start_over");
		finishButton.setOnClickListener(this);
		finishButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		finishButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		finishButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		finishButton.setTypeface(ValorTypeface.getTrajan());
		detailsButtons.addView(finishButton);
		
		Button infoButton = new Button(this);
		infoButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		infoButton.setText(Translator.translate("Try Another World"));
		infoButton.setTag("new_world");
		infoButton.setOnClickListener(this);
		infoButton.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		infoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		infoButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		infoButton.setTypeface(ValorTypeface.getTrajan());
		detailsButtons.addView(infoButton);
		
		buttonFrame.addView(detailsButtons);
		
		mContentView.addView(buttonFrame);
		setLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super keeps the back key press from reaching the
		// superclass's onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// The superclass sees every click first, including a null view, before this null check.
		super.onClick(v);
		if(v == null)
			return;
		
		Object tag = v.getTag();
		if("start_over".equals(tag)){
			HashMap<String, Object> extras = new HashMap<String, Object>();
			// The extras go with the request; new_intent names GCOActivity for the connection to
			// carry.
			extras.put("new_intent", GCOActivity.class);
			extras.put("direction", 4);
			Connection c = new Connection(mAdapter, "base_server", "api/init_world", extras);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}else if("new_world".equals(tag)){
			// Setting lastWorld to "0" happens before the world list starts, so the list opens
			// with that value already set.
			delegate.lastWorld = "0";
			startActivity(new Intent(this, WorldsActivity.class));
		}
	}


}
