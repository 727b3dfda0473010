/*
 * Builds one expandable row for a single city hall building, in either construct mode or demolish
 * mode. The constructor asks the city model how many times the cost of the next upgrade can be
 * paid. initLayout then uses that count, the prerequisite flag and the next-level values to show
 * or hide the constructable icon in the header. When the row opens, openCellShowContents builds
 * the cost, people and time rows, picks a state for the action button, and adds a thumbnail with
 * an optional tutorial arrow. handleGetInfo opens an info screen that uses the same icon rule as
 * the thumbnail.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * A BuildingCell is an ExpandableCell.
 * 
 * When constructMode is true it displays buildings that can be constructed and
 * details on prerequisites and resource requirements.
 * 
 * When constructMode is false it displays buildings that can be demolished
 * (downgraded) and the time that takes.
 */
public class BuildingCell extends ExpandableCell<CityHallBuilding> 
{
	TextView buildingNameText;
	ImageButton detailsButton;
	/**
	 * This holds the city model's affordability result for the next upgrade cost. A positive value
	 * means the upgrade can be built now, -10 blocks it for good, and any other value leads to the
	 * people and waiting-time check when the row opens.
	 */
	int numberCanConstruct = 0;
	boolean constructMode;
	/**
	 * Set in initLayout from mNextLevelDemolish, then read again when the row opens to decide
	 * whether the demolish time row is visible.
	 */
	boolean canDemolish = false;

	/**
	 * True only while the tutorial is incomplete, the tutorial is at step 2 and this building's
	 * key is "b_c". It opens the row at once and adds a pointer arrow beside the thumbnail.
	 */
	private boolean showLumbermillForUpgrade = false;

	/**
	 * Typed handle to the activity. Buttons use it as their click listener, and its delegate
	 * supplies the city model.
	 */
	private PMActivity mContext;

	public BuildingCell(PMActivity context, CityHallBuilding building, boolean constructMode) {
		super(context, building);
		this.constructMode = constructMode;
		PMActivity act = (PMActivity)getContext();
		// Must be computed before the initLayout call below, because initLayout reads this count
		// to decide whether the icon is visible.
		numberCanConstruct = act.delegate.getCityModel().canBuildObjectWithCost(
				mData.getResourcesToNextUpgrade());
		showLumbermillForUpgrade = !Tutorial.isComplete() && 
				"b_c".equals(building.mKey) && 
				Tutorial.getCurrentStep() == 2;
		// openCellShowContents builds its views from this field, so it is assigned before the row
		// can be expanded at the end of the constructor.
		mContext = context;
		
		initLayout(mData.mName,
				String.format(Translator.translate("general_level"), mData.mLevel));
		
		// Orientation and layout
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The expansion runs after the layout params are set, so the details open straight away
		// for that tutorial step.
		if (showLumbermillForUpgrade) {
			// open the cell for the user
			handleCellExpansion("cell", false);
		}
	}

	@Override
	protected void initLayout(String title, String level) {
		super.initLayout(title, level, true);
		
		ImageView constructableIcon = new ImageView(getContext());
		constructableIcon.setBackgroundDrawable(
				ImageManager.getImageDrawable(getContext(), "constructable_img"));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		constructableIcon.setLayoutParams(p);
		// The icon stays visible only when the action is possible. In demolish mode that means a
		// lower level exists (mNextLevelDemolish >= 0). In construct mode it means prerequisites
		// are met, a next level exists and the cost can be paid at least once.
		if (!constructMode) {
			// we are in demolish mode
			canDemolish = mData.mNextLevelDemolish < 0 ? false : true;
			if (!canDemolish) {
				constructableIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			if (!mData.mHasPrereqs || mData.mNextLevel < 0 || numberCanConstruct <= 0) {
				constructableIcon.setVisibility(View.INVISIBLE);
			}
		}
		mCellHeader.addView(constructableIcon);
	}

	/*
	 * Sets up the data for this cell when the user expands it
	 */
	@Override
	protected void openCellShowContents(CityHallBuilding data) {
		// A new details row is built on each open and added to this cell at the end. The expand
		// icon at its left takes up its width without being drawn.
		mCellDetails = new LinearLayout(mContext);
		mCellDetails.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ImageView expandIcon = new ImageView(mContext);
		expandIcon.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "button_expand"));
		expandIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		expandIcon.setVisibility(View.INVISIBLE);

		mCellDetails.addView(expandIcon);

		LinearLayout details = new LinearLayout(mContext);
		details.setOrientation(LinearLayout.VERTICAL);
		details.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2.0f));

		// In construct mode the detail rows show only when a next level exists and prerequisites
		// are met. In demolish mode this is always false, so the time row depends on canDemolish
		// instead.
		boolean showUnmetPrereqs = constructMode && data.mNextLevel >= 0 && data.mHasPrereqs;

		// The column count matches the number of images in each mode: three resources for
		// construction, one time entry for demolition.
		int colsNeeded = 3;
		if (!constructMode) {
			colsNeeded = 1;
		}

		/*
		 * Build amount of resources, people and time to next level display
		 */
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		if (!constructMode) {
			ResourceLayout resourceLayout = new ResourceLayout(mContext, colsNeeded);
			resourceLayout.setImages(new String[] {
					"time_new_img"
			});
			resourceLayout.setStrings(new String[] {
					data.mTimeDemolish
			});
			resourceLayout.setTextsColor(getResources().getColor(R.color.newScrollColor));
			resourceLayout.setTextsSize(10.0f);
			// In demolish mode the single time row appears when a lower level exists.
			resourceLayout.setVisibility(showUnmetPrereqs || canDemolish ? View.VISIBLE : View.GONE);
			resourceLayout.setPadding(pad, 0, 0, pad);
			details.addView(resourceLayout);
		} else {
			/*
			 * For construction we need to deal with costs, time and people
			 */
			ResourceLayout resourceLayout = new ResourceLayout(mContext, colsNeeded);
			resourceLayout.setImages(new String[] {
					"wood_new_img", "clay_new_img", "ore_new_img"
			});
			// Indexes 0 to 2 of the upgrade cost are shown next to the wood, clay and ore images,
			// each grouped with thousands separators.
			resourceLayout.setStrings(new String[] {
					TextFormatting.addCommaForThousands(Integer.toString(data.mResourcesToNextUpgrade[0])),
					TextFormatting.addCommaForThousands(Integer.toString(data.mResourcesToNextUpgrade[1])),
					TextFormatting.addCommaForThousands(Integer.toString(data.mResourcesToNextUpgrade[2]))
			});
			resourceLayout.setTextsColor(getResources().getColor(R.color.newScrollColor));
			resourceLayout.setTextsSize(10.0f);
			resourceLayout.setVisibility(showUnmetPrereqs ? View.VISIBLE : View.GONE);
			resourceLayout.setPadding(pad, 0, 0, pad);
			details.addView(resourceLayout);
		}

		// The weights 2 and 1 split the row between the people count and the time. Index 3 of the
		// cost is the people count, and the same value is compared against available people
		// further down.
		ResourceLayout timeAndPeopleLayout = new ResourceLayout(mContext, new float [] {2, 1});
		timeAndPeopleLayout.setImages(new String[] {
				"man_new_img", "time_new_img"
				});
		timeAndPeopleLayout.setStrings(new String[] {
				TextFormatting.addCommaForThousands(Integer.toString(data.mResourcesToNextUpgrade[3])),
				data.mTime, 
				TextFormatting.addCommaForThousands(Integer.toString(data.mResourcesToNextUpgrade[2]))
		});
		timeAndPeopleLayout.setTextsColor(getResources().getColor(R.color.newScrollColor));
		timeAndPeopleLayout.setTextsSize(10.0f);
		timeAndPeopleLayout.setVisibility(showUnmetPrereqs ? View.VISIBLE : View.GONE);
		timeAndPeopleLayout.setPadding(pad, 0, 0, pad);
		details.addView(timeAndPeopleLayout);

		/*
		 * Add resource button and resource/time display
		 */

		FrameLayout construct = new FrameLayout(mContext);
		construct.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

		details.addView(construct);
		
		// Holds the action button, plus a second button in the waiting-for-resources case. It is
		// anchored to the bottom of the frame.
		OverlappedLayout updateButtonHolder = new OverlappedLayout(mContext);
		FrameLayout.LayoutParams updateButtonHolderParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		updateButtonHolderParams.gravity = Gravity.BOTTOM;
		updateButtonHolder.setLayoutParams(updateButtonHolderParams);
		construct.addView(updateButtonHolder);

		Button constructButton = new Button(mContext);
		constructButton.setTag(data.mKey);
		constructButton.setOnClickListener(mContext);
		// The button is sized to the intrinsic size of the upgrade drawable, even in states that
		// later swap in a different background.
		Drawable constructBG = ImageManager.getButtonDrawable(mContext, "upgrade_btn");
		constructButton.setLayoutParams(new LinearLayout.LayoutParams(
				constructBG.getIntrinsicWidth(), constructBG.getIntrinsicHeight()));
		constructButton.setTypeface(ValorTypeface.getTrebuchet());
		constructButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		updateButtonHolder.addView(constructButton);

		/*
		 * Determine whether or not the building may be constructed.
		 * Display available/waiting time or cannot be constructed message
		 */
		int nextLevel = constructMode ? data.mNextLevel : data.mNextLevelDemolish;
		// A negative next level means there is no further step. The button is then disabled with a
		// fixed message, or with the demolish prerequisite text in demolish mode when that text is
		// set.
		if (nextLevel < 0) {
			constructButton.setEnabled(false);
			if (constructMode) {
				constructButton.setText("Maximum level reached");
			} else {
				constructButton.setText(
						data.mPrereqStringDemolish != null ? data.mPrereqStringDemolish :
								"This building cannot be demolished any more.");
			}
			// Blocked states share the same styling: the not-upgradeable background, the scroll
			// text colour and an extra bottom margin on the holder.
			constructButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
			updateButtonHolder.bottomMargin = pad; 
			constructButton.setTextColor(getResources().getColor(R.color.newScrollColor));
		} else if (!data.mHasPrereqs && constructMode) {
			constructButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
			updateButtonHolder.bottomMargin = pad; 
			constructButton.setEnabled(false);
			constructButton.setText(data.mPrereqString);
			constructButton.setTextColor(getResources().getColor(R.color.newScrollColor));
		} else {
			// Downgrading leaves the button enabled. For example, a nextLevel of 4 gives
			// "Downgrade to level 4".
			if (!constructMode) {
				// downgrade
				constructButton.setBackgroundDrawable(constructBG);
				constructButton.setShadowLayer(0.1f, 0, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
				constructButton.setText("Downgrade to level "
						+ Integer.toString(nextLevel));
			} else {
				// check capacity
				if (numberCanConstruct > 0) {
					// We have capacity
					constructButton.setBackgroundDrawable(constructBG);
					constructButton.setShadowLayer(0.1f, 0, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
					// A next level of 1 is labelled "Construct". Any higher level, for example 5,
					// gives "Upgrade to level 5".
					if (nextLevel == 1) {
						constructButton.setText("Construct");
					} else {
						constructButton.setText("Upgrade to level "
								+ Integer.toString(nextLevel));
					}
				} else if (numberCanConstruct == -10) {
					// don't have capacity now, and never will
					constructButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
					updateButtonHolder.bottomMargin = pad; 
					constructButton.setEnabled(false);
					constructButton.setText(Translator.translate("unupgradable_capacity_text"));
					constructButton.setTextColor(getResources().getColor(R.color.newScrollColor));
				} else {
					// See if we can build it if given enough resources
					int [] resources = mData.getResourcesToNextUpgrade();
					// If available people cover index 3 of the cost, only resources are short. The
					// model's wait in seconds is added to the current game time in GMT and turned
					// into a relative string for the message, and a second button offers the
					// resources. If people do not cover it, the food/people message is shown
					// instead.
					if (mContext.delegate.getCityModel().getAvailPeople() >= resources[3]) {
						int secondsBeforeAbleToConstruct =
							mContext.delegate.getCityModel().secondsBeforeRequirementsAreMet(resources);
						Calendar availablilityDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						availablilityDate.setTime(PMTime.currentTime());
						availablilityDate.add(Calendar.SECOND, secondsBeforeAbleToConstruct);
						String availableOnString = PMTime.availableIn(availablilityDate.getTime());

						// Enough people, but the resources are not there yet
						constructButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
						constructButton.setEnabled(false);
						constructButton.setText(String.format(Translator.translate("add_resources"), availableOnString));
						constructButton.setTextColor(getResources().getColor(R.color.newScrollColor));
						constructButton.setPadding(5, 5, 5, 20);
						// Add a add resources button here
						Button addResourcesButton = new Button(mContext);
						addResourcesButton.setBackgroundDrawable(ImageManager
								.getButtonDrawable(mContext, "get_more_resources_btn"));
						addResourcesButton.setShadowLayer(0.1f, 0, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
						addResourcesButton.setText(Translator.translate("instant_resources_acquire_resources_now"));
						addResourcesButton.setTypeface(ValorTypeface.getTrebuchet());
						addResourcesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
						addResourcesButton.setPadding(20, 0, 20, 0);
						// The construct button's tag is the bare key, so this prefix gives the two
						// buttons sharing the activity listener different tags.
						addResourcesButton.setTag("add_resources_for_" + getKey());
						addResourcesButton.setOnClickListener(mContext);
						updateButtonHolder.addView(addResourcesButton);
					} else {
						// can't build it, we don't have enough food cap
						// (people)
						constructButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
						updateButtonHolder.bottomMargin = pad; 
						constructButton.setText(Translator.translate("add_food_req"));
						constructButton.setEnabled(false);
						constructButton.setTextColor(getResources().getColor(R.color.newScrollColor));
					}
				}
			}
		}
		
		mCellDetails.addView(details);

		FrameLayout image = new FrameLayout(mContext);
		ImageView thumbnail = new ImageView(mContext);
		LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 3.45f);		
		pictureParams.setMargins(0, 0, 0, pad);
		image.setLayoutParams(pictureParams);

		Drawable drawable;
		// ImageManager.defaultToLD is a shared static flag. It is forced to true only while the
		// thumbnail loads, then restored to its earlier value.
		boolean defaultState = ImageManager.defaultToLD;
		ImageManager.defaultToLD = true;
		int tier = 0;
		if (data.mLevel > 0) {
            tier = GCOBuildingView.getTierLevel(data.mKey);
            // The tier plus one fills the drawable name pattern. For key "b_f" at tier 2 the
            // result is replaced by "farm_3_0". At level 0 the empty plot image is used instead.
            String originalImageName = String.format(data.mDrawableResource, tier+1);
            String imageName = "b_f".equals(data.mKey) && tier+1 == 3 ? "farm_3_0" : originalImageName;

            drawable = ImageManager.getImageDrawable(getContext(), imageName);
		} else {
			drawable = ImageManager.getImageDrawable(getContext(), "gc_plot_img");
		}
        ImageManager.defaultToLD = defaultState;
		thumbnail.setImageDrawable(drawable);
		thumbnail.setScaleType(ScaleType.CENTER_INSIDE);
		thumbnail.setAdjustViewBounds(true);
		// The height is capped at 80 scaled by the device ratio. For example, a ratio of 1.5 caps
		// it at 120 pixels, and adjustViewBounds keeps the aspect ratio.
		thumbnail.setMaxHeight((int)(80.0f * CompatibilityTester.compatibilityRatio));
		FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		thumbnailParams.gravity = Gravity.CENTER;
		thumbnail.setLayoutParams(thumbnailParams);

		image.addView(thumbnail);
		
		// The arrow is rotated 270 degrees and pinned to the bottom-left of the thumbnail frame.
		// Its animation is prepared only after it has been added.
		if (showLumbermillForUpgrade) {
			TutorialArrow builderTip = new TutorialArrow(mContext);
			
			FrameLayout.LayoutParams bldrTipLayout = new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			bldrTipLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;
			builderTip.setLayoutParams(bldrTipLayout);
			builderTip.rotateArrow(270);
			image.addView(builderTip);
			builderTip.prepAnimation();
		}

		mCellDetails.addView(image);

		addView(mCellDetails);
	}

	@Override
	protected void handleGetInfo() {
		// The superclass handler runs first. Then the info activity is started with the key,
		// translated title, current and maximum level, description, tables and icon name.
		super.handleGetInfo();
		
		Intent i = new Intent(getContext(), ShowInfoActivity.class);
		i.putExtra("key", mData.mKey);
		i.putExtra("title", Translator.translate(mData.mKey));
		i.putExtra("level", mData.mLevel);
		i.putExtra("max_level", mData.mMaxLevel);
		String iconName;
		// Same rule as the expanded thumbnail: the plot image below level 1, otherwise the
		// tier-based name with the "b_f" override.
		if (mData.mLevel < 1) {
			iconName = "gc_plot_img";
		} else {
            int tier = GCOBuildingView.getTierLevel(mData.mKey);
            String name = String.format(mData.mDrawableResource, tier+1);
            iconName = "b_f".equals(mData.mKey) && tier+1 == 3 ? "farm_3_0" : name;
		}
		i.putExtra("icon", iconName);
		i.putExtra("description", mData.mDescription);
		i.putExtra("tables", mData.mTables);
		getContext().startActivity(i);
	}

	/**
	 * Also used to build the add-resources button tag.
	 */
	public String getKey() {
		return mData.mKey;
	}

	public TextView getNameView() {
		return buildingNameText;
	}

}
