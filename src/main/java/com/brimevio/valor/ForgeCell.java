/*
 * Builds an expandable list cell for one ForgeResearch entry, in either research mode or revoke
 * mode, chosen when the cell is constructed. The collapsed header gets an upgrade icon only when
 * the action is possible right now. Opening the cell fills mCellDetails with costs and time, plus
 * either an action button or a grey panel that explains what blocks the action. City state
 * (research points, warehouse capacity, seconds until resources suffice) is read from CityModel
 * each time a view is built. Clicks go to the hosting PMActivity, which must be the cell's
 * context, and buttons carry string tags made of a prefix plus a research key.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Expandable cell whose data is a ForgeResearch; the base class supplies mData, mCellHeader and
 * mCellDetails.
 */
public class ForgeCell extends ExpandableCell<ForgeResearch> {
	/**
	 * Tag prefixes for click targets. Each ends in an underscore and is followed by a key, so with
	 * key rd_sf the research button's tag reads FORGE_CELL_DO_RESEARCH_rd_sf, and the one
	 * PMActivity listener can tell the action and the research apart.
	 */
	public static final String FORGE_CELL_DO_RESEARCH = "FORGE_CELL_DO_RESEARCH_";
	public static final String FORGE_CELL_DO_REVOKE = "FORGE_CELL_DO_REVOKE_";
	public static final String FORGE_CELL_DRILL_DOWN = "FORGE_CELL_DRILL_DOWN_";
	/**
	 * True shows research costs and the research button, false shows revoke information; it picks
	 * the branch in both initLayout and openCellShowContents.
	 */
	private boolean mResearchOrRevoke = true;
	
	public ForgeCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header subtitle is the translated level pattern formatted with mData.mLevel; this
		// constructor leaves the cell in research mode.
		initLayout(mData.mName, String.format(Translator.translate("general_level"), mData.mLevel));
	}

	public ForgeCell(Context context, ForgeResearch data, boolean research) {
		super(context, data);
		// Must be assigned before initLayout runs, because initLayout branches on it to choose the
		// header layout.
		mResearchOrRevoke = research;
		initLayout(mData.mName, String.format(Translator.translate("general_level"), mData.mLevel));
	}

	/**
	 * Adds the upgrade icon to the header when research can start now; otherwise it adds an empty
	 * View with the icon's bounds, so the header keeps the same spacing either way.
	 */
	protected void initResearchLayout(String title, String body){
		CityModel cityModel = ValorApplication.getApplication().getCityModel();
		Rect rect = ImageManager.getImageRect(getContext(), "research_upgrade_img");
		BitmapDrawable drawable = (BitmapDrawable) ImageManager.getImageDrawable(getContext(), "research_upgrade_img");
		
		boolean untradeable = false;
		
		// Each property is cast to Integer, so the city model must hold all three as numbers or
		// unboxing fails.
		int researchLevels = (Integer) cityModel.getProperty("mResearchLevels");
		int allocatedResearchPoints = (Integer) cityModel.getProperty("mAllocatedResearchPoints");
		int maxResearchPoints = (Integer) cityModel.getProperty("mMaxResearchPoints");
		
		boolean noResearchPoints = false;
		
		// Points count as exhausted only when more than one research level exists. For example, 3
		// levels with 5 of 5 points allocated gives true, while a city with a single level never
		// does.
		if(researchLevels > 1 && allocatedResearchPoints == maxResearchPoints)
		{
			noResearchPoints = true;
		}
		
		// Any blocker hides the icon: no free points, maximum level reached, a missing
		// prerequisite, or a non-zero wait for the wood, clay and ore costs.
		if(noResearchPoints || mData.mHasMaxedOutLevels || !mData.mHasPrerequisite || getMinSecondsBeforeEnoughResourcesAreGathered() != 0)
			untradeable = true;
		
		if (!untradeable)
		{
			ImageView image = new ImageView(getContext());
			image.setBackgroundDrawable(drawable);
			
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			l.gravity = Gravity.CENTER;
			image.setLayoutParams(l);
			mCellHeader.addView(image);
		}
		else
		{
			View image=new View(getContext());
			image.setLayoutParams(new LinearLayout.LayoutParams(rect.width(), rect.height()));
			mCellHeader.addView(image);
		}
	}
	
	protected void initRevokeLayout(String title, String body){
		Rect rect = ImageManager.getImageRect(getContext(), "research_upgrade_img");
		BitmapDrawable drawable = (BitmapDrawable) ImageManager.getImageDrawable(getContext(), "research_upgrade_img");
		
		// A negative next revoke level, such as the -1 ForgeResearch keeps when its data had no
		// next_level_revoke, means nothing can be revoked, so only the blank placeholder is added.
		boolean untradeable = !(mData.mNextLevelRevoke >= 0);
		
		if (!untradeable)
		{
			ImageView image = new ImageView(getContext());
			image.setBackgroundDrawable(drawable);
			
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			l.gravity = Gravity.CENTER;
			image.setLayoutParams(l);
			mCellHeader.addView(image);
		}
		else
		{
			View image=new View(getContext());
			image.setLayoutParams(new LinearLayout.LayoutParams(rect.width(), rect.height()));
			mCellHeader.addView(image);
		}
	}
	
	@Override
	protected void initLayout(String title, String body) {
		super.initLayout(title, body);
		
		if (mResearchOrRevoke) 
		{
			initResearchLayout(title, body);
		}
		else
		{
			initRevokeLayout(title, body);
		}
	}
	
	/**
	 * Builds the grey bar shown in place of an action button. btnLayout sizes the bar like the
	 * real button, and shouldDrillDown appends an accessory arrow.
	 */
	LinearLayout doNotUpgradeableView(String text, boolean shouldDrillDown, LinearLayout.LayoutParams btnLayout)
	{
		int px=(int)(4*CompatibilityTester.compatibilityRatio);

		LinearLayout doNotUpgradeableView=new LinearLayout(getContext());
		LinearLayout.LayoutParams doNotUpgradeableViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		doNotUpgradeableView.setLayoutParams(doNotUpgradeableViewParams);
		doNotUpgradeableView.setOrientation(LinearLayout.VERTICAL);
		
		ResourceLayout unupgradeable_forge_research_resources=new ResourceLayout(getContext(), 3);
		unupgradeable_forge_research_resources.setImages(new String[]{"wood_new_img", "clay_new_img", "ore_new_img"});
		unupgradeable_forge_research_resources.setPadding(px, 0, 0, 0);
		unupgradeable_forge_research_resources.setTextsSize(ValorFontSize.kSmallText.mSize);
		// INVISIBLE rather than GONE keeps the empty resource row's height, so the grey bar sits
		// where the button would sit under the cost row.
		unupgradeable_forge_research_resources.setVisibility(View.INVISIBLE);
		doNotUpgradeableView.addView(unupgradeable_forge_research_resources);
		
		LinearLayout btnWrapper=new LinearLayout(getContext());
		btnWrapper.setOrientation(LinearLayout.HORIZONTAL);
		
		btnWrapper.setLayoutParams(btnLayout);
		btnWrapper.setBackgroundResource(R.drawable.not_upgradeable_btn);
		
		TextView btnText=new TextView(getContext());
		btnText.setTypeface(ValorTypeface.getTrebuchet());
		btnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		btnText.setTextColor(Color.WHITE);
		btnText.setText(text);
		btnText.setGravity(Gravity.CENTER);
		
		// Weight 1 lets the text take the bar's free width, while the badge keeps its own size.
		LinearLayout.LayoutParams btnTextParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		btnTextParams.gravity=Gravity.CENTER;
		btnText.setLayoutParams(btnTextParams);
		
		btnWrapper.addView(btnText);
		
		if (shouldDrillDown)
		{
			ImageView drillDownBadge=new ImageView(getContext());
			drillDownBadge.setImageDrawable(ImageManager.getImageDrawable(getContext(), "accessory_img"));
			drillDownBadge.setScaleType(ImageView.ScaleType.CENTER);
			
			LinearLayout.LayoutParams drillDownBadgeParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0);
			// btnText already holds this params object, so the right margin reaches it without
			// another setLayoutParams call and leaves a gap before the badge.
			btnTextParams.rightMargin=(int)(4*CompatibilityTester.compatibilityRatio);

			drillDownBadge.setLayoutParams(drillDownBadgeParams);
			
			btnWrapper.addView(drillDownBadge);
		}
		
		doNotUpgradeableView.addView(btnWrapper);
		
		return doNotUpgradeableView;
	}
	
	/**
	 * Fills mCellDetails with a left column of weight 1 and the research image of weight 3. The
	 * column shows the first case that applies: the max-level notice, then the cost and time block
	 * with a button or blocker, and otherwise the prerequisite bar that drills down.
	 */
	protected void openCellShowResearchInfo(ForgeResearch data){
		CityModel cityModel = ValorApplication.getApplication().getCityModel();
		
		mCellDetails=new LinearLayout(getContext());
		mCellDetails.setOrientation(LinearLayout.HORIZONTAL);
		mCellDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout details1=new LinearLayout(getContext());
		details1.setOrientation(LinearLayout.VERTICAL);
		
		details1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		Drawable research_upgrade_btn_background=ImageManager.getImageDrawable(getContext(), "upgrade_btn");
		// The button drawable's intrinsic size fixes the box for the real button and for the grey
		// bars, so every state takes the same space.
		LinearLayout.LayoutParams l2=new LinearLayout.LayoutParams(research_upgrade_btn_background.getIntrinsicWidth(),research_upgrade_btn_background.getIntrinsicHeight());
		l2.gravity=Gravity.CENTER;
		
		if(mData.mHasMaxedOutLevels)
		{
			details1.addView(doNotUpgradeableView(Translator.translate("forge_research_max_level_reached"), false, l2));
		}
		else if (mData.mHasPrerequisite)
		{
			LinearLayout details1_1=new LinearLayout(getContext());
			details1_1.setOrientation(LinearLayout.HORIZONTAL);
			details1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			View spacer=new View(getContext());
			LinearLayout.LayoutParams spacerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 4f);
			spacer.setLayoutParams(spacerParams);
			details1_1.addView(spacer);
			
			LinearLayout details1_1_1=new LinearLayout(getContext());
			details1_1_1.setOrientation(LinearLayout.VERTICAL);
			details1_1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
			
			int researchLevels = (Integer) cityModel.getProperty("mResearchLevels");
			int allocatedResearchPoints = (Integer) cityModel.getProperty("mAllocatedResearchPoints");
			int maxResearchPoints = (Integer) cityModel.getProperty("mMaxResearchPoints");
			
			boolean noResearchPoints = false;
			
			// Same exhaustion test as the header, except that any allocation at or above the
			// maximum counts.
			if(researchLevels > 1 && allocatedResearchPoints >= maxResearchPoints)
			{
				noResearchPoints = true;
			}
			
			
			// Zero means the city already holds enough wood, clay and ore.
			int minSecondsBeforeEnoughResourcesAreGathered = getMinSecondsBeforeEnoughResourcesAreGathered();
			
			int px=(int)(4*CompatibilityTester.compatibilityRatio);
			
			ResourceLayout research_resources=new ResourceLayout(getContext(), 3);
			research_resources.setImages(new String[]{"wood_new_img", "clay_new_img", "ore_new_img"});
			research_resources.setPadding(px, 0, 0, 0);
			// Amounts are listed as wood, clay, ore to match the images set above, and each passes
			// through TextFormatting.addCommaForThousands.
			research_resources.setStrings(new String[]{
				TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_w"))),
				TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_c"))),
				TextFormatting.addCommaForThousands(Integer.toString(mData.mResourceRequirements.get("r_i")))
			});
			research_resources.setTextsColor(getResources().getColor(R.color.newScrollColor));
			research_resources.setTextsSize(ValorFontSize.kSmallText.mSize);
			
			details1_1_1.addView(research_resources);
			
			ResourceLayout research_time=new ResourceLayout(getContext(), new float[]{1});
			research_time.setImages(new String[]{"time_new_img"});
			
			research_time.setStrings(new String[]{
					mData.mDuration
				});
			
			research_time.setTextsColor(getResources().getColor(R.color.newScrollColor));
			research_time.setTextsSize(ValorFontSize.kSmallText.mSize);
			research_time.setPadding(px,px,0,px);
			
			details1_1_1.addView(research_time);
			
			// The button appears only when resources suffice now and a research point is free.
			if (minSecondsBeforeEnoughResourcesAreGathered == 0 && !noResearchPoints)
			{
				LinearLayout btnWrapper=new LinearLayout(getContext());
				btnWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Button doResearch=new Button(getContext());
				doResearch.setBackgroundDrawable(research_upgrade_btn_background);
				doResearch.setLayoutParams(l2);
				doResearch.setTypeface(ValorTypeface.getTrebuchet());
				doResearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());			
				doResearch.setShadowLayer((float) 0.1, 0, 1, Color.argb(77, 255,255,255));
				doResearch.setText(String.format(Translator.translate("forge_research_do_research"), mData.mNextLevel));			
				// Casting the context means the cell must live in a PMActivity; the tag tells it
				// which research to start.
				doResearch.setOnClickListener(((PMActivity)getContext()));
				doResearch.setTag(FORGE_CELL_DO_RESEARCH+mData.mKey);
				
				btnWrapper.addView(doResearch);
				details1_1_1.addView(btnWrapper);
			}
			else
			{
				OverlappedLayout details1_1_1_1=new OverlappedLayout(getContext());
				details1_1_1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				TextView details1_1_1_1_1=new TextView(getContext());
				details1_1_1_1_1.setBackgroundResource(R.drawable.not_upgradeable_btn);
				
				details1_1_1_1_1.setGravity(Gravity.CENTER);
				details1_1_1_1_1.setTextColor(Color.WHITE);
				
				details1_1_1_1.addView(details1_1_1_1_1);
				
				// Messages are chosen by priority. No free points comes first, then a single cost
				// above warehouse capacity, which no wait can cure. Last comes the wait time,
				// together with an instant-resources button.
				if (noResearchPoints)
					details1_1_1_1_1.setText(Translator.translate("unupgradable_all_research_points_are_allocated"));
				else if (notEnoughWarehouseSpace())
					details1_1_1_1_1.setText(Translator.translate("unupgradable_capacity_text"));
				else
				{
					// The ready moment is now plus the wait; for example, a wait of 90 yields
					// PMTime.currentTime plus 90 seconds. It is computed on a GMT calendar and
					// handed to PMTime.availableIn for the text.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					calendar.setTime(PMTime.currentTime());
					calendar.add(Calendar.SECOND, minSecondsBeforeEnoughResourcesAreGathered);
					
					String time2 = PMTime.availableIn(calendar.getTime());
					
					details1_1_1_1_1.setText(String.format(Translator.translate("add_resources"), time2));
	
					details1_1_1_1_1.setPadding(5,5,5,20);
					
					Button instant_resources=new Button(getContext());
					instant_resources.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "get_more_resources_btn"));
					instant_resources.setText(Translator.translate("instant_resources_acquire_resources_now"));
					instant_resources.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
					
					instant_resources.setPadding(20,0,20,0);
					// Unlike the string-tagged buttons, this one carries the ForgeResearch object
					// itself as its tag.
					instant_resources.setTag(mData);
					instant_resources.setOnClickListener((PMActivity)getContext());
					details1_1_1_1.addView(instant_resources);
				}
				
				details1_1_1.addView(details1_1_1_1);
			}
			
			details1_1.addView(details1_1_1);
			
			// The spacer, the column and this spacer share the row by weights 4, 1 and 4, which
			// keeps the column centred.
			View spacer2=new View(getContext());
			LinearLayout.LayoutParams spacerParams2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 4f);
			spacer2.setLayoutParams(spacerParams2);
			details1_1.addView(spacer2);
			
			details1.addView(details1_1);
			
		}
		else
		{
			// Missing prerequisite: the bar shows mRequiredText with an arrow, and tapping it
			// sends FORGE_CELL_DRILL_DOWN_ plus mMustUpgradeFirstRef to the activity.
			LinearLayout doNotUpgradeableView=doNotUpgradeableView(mData.mRequiredText, true, l2);
			details1.addView(doNotUpgradeableView);
			doNotUpgradeableView.setTag(FORGE_CELL_DRILL_DOWN+mData.mMustUpgradeFirstRef);
			doNotUpgradeableView.setOnClickListener(((PMActivity)getContext()));
		}
		
		mCellDetails.addView(details1);

		ImageView research_upgrade_img=new ImageView(getContext());
		research_upgrade_img.setImageDrawable(mData.getImage(getContext()));
		research_upgrade_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams l3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
		l3.gravity=Gravity.CENTER;
		research_upgrade_img.setLayoutParams(l3);
		mCellDetails.addView(research_upgrade_img);
	}

	/**
	 * Revoke counterpart of the research panel. It shows no costs, only the revoke time and a
	 * button labelled with mNextLevelRevoke, or the unrevokable bar when that level is negative.
	 */
	protected void openCellShowRevokeInfo(ForgeResearch data){
		mCellDetails=new LinearLayout(getContext());
		mCellDetails.setOrientation(LinearLayout.HORIZONTAL);
		mCellDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout details1=new LinearLayout(getContext());
		details1.setOrientation(LinearLayout.VERTICAL);
		
		details1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		boolean isRevokable = false;
		if (mData.mNextLevelRevoke >= 0)
			isRevokable = true;
		
		Drawable research_upgrade_btn_background=ImageManager.getImageDrawable(getContext(), "upgrade_btn");
		LinearLayout.LayoutParams l2=new LinearLayout.LayoutParams(research_upgrade_btn_background.getIntrinsicWidth(),research_upgrade_btn_background.getIntrinsicHeight());
		l2.gravity=Gravity.CENTER;
		
		if(!isRevokable)
		{
			details1.addView(doNotUpgradeableView(Translator.translate("forge_research_unrevokable"), false, l2));
		}
		else
		{
			LinearLayout details1_1=new LinearLayout(getContext());
			details1_1.setOrientation(LinearLayout.HORIZONTAL);
			details1_1.setPadding(5, 5, 5, 5);
			details1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			View spacer=new View(getContext());
			LinearLayout.LayoutParams spacerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 4f);
			spacer.setLayoutParams(spacerParams);
			details1_1.addView(spacer);
			
			LinearLayout details1_1_1=new LinearLayout(getContext());
			details1_1_1.setOrientation(LinearLayout.VERTICAL);
			details1_1_1.setPadding(0, 5, 0, 5);
			details1_1_1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
			
			
			
			
			ResourceLayout research_time=new ResourceLayout(getContext(), new float[]{1});
			research_time.setImages(new String[]{"time_new_img"});
			
			research_time.setStrings(new String[]{
					mData.mRevokeTime
				});
			
			research_time.setTextsColor(getResources().getColor(R.color.newScrollColor));
			research_time.setTextsSize(11);
			research_time.setPadding(0,5,0,5);
			details1_1_1.addView(research_time);
			
			LinearLayout details1_1_1_2 = new LinearLayout(getContext());
			details1_1_1_2.setPadding(0,10,0,10);
			details1_1_1_2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Button doRevoke = new Button(getContext());
			doRevoke.setBackgroundDrawable(research_upgrade_btn_background);
			doRevoke.setLayoutParams(l2);
			doRevoke.setTypeface(ValorTypeface.getTrebuchet());
			doRevoke.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);			
			doRevoke.setShadowLayer((float) 0.1, 0, 1, Color.argb(77, 255,255,255));
			doRevoke.setText(String.format(Translator.translate("forge_research_revoke_research"), mData.mNextLevelRevoke));			
			doRevoke.setOnClickListener(((PMActivity)getContext()));
			// The same prefix scheme as research, so the activity can tell a revoke click from a
			// research click on the same key.
			doRevoke.setTag(FORGE_CELL_DO_REVOKE+mData.mKey);
			details1_1_1_2.addView(doRevoke);
			details1_1_1.addView(details1_1_1_2);
			
			details1_1.addView(details1_1_1);
			
			View spacer2=new View(getContext());
			LinearLayout.LayoutParams spacerParams2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 4f);
			spacer2.setLayoutParams(spacerParams2);
			details1_1.addView(spacer2);
			
			details1.addView(details1_1);
		}
		
		mCellDetails.addView(details1);

		ImageView research_upgrade_img=new ImageView(getContext());
		research_upgrade_img.setImageDrawable(mData.getImage(getContext()));
		research_upgrade_img.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams l3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
		l3.setMargins(0, 0, 0, 5);
		l3.gravity=Gravity.CENTER;
		research_upgrade_img.setLayoutParams(l3);
		mCellDetails.addView(research_upgrade_img);
	}
	
	@Override
	protected void openCellShowContents(ForgeResearch data) {
		if (mResearchOrRevoke) 
		{
			openCellShowResearchInfo(data);
		}
		else
		{
			openCellShowRevokeInfo(data);
		}
		super.openCellShowContents(data);
	}

	/**
	 * True when any single cost exceeds the warehouse capacity; for example, capacity 8000 with an
	 * ore cost of 9000 gives true even if wood and clay fit. It reads the city model through the
	 * activity's delegate rather than ValorApplication.
	 */
	private boolean notEnoughWarehouseSpace(){
		CityModel cityModel = ((PMActivity)getContext()).delegate.getCityModel();
		int warehouseCapacity=(Integer)cityModel.getProperty("mWarehouseCapacity");
		return 
			mData.mResourceRequirements.get("r_w")>warehouseCapacity || 
			mData.mResourceRequirements.get("r_c")>warehouseCapacity || 
			mData.mResourceRequirements.get("r_i")>warehouseCapacity;
	}
	
	/**
	 * Asks the city model how many seconds remain until the wood, clay and ore costs are on hand.
	 * The costs are passed in that order with a fourth entry of zero, and the p_u requirement is
	 * not included. The header and the opened panel both call this.
	 */
	public int getMinSecondsBeforeEnoughResourcesAreGathered(){
		CityModel cityModel = ((PMActivity)getContext()).delegate.getCityModel();
		return cityModel.secondsBeforeRequirementsAreMet(
			new int[]{
				mData.mResourceRequirements.get("r_w"),
				mData.mResourceRequirements.get("r_c"),
				mData.mResourceRequirements.get("r_i"),
				0
			}
		);
	}
	
	
	@Override
	protected void handleGetInfo() {
		super.handleGetInfo();
		Intent i=new Intent(getContext(), ShowInfoActivity.class);
		i.putExtra("key", mData.mKey);
		i.putExtra("title", Translator.translate(mData.mKey));
		i.putExtra("level", mData.mLevel);
		i.putExtra("max_level", mData.mMaxLevel);
		i.putExtra("icon", mData.getImageString());
		i.putExtra("description", mData.mResearchDetailsText);
		i.putExtra("tables", mData.mTables);
		getContext().startActivity(i);
	}
}
