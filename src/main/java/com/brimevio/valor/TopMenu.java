/*
 * Builds the game's top bar as a vertical LinearLayout: a row of city, notification, rankings,
 * mail, gold and refresh controls, with a resource strip underneath. The constructor creates every
 * child view. It then calls update, which fills in the city name, the mail and notification icons,
 * the resource figures and the gold count from the delegate's models and the passed data map.
 * Clicks all go to onClick. A press tint applied there is remembered in drawableUndoFilter and
 * cleared by the next update. The owning activity toggles the refresh icon against a small
 * progress spinner through animateRefresh and activateRefresh.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopMenu extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Supplies the delegate whose city, notification and user models feed update, and receives
	 * every button click through onTopMenuClick.
	 */
	PMActivity mContext;

	ResourceLayout resourceLayout;
	ImageButton notification;
	ImageButton rankings;
	ImageButton mail;
	ImageWithText gold;
	TextView cityName;
	TextView location;
	ImageView refreshImage;
	FrameLayout progress;
	/**
	 * Holds the one drawable last tinted by onClick, so that update can remove the tint, and then
	 * drops the reference.
	 */
	private Drawable drawableUndoFilter;
	/**
	 * Background image of the city button; onClick tints its drawable when the city button is
	 * pressed.
	 */
	private ImageView buttonBG;
	LinearLayout cityButton;
	
	private static final int kGoldAnimationCount = 10;
	private static final int kGoldAnimationDuration = 20000;
	
	public TopMenu(PMActivity context) {
		super(context);
		this.setBackgroundDrawable(ImageManager.getImageDrawable(context,"top_bar_menu_bg"));
		// Both paddings scale with the device ratio and are truncated to whole pixels, e.g. a
		// ratio of 1.5 gives padding (int)6.0 = 6 and topPadding (int)(6 + 4.5) = 10.
		int padding =(int) (CompatibilityTester.compatibilityRatio * 4);
		int topPadding = (int) (padding+(CompatibilityTester.compatibilityRatio * 3));
		this.setPadding(0, topPadding, 0, 0);
		mContext = context;
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(VERTICAL);
		
		LinearLayout mTopLayer = new LinearLayout(context);
		mTopLayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
		
		final Typeface trebuchet = ValorTypeface.getTrebuchet();
		
		// The city area's layout depends on the village count read from the application-wide data
		// map, not from the delegate's data.
		HashMap<String, Object> datalist = ValorApplication.getApplication().datalist;
		
		ArrayList<HashMap<String, Object>> villageList = (ArrayList<HashMap<String, Object>>)datalist.get("villages");
		
		// With two or more villages the city button sits between left and right arrows that cycle
		// cities; with zero or one village (or no list at all) a wider single button is used.
		if (villageList != null && villageList.size() > 1)
		{
		
			Drawable d3 = ImageManager.getButtonDrawable(context, "top_bar_middle_btn");
	        if( d3 != null ) {
	        	d3.setAlpha(255);
				
				// Until the tutorial is complete, the button image's intrinsic width and height
				// are recorded in Tutorial's static fields; a null drawable leaves them unchanged.
				if( !Tutorial.isComplete() ) {
					Tutorial.cityHallButtonX = d3.getIntrinsicWidth();
					Tutorial.topMenuBarY = d3.getIntrinsicHeight();
				}
			}
	        
	        FrameLayout middleCityButton = new FrameLayout(context);
	
			// A zero width with weight 1 makes the city area take all width left over by the
			// fixed-size buttons in the row.
			middleCityButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f));
			
			buttonBG = new ImageView(context);
	        buttonBG.setBackgroundDrawable(d3);
	        buttonBG.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY));
	        buttonBG.setScaleType(ScaleType.CENTER);
			
			middleCityButton.addView(buttonBG);
	        
			cityButton = new LinearLayout(context);
	        cityButton.setOnClickListener(this);
	        cityButton.setTag("city_overview_page");
	        FrameLayout.LayoutParams cityButton_lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        cityButton_lp.leftMargin = (int) (CompatibilityTester.compatibilityRatio * 2);
	        cityButton_lp.rightMargin = (int) (CompatibilityTester.compatibilityRatio * 2);
	        cityButton_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	        cityButton.setLayoutParams(cityButton_lp);
	        cityButton.setOrientation(VERTICAL);
	        
	        cityName = new TextView(context);
	        cityName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        cityName.setTextColor(Color.WHITE);
	        cityName.setTypeface(trebuchet);
	        
	        cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	        cityName.setSingleLine();
	        // Long city names are cut in the middle, so both the start and the end stay visible on
	        // one line.
	        cityName.setEllipsize(TruncateAt.MIDDLE);
	        cityButton.addView(cityName);
	        
	        location = new TextView(context);
	        location.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        location.setTextColor(Color.WHITE);
	        location.setTypeface(trebuchet);
	        location.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	        cityButton.addView(location);
			
	        // The arrow tags are what onClick compares to pick the direction passed to tabCity.
	        ImageButton leftArrowButton = new ImageButton(context);
	        leftArrowButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context,"top_bar_left_btn"));
	        leftArrowButton.setOnClickListener(this);
	        leftArrowButton.setTag("top_bar_left_btn");
			LinearLayout.LayoutParams ll_lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);		
			ll_lp3.leftMargin = 0;
			ll_lp3.rightMargin = 0;
			ll_lp3.gravity = Gravity.CENTER;
			leftArrowButton.setLayoutParams(ll_lp3);
	        
	        ImageButton rightArrowButton = new ImageButton(context);

	        rightArrowButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context,"top_bar_right_btn"));
	        rightArrowButton.setOnClickListener(this);
	        rightArrowButton.setTag("top_bar_right_btn");
	        LinearLayout.LayoutParams ll_lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
	        ll_lp4.leftMargin = 0;
	        ll_lp4.rightMargin = padding;
			ll_lp4.gravity = Gravity.CENTER;
			rightArrowButton.setLayoutParams(ll_lp4);
					
			
			// Child order fixes the on-screen order: left arrow, then the framed city button, then
			// the right arrow.
			LinearLayout cityCenter = new LinearLayout(context);
			cityCenter.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f));
			cityCenter.addView(leftArrowButton);
			middleCityButton.addView(cityButton);
			

			
			cityCenter.addView(middleCityButton);
			
			cityCenter.addView(rightArrowButton);
			
			mTopLayer.addView(cityCenter);
				
		} else {
		
	        Drawable d2 = ImageManager.getButtonDrawable(context, "city_btn");
	        if( d2 != null ) {
				d2.setAlpha(255);
				
				if( !Tutorial.isComplete() ) {
					Tutorial.cityHallButtonX = d2.getIntrinsicWidth();
					Tutorial.topMenuBarY = d2.getIntrinsicHeight();
				}
			}
	        
			// create the 'City' button which actually displays the city overview.
	        FrameLayout leftCityButton = new FrameLayout(context);
	        // This branch has no arrows, so the weighted frame alone fills the leftover width.
	        leftCityButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
	                
	        buttonBG = new ImageView(context);
	        buttonBG.setBackgroundDrawable(d2);
	        buttonBG.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
	        buttonBG.setScaleType(ScaleType.CENTER);
	        leftCityButton.addView(buttonBG);
	        
	        cityButton = new LinearLayout(context);
	        cityButton.setOnClickListener(this);
	        cityButton.setTag("city_overview_page");
	        FrameLayout.LayoutParams cityButton_lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        // The larger left margin (40 times the ratio) keeps the name and location text clear
	        // of the left part of the city_btn image.
	        cityButton_lp.leftMargin = (int) (CompatibilityTester.compatibilityRatio * 40);
	        cityButton_lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	        cityButton.setLayoutParams(cityButton_lp);
	        cityButton.setOrientation(VERTICAL);
	        
	        cityName = new TextView(context);
	        cityName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        cityName.setTextColor(Color.WHITE);
	        cityName.setTypeface(trebuchet);
	        
	        cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	        cityName.setSingleLine();
	        cityName.setEllipsize(TruncateAt.MIDDLE);
	        cityButton.addView(cityName);
	        
	        location = new TextView(context);
	        location.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        location.setTextColor(Color.WHITE);
	        location.setTypeface(trebuchet);
	        location.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
	        cityButton.addView(location);
	
	        leftCityButton.addView(cityButton);
			mTopLayer.addView(leftCityButton);
		} 
		
		
        // The starting icon is the "no notification" image; update swaps it depending on the
        // unseen-notification count.
        notification = new ImageButton(context);
        notification.setBackgroundDrawable(ImageManager.getButtonDrawable(context,"top_bar_no_notification"));
        notification.setOnClickListener(this);
        notification.setTag("notification_page");
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		ll_lp.leftMargin = 0;
		ll_lp.rightMargin = padding;
		ll_lp.gravity = Gravity.CENTER;
		notification.setLayoutParams(ll_lp);
		mTopLayer.addView(notification);
		

		
        rankings = new ImageButton(context);
        rankings.setBackgroundDrawable(ImageManager.getButtonDrawable(context,"top_bar_rank_img"));
        rankings.setOnClickListener(this);
        rankings.setTag("rankings_page");
        LinearLayout.LayoutParams ll_lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		ll_lp2.leftMargin = 0;
		ll_lp2.rightMargin = padding;
		ll_lp2.gravity = Gravity.CENTER;
		rankings.setLayoutParams(ll_lp2);				
		mTopLayer.addView(rankings);
		

		
        // Mail gets no background here; update, called at the end of the constructor, picks the
        // new or old mail image.
        mail = new ImageButton(context);
        mail.setOnClickListener(this);
        mail.setTag("mail_page");
		LinearLayout.LayoutParams ll_lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		ll_lp5.gravity = Gravity.CENTER;
		ll_lp5.leftMargin = 0;
		ll_lp5.rightMargin = 0;
		mail.setLayoutParams(ll_lp5);
		
		mTopLayer.addView(mail);
		

		
    	// Six sparkle frames of 142 ms each are followed by a 3000 ms hold, so one looping cycle
    	// lasts 6 × 142 + 3000 = 3852 ms.
    	final AnimationDrawable goldBling = new AnimationDrawable();
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_0"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_1"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_2"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_3"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_4"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_5"), 142);
    	goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_6"), 3000);
    	goldBling.setOneShot(false);
    	goldBling.setVisible(true, true);
    	
        gold = new ImageWithText(context, "top_bar_gold_img", "top_bar_gold_glow") {
			@Override
			protected void onWindowVisibilityChanged(int visibility) {
				if( visibility == View.VISIBLE ) {
					goldBling.start();
				} else {
					goldBling.stop();
				}
			}
        };
        
        gold.setForeground(goldBling);
        gold.setForegroundGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gold.setTypeface(trebuchet);
        gold.setOnClickListener(this);
        gold.setTag("gold_page");
        gold.setText(Integer.toString(context.delegate.getUser_2().getGoldOwned()));
        gold.setFontSize(9.33f);
        
		LinearLayout.LayoutParams ll_lp6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		ll_lp6.weight = 0.0f;
		ll_lp6.leftMargin = 0;
		ll_lp6.rightMargin = padding;
		ll_lp6.gravity = Gravity.CENTER;
		
		// The layout-param objects are changed in place: the gold text is pushed up from the
		// bottom by two paddings, and the glow image is pulled up by the same amount.
		FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams) gold.textView.getLayoutParams();
		flp1.bottomMargin = 2*padding;
		FrameLayout.LayoutParams flp2 = (FrameLayout.LayoutParams) gold.iconImage.lightImage.getLayoutParams();
		flp2.topMargin = -2*padding;
		gold.setTextGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, padding / 2);
		
		// The sale state is computed once here for both the animated background and its
		// visibility; update later refreshes only the animation flag.
		boolean saleActive = isSaleActive();
		// Every TopMenu passes the same static AnimationState to the gold view.
		gold.setAnimationState(getGoldAnimationState());
		gold.setAnimateBackgroundImage(saleActive);
		gold.setBackgroundImageVisibility(saleActive ? View.VISIBLE : View.INVISIBLE);

		// Registering gold as the callback lets the AnimationDrawable's frame changes invalidate
		// and redraw the gold view.
		goldBling.setCallback(gold);
		
		mTopLayer.addView(gold);

		
        refreshImage = new ImageView(context);
        refreshImage.setOnClickListener(this);
        refreshImage.setTag("refresh_screen");
        // The refresh icon's rectangle is kept so that the progress spinner can be sized to match
        // it.
        Rect dRect = ImageManager.getImageRect(context, "icon_refresh");
        
        BitmapDrawable bd = (BitmapDrawable)ImageManager.getImageDrawable(context, "icon_refresh");
        refreshImage.setBackgroundDrawable(bd);
		LinearLayout.LayoutParams ll_lp7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		ll_lp7.gravity = Gravity.CENTER;
		ll_lp7.rightMargin = padding / 2;
		refreshImage.setLayoutParams(ll_lp7);
		mTopLayer.addView(refreshImage);
		

		LayoutInflater inflater = context.getLayoutInflater();
		progress = (FrameLayout)inflater.inflate(R.layout.small_progress_bar, null);
		// The spinner is a square whose side equals the refresh icon's width, so swapping the two
		// barely shifts the row.
		LinearLayout.LayoutParams ll_lp8 = new LinearLayout.LayoutParams(dRect.width(), dRect.width());
		ll_lp8.gravity = Gravity.CENTER;
		ll_lp8.rightMargin = padding / 2;
		progress.setLayoutParams(ll_lp8);
		// INVISIBLE keeps the spinner's square reserved in the row until animateRefresh or
		// activateRefresh sets it to GONE.
		progress.setVisibility(View.INVISIBLE);
		mTopLayer.addView(progress);
        
		this.addView(mTopLayer);
		
		// The resource strip has five slots, in the order of the image names below: wood, clay,
		// ore, warehouse and population; update's text colours and strings use the same indices 0
		// to 4.
		resourceLayout = new ResourceLayout(context, new float[] {2.02f, 2.02f, 2.02f, 2.0f, 1.7f }, 0 );
		resourceLayout.setTextsSize(8.0f);
		resourceLayout.setTypefaces(trebuchet);
		
		resourceLayout.setImages(new String[] {"wood_icon","clay_icon","ore_icon","top_bar_warehouse_img","top_bar_man_img"});
		resourceLayout.setTextsColor(Color.WHITE);
		LinearLayout.LayoutParams ll_lp31 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		ll_lp31.setMargins(padding, padding, padding, padding);
		resourceLayout.setLayoutParams(ll_lp31);
		resourceLayout.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Only the first three slots, the resources, are checked; each one with an active
		// subscription gets an extra lightning-bolt image.
		for( int i = 0; i < 3; ++i ) {
			if( context.delegate.getCityModel().isSubscriptionActive(i) ) {
				resourceLayout.addImageAtIndex(i, "lightning_bolt_icon");
			}
		}
		
		if( drawableUndoFilter != null ) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}
		
		// Running update before the strip is added fills every text and icon from the delegate's
		// data, so the bar never shows empty labels.
		update(mContext.delegate.getDatalist());
		this.addView(resourceLayout);
	}
	
	/**
	 * Static, so every TopMenu instance shares one gold animation state.
	 */
	private static IlluminatedImageLayout.AnimationState goldAnimationState;
	
	/**
	 * Creates the shared state on first call, using the gold animation constants, and returns that
	 * same object afterwards.
	 */
	private IlluminatedImageLayout.AnimationState getGoldAnimationState() {
		if( goldAnimationState == null ) {
			goldAnimationState = new IlluminatedImageLayout.AnimationState(kGoldAnimationCount, kGoldAnimationDuration, 0);
		}
		return goldAnimationState;
	}

	@Override
	public void onClick(View v) {
		// click action for top menu buttons
		ColorFilter filter = PMActivity.getStandardButtonPressColorFilter();
        
        // The arrow buttons move the world's current city by one step back or forward, then fall
        // through to the checks below.
        if(v.getTag()=="top_bar_right_btn")
        {
			ValorApplication.getApplication().getWorld().tabCity(1);
        }
        else if(v.getTag()=="top_bar_left_btn")
        {
			ValorApplication.getApplication().getWorld().tabCity(-1);
        }
        
        // Pressing the city button tints its background with the standard press filter and
        // remembers the drawable, so the next update can clear the tint.
        if( v == cityButton ) {
			buttonBG.getBackground().setColorFilter(filter);
			buttonBG.invalidate();
			drawableUndoFilter = buttonBG.getBackground();
        }
		// onTopMenuClick runs for every clicked view because it is the left operand; gold is
		// tinted only when that call returns true and the view is gold.
		if( mContext.onTopMenuClick(v) && v == gold ) {        	
			gold.iconImage.getBackground().setColorFilter(filter);
			gold.iconImage.invalidate();
			drawableUndoFilter = gold.iconImage.getBackground();
		}
		
	}
	
	/**
	 * Returns true only when the delegate's data map exists, holds both sale_start and sale_end,
	 * and the current time lies strictly between the two parsed dates; otherwise it returns false.
	 */
	private boolean isSaleActive() {
		HashMap<String, Object> datalist = mContext.delegate.getDatalist();
		if( datalist != null ) {
			String sale_start = (String)datalist.get("sale_start");
			String sale_end = (String)datalist.get("sale_end");
			if( sale_start != null && sale_end != null ) {
				Date startDate = PMTime.dateFromServer(sale_start);
				Date endDate = PMTime.dateFromServer(sale_end);
				Date now = new Date();
				// For example, with a start of yesterday and an end of tomorrow the result is
				// true; exactly at either bound, or outside the window, it is false.
				return now.before(endDate) && now.after(startDate); 
			}
		}
		return false;
	}
	
	/**
	 * Refreshes every dynamic part of the bar: city name and location, the mail and notification
	 * icons, the resource texts and colours, and the gold count with its sale animation.
	 */
	public void update(HashMap<String, Object> data) {
		// Clears any press tint left by onClick before the icons are redrawn.
		if( drawableUndoFilter != null ) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}
		
		// set new mail and reports
		boolean hasNew = false;
		
		boolean hasNewNotification = (Integer)mContext.delegate.getNotificationsModel().getProperty("mNumUnseenNotifications") > 0;
		
		cityName.setText((String)mContext.delegate.getCityModel().getProperty("mCityName"));
		// The location reads as the coordinates in brackets followed by R and the continent, e.g.
		// coordinates "100,200" and continent "5" give "(100,200) R5".
		location.setText(String.format("(%s) R%s", (String)mContext.delegate.getCityModel().getProperty("mCoords"), (String)mContext.delegate.getCityModel().getProperty("mContinent")));
		
		// The mail icon turns "new" when new_mail parses to more than 0; new_report is checked
		// only if mail gave no result, e.g. new_mail "0" with new_report "3" still counts as new.
		Object check = data.get("new_mail");
		if( check != null ) {
			hasNew = Integer.parseInt(check.toString()) > 0;
		}
		if( !hasNew ) {
			check = data.get("new_report");
			if( check != null ) {
				hasNew = Integer.parseInt(check.toString()) > 0;
			}
		}
		if( hasNew ) {
			mail.setBackgroundDrawable(ImageManager.getButtonDrawable(this.getContext(),"top_bar_new_mail_img"));
		} else {
			mail.setBackgroundDrawable(ImageManager.getButtonDrawable(this.getContext(),"top_bar_old_mail_img"));
		}
		
		if( hasNewNotification == true ) {
			notification.setBackgroundDrawable(ImageManager.getButtonDrawable(this.getContext(),"top_bar_new_notification"));
		} else {
			notification.setBackgroundDrawable(ImageManager.getButtonDrawable(this.getContext(),"top_bar_no_notification"));
		}
		
		CityModel model = mContext.delegate.getCityModel();
		int[] resources = (int[])model.getProperty("mResources");
		int warehouseCapacity = (Integer)model.getProperty("mWarehouseCapacity");
		boolean warehouseFull = false;
		// Any resource at or above warehouse capacity is written back as the capacity and shown in
		// red, e.g. capacity 1000 and clay 1200 shows "1000" in red; each resource below capacity
		// is white.
		for( int i = 0; i < resources.length; ++i ) {
			if( resources[i] >= warehouseCapacity ) {
				resources[i] = warehouseCapacity;
				resourceLayout.setTextColor(i, Color.RED);
				warehouseFull = true;
			} else {
				resourceLayout.setTextColor(i, Color.WHITE);
			}
		}
		// The warehouse slot turns red when at least one resource reached capacity.
		resourceLayout.setTextColor(3, warehouseFull ? Color.RED : Color.WHITE);
		
		int currentPopulation = (Integer)model.getProperty("mCurrPop");
		int populationCap = (Integer)model.getProperty("mPopCap");
		
		// The population slot turns red once the current population equals or passes the cap.
		resourceLayout.setTextColor(4, currentPopulation < populationCap ? Color.WHITE : Color.RED  );
		// Only the first three resource entries are shown; the warehouse slot shows the capacity,
		// and the population slot shows "current / cap", each number passed through
		// TextFormatting.
		String[] strings = new String[] { TextFormatting.addCommaForThousands(Integer.toString(resources[0])), TextFormatting.addCommaForThousands(Integer.toString(resources[1])), TextFormatting.addCommaForThousands(Integer.toString(resources[2])), TextFormatting.addCommaForThousands(Integer.toString(warehouseCapacity)), TextFormatting.addCommaForThousands(Integer.toString(currentPopulation)) + " / " + TextFormatting.addCommaForThousands(Integer.toString(populationCap)) };
		
		resourceLayout.setStrings(strings);
		gold.setText(Integer.toString(mContext.delegate.getUser_2().getGoldOwned()));
		// Only the sale animation flag is refreshed here; the background visibility stays as the
		// constructor set it.
		gold.setAnimateBackgroundImage(isSaleActive());
	}
	
	/**
	 * While refreshing, the refresh icon is removed from the layout and the spinner takes its
	 * place; passing false reverses this.
	 */
	public void animateRefresh(boolean doAnimate) {
		if( doAnimate ) {
			refreshImage.setVisibility(GONE);
			progress.setVisibility(VISIBLE);
		} else {
			refreshImage.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
		}
	}

	/**
	 * Both branches show the refresh icon and hide the spinner; passing false also tints the icon
	 * with the standard press filter.
	 */
	public void activateRefresh(boolean b) {
		if( b ) {
			refreshImage.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
		} else {
			refreshImage.getBackground().setColorFilter( PMActivity.getStandardButtonPressColorFilter() );
			refreshImage.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
		}
	}
	
}
