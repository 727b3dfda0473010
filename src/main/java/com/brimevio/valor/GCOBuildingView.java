package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * The GCOBuildingView displays a single building in the GCOLayout when the
 * city is in its zoomed out state. It picks the sprite to display according to
 * the tier the building is at and shows the building's name label together
 * with its status indicators.
 * 
 */
class GCOBuildingView extends ViewGroup {

	static private final int kDuration = 8;

	// The following class is used to hold information about the sprites and
	// their locations used to represent each building object. Each building
	// must have an entry in GCOActivity.kBuildingSpriteInfo.
	public static class BuildingViewInfo {
		Class<?> mActivity;
		String mKey;
		String[] mTiers;
		Rect[] mHitboxes;
		Rect[] mSpriteOffsets;

		public BuildingViewInfo(String key, Class<?> activity, String[] tiers,
				Rect[] offsetArray, Rect[] hitboxArray) {
			mActivity = activity;
			mKey = key;
			mTiers = tiers;
			mHitboxes = hitboxArray;
			mSpriteOffsets = offsetArray;
		}
	};

	// Information about the layout location of everything.
	private CityOverviewAdapter mAdapter; // The master adapter with all our city data.
	private Rect mBoundingBox; // The full bounding box of the entire view,
								// including the label.
	private Rect mHitboxBox; // The bounding box specifying the interactive level
								// bounds.
	BuildingViewInfo mInfo; // Detailed information about this building.

	// View objects.
	private ImageView mPlot;

	protected ImageView mBuildingImageView; // If it's currently constructing,
											// animate, otherwise show the
											// regular image for the tier level.

	protected FrameLayout mHitBox; // Represents the hitbox of our view.

	protected TextView mBuildingTextView; // The name of the building.
	
	protected boolean mBuildingFirstLevel;

	protected Runnable mRunnable; // An optional runnable.

	TimerView mTimerView1;
	TimerView mTimerView2;
	
	/*
	 * Constructor without building information; only sets up empty bounding
	 * boxes.
	 */
	public GCOBuildingView(Context context, CityOverviewAdapter adapter) {
		// mInfo stays null and no child views are created here.
		super(context);

		mAdapter = adapter;
		mHitboxBox = new Rect();
		mBoundingBox = new Rect();
	}

	/*
	 * Constructor for a building described by the given sprite information,
	 * placed at the given position.
	 */
	public GCOBuildingView(Context context, BuildingViewInfo info, int x,
			int y, boolean displayPlot, CityOverviewAdapter adapter) {
		super(context);

		mAdapter = adapter;
		// Children may draw outside this view, so the label and indicators are not clipped at its
		// bounds.
		setClipChildren(false);
		setClipToPadding(false);

		// init reads mInfo.mKey, so mInfo must be set before init runs.
		mInfo = info;
		init(x, y, displayPlot);

		// Save the region of interactivity for touch interactivity.
		int tierLevel = GCOBuildingView.getTierLevel(mInfo.mKey);
		// The current tier's hitbox in unscaled sprite coordinates; onMeasure unions it into the
		// bounding box.
		mHitboxBox = new Rect(
				mInfo.mHitboxes[tierLevel].left,
				mInfo.mHitboxes[tierLevel].top,
				mInfo.mHitboxes[tierLevel].right,
				mInfo.mHitboxes[tierLevel].bottom);
		mBoundingBox = new Rect();
	}

	public void cleanUp() {
		// Drops any pending post of mRunnable from this view's message queue.
		removeCallbacks(mRunnable);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (mBuildingImageView != null) {
			GCOBuildingView.LayoutParams lp = (GCOBuildingView.LayoutParams) mBuildingImageView
					.getLayoutParams();
			int childLeft = lp.x;
			int childTop = lp.y;
			int childRight = lp.x + mBuildingImageView.getMeasuredWidth();
			int childBottom = lp.y + mBuildingImageView.getMeasuredHeight();
			mBuildingImageView.layout(childLeft, childTop, childRight,
					childBottom);
		}

		GCOBuildingView.LayoutParams lp = (GCOBuildingView.LayoutParams) mHitBox
				.getLayoutParams();
		int left = lp.x;
		int top = lp.y;
		int right = lp.x + mHitBox.getMeasuredWidth();
		int bottom = lp.y + mHitBox.getMeasuredHeight();
		mHitBox.layout(left, top, right, bottom);

		if (mPlot != null) {
			int plotLeft = left;
			// The plot is aligned to the hitbox's left and bottom edges, so it follows the hitbox.
			// The x and y in its own params are not used here.
			int plotTop = bottom - mPlot.getMeasuredHeight();
			int plotRight = plotLeft + mPlot.getMeasuredWidth();
			int plotBottom = bottom;
			mPlot.layout(plotLeft, plotTop, plotRight, plotBottom);
		}

		// Layout all other children.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child != mBuildingImageView && child != mHitBox
					&& child != mPlot) {
				lp = (GCOBuildingView.LayoutParams) child.getLayoutParams();
				int childLeft = lp.x;
				int childTop = lp.y;
				// For wrap-content children, the measured size minus padding gives the right and
				// bottom edges. FILL_PARENT spans this view's full width or height, and an
				// explicit size replaces the measured one.
				int childRight = child.getMeasuredWidth() + childLeft
						- child.getPaddingLeft() - child.getPaddingRight();
				int childBottom = child.getMeasuredHeight() + childTop
						- child.getPaddingTop() - child.getPaddingBottom();

				// Support parent-relative attributes.
				if (lp.width == LayoutParams.FILL_PARENT) {
					childLeft = 0;
					childRight = r - l;
				} else if (lp.width != LayoutParams.WRAP_CONTENT) {
					childRight = childLeft + lp.width;
				}
				if (lp.height == LayoutParams.FILL_PARENT) {
					childTop = 0;
					childBottom = b - t;
				} else if (lp.height != LayoutParams.WRAP_CONTENT) {
					childBottom = childTop + lp.height;
				}

				// Set the position.
				child.layout(childLeft, childTop, childRight, childBottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// mBoundingBox is never reset, so repeated measure passes can only grow it. Only its width
		// and height become the measured size, and its left and top are ignored.
		if (mBuildingImageView != null) {
			measureChild(mBuildingImageView, widthMeasureSpec, heightMeasureSpec);
			final GCOBuildingView.LayoutParams lp = (GCOBuildingView.LayoutParams) mBuildingImageView
					.getLayoutParams();
			mBoundingBox.union(lp.x, lp.y,
					lp.x + mBuildingImageView.getMeasuredWidth(),
					lp.y + mBuildingImageView.getMeasuredHeight());
		}

		measureChild(mHitBox, widthMeasureSpec, heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child != mBuildingImageView && child != mHitBox
					&& child != mPlot) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);

				final GCOBuildingView.LayoutParams lp = (GCOBuildingView.LayoutParams) child
						.getLayoutParams();
				mBoundingBox.union(lp.x, lp.y,
						lp.x + child.getMeasuredWidth(), lp.y
								+ child.getMeasuredHeight());
			}
		}

		mBoundingBox.union(mHitboxBox);

		// Figure out our rectangle from the size of all of its children.
		setMeasuredDimension(mBoundingBox.width(), mBoundingBox.height());

		// The plot is measured after setMeasuredDimension, so it never counts toward this view's
		// size. It gets exactly the size in its params.
		if (mPlot != null) {
			GCOBuildingView.LayoutParams plotLp = (GCOBuildingView.LayoutParams) mPlot
					.getLayoutParams();
			int widthSpec = MeasureSpec.makeMeasureSpec(plotLp.width,
					MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(plotLp.height,
					MeasureSpec.EXACTLY);
			mPlot.measure(widthSpec, heightSpec);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Animate whatever it is we might be building.
		if (mBuildingImageView == null)
			return;
		// The construction animation is started here, once the window has focus, rather than in
		// init where the view has no window yet. setVisible(true, true) restarts it from the first
		// frame, and setOneShot(false) makes it loop.
		Drawable drawable = mBuildingImageView.getDrawable();
		Class<AnimationDrawable> clazz = AnimationDrawable.class;
		if (clazz.isInstance(drawable)) {
			AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
			animationDrawable.setCallback(mBuildingImageView);
			animationDrawable.setVisible(true, true);
			animationDrawable.setOneShot(false);
			animationDrawable.start();
		}
	}

	/**
	 * Returns the display name of this building, including its level.
	 */
	private String getBuildingName() {
		CityHallBuilding gameBld = ValorApplication.getApplication()
				.getCityModel().getBuilding(mInfo.mKey);
		// The name stays empty for a key the model lacks, unless the key is loyalty or fortune.
		String name = "";
		if (gameBld != null) {
			name = String.format(Translator.translate("gco_building_name_and_level"),
					gameBld.mName, gameBld.mLevel);
		} else if (mInfo.mKey.equals("loyalty")) {
			name = Translator.translate("gco_loyalty");
		} else if (mInfo.mKey.equals("fortune")) {
			name = Translator.translate("gco_fortune");
		}
		return name;
	}

	/**
	 * Returns the tier that this building is on based on the level it is,
	 * mapping ranges of levels to tiers of a sprite sheet.
	 * 
	 * @param key
	 * @return
	 */
	public static int getTierLevel(String key) {
		// Buildings missing from the city model are always tier 0.
		int tier = 0;
		CityHallBuilding gameBld = ValorApplication.getApplication()
				.getCityModel().getBuilding(key);
		if (gameBld == null) {
			return tier;
		}
		int level = gameBld.mLevel;
		int maxLevel = gameBld.mMaxLevel;
		BuildingViewInfo info = GCOActivity.kBuildingSpriteInfo.get(key);

		// Buildings with basic sprites have tiers corresponding to level ranges
		// of thirds of the MaxLevel that they can reach.
		if (gameBld != null) {
			if (maxLevel >= 3) {
				// Each tier covers maxLevel/3 levels, counted from level 1. With maxLevel 20 the
				// step is 6: levels 1-6 give tier 0, 7-12 tier 1, 13-18 tier 2 and 19-20 tier 3,
				// which the next line clamps to the last sprite. Level 0 gives (-1)/6, which Java
				// truncates to 0. Below maxLevel 3 the tier stays 0.
				tier = (level - 1) / (maxLevel / 3);
			}
			// The clamp keeps the index inside mTiers. mHitboxes and mSpriteOffsets are read with
			// the same index, so they need at least as many entries as mTiers. Any key the city
			// model knows must have an entry in kBuildingSpriteInfo.
			tier = Math.min(tier, info.mTiers.length - 1);
		}

		return tier;
	}

	/*
	 * Builds the child views: the optional plot sheet, the building sprite or
	 * construction animation, the clickable hitbox with the name label and the
	 * status indicators.
	 */

	public void init(int x, int y, boolean displayPlot) {

		mBuildingFirstLevel = false;
		// The context must be a GCOActivity, or this cast throws.
		GCOActivity bldActivity = (GCOActivity) getContext();
		// Scale the building from here.
		float ratio = CompatibilityTester.compatibilityRatio / 1.5f;

		// Refer to our prebaked information about sprite locations and title
		// locations.
		BuildingViewInfo info = GCOActivity.kBuildingSpriteInfo
				.get(mInfo.mKey);
		CityHallBuilding gameBuilding = bldActivity.delegate.getCityModel()
				.getBuilding(mInfo.mKey);
		// A building at level 0 whose first level is queued at HQ always gets the plot, and
		// mBuildingFirstLevel later keeps its indicators out.
		if (gameBuilding != null
				&& gameBuilding.mLevel == 0
				&& bldActivity.mAdapter.isHQConstructing(mInfo.mKey)) {
			displayPlot = true;
			mBuildingFirstLevel = true;
		}

		// Take away all padding and layout everything.
		setPadding(0, 0, 0, 0);
		int tierLevel = GCOBuildingView.getTierLevel(mInfo.mKey);
		String name = getBuildingName();

		// From here on mInfo is the registered kBuildingSpriteInfo entry for the key, and that
		// entry is what the hitbox carries as its tag. The tier and name above depend only on the
		// key, which is the same either way.
		mInfo = info;

		// Draw our plot sheet underneath if requested.
		if (displayPlot) {
			mPlot = new ImageView(bldActivity);
			mPlot.setImageDrawable(ImageManager.getImageDrawable(bldActivity,
					"gc_plot_img"));
			LayoutParams mPlotParams = new GCOBuildingView.LayoutParams(
					(int) (info.mHitboxes[tierLevel].left * ratio),
					(int) (info.mHitboxes[tierLevel].top * ratio),
					(int) (info.mHitboxes[tierLevel].width() * ratio),
					(int) (info.mHitboxes[tierLevel].height() * ratio));
			mPlot.setScaleType(ImageView.ScaleType.FIT_END);
			mPlot.setLayoutParams(mPlotParams);
			addView(mPlot);
		}

		// If the building is currently being built first in the queue, animate
		// the construction view.
		if (mBuildingFirstLevel == true
				&& bldActivity.mAdapter.getHQBuildQueueOrder(mInfo.mKey) == 0) {
			mBuildingImageView = new ImageView(bldActivity);
			AnimationDrawable frameAnimation = new AnimationDrawable();
			// Frames load as gc_plot_construction_anim_0, _1 and so on until the first name for
			// which ImageManager returns null. A gap in the numbering therefore ends the sequence.
			// Each frame shows for 125 ms.
			for (int i = 0;; i++) {
				String textureName = String.format(
						"gc_plot_construction_anim_%d", i);
				Drawable image = ImageManager.getImageDrawable(getContext(),
						textureName);
				if (image == null)
					break;
				frameAnimation.addFrame(image, 125);
			}

			mBuildingImageView.setImageDrawable(frameAnimation);
			mBuildingImageView.setScaleType(ImageView.ScaleType.FIT_END);
			LayoutParams mBuildingImageViewParams = new GCOBuildingView.LayoutParams(
					(int) (info.mHitboxes[tierLevel].left * ratio),
					(int) (info.mHitboxes[tierLevel].top * ratio),
					(int) (info.mHitboxes[tierLevel].width() * ratio),
					(int) (info.mHitboxes[tierLevel].height() * ratio));
			mBuildingImageView.setLayoutParams(mBuildingImageViewParams);
			addView(mBuildingImageView);
		} else if (mInfo.mKey.startsWith("b_")
				&& (gameBuilding == null || gameBuilding.mLevel <= 0)) {
			if (mBuildingFirstLevel == false)
				setVisibility(View.INVISIBLE);
		}
		// If the building is built, draw the spritesheet on top of the plot
		// sheet.
		else {
			// Draw the appropriate sprite on top of our plot sheet.
			mBuildingImageView = new ImageView(bldActivity);
			mBuildingImageView.setImageDrawable(ImageManager.getImageDrawable(
					bldActivity, info.mTiers[tierLevel]));
			mBuildingImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams mBuildingImageViewParams = new GCOBuildingView.LayoutParams(
					(int) (mInfo.mSpriteOffsets[tierLevel].left * ratio),
					(int) (mInfo.mSpriteOffsets[tierLevel].top * ratio),
					(int) (mInfo.mSpriteOffsets[tierLevel].width() * ratio),
					(int) (mInfo.mSpriteOffsets[tierLevel].height() * ratio));
			mBuildingImageView.setLayoutParams(mBuildingImageViewParams);
			addView(mBuildingImageView);
		}

		// Draw our clickable hitbox as a layout that allows us to encompass the
		// description label view.
		mHitBox = new FrameLayout(getContext());
		mHitBox.setPadding(0, 0, 0, 0);
		mHitBox.setClipChildren(false);
		mHitBox.setClipToPadding(false);
		LayoutParams boxLp = new GCOBuildingView.LayoutParams(
				(int) (info.mHitboxes[tierLevel].left * ratio),
				(int) (info.mHitboxes[tierLevel].top * ratio),
				(int) (info.mHitboxes[tierLevel].width() * ratio),
				(int) (info.mHitboxes[tierLevel].height() * ratio));
		// The label and alerts sit at the bottom center of the hitbox.
		int gravity = Gravity.CENTER | Gravity.BOTTOM;
		mHitBox.setLayoutParams(boxLp);
		addView(mHitBox);
		//
		// Create a linear layout for the notification labels.
		LinearLayout mContainer = new LinearLayout(bldActivity);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setPadding(0, 0, 0, (int) (ratio * 16));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = gravity;
		mContainer.setLayoutParams(layoutParams);
		mHitBox.addView(mContainer);
		//
		// Create the name of the building TextView and add it to this linear
		// layout.
		mBuildingTextView = new TextView(bldActivity);
		// Text sizes are in raw pixels scaled by ratio, so they follow the sprite scale rather
		// than the user's font size setting.
		mBuildingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20.0f
				* ratio);
		mBuildingTextView.setTypeface(ValorTypeface.getTrebuchet());
		mBuildingTextView.setTextColor(0xFFFFFFFF);
		mBuildingTextView.setText(name);
		mBuildingTextView.setShadowLayer(0.5f, 1.0f, 1.0f, Color.argb(77, 0, 0, 0));
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textLp.gravity = Gravity.CENTER | Gravity.BOTTOM;
		mBuildingTextView.setLayoutParams(textLp);
		mContainer.addView(mBuildingTextView);

		// Computing the Bounding rectangle.
		int left = Math.min(info.mHitboxes[tierLevel].left,
				info.mSpriteOffsets[tierLevel].left);
		int top = Math.min(info.mHitboxes[tierLevel].top,
				info.mSpriteOffsets[tierLevel].top);
		int right = Math.max(info.mHitboxes[tierLevel].right,
				info.mSpriteOffsets[tierLevel].right);
		int bottom = Math.max(info.mHitboxes[tierLevel].bottom,
				info.mSpriteOffsets[tierLevel].bottom);
		int width = (int) (ratio * (right - left));
		int height = (int) (ratio * (bottom - top));
		GCOLayout.LayoutParams lp = new GCOLayout.LayoutParams(width, height, x
				+ left, y + top);
		setLayoutParams(lp);

		// Shift the children:
		boxLp.x -= left * ratio;
		boxLp.y -= top * ratio;
		if (mBuildingImageView != null) {
			GCOBuildingView.LayoutParams bgLp = (GCOBuildingView.LayoutParams) mBuildingImageView
					.getLayoutParams();
			bgLp.x -= left * ratio;
			bgLp.y -= top * ratio;
		}

		// Now that the building is drawn, draw any existing overlays.
		mTimerView1 = null;
		mTimerView2 = null;
		// doNotUpscale is a shared static. It is switched off while the indicator images load and
		// put back at the end of init, so any return added after this point must put it back as
		// well.
		boolean orgDNU = ImageManager.doNotUpscale;
		ImageManager.doNotUpscale = false;

		// Top padding of the text in the second and first indicator.
		int uRpad = 1;
		int lRpad = 1;

		// First indicator.
		Rect rect1 = ImageManager.getImageRect(bldActivity, "gc_indicator_long_img");
		LinearLayout layout1 = new LinearLayout(bldActivity);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(0, 0);
		llLp.gravity = Gravity.CENTER | Gravity.BOTTOM;
		layout1.setLayoutParams(llLp);
		layout1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity,
				"gc_indicator_long_img"));
		layout1.setVisibility(View.GONE);
		layout1.setClipChildren(false);
		layout1.setClipToPadding(false);

		// Second indicator.
		Rect rect2 = ImageManager.getImageRect(bldActivity, "gc_indicator_long_img");
		LinearLayout layout2 = new LinearLayout(bldActivity);
		LinearLayout.LayoutParams llLp2 = new LinearLayout.LayoutParams(0, 0);
		llLp2.gravity = Gravity.CENTER | Gravity.BOTTOM;
		layout2.setLayoutParams(llLp2);
		layout2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity,
				"gc_indicator_long_img"));
		layout2.setVisibility(View.GONE);
		layout2.setClipChildren(false);
		layout2.setClipToPadding(false);

		ImageView img1 = null;
		ImageView img2 = null;
		TextView text1 = null;
		TextView text2 = null;
		// Each branch matches on the building's key, so translated labels still get their
		// indicators. An empty name (a key the city model lacks) matches none of them.
		String key = name.length() == 0 ? "" : mInfo.mKey;
		if (key.equals("b_hq")) {
			Long time = mAdapter.getHQTimer();
			if (time != null) {
				img1 = new ImageView(bldActivity);
				mTimerView1 = new TimerView(bldActivity, time);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(
						bldActivity, "construct_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_r")) {
			Long otime = mAdapter.getRallyPointOutgoingTimer();
			CityOverviewAdapter.RallyEvent outEvent = mAdapter.getOutgoingRallyEvent();
			if (otime != null && outEvent != null) {
				img1 = new ImageView(bldActivity);
				mTimerView1 = new TimerView(bldActivity, otime);
				text1 = new TextView(bldActivity);
				text1.setLayoutParams(new GCOBuildingView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				text1.setText("(" + outEvent.getNumber() + ")");
				if (outEvent.getType() == CityOverviewAdapter.RallyType.ATTACK) {
					img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "attack_outgoing_icon"));
				} else if (outEvent.getType() == CityOverviewAdapter.RallyType.SUPPORT) {
					img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "support_outgoing_icon"));
				} else if (outEvent.getType() == CityOverviewAdapter.RallyType.RETURNING_ATTACK) {
					img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "attack_return_icon"));
				}
				// The rally indicator swaps to the gc_indicator_extra_img background, whose size
				// drives the sizing step below, and it drops the text's top padding to 0.
				rect1 = ImageManager.getImageRect(bldActivity, "gc_indicator_extra_img");
				layout1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "gc_indicator_extra_img"));
				lRpad = 0;
				layout1.setVisibility(View.VISIBLE);
			}
			Long itime = mAdapter.getRallyPointIncomingTimer();
			CityOverviewAdapter.RallyEvent inEvent = mAdapter.getIncomingRallyEvent();
			if (itime != null && inEvent != null) {
				mTimerView2 = new TimerView(bldActivity, itime);
				text2 = new TextView(bldActivity);
				text2.setLayoutParams(new GCOBuildingView.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				text2.setText("(" + inEvent.getNumber() + ")");
				img2 = new ImageView(bldActivity);
				if (inEvent.getType() == CityOverviewAdapter.RallyType.ATTACK) {
					img2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "attack_incoming_icon"));
				} else if (inEvent.getType() == CityOverviewAdapter.RallyType.SUPPORT) {
					img2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "support_incoming_icon"));
				} else if (inEvent.getType() == CityOverviewAdapter.RallyType.RETURNING_ATTACK) {
					img2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "attack_return_icon"));
				}
				rect2 = ImageManager.getImageRect(bldActivity, "gc_indicator_extra_img");
				layout2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "gc_indicator_extra_img"));
				uRpad = 0;
				layout2.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_b")) {
			Long time = mAdapter.getBarracksTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "recruit_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_st")) {
			Long time = mAdapter.getStableTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "recruit_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("loyalty")) {
			// The property is unboxed, so mBeginnersProtection must be a non-null Boolean. While
			// it is true, the protection timer replaces the loyalty count.
			if (((Boolean) ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtection")) == true) {
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "bprotection_icon"));
				mTimerView1 = new TimerView(bldActivity, mAdapter.getBeginnersProtectionTimer());
			} else {
				text1 = new TextView(bldActivity);
				// Shows loyalty out of 100. The icon switches to the decrease variant while
				// mLoyalty is below 100.
				text1.setText(mAdapter.getLoyalty() + "/" + 100);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, (((Integer) ValorApplication.getApplication().getCityModel().getProperty("mLoyalty")) < 100) ? "loyalty_decrease_icon" : "loyalty_icon"));
			}
			layout1.setVisibility(View.VISIBLE);
		} else if (key.equals("b_wo")) {
			Long time = mAdapter.getWorkshopTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "recruit_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_w")) {
			text1 = new TextView(bldActivity);
			text1.setText(Integer.toString((int)mAdapter.getWoodRate()) + "/hr");
			// subscription icons
			String icon = ValorApplication.getApplication().getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood) ? "wood_prod_boost_icon" : "wood_prod_icon";
			img1 = new ImageView(bldActivity);
			img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, icon));
			layout1.setVisibility(View.VISIBLE);
		} else if (key.equals("b_c")) {
			text1 = new TextView(bldActivity);
			text1.setText(Integer.toString((int)mAdapter.getClayRate()) + "/hr");
			img1 = new ImageView(bldActivity);
			// subscription icons
			String icon = ValorApplication.getApplication().getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay) ? "clay_prod_boost_icon" : "clay_prod_icon";
			img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, icon));
			layout1.setVisibility(View.VISIBLE);
		} else if (key.equals("b_i")) {
			text1 = new TextView(bldActivity);
			text1.setText(Integer.toString((int)mAdapter.getIronRate()) + "/hr");
			img1 = new ImageView(bldActivity);
			// subscription icons
			String icon = ValorApplication.getApplication().getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre) ? "ore_prod_boost_icon" : "ore_prod_icon";
			img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, icon));
			layout1.setVisibility(View.VISIBLE);
		} else if (key.equals("b_wh")) {
			Long time = mAdapter.getWarehouseTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "warehouse_icon"));
				rect1 = ImageManager.getImageRect(bldActivity, "gc_indicator_long_img");
				layout1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "gc_indicator_long_img"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_f")) {
		} else if (key.equals("b_s")) {
			Long time = mAdapter.getForgeTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "research_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_a")) {
			Long time = mAdapter.getAcademyTimer();
			if (time != null) {
				mTimerView1 = new TimerView(bldActivity, time);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "recruit_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
		} else if (key.equals("b_m")) {
			Long otime = mAdapter.getMarketOutgoingTimer();
			if (otime != null) {
				mTimerView1 = new TimerView(bldActivity, otime);
				img1 = new ImageView(bldActivity);
				img1.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "merchant_send_icon"));
				layout1.setVisibility(View.VISIBLE);
			}
			Long itime = mAdapter.getMarketIncomingTimer();
			if (itime != null) {
				img2 = new ImageView(bldActivity);
				mTimerView2 = new TimerView(bldActivity, itime);
				img2.setBackgroundDrawable(ImageManager.getImageDrawable(bldActivity, "merchant_receive_icon"));
				layout2.setVisibility(View.VISIBLE);
			}
		}

		// Create an ImageView for our resource to display the currently
		// occupying icon.
		if (img1 != null) {
			// The icon column is a fixed 30 * ratio pixels wide, and CENTER draws the icon without
			// scaling it.
			img1.setLayoutParams(new LinearLayout.LayoutParams((int)(30 * ratio), LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
			img1.setScaleType(ImageView.ScaleType.CENTER);
			layout1.addView(img1);
		}

		// Text label; it fills the remaining space when there is no timer.
		if (text1 != null) {
			LinearLayout.LayoutParams LLLp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
			// With a timer, the timer takes the spare width (weight 1) and the text only wraps its
			// content. Without a timer, the text takes the spare width.
			if (mTimerView1 != null) {
				LLLp1.weight = 0.0f;
			} else {
				LLLp1.weight = 1.0f;
			}
			text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text1.setPadding((int)(1*CompatibilityTester.compatibilityRatio),
					(int)Math.ceil(lRpad*CompatibilityTester.compatibilityRatio),
					(int)Math.ceil(3*CompatibilityTester.compatibilityRatio), 0);
			text1.setTextColor(0xFFFFFFFF);
			text1.setTypeface(ValorTypeface.getTrebuchet());
			text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ratio);
			text1.setLayoutParams(LLLp1);
			layout1.addView(text1);
		}

		if (mTimerView1 != null) {
			LinearLayout.LayoutParams t1Lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			mTimerView1.getView().setLayoutParams(t1Lp);
			layout1.addView(mTimerView1.getView());
		}

		// Create an ImageView for our resource to display the currently
		// occupying icon.
		if (img2 != null) {
			img2.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(22.5f * ratio), LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
			img2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			layout2.addView(img2);
		}

		if (text2 != null) {
			LinearLayout.LayoutParams LLLp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
			if (mTimerView2 != null) {
				LLLp2.weight = 0.0f;
			} else {
				LLLp2.weight = 1.0f;
			}
			text2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text2.setTypeface(ValorTypeface.getTrebuchet());
			text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ratio);
			text2.setPadding((int)(1*CompatibilityTester.compatibilityRatio),
					(int)Math.ceil(uRpad*CompatibilityTester.compatibilityRatio),
					(int)Math.ceil(3*CompatibilityTester.compatibilityRatio), 0);
			text2.setTextColor(0xFFFFFFFF);
			text2.setLayoutParams(LLLp2);
			layout2.addView(text2);
		}

		if (mTimerView2 != null) {
			mTimerView2.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			layout2.addView(mTimerView2.getView());
		}

		// Size each indicator to half of its image size.
		llLp.width = rect1.width()/2;
		llLp.height = rect1.height()/2;
		llLp2.width = rect2.width()/2;
		llLp2.height = rect2.height()/2;

		// Indicators are only shown when the building isn't being built for
		// its first level.
		if (mBuildingFirstLevel == false) {
			mContainer.addView(layout1);
			mContainer.addView(layout2);
		}
		// getContext() must be the GCOActivity, which receives clicks on the hitbox with mInfo as
		// the view's tag.
		mHitBox.setOnClickListener((GCOActivity) getContext());
		mHitBox.setTag(mInfo);
		setFocusableInTouchMode(true);

		// Restore DNU.
		ImageManager.doNotUpscale = orgDNU;
	}

	static class LayoutParams extends ViewGroup.LayoutParams {

		/** The horizontal X position relative to this view. */
		int x = 0;
		/** The vertical Y position relative to this view. */
		int y = 0;

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(int x, int y, int w, int h) {
			super(w, h);
			this.x = x;
			this.y = y;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
