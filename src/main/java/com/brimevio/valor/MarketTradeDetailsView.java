/*
 * An activity that shows one market trade: a countdown to arrival, the origin and target cities,
 * and the resources being moved. onCreate reads the "trade_data" extra, keeps the title, heading,
 * state and time header, and passes the whole map to MarketTradeDetailsAdapter, so the adapter's
 * fields are set before doLayout reads them. doLayout builds a column of labeled rows, all of
 * equal height, and the state decides which resource rows appear. The countdown ticks on the
 * per-second task and asks for a refresh when it ends. Tapping a city requests "maps/village" with
 * that city's coordinates so its details can be opened.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

public class MarketTradeDetailsView extends PMActivity {

	/**
	 * kTrade shows both outgoing and incoming resources, kSend shows only outgoing, and every
	 * other value of mState shows only incoming.
	 */
	public enum EState {
		kTrade,
		kSend,
		kReceive,
	}
		
	HashMap<String, Object> mOfferToInspect;
	
	int mTradeRadius;
	
	int mNumOffers;
	String mDurationStr;
	int mOfferAmount;
	String mOfferType;
	
	int mForAmount;
	String mForType;
	String mOfferCoords;
	
	String mTitleText;
	CharSequence mHeadingText;
	EState mState;
	String mTimeHeader;
	
	private CountDownTimer mReturnTimer;
	ValorEditText mAcceptOffersQuantity;
	
	MarketTradeDetailsAdapter mAdapter;
	
	String mPrimaryType;
	/**
	 * Set in doTimerView and registered with the per-second ticker there.
	 */
	private CountdownRunnable mMovementTimer;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new MarketTradeDetailsAdapter(this, delegate);
		// The same adapter is also stored in the inherited pmAdapter field, so the base activity
		// works with it.
		pmAdapter = mAdapter;
		
		Intent intent_from_marketView = getIntent();
		// The extra must be a serialized HashMap, and its "state" entry must be an EState or null,
		// or the cast below throws.
		@SuppressWarnings("unchecked")
		HashMap<String,Object> dataFromMarketView = (HashMap<String,Object>)intent_from_marketView.getExtras().getSerializable("trade_data");
		
		mTitleText =  (String)dataFromMarketView.get("titleText");
		mHeadingText = (String)dataFromMarketView.get("headerText");
		mState = (EState)dataFromMarketView.get("state");
		mTimeHeader = (String)dataFromMarketView.get("timeHeaderText");
		HashMap<String,Object> fromDataView = new HashMap<String,Object>();
		// The adapter looks under this key, so it reads end_time, names, coordinates and resources
		// from the same map this activity received.
		fromDataView.put("client_market_details", dataFromMarketView);
		mAdapter.updateData(fromDataView, false);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if( mReturnTimer != null)
		{
			mReturnTimer.cancel();
			mReturnTimer = null;
		}
	}

	
	/**
	 * Builds one row: the label takes weight 1, the content keeps its natural width, and the arrow
	 * sits at the right.
	 */
	LinearCellView doLabeledLayout(String label, View content, boolean arrow)
	{
		LinearCellView layout = new LinearCellView(this);
		layout.setPadding(0, pad, 0, pad);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		TextView heading = new TextView(this);
		heading.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		heading.setLayoutParams(params);
		heading.setText(label);
		heading.setTextColor(0xFFFFFFFF);
		heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		heading.setTypeface(ValorTypeface.getTrebuchet());
		layout.addView(heading);
		
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		// The gravity is set on the same params object the view now holds, so it still takes
		// effect.
		content.setLayoutParams(params);
		params.gravity = Gravity.CENTER;
		layout.addView(content);		
		
		// The cast throws if this image is not a bitmap drawable.
		BitmapDrawable d = (BitmapDrawable)ImageManager.getImageDrawable(this, "tan_arrow_img");
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setPadding(pad, pad, pad, pad);
		image.setImageDrawable(d);
		
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f);
		params.gravity = Gravity.CENTER;
		image.setLayoutParams(params);
		
		if(!arrow)
			image.setVisibility(View.INVISIBLE);
		layout.addView(image);
		
		return layout;
	}
	
	/**
	 * Builds an icon with an amount for wood (r_w), clay (r_c) and ore (r_i), in that order; a
	 * missing key or an empty value shows "0", and a value such as 12500 is passed through
	 * TextFormatting.addCommaForThousands.
	 */
	View doResourceView(HashMap<String, Object> quantitiesMap)
	{
		LinearLayout resources = new LinearLayout(this);
		resources.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ImageView tmpImage;
		tmpImage = new ImageView(this);
		tmpImage.setPadding(pad, pad, pad, pad);
		tmpImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
		tmpImage.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		tmpImage.setScaleType(ScaleType.CENTER);
		resources.addView(tmpImage);
		
		TextView tmpText = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		params.gravity = Gravity.CENTER;
		tmpText.setLayoutParams(params);
		String wood = "";
		String clay = "";
		String ore = "";
		
		// The adapter drops zero amounts, so a resource with none reaches this check as a missing
		// key and is shown as "0".
		if(quantitiesMap.containsKey("r_w"))
		{
			wood = quantitiesMap.get("r_w").toString();
		}
		if(wood.length()!= 0)
		{
			tmpText.setText(TextFormatting.addCommaForThousands(wood.toString()));
		}
		else
			tmpText.setText("0");
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tmpText.setTextColor(0xFFFFFFFF);
		tmpText.setTypeface(ValorTypeface.getTrebuchet());
		tmpText.setGravity(Gravity.CENTER);
		tmpText.setPadding(0, pad, 0, pad);
		resources.addView(tmpText);
		
		tmpImage = new ImageView(this);
		tmpImage.setPadding(pad, pad, pad, pad);
		tmpImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
		tmpImage.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		tmpImage.setScaleType(ScaleType.CENTER);
		resources.addView(tmpImage);
		
		tmpText = new TextView(this);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		params.gravity = Gravity.CENTER;
		tmpText.setLayoutParams(params);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		if(quantitiesMap.containsKey("r_c"))
		{
			clay = quantitiesMap.get("r_c").toString();
		}
		if(clay.length() != 0)
		{
			tmpText.setText(TextFormatting.addCommaForThousands(clay.toString()));
		}
		else
			tmpText.setText("0");
		tmpText.setTextColor(0xFFFFFFFF);
		tmpText.setGravity(Gravity.CENTER);
		tmpText.setPadding(0, pad, 0, pad);
		tmpText.setTypeface(ValorTypeface.getTrebuchet());
		
		resources.addView(tmpText);
		
		tmpImage = new ImageView(this);
		tmpImage.setPadding(pad, pad, pad, pad);
		tmpImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		tmpImage.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		tmpImage.setScaleType(ScaleType.CENTER);
		resources.addView(tmpImage);
		
		tmpText = new TextView(this);
		tmpText.setPadding(0, pad, 0, pad);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		tmpText.setLayoutParams(params);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tmpText.setGravity(Gravity.CENTER);
		if(quantitiesMap.containsKey("r_i"))
		{
			ore = quantitiesMap.get("r_i").toString();
		}
		if(ore != null && ore.length() != 0)
		{
			tmpText.setText(TextFormatting.addCommaForThousands(ore.toString()));
		}
		else
			tmpText.setText("0");
		tmpText.setTextColor(0xFFFFFFFF);
		tmpText.setTypeface(ValorTypeface.getTrebuchet());
		resources.addView(tmpText);
		
		return resources;
	}
	
	/**
	 * Turns a server timestamp into a live countdown: if PMTime.secondsLeft gives 90, the timer
	 * starts at 90000 ms and the label first shows PMTime.digitalFromTime of that value.
	 */
	View doTimerView(String serverTime)
	{
		final TextView ret = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Adding these flags works like a bitwise OR because their bits do not overlap.
		params.gravity = Gravity.CENTER_VERTICAL + Gravity.RIGHT;
		ret.setLayoutParams(params);
		ret.setTextColor(0xFFFFFFFF);
		ret.setTypeface(ValorTypeface.getTrebuchet());
        ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		Date date = PMTime.dateFromServer(serverTime);
		long arrivalMillis = PMTime.secondsLeft(date) * 1000;
		String text = PMTime.digitalFromTime(arrivalMillis);
		ret.setText(text);
		mMovementTimer = new CountdownRunnable(this, arrivalMillis)
		{
			@Override
			public void onTick()
			{
				super.onTick();
				String str = PMTime.digitalFromTime(mMillisecondsLeft);
				ret.setText(str);
			}
			@Override
			public void onFinish()
			{
				// When the countdown ends, the label shows zeros and refreshAction runs with
				// "spin" set to "1".
				super.onFinish();
				ret.setText("00:00:00");
				HashMap<String,Object> donorMap = new HashMap<String,Object>();
				donorMap.put("spin", "1");
				MarketTradeDetailsView.this.refreshAction(donorMap);
			}
		};
		
		// The countdown advances only when the per-second task ticks its registered tickers.
		mPerSecondTimerTask.addTicker(mMovementTimer);
		return ret;
	}
	
	/**
	 * The text sits inside a wrapper layout; doLayout puts the tag and the click listener on that
	 * wrapper.
	 */
	View doTextView(String cityText)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView text = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		text.setLayoutParams(layoutParams);
		text.setText(cityText);
		text.setTextColor(0xFFFFFFFF);
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		text.setTypeface(ValorTypeface.getTrebuchet());
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		layout.addView(text);
		return layout;
	}
	
	/**
	 * For example, a name of "Town", coordinates of "100|200" and continent 3 give "Town (100|200)
	 * R3".
	 */
	private String createCityDescription(String cityName, String coords, int continent)
	{
		String ret = String.format("%s (%s) R%d", cityName, coords, continent);
		return ret;
	}
	
	@Override
	protected void doLayout()
	{
		// The base layout runs before anything is added to mContentView or mCellLayout.
		super.doLayout();
		mTitleBar = new TitleBar(this, mTitleText, PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());
		
		ImageView tmpDiv = new ImageView(this);
		tmpDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(tmpDiv);
		
		TextView heading = new TextView(this);
		heading.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		heading.setText(mHeadingText);
		heading.setTextColor(0xFFFFFFFF);
		heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		heading.setPadding(pad, pad, pad, pad);
		heading.setTypeface(ValorTypeface.getTrebuchet());
        mCellLayout.addView(heading);
		
		// Gives every row at least the height of the tallest row.
		LinearLayout ll = new LinearLayout(this) {
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				measureChildren(widthMeasureSpec, heightMeasureSpec);
				int newHeight = -1;
				// Find the biggest child.
				for(int i = 0; i < this.getChildCount(); i++)
				{
					newHeight = Math.max(this.getChildAt(i).getMeasuredHeight(), newHeight);
				}
				
				// No child is less tall than the biggest one.
				for(int i = 0; i < this.getChildCount(); i++)
				{
					// Minimum heights are set before super.onMeasure, so the real measure pass
					// uses them; rows of 40, 60 and 40 px each become at least 60 px.
					this.getChildAt(i).setMinimumHeight(newHeight);
				}
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		// mArrivalTime is the trade's end_time, which the adapter filled in onCreate.
		ll.addView(doLabeledLayout(mTimeHeader, doTimerView(mAdapter.mArrivalTime), false));
		
		// Both city rows use mWorldNumber, the continent of the player's own city.
		View originCitySubView = doTextView(createCityDescription(mAdapter.mOriginCityName, mAdapter.mOriginCoords, mAdapter.mWorldNumber));
		// onClick uses this tag to decide which city's coordinates to request.
		originCitySubView.setTag("Market_Offer_Details_Inspect_Origin");
		originCitySubView.setOnClickListener(this);
		ll.addView(doLabeledLayout(Translator.translate("market_trade_details_origin_city"), originCitySubView, true));
		
		View targetCitySubView = doTextView(createCityDescription(mAdapter.mTargetCityName, mAdapter.mTargetCoords, mAdapter.mWorldNumber));
		targetCitySubView.setTag("Market_Offer_Details_Inspect_Target");
		targetCitySubView.setOnClickListener(this);
		ll.addView(doLabeledLayout(Translator.translate("market_trade_details_target_city"), targetCitySubView, true));
		
		// A null or kReceive state falls to the last branch.
		if (mState == EState.kTrade) {
			ll.addView(doLabeledLayout(Translator.translate("market_trade_details_outgoing_resources"), doResourceView(mAdapter.mOutgoingResourceAmounts), false));
			LinearCellView next = doLabeledLayout(Translator.translate("market_trade_details_incoming_resources"), doResourceView(mAdapter.mIncomingResourceAmounts), false);
			// Only the last resource row draws a bottom line.
			next.shouldDrawBot = true;
			ll.addView(next);
		}
		else
		if(mState == EState.kSend) {
			LinearCellView next = doLabeledLayout(Translator.translate("market_trade_details_resources"), doResourceView(mAdapter.mOutgoingResourceAmounts), false);
			next.shouldDrawBot = true;
			ll.addView(next);
		} else {
			//EState.kReceive
			LinearCellView next = doLabeledLayout(Translator.translate("market_trade_details_resources"), doResourceView(mAdapter.mIncomingResourceAmounts), false);
			next.shouldDrawBot = true;
			ll.addView(next);
		}
		
		// Thin cell that draws only its top line.
		LinearCellView top = new LinearCellView(this);
		// A fixed height of 2 px.
		top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0.0f));
		top.shouldDrawTop = true;
		top.shouldDrawBot = false;
		ll.addView(top);
		mCellLayout.addView(ll);
		// Called once every row has been added to mCellLayout.
		setLayout();
	}

	@Override
	public void onClick(View v)
	{
		// The base handler runs first; the tag checks below handle only the two city rows.
		super.onClick(v);
		if(v == null)
			return;
		
		Object tag = v.getTag();
		
		if( tag != null && "Market_Offer_Details_Inspect_Origin".equals(tag))
		{
			HashMap<String,Object> returnMap = new HashMap<String,Object>();
			returnMap.put("new_intent",CityDetailsActivity.class);
			returnMap.put("coords", mAdapter.mOriginCoords);
			// The returned map names CityDetailsActivity as the next screen and holds the
			// coordinates; the request is launched at immediate priority.
			Connection conn = new Connection(this, "base_server", "maps/village", returnMap);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
		else
		if( tag != null && "Market_Offer_Details_Inspect_Target".equals(tag))
		{
			HashMap<String,Object> returnMap = new HashMap<String,Object>();
			returnMap.put("new_intent",CityDetailsActivity.class);
			returnMap.put("coords", mAdapter.mTargetCoords);
			Connection conn = new Connection(this, "base_server", "maps/village", returnMap);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}
}
