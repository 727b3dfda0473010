/*
 * Shows a prize wheel, a ring of reward cells with a center panel that holds a prize slot, "you
 * won" text, the amulet count and an action button. Pressing play sends a spin request and starts
 * a 20 ms timer. Each tick goes through SpinHandler to updateSpinningWheel on the handler's
 * thread. A reply without an error in connectionAction moves the wheel from kStart to kFullSpeed.
 * The highlight then steps round the ring, slows, stops on the cell whose id equals the adapter's
 * reward id, and flies a copy of it to the center. mState blocks layout rebuilds and menu updates
 * while spinning, and onPause/onCreate carry the reward id across a pause so the prize can be
 * shown again.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**************************************************************************
* This class creates the wheel screen and controls all activities of the
* Wheel of lolz
**************************************************************************/
public class WheelOfFortuneActivity extends PMActivity {
	
	/** define wheel states */
	enum EState {
		/**
		 * No spin in progress; doLayout only rebuilds the screen in this state, and onPause saves
		 * nothing here.
		 */
		kIdle,
		kStart,	// waiting for spin response 
		kFullSpeed,	// spinning fast
		kSpinDown,	// slowing down
		kAnimateToCenter,	// exploding reward from wheel
		kFinish,	// reward has landed and buttons switch in
	}
	
	private static final int PLAY_BUTTON_ID = 1000;
	
	/**
	 * Drives the switch in updateSpinningWheel and gates doLayout, updateMenus, onPause and
	 * connectionAction.
	 */
	EState mState = EState.kIdle;
	WheelOfFortuneAdapter	mAdapter;
	TextView mAmuletsOwned;
	Button mActionButton;
	/**
	 * Cell views in the same order as mAdapter.mCellData, filled by doLayout; mSpinnerHost indexes
	 * into this list and wraps modulo its size.
	 */
	ArrayList<FrameLayout> mRewards;
	int mSpinnerHost = 0;
	/**
	 * A new Timer is made for each spin; it is cancelled by SpinHandler after the kFinish tick, on
	 * an error reply, and in onDestroy.
	 */
	Timer mSpinning = null;
	Handler timerHandler;
	RelativeLayout mWheelFrame = null;
	/**
	 * Center prize slot, one reward frame reused for whichever cell is won by rewriting its image
	 * and amount in setPrize.
	 */
	FrameLayout mPrize = null;
	private TextView mYouWon;
		
	// Staggering
	long spinAnimationDelay	=  20;	// im wnt to be called every 20mS, or 50fps
	/**
	 * Milliseconds left before the highlight hops; each tick subtracts spinAnimationDelay, and a
	 * hop reloads it from currentSpinAdvanceDelay.
	 */
	long spinHopToNextCellCountdown =  0;
	long spinupElapsedTime	=  0;
	long spinElapsedTime  =  0;
	long brakeElapsedTime  =  0;
	
	/**
	 * Milliseconds of full speed before braking; with 20 ms ticks spinElapsedTime first exceeds
	 * 2500 on the 126th tick (2520).
	 */
	long stopSpinAt   = 2500;
	
	/**
	 * Hop interval at full speed, set in connectionAction; with 20 ms ticks the countdown runs 50,
	 * 30, 10, -10, so the highlight hops every third tick.
	 */
	long targetSpinAdvanceDelay = 50; // in ms 
	long startSpinAdvanceDelay = 1000; // in ms 
	/**
	 * Ceiling that currentSpinAdvanceDelay climbs to, 1 ms per tick, while braking.
	 */
	long finishSpinAdvanceDelay = 1000; // in ms 
	/**
	 * Once the hop delay exceeds this, each tick checks for the winning cell; starting from 50 it
	 * takes 284 braking ticks (50 + 284 = 334), about 5.7 s.
	 */
	long slowEnoughToStopSpinAdvanceDelay = 333; 
	
	/**
	 * Long.MAX_VALUE marks no spin; it is restored after an error reply.
	 */
	long currentSpinAdvanceDelay =  Long.MAX_VALUE;
	
	boolean finishedSpinning = true;
	
	// Flag to tell the updateSpinningWheel that we are shutting down.
	boolean shuttingDown = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With mStartingIntro set none of the wheel setup runs, and every other lifecycle override
        // here returns early in the same case.
        if (mStartingIntro)
        	return;
        
        mAdapter = new WheelOfFortuneAdapter(this);
        // Created on the thread running onCreate, so messages sent from the Timer thread are
        // handled there, where the views may be changed.
        timerHandler = new SpinHandler(this);
        
        SharedPreferences state = getSharedPreferences("WheelPersistence", 0);
        if (state != null) {
        	// Restores a reward id saved by onPause; the key is removed after reading so it is
        	// used once, and negative values are ignored.
        	if (state.contains("rewardID")) {
        		int rewardID = state.getInt("rewardID", -1);
        		if (rewardID >= 0) {
        			mAdapter.mRewardID = rewardID;
        		}
        		state.edit().remove("rewardID").commit();
        	}
        }
	}

    @Override
	protected void onResume() {
    	super.onResume();
    	if (mStartingIntro)
    		return;
    	
    	// Reloads the adapter from the delegate's data list on every resume.
    	mAdapter.updateData(delegate.getDatalist(), false);
	}

    @Override
    public void onPause() {
		super.onPause();
    	if (mStartingIntro)
    		return;
		
		// Nothing is saved while idle or while waiting for the spin reply; later states save the
		// reward id so doCenterLayout can show the prize after recreation.
		if (mState == EState.kStart || mState == EState.kIdle) return;
		
		Log.d("WoF", "Saving state");
		
		SharedPreferences state = getSharedPreferences("WheelPersistence", 0);
		state.edit().putInt("rewardID", mAdapter.mRewardID).commit();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
    	if (mStartingIntro)
    		return;
		
		// Stops new ticks; shuttingDown then makes updateSpinningWheel ignore ticks already queued
		// on the handler.
		if (mSpinning != null) {
			mSpinning.cancel();
			mSpinning = null;
		}
		
		shuttingDown = true;
	}

    // layout creation methods
	FrameLayout doRewardLayout(WheelOfFortuneAdapter.CellData cellData) {
		// Builds one cell: a fixed-size frame holding the cell's image and an amount strip along
		// the bottom, tagged with its CellData so updateSpinningWheel can read the id back.
		FrameLayout item = new FrameLayout(this);
		item.setTag(cellData);
		item.setClipToPadding(false);
		
		int rewardPadding = (int)(CompatibilityTester.compatibilityRatio*8F);
		item.setPadding(rewardPadding, rewardPadding, rewardPadding, rewardPadding);
		
		Drawable foreground = ImageManager.getImageDrawable(this, "wheel_item_frame_img");
		// The frame drawable starts transparent; updateRewardAppearance sets alpha 255 or 0 to
		// mark the cell under the spinner.
		foreground.setAlpha(0);
		item.setForeground(foreground);
		
		// give a fixed size for the reward frame.
		int rewardSize = (int)(CompatibilityTester.compatibilityRatio * 55F);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rewardSize, rewardSize);
		params.gravity = Gravity.CENTER;
		item.setLayoutParams(params);
		
		// set the image for this one
		ImageView itemImage = new ImageView(this);
		// These tags let setPrize and updateSpinningWheel find the children with findViewWithTag.
		itemImage.setTag("WHEEL_OF_FORTUNE_REWARD_IMG");
		itemImage.setImageDrawable(ImageManager.getImageDrawable(this, cellData.GetImage()));
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		itemImage.setLayoutParams(params);
		itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		item.addView(itemImage);
		
		// set the quantity for this one
		TextView quantityText = new TextView(this);
		quantityText.setTag("WHEEL_OF_FORTUNE_REWARD_QUANTITY");
		quantityText.setBackgroundColor(Color.argb(128, 0, 0, 0));
		quantityText.setTypeface(ValorTypeface.getTrebuchet());
		quantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		quantityText.setTextColor(Color.WHITE);
		quantityText.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 0, 0, 0));
		quantityText.setGravity(Gravity.CENTER);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);		
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		quantityText.setLayoutParams(params);
		quantityText.setText(Integer.toString(cellData.amount));
		item.addView(quantityText);
		
		return item;
	}
	
	/**************************************************************************
	* Creates the wheel layout
	**************************************************************************/
	public void doCenterLayout(WheelOfFortuneLayout frame) {
		// Children are added as prize container, you-won text, amulet count, action button;
		// CenterLayout draws them in reverse, so the prize is painted over the rest.
		CenterLayout layout = new CenterLayout(this);
		layout.setOrientation(CenterLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		// Unclipped so the prize can be drawn outside its bounds while it animates in from a wheel
		// cell.
		layout.setClipChildren(false);
		
		FrameLayout rewardContainer = new FrameLayout(this);
		LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
																				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);										
		rewardParams.gravity = Gravity.CENTER;
		rewardContainer.setLayoutParams(rewardParams);
	
		// Built from the first cell only as a template, so mCellData must not be empty; setPrize
		// later replaces its image and amount.
		mPrize = doRewardLayout(mAdapter.mCellData.get(0));
		
		FrameLayout.LayoutParams _childParams = (FrameLayout.LayoutParams)mPrize.getLayoutParams();
		_childParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		_childParams.setMargins(pad, pad*2, pad, pad);
		mPrize.getForeground().setAlpha(255);
		mPrize.setVisibility(View.INVISIBLE);
		
		rewardContainer.addView(mPrize);
		layout.addView(rewardContainer);
		
		// mCellData is shuffled, so the prize is the cell whose id is mRewardID, as in
		// updateSpinningWheel.
		for (WheelOfFortuneAdapter.CellData cellData : mAdapter.mCellData) {
			if (cellData.id == mAdapter.mRewardID) {
				mPrize.setVisibility(View.VISIBLE);
				mPrize.getForeground().setAlpha(255);
				setPrize(cellData);
			}
		}
		
		// You Won! Text
		mYouWon = new TextView(this);
		LinearLayout.LayoutParams youWonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0F);
		youWonParams.setMargins(pad/2, pad, pad, pad/2);
		mYouWon.setLayoutParams(youWonParams);
		mYouWon.setShadowLayer(0.1f, 0, 1.0f, Color.argb(128, 0, 0, 0));
		mYouWon.setTypeface(ValorTypeface.getTrebuchet());
		mYouWon.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mYouWon.setTextColor(Color.WHITE);
		mYouWon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mYouWon.setVisibility(View.INVISIBLE);
		layout.addView(mYouWon);
		
		// Amulets Owned Text
		mAmuletsOwned = new TextView(this);
		LinearLayout.LayoutParams amuletParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0F);
		amuletParams.gravity =  Gravity.CENTER;
		amuletParams.setMargins(pad, pad/2, pad, pad/2);
		mAmuletsOwned.setLayoutParams(amuletParams);
		mAmuletsOwned.setTypeface(ValorTypeface.getTrebuchet());
		mAmuletsOwned.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mAmuletsOwned.setTextColor(Color.WHITE);
		mAmuletsOwned.setShadowLayer(0.1f, 0, -1, Color.argb(128, 0, 0, 0));
		mAmuletsOwned.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		layout.addView(mAmuletsOwned);
		
		// Action Button
		mActionButton = new Button(this);
		// The wheel frame's own id is 10001, set in doLayout.
		mActionButton.setId(PLAY_BUTTON_ID);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		buttonParams.setMargins(pad, pad/2, pad, pad*2);
		buttonParams.gravity = Gravity.CENTER;
		mActionButton.setLayoutParams(buttonParams);
		mActionButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "wheel_gold_btn"));
		mActionButton.setText(Translator.translate("wheel_of_fortune_play"));
		mActionButton.setTypeface(ValorTypeface.getTrajan());
		mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mActionButton.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
		mActionButton.setTextColor(Color.BLACK);
		mActionButton.setTag("WHEEL_OF_FORTUNE_PLAY");
		// onClick picks the action from this tag, which updateActionButton switches between play
		// and add-more-amulets.
		mActionButton.setOnClickListener(this);
		mActionButton.setPadding(0, 0, 0, 0);
		layout.addView(mActionButton);
		
		frame.addView(layout);
	}
	
	/**************************************************************************
	* Attaches the elements to the wheel frame
	**************************************************************************/
	public void attachElementsToWheelFrame(int wheelFrameId) {
		// Adds the add-amulets button in a frame pinned to the top right of mWheelFrame, so
		// mWheelFrame must already exist, as it does when doLayout calls this.
		FrameLayout amuletButtonFrame = new FrameLayout(this);
		RelativeLayout.LayoutParams amuletParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		amuletParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		amuletParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		amuletButtonFrame.setLayoutParams(amuletParams);
		
		Button addAmulets = new Button(this);
		addAmulets.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "wheel_amulet_btn"));
		addAmulets.setTypeface(ValorTypeface.getTrajan());
		addAmulets.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		addAmulets.setTextColor(Color.BLACK);
		addAmulets.setShadowLayer(0.1f, 0, 1.0f, Color.argb(77, 255, 255, 255));
		addAmulets.setText(Translator.translate("wheel_of_fortune_add_amulet"));
		addAmulets.setGravity(Gravity.CENTER);
		addAmulets.setOnClickListener(this);
		addAmulets.setTag("WHEEL_OF_FORTUNE_ADD_MORE_AMULETS");
		addAmulets.setPadding(0, pad/2, 0, 0);
		
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.rightMargin = pad;
		addAmulets.setLayoutParams(buttonParams);
		
		amuletButtonFrame.addView(addAmulets);
		mWheelFrame.addView(amuletButtonFrame);
	}
	
	@Override
	protected void doLayout() {
		// Rebuilding mid-spin would replace mRewards and mPrize while the timer still indexes and
		// animates them, so layout only happens in kIdle.
		if (mState != EState.kIdle)
			return;
	
		super.doLayout();
		TitleBar	titleFrame = new TitleBar(this, "Fortune", PMTime.timeDelta);
		titleFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0F));
		titleFrame.getBackground().setAlpha(0);
		mContentView.addView(titleFrame);
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_bg"));
			
		mWheelFrame = new RelativeLayout(this);
		mWheelFrame.setId(10001);
		LinearLayout.LayoutParams wheelFrameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		wheelFrameParams.topMargin = pad;
		wheelFrameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		mWheelFrame.setLayoutParams(wheelFrameParams);
		
		// WHeel !
		WheelOfFortuneLayout frame = new WheelOfFortuneLayout(this);
		// Padding, like every size here, is scaled by compatibilityRatio.
		frame.setPadding((int)(CompatibilityTester.compatibilityRatio * 20F), (int)(CompatibilityTester.compatibilityRatio * 55F), (int)(CompatibilityTester.compatibilityRatio * 18F), (int)(CompatibilityTester.compatibilityRatio * 16F));
		frame.marginX = pad;
		frame.marginY = pad;
		
		frame.setClipToPadding(false);
		frame.setBackgroundDrawable(ImageManager.getImageDrawable(this, "wheel_bg"));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (CompatibilityTester.compatibilityRatio * 50F);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		frame.setLayoutParams(params);
		frame.setClipChildren(false);

		// The center panel is added to the wheel frame before the cells.
		doCenterLayout(frame);		
		
		mRewards = new ArrayList<FrameLayout>(); 
		
		// Cells are added in mCellData order so the indexes of mRewards match the adapter's list.
		for (WheelOfFortuneAdapter.CellData cellData : mAdapter.mCellData) {
			FrameLayout item = doRewardLayout(cellData);
			frame.addView(item);
			mRewards.add(item);
		}
		
		mWheelFrame.addView(frame);
		
		attachElementsToWheelFrame(10001);
		mContentView.addView(mWheelFrame);
		
		// View to provide extra space below the base.
		View extraSpace = new View(this);
		extraSpace.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		mContentView.addView(extraSpace);
		
		// The text and button reflect the adapter's amulet count.
		updateAmuletsOwned();
		updateActionButton();
		
		setLayout();
	}
	
	void updateAmuletsOwned(){
		mAmuletsOwned.setText(String.format(Translator.translate("wheel_of_fortune_amulets_owned"), mAdapter.mNumAmuletsOwned));
	}
	
	void updateActionButton(){
		// With no amulets the button takes the add-more tag, so a press opens the store instead of
		// spinning.
		if (mAdapter.mNumAmuletsOwned < 1) {
			mActionButton.setTag("WHEEL_OF_FORTUNE_ADD_MORE_AMULETS");
			mActionButton.setText(Translator.translate("wheel_of_fortune_buy"));
		} else {
			mActionButton.setTag("WHEEL_OF_FORTUNE_PLAY");
			mActionButton.setText(Translator.translate("wheel_of_fortune_play"));
		}		
	}	
	
	void updateRewardAppearance(FrameLayout item, boolean focused){
		if (focused){
			item.getForeground().setAlpha(255);
		} else {
			item.getForeground().setAlpha(0);				
		}
		
		// Redraw so the alpha change shows.
		item.invalidate();
	}
	
	/**************************************************************************
	* Advances the wheel by one timer tick; returns true once spinning is done
	**************************************************************************/
	public boolean updateSpinningWheel()
	{
		// Each call is one timer tick. kIdle and kStart have no case and do not reach the hop
		// step, so nothing moves while waiting for the spin reply.
		boolean result = false;
		if (shuttingDown)
			return false;
		switch (mState){
			case kFullSpeed:
			{
				// Full speed lasts a fixed time, counted in ticks of spinAnimationDelay.
				spinElapsedTime = spinElapsedTime + spinAnimationDelay;
				if (spinElapsedTime > stopSpinAt)
				{
					mState = EState.kSpinDown;
					brakeElapsedTime = 0;
				}
			}
			break;

			case kSpinDown:
			{
				brakeElapsedTime = brakeElapsedTime + spinAnimationDelay;
				// Braking raises the hop delay by 1 ms per tick up to 1000; since each hop reloads
				// the countdown from it, hops grow further apart.
				if (currentSpinAdvanceDelay < finishSpinAdvanceDelay){
					currentSpinAdvanceDelay= currentSpinAdvanceDelay + 1;
				}
				
				// The winner check looks at the cell lit before this tick's hop. If no cell id
				// equals mRewardID, the wheel keeps stepping at 1000 ms delays, a hop every 51
				// ticks.
				if (currentSpinAdvanceDelay > slowEnoughToStopSpinAdvanceDelay){
					FrameLayout currentSpinner = mRewards.get(mSpinnerHost);
					WheelOfFortuneAdapter.CellData cellData = (WheelOfFortuneAdapter.CellData)currentSpinner.getTag();				
					if (cellData.id == mAdapter.mRewardID){
						mYouWon.setVisibility(View.VISIBLE);
						Log.d("WoF", "You won text = \"" + cellData.description + "\"");
						mYouWon.setText(cellData.description);
						mPrize.setVisibility(View.VISIBLE);
						setPrize(cellData);
						AnimationSet prizeAnimation = new AnimationSet(true);
						
						// Placeholders, overwritten by getLocationOnScreen on the next lines.
						int [] rewardPosition = {-100, -100};
						int [] rewardDestination = {-100, -100};
						currentSpinner.getLocationOnScreen(rewardPosition);
						mPrize.getLocationOnScreen(rewardDestination);				
						// The highlight moves from the wheel cell to the prize slot.
						currentSpinner.getForeground().setAlpha(0);
						mPrize.getForeground().setAlpha(255);
						
						TextView containedText = (TextView)mPrize.findViewWithTag("WHEEL_OF_FORTUNE_REWARD_QUANTITY");
						FrameLayout.LayoutParams quantityParams = (FrameLayout.LayoutParams)containedText.getLayoutParams();
						// Lifts the amount strip by pad inside the prize slot.
						quantityParams.bottomMargin = pad;
												
						// Starts offset by the screen distance from the slot to the cell and ends
						// at the slot's own place; a cell at x=100 with the slot at x=300 starts
						// at -200.
						TranslateAnimation moveToCenter = new TranslateAnimation(Animation.ABSOLUTE, rewardPosition[0] - rewardDestination[0], Animation.RELATIVE_TO_SELF, 0, 
																				Animation.ABSOLUTE, rewardPosition[1] - rewardDestination[1], Animation.RELATIVE_TO_SELF, 0);
						moveToCenter.setDuration(1500);
						prizeAnimation.addAnimation(moveToCenter);
						prizeAnimation.setDuration(1500);
						mPrize.startAnimation(prizeAnimation);
						// Leaving kSpinDown here also skips the hop step below, so the highlight
						// does not move off the winning cell.
						mState = EState.kAnimateToCenter;
					}
				}
				
				mFrame.invalidate();
			}
			break;
			
			case kAnimateToCenter:
			{
				Animation animation = mPrize.getAnimation();
				// A null animation counts as ended. kFinish is set before updateMenus so its state
				// check lets the menu refresh through.
				if (animation == null || animation.hasEnded()){
					mState = EState.kFinish;
					mPrize.setAnimation(null);
					mPrize.clearAnimation();
					mPrize.requestLayout();
					updateMenus(delegate.getDatalist());
					updateActionButton();
					updateAmuletsOwned();
					mFrame.invalidate();
				}
				mWheelFrame.invalidate();
			}
			break;
			
			// One more tick after landing: the button is enabled again and true makes SpinHandler
			// cancel the timer.
			case kFinish:
				mActionButton.getBackground().setAlpha(255);
				mActionButton.setClickable(true);
				mState = EState.kIdle;
				result = true;	// tells the handler we are done spinning
			break;
		}

// Shift to next cell
		if (mState == EState.kFullSpeed || mState == EState.kSpinDown){

			// Hop step, shared by both moving states. At a delay of 50 the countdown goes 50, 30,
			// 10, -10, giving a hop every 60 ms.
			spinHopToNextCellCountdown = spinHopToNextCellCountdown - spinAnimationDelay;
			if (spinHopToNextCellCountdown < 0){
				updateRewardAppearance(mRewards.get(mSpinnerHost), false);
				// Modulo wraps from the last cell back to the first.
				mSpinnerHost = (mSpinnerHost + 1) % mRewards.size();
				updateRewardAppearance(mRewards.get(mSpinnerHost), true);
								
				spinHopToNextCellCountdown = currentSpinAdvanceDelay;
			}
		}		
			
		return result;
	}
	
	protected void setPrize(WheelOfFortuneAdapter.CellData cellData) {
		// Copies the cell's image and amount into the prize slot by tag lookup.
		ImageView itemImage = (ImageView)mPrize.findViewWithTag("WHEEL_OF_FORTUNE_REWARD_IMG");
		itemImage.setImageDrawable(ImageManager.getImageDrawable(this, cellData.GetImage()));
	
		TextView quantityText = (TextView)mPrize.findViewWithTag("WHEEL_OF_FORTUNE_REWARD_QUANTITY");
		quantityText.setText(Integer.toString(cellData.amount));	
	}

	/**************************************************************************
	* Responsible for animation sequence and spinning the wheel
	**************************************************************************/
	public void spinWheel() {
    	// The spin request carries no arguments.
    	HashMap <String, Object> args = new HashMap<String, Object>();          
    	Connection con = new Connection(mAdapter, "base_server", "api/spin_wheel", args);
    	ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, con);	
    	// Cleared so an earlier spin's id cannot stop this spin.
    	mAdapter.mRewardID = -1;
		
		// The task runs on the Timer's thread and only sends an empty message, so
		// updateSpinningWheel runs on the handler's thread.
		TimerTask	spinTask = new TimerTask() {
			@Override
			public void run() {
				Message m = new Message();
				timerHandler.sendMessage(m);
			}
		};
		mSpinning = new Timer();
		// First tick at once, then at a fixed rate of one per spinAnimationDelay.
		mSpinning.scheduleAtFixedRate(spinTask, 0, spinAnimationDelay);
		
		// Hops only happen in kFullSpeed and kSpinDown, so connectionAction replaces this with
		// targetSpinAdvanceDelay before it is used.
		currentSpinAdvanceDelay = startSpinAdvanceDelay;
		// The button stays disabled until kFinish or an error reply.
		mActionButton.setClickable(false);
		spinupElapsedTime = 0;
		mState = EState.kStart;
	}
	
    @Override
	public void onClick(View view) {
    	super.onClick(view);
    	
    	if (view == null)
    		return;
    	
    	Object tag = view.getTag();
    	
    	// Tags are matched by value against the constants below.
    	if (WHEEL_OF_FORTUNE_PLAY.equals(tag)) {
			spinWheel();
		} else if (WHEEL_OF_FORTUNE_ADD_MORE_AMULETS.equals(tag)) {
    		// Opens the store on the amulet item.
    		Intent i = new Intent(WheelOfFortuneActivity.this, StoreDetailActivity.class);
			i.putExtra("store_item_id", "amulet");
			i.putExtra("light_mode", true);
			startActivity(i);
    	}
	}

	@Override
	public void refreshAction(HashMap <String, Object> args) {
		// A null argument map is replaced by an empty one before it reaches super and the wheel
		// data request.
		if (args == null) {
			args = new HashMap<String, Object>();
		}
		super.refreshAction(args);

		Connection con = new Connection(mAdapter, "base_server", "village/wheel", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, con);
	}

    @Override
	protected void updateMenus(HashMap <String, Object> args) {
    	// Menu updates are dropped while spinning; updateSpinningWheel calls this again once it
    	// reaches kFinish.
    	if(mState == EState.kFinish || mState == EState.kIdle)
    		super.updateMenus(args);
	}

    @Override
	public void connectionAction(HashMap <String, Object> server_data, boolean success)
	{
		// Failure is judged only by an Error key in the reply; the success flag is only passed on
		// to super.
		boolean isError = server_data.containsKey("Error");

		// A good reply while in kStart begins the spin: a random start cell is lit, the fast hop
		// delay is set, and the last prize display is hidden.
		if (mState == EState.kStart && !isError) {
    		mSpinnerHost = Math.abs(new Random().nextInt()) % mRewards.size();
    		updateRewardAppearance(mRewards.get(mSpinnerHost), true);
			currentSpinAdvanceDelay = targetSpinAdvanceDelay;
			spinElapsedTime = 0;
			updateAmuletsOwned();
			mPrize.setVisibility(View.INVISIBLE);
			mYouWon.setVisibility(View.INVISIBLE);
			updateActionButton();
			mState = EState.kFullSpeed;
		} else if (isError) {
			if (mSpinning != null) {
				mSpinning.cancel();
				mSpinning = null;
			}
			mActionButton.setClickable(true);
			mState = EState.kIdle;
			currentSpinAdvanceDelay = Long.MAX_VALUE;
		}

		super.connectionAction(server_data, success);
	}

	/**************************************************************************
	* Local spinHandler
	**************************************************************************/
	private static class SpinHandler extends Handler {
		/**
		 * Holds the activity so each tick can call updateSpinningWheel on it.
		 */
		private WheelOfFortuneActivity mWOF;
		
		public SpinHandler(WheelOfFortuneActivity woF) {
			mWOF = woF;
		}

		@Override
		public void handleMessage(Message msg) {
			// After the kFinish tick the timer is cancelled; any tick already queued then meets
			// kIdle, which does nothing.
			if (mWOF.updateSpinningWheel())
				mWOF.mSpinning.cancel();
		}

	}
	
	/**************************************************************************
	* Constants
	**************************************************************************/
	public static final String WHEEL_OF_FORTUNE_PLAY = "WHEEL_OF_FORTUNE_PLAY";
	/**
	 * The tag values match the string literals used in doRewardLayout and doCenterLayout.
	 */
	public static final String WHEEL_OF_FORTUNE_ADD_MORE_AMULETS  = "WHEEL_OF_FORTUNE_ADD_MORE_AMULETS";
	public static final String WHEEL_OF_FORTUNE_REWARD_IMG  = "WHEEL_OF_FORTUNE_REWARD_IMG";
	public static final String WHEEL_OF_FORTUNE_REWARD_QUANTITY  = "WHEEL_OF_FORTUNE_REWARD_QUANTITY";
	/**************************************************************************
	* Layout Override
	**************************************************************************/
	private class CenterLayout extends LinearLayout {
		public CenterLayout(Context context) {
			super(context);
			// Needed so the reverse getChildDrawingOrder below is used.
			this.setChildrenDrawingOrderEnabled(true);
		}
		
		// draw children in reverse order
		@Override
		protected int getChildDrawingOrder(int childCount, int i) {
			// Maps draw step i to the child at the other end; with four children the order is 3,
			// 2, 1, 0, so the prize container is drawn last.
			return childCount - i - 1;
		}
		
	}
}
