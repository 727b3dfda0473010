package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Our custom bottom-menu
 */
public class BottomMenu extends LinearLayout {
	
	/**
	 * Each tab's label, click tag, background image prefix, optional badge image and the activity
	 * it opens.
	 */
	public static enum EMenuChoices {
		kPortal ("Portal",	"portal_page",	"tab_bar0",	"badge_attack_img", PortalActivity.class), 
		kQuests ("Quests",	"quest_page",	"tab_bar1",	"badge_quest_img",	QuestsActivity.class), 
		kMap	("Map",  	"map_page",		"tab_bar2",	null, 				MapGLGame.class), 
		kGuild	("Guild",	"guild_page", 	"tab_bar3",	"badge_guild_img",	GuildActivity.class), 
		kStore	("Store",	"store_page", 	"tab_bar4",	null, 				StoreActivity.class);

		protected String name;
		protected String tag;
		protected Class<? extends PMActivity> dest;
		protected String imagePrefix;
		protected String badgeImage;
		
		EMenuChoices(String name, String tag, String imagePrefix, String badgeImage, Class<? extends PMActivity> dest) {
			this.name = name;
			this.tag = tag;
			this.dest = dest;
			this.imagePrefix = imagePrefix;
			this.badgeImage = badgeImage;
			}
	}
	
	/**
	 * Must list the choices in enum order: mBadges is filled in this order but read back by
	 * ordinal().
	 */
	protected static ArrayList<EMenuChoices> sMenuChoices = new ArrayList<EMenuChoices>();
	static {
		sMenuChoices.add(EMenuChoices.kPortal);
		sMenuChoices.add(EMenuChoices.kQuests);
		sMenuChoices.add(EMenuChoices.kMap);
		sMenuChoices.add(EMenuChoices.kGuild);
		sMenuChoices.add(EMenuChoices.kStore);
	}

	protected int						mSelectedIndex = -1;
	protected ArrayList<BadgeView> 		mBadges;

	protected ArrayList<View>			mButtons;
	protected ImageView					mSelectedBG;
	protected ImageView					mBorderImage;
		

	public BottomMenu(Context context) {
		super(context);
		mSelectedIndex = -1;
		
		// setup mButtons & mBadges
		mButtons = new ArrayList<View>();
		mBadges = new ArrayList<BadgeView>();
		
		// Detect which EMenuChoices is selected
		//   For each tab (EMenuChoices value), there is a mapped activity class.
		//   Here, it detects which class we are in now.
		//   And mSelectedIndex records the tab's index in our menu.
		for (int i = 0; i < sMenuChoices.size(); ++i) {
			
			EMenuChoices c = sMenuChoices.get(i);
			
			// the class used to create this activity
			Class<?> al = getContext().getClass();
			
			if (c.dest.equals(al)) {
				mSelectedIndex = i;
			}
		}

		initLayout();
	}
	
	// Creating the bottom-menu
	private int mMaxHeight;
	private int mMaxWidth;
	protected void initLayout() {
		
		int textPadPixel = (int)(4.0f * CompatibilityTester.compatibilityRatio);
			
		setClipChildren(false);
		
		setOrientation(HORIZONTAL);
		int textColor = getContext().getResources().getColor(R.color.newScrollColor);
		
		// MATCH_PARENT is -1, so the first Math.max below always takes the background height; for
		// example, heights 98 and 102 give 102.
		mMaxHeight = LayoutParams.MATCH_PARENT;
		mMaxWidth = LayoutParams.MATCH_PARENT;
		for (int i=0; i<sMenuChoices.size(); ++i) {
		
			// current tab : Portal ? Quests ? Map ? Guild ? Store ?
			EMenuChoices c = sMenuChoices.get(i);
			String text = c.name;
			
			// For each tab(Portal, Quests, Map, Guild, Store) :
			//    		create FrameLayout with background image
			//		    and create TextView with text (e.g. "Portal", "Quests", ...)
			FrameLayout button = new FrameLayout(getContext());
			button.setClipChildren(false);
			// Zero width with weight 1 splits the width equally, a fifth for each of the five
			// tabs.
			button.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.f));

			// If this is the currently selected tab, we will highlight this tab
			if (i == mSelectedIndex) {
				
				// EMenuChoice imagePrefix : tab_bar0, ... tab_bar4
				button.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), c.imagePrefix+"_d"));
			}
			
			// Else this tab is not selected: use a pressed-state background
			else {
				// The "_dd" image shows while pressed and the plain prefix image otherwise; the
				// wildcard state must be added last or it would match first.
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[]{android.R.attr.state_pressed}, ImageManager.getImageDrawable(getContext(), c.imagePrefix+"_dd"));
				sld.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(getContext(), c.imagePrefix));
				
				button.setBackgroundDrawable(sld);
			}

			// the tag identifies the tab when it is clicked
			button.setTag(c.tag);
			
			// click listener
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View target) {
					if (target.isClickable()) {
						PMActivity pma = (PMActivity)getContext();
						// Once the activity accepts the click, every tab is disabled so further
						// taps are ignored; onWindowVisibilityChanged enables them again.
						if (pma.onTopMenuClick(target)) {
							for (int i = 0; i < mButtons.size(); ++i) {
								mButtons.get(i).setClickable(false);
							}
						}
					}
				}
			});
			
			// Button TextView
			TextView tvButton = new TextView(getContext());
			tvButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			tvButton.setTextSize(0, ValorFontSize.kBodyText.size());			
			tvButton.setText(text);
			tvButton.setGravity(Gravity.CENTER);
			tvButton.setTypeface(ValorTypeface.getTrebuchetBold());
			
			// Button text color
			int c2 = 0;
			if (i == mSelectedIndex) {
				// The selected menu button. It's text color should be white.
				c2 = Color.WHITE;
			}
			else {
				// The not-selected menu button. It's text color should be configed with TextColor manually.
				tvButton.setShadowLayer(.1f, 0.0f, -1.0f, Color.argb(204, 0, 0, 0));
				c2 = textColor;
			}
			tvButton.setTextColor(c2);
			
			tvButton.setPadding(textPadPixel, textPadPixel, textPadPixel, textPadPixel);
			
			button.addView(tvButton);

			mButtons.add(button);
			
			if (c.badgeImage != null) {
				BadgeView bv = new BadgeView(getContext());				
				BitmapDrawable bitmap = (BitmapDrawable)ImageManager.getImageDrawable(getContext(), c.badgeImage);
				bv.mImage.setImageDrawable(bitmap);
				// the attack badge shows its quantity on the right half
				if (c.badgeImage.equals("badge_attack_img")) {
					
					FrameLayout.LayoutParams lp =(FrameLayout.LayoutParams) bv.mQuantity.getLayoutParams();
					lp.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
					lp.height = (int)(30.f * CompatibilityTester.compatibilityRatio);
					lp.width = bitmap.getIntrinsicWidth()/2;
					lp.bottomMargin = textPadPixel;
					lp.rightMargin =  textPadPixel;					
				}
				mBadges.add(bv);
			}
			else {
				// A null entry keeps mBadges indexes aligned with the tabs.
				mBadges.add(null);
			}
			addView(button);
			// Same fifth as the equal weights; for example, 1080 pixels wide gives 216 per tab.
			mMaxWidth = (getResources().getDisplayMetrics().widthPixels / 5);
			
			mMaxHeight = Math.max(mMaxHeight, 
									button.getBackground().getIntrinsicHeight());
		}
		
		// Assign this menu's size.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mMaxHeight));
	}
	
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// Tabs disabled after a click become clickable again only once the window is gone.
		if (visibility == GONE) {
			for (View b : mButtons) {
				b.setClickable(true);
			}
		}
	}


	// Adds the badges to the activity's persistence frame, placed over their tabs
	protected void addBadgesToPersistenceFrame() {
		for (int i=0; i<mButtons.size(); ++i) {
			// get the badge
			BadgeView bv = mBadges.get(i);
			if (bv != null) {
				// Centers the badge on its tab; with a 216 pixel tab, index 1 and a 40 pixel
				// badge, left is 216 * 1.5 - 20 = 304.
				int left = (int) (mMaxWidth * (i + .5f) - bv.mImage.getDrawable().getIntrinsicWidth()/2);
				// The bottom margin is measured from the frame's bottom, so the badge straddles
				// the menu's top edge, raised by four scaled pixels.
				int bottom = (int) (mMaxHeight - bv.mImage.getDrawable().getIntrinsicHeight()/2 - (4 * CompatibilityTester.compatibilityRatio));
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.BOTTOM);
				bv.setLayoutParams(lp);
				lp.leftMargin = left;
				lp.bottomMargin = bottom;
				
				((PMActivity)getContext()).mPersistenceFrame.addView(bv);				
			}
		}
	}
	
	// Updating the attack, quest and guild badges
	// @In : <String, Object>
	// -- map["num_incoming_attacks"]
	// -- map["quests"], map["aurora_quests"]
	// -- map["guild_last_post_time"]
	//    -- map["guild_info"]["news"]
	//    -- map["guild_info"]["invites"]
	public void update(HashMap<String, Object> map) {

		Object incomingObject = map.get("num_incoming_attacks");
		// A missing count leaves the attack badge unchanged; zero hides it.
		if (incomingObject != null) {
			int incoming = Integer.parseInt(incomingObject.toString());
			BadgeView bv = mBadges.get(EMenuChoices.kPortal.ordinal());
			if (bv != null) {
				bv.setQuantity(incoming);
				bv.setVisibility((incoming > 0) ? VISIBLE : INVISIBLE);
			}
		}
		
		
		// update quests badge
		// try to get quests map 
		HashMap<String, Object> quests = (HashMap<String, Object>)map.get("quests");
		if (quests != null) {
			boolean showQ = false;
			
			// iterate over all quests to find out if any are "done" and need our attention
			Iterator<String> itr = quests.keySet().iterator();
			// Stops at the first quest whose "done" is 1.
			while (itr.hasNext() && !showQ) {
				String key = itr.next();
				HashMap<String, Object> quest = (HashMap<String, Object>)quests.get(key);
				Object done = quest.get("done");
				if (done != null) {
					int val = Integer.parseInt(done.toString());
					if (val == 1)
						showQ = true;
				}
			}

			// Aurora quests are checked only when no regular quest is done, and any positive done
			// count shows the badge.
			if ( !showQ )
			{
				// No regular quest is done. How about Aurora Quests?
				HashMap<String, Object> aurora_quests = (HashMap<String, Object>)map.get("aurora_quests");
				if ( aurora_quests  != null )
				{
					// check whether any Aurora Quests are done
					Object objCountDoneAurora = aurora_quests.get("done");
					if ( objCountDoneAurora != null )
					{
						// Aurora quests done count
						int doneAuroraCount = Integer.parseInt(objCountDoneAurora.toString());
						if ( doneAuroraCount > 0 )
						{
							showQ = true;
						}
					}
				}
			}
			
			BadgeView bv = mBadges.get(EMenuChoices.kQuests.ordinal());
			bv.setVisibility(showQ ? VISIBLE : INVISIBLE);
		}
		
		// update guild badge
		boolean showG = false;
		HashMap<String, Object> guildInfo = (HashMap<String, Object>)map.get("guild_info");
		// "news" takes precedence over "invites"; when neither is present, the guild badge is
		// hidden.
		if ((guildInfo != null) && guildInfo.containsKey("news")) {
			long gd = PMTime.dateFromServer(map.get("guild_last_post_time").toString()).getTime();
			
			HashMap<String, Long> touchedMap = ValorApplication.getApplication().getUser_2().getGuildModel().getTouchedMap();
			
			// The latest touched time across all entries, 0 when the map is empty, so any post
			// then shows the badge.
			long touched = 0;
			for (String s : touchedMap.keySet()) {
				long q = touchedMap.get(s);
				if (q > touched) {
					touched = q;
				}
			}
			// Shows the badge only when the last guild post is newer than anything touched.
			showG = gd > touched;
		}
		else if ((guildInfo != null) && guildInfo.containsKey("invites")) {
			ArrayList<Object> invites = (ArrayList<Object>)guildInfo.get("invites");
			showG = (invites != null) && (invites.size() > 0);
		}
		
		BadgeView bv = mBadges.get(EMenuChoices.kGuild.ordinal());
		bv.setVisibility(showG ? VISIBLE : INVISIBLE);
	}

	public BadgeView getBadgeView(EMenuChoices choice) {
		return mBadges.get(choice.ordinal());
	}
	
	// Badge image with an optional quantity, shown over a tab
	protected static class BadgeView extends FrameLayout {
		
		protected ImageView		mImage;
		protected TextView 		mQuantity;
		
		public BadgeView(Context context) {
			super(context);
			
			mImage = new ImageView(context);
			mImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mImage.setScaleType(ImageView.ScaleType.CENTER);
			mImage.setAdjustViewBounds(true);
			addView(mImage);

			mQuantity = new TextView(context);
			mQuantity.setTypeface(ValorTypeface.getTrebuchetBold());
			mQuantity.setTextSize(0, ValorFontSize.kSubHeader.size());
			mQuantity.setTextColor(Color.WHITE);
			mQuantity.setGravity(Gravity.CENTER);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			mQuantity.setLayoutParams(lp);
			addView(mQuantity);
			
			// Badges start hidden until update() decides otherwise.
			setVisibility(INVISIBLE);
		}
		
		// Quantities above 99 are shown as "99+"
		public void setQuantity(int q) {
			// 100 and above show as "99+".
			mQuantity.setText((q > 99) ? "99+" : Integer.toString(q));
		}
		public void setQuantityVisibility(int visibility){
			mQuantity.setVisibility(visibility);
		}
	}
}
