/*
 * Shows a city overview in one of two modes chosen on each resume: a scrollable map where building
 * sprites from a static table sit at fixed coordinates, or a vertical list with production rates,
 * a beginners protection countdown, navigation buttons and incoming and outgoing troop queues.
 * Server data reaches mAdapter and connectionAction. connectionAction sets a one-shot flag that
 * doLayout reads to decide whether to rebuild, and the village/get requests from onCreate and
 * refreshAction feed the same adapter. A per-second task drives two things: the map's clock, which
 * onResume registers and onPause removes, and the list's countdown, which each list layout
 * replaces. Taps go through onClick, keyed by building info in the map and by string tags in the
 * list, and building views gathered in mBuildingViews during layout are released in onDestroy.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.GCOBuildingView.BuildingViewInfo;
import com.brimevio.valor.PerSecondTimerTask.Ticker;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class GCOActivity extends PMActivity {

	/**
	 * Default sprite box size in layout units. matrixRect uses it, so most matrix buildings share
	 * a 165 by 135 box that is only shifted by the given origin.
	 */
	static int kBuildingImageWidth = 165;
	static int kBuildingImageHeight = 135;

	/**
	 * Builds a default-sized box at (x, y). For example, matrixRect(0, -20) gives Rect(0, -20,
	 * 165, 115), which moves the box up by 20 and keeps its size.
	 */
	static Rect matrixRect( int x, int y ) {
		return new Rect(
			x,
			y,
			kBuildingImageWidth+x,
			kBuildingImageHeight+y
		);
	}
	/**
	 * Converts an origin plus width and height into Rect's left, top, right, bottom form, so a
	 * negative x or y pushes the box up or left of the building's anchor. For example, rect(-50,
	 * -50, 287, 225) becomes Rect(-50, -50, 237, 175).
	 */
	static Rect rect( int x, int y, int width, int height ) {
		return new Rect(
			x,
			y,
			width+x,
			height+y
		);
	}



	/**
	 * Static table keyed by the building key that the city model, mBuildingViews and onClick all
	 * use. Each BuildingViewInfo holds that key, the activity a tap opens, one image name per
	 * tier, and two rectangle arrays. In every entry below, each array has exactly one rectangle
	 * per image name. The static block fills the table once, and afterward it is only read.
	 */
	static HashMap<String, BuildingViewInfo> kBuildingSpriteInfo = new HashMap<String, BuildingViewInfo>();
	static {
		// The city hall has three tiers. Its rectangles grow outward through more negative
		// origins, so higher tiers draw beyond the anchor that doLayout places at (352, 367).
		kBuildingSpriteInfo.put( "b_hq", new BuildingViewInfo( "b_hq", CityHallActivity.class, new String[] {
				"cityhall_1", "cityhall_2", "cityhall_3" }, new Rect[] {
						rect( 0, 0, 209, 165 ),
						rect( -50, -50, 287, 225 ),
						rect( -93, -100, 370, 295 ) },
			new Rect[] {
						rect( 0, 0, 209, 165 ),
						rect( -30, -65, 270, 220 ),
						rect( -40, -100, 340, 280 ) } ) );
		// The rally point has a single image, so each of its arrays holds one rectangle. doLayout
		// places it by hand at (725, 330) rather than in the matrix.
		kBuildingSpriteInfo.put( "b_r", new BuildingViewInfo( "b_r", RallyPointActivity.class, new String[] {
				"rally_1" }, new Rect[] {
						rect( 15, -65, 126, 147 )}, new Rect[] {
						rect( 0, -70, kBuildingImageWidth, 180 ) } ) );
		// The loyalty entry is drawn by GCOLoyaltyView rather than a plain building view. A tap on
		// it opens ShowInfoActivity with the fixed "Loyalty" title instead of data from the city
		// model.
		kBuildingSpriteInfo.put( "loyalty", new BuildingViewInfo( "loyalty", ShowInfoActivity.class, new String[] {
				"gc_flag_pole_img" }, new Rect[] {
						rect( 0, 0, 5, 100 )}, new Rect[] {
						rect( -60, 0, 120, 100 ) } ) );
		// The wheel is the first key in the matrix list. onClick starts its activity whatever the
		// building level is.
		kBuildingSpriteInfo.put( "fortune", new BuildingViewInfo( "fortune", WheelOfFortuneActivity.class, new String[] {
				"gc_wheel_img" }, new Rect[] {
						rect( -5, -20, 153, 132 )}, new Rect[] {
						matrixRect( 0, 0 ) } ) );

		// Stable, barracks and workshop all open RecruitActivity. onClick tells them apart through
		// the "menu_selection" extra.
		kBuildingSpriteInfo.put( "b_st", new BuildingViewInfo( "b_st", RecruitActivity.class, new String[] {
				"stable_1", "stable_2", "stable_3" }, new Rect[] {
						rect( -10, 15, 144, 80 ),
						rect( 15, 0, 148, 123 ),
						rect( -20, -10, 199, 120 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_b", new BuildingViewInfo( "b_b", RecruitActivity.class, new String[] {
				"barracks_1", "barracks_2", "barracks_3" }, new Rect[] {
						rect( 35, 0, 91, 101 ),
						rect( -10, -35, 180, 142 ),
						rect( -40, -50, 217, 177 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, -20 ),
						matrixRect( 0, -20 ) } ) );
		kBuildingSpriteInfo.put( "b_i", new BuildingViewInfo( "b_i", ShowInfoActivity.class, new String[] {
				"ironmine_1", "ironmine_2", "ironmine_3" }, new Rect[] {
						rect( 10, -10, 157, 124 ),
						rect( -15, -30, 174, 151 ),
						rect( -20, -15, 175, 121 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_c", new BuildingViewInfo( "b_c", ShowInfoActivity.class, new String[] {
				"quarry_1", "quarry_2", "quarry_3" }, new Rect[] {
						rect( 25, -10, 145, 119 ),
						rect( 10, 10, 138, 106 ),
						rect( -25, -35, 173, 142 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_w", new BuildingViewInfo( "b_w", ShowInfoActivity.class, new String[] {
				"lumbermill_1", "lumbermill_2", "lumbermill_3" }, new Rect[] {
						rect( 35, 5, 102, 96 ),
						rect( -5, -5, 150, 125 ),
						rect( -25, -45, 177, 150 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_wo", new BuildingViewInfo( "b_wo", RecruitActivity.class, new String[] {
				"workshop_1", "workshop_2", "workshop_3" }, new Rect[] {
						rect( 15, 10, 121, 92 ),
						rect( 10, 5, 137, 116 ),
						rect( -20, -30, 172, 152 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_a", new BuildingViewInfo( "b_a", AcademyActivity.class, new String[] {
				"academy_1" }, new Rect[] {
						rect( -10, -75, 148, 188 )}, new Rect[] {
						rect( 10, -30, 140, 162 ) } ) );
		kBuildingSpriteInfo.put( "b_s", new BuildingViewInfo( "b_s", ForgeActivity.class, new String[] {
				"forge_1", "forge_2", "forge_3" }, new Rect[] {
						rect( 5, 0, 148, 89 ),
						rect( 15, -5, 122, 118 ),
						rect( -10, -20, 173, 130 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		// The third farm image name breaks the numbering pattern of the other tiers. onClick
		// applies the same name when it builds the info screen icon for a tier-3 farm.
		kBuildingSpriteInfo.put( "b_f", new BuildingViewInfo( "b_f", ShowInfoActivity.class, new String[] {
				"farm_1", "farm_2", "farm_3_0" }, new Rect[] {
						rect( 5, 5, 130, 109 ),
						rect( 0, 15, 157, 97 ),
						rect( -80, -55, 268, 171 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_wh", new BuildingViewInfo( "b_wh", ShowInfoActivity.class, new String[] {
				"warehouse_1", "warehouse_2", "warehouse_3" }, new Rect[] {
						rect( 25, 5, 109, 97 ),
						rect( -5, -5, 150, 122 ),
						rect( -15, -40, 173, 160 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_h", new BuildingViewInfo( "b_h", ShowInfoActivity.class, new String[] {
				"hiding_place_1", "hiding_place_2", "hiding_place_3" }, new Rect[] {
						rect( 40, 35, 78, 58 ),
						rect( 0, 15, 169, 113 ),
						rect( -20, -20, 192, 169 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_m", new BuildingViewInfo( "b_m", MarketActivity.class, new String[] {
				"market_1", "market_2", "market_3" }, new Rect[] {
						rect( 5, 10, 134, 88 ),
						rect( 5, 5, 140, 99 ),
						rect( -20, -20, 167, 134 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
		kBuildingSpriteInfo.put( "b_wa", new BuildingViewInfo( "b_wa", ShowInfoActivity.class, new String[] {
				"wall_1", "wall_2", "wall_3" }, new Rect[] {
						rect( 5, 10, 134, 88 ),
						rect( 5, 5, 140, 99 ),
						rect( -20, -20, 167, 134 ) },
			new Rect[] {
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ),
						matrixRect( 0, 0 ) } ) );
	}


	/**
	 * Countdown used by the list layout. It is kept in a field so the next list doLayout can
	 * unregister it from the per-second task before it draws a new row.
	 */
	CountdownRunnable beginnersProtectionTimer;
	/**
	 * onCreate also assigns this adapter to pmAdapter, so the base class and this class share one
	 * adapter. Every Connection created in this class reports back to it.
	 */
	protected CityOverviewAdapter mAdapter;
	/**
	 * Views keyed by building key. doLayout puts the same keys again on a rebuild, so each entry
	 * is replaced rather than duplicated. onDestroy releases the views and clears the map.
	 */
	protected HashMap<String, GCOBuildingView> mBuildingViews;
	/**
	 * One-shot gate. connectionAction sets it, and doLayout consumes a false value by skipping
	 * once and resetting it to true. onResume also forces it to true.
	 */
	private boolean mShouldLayout = true;
	/**
	 * The clock ticker for the current resume; onPause unregisters it from the per-second task.
	 */
	protected Ticker mUpdateTimeTask = null;

	/**
	 * Re-read from ValorApplication.showGCO() on every onResume. doLayout, onClick, onKeyDown and
	 * the tutorial and chat overrides read it to choose between the map and the list.
	 */
	public boolean isGraphical = true;
	/**
	 * Date and time labels created by createSettingsInfoBox. The clock ticker rewrites them each
	 * second.
	 */
	private TextView mDateTV;
	private TextView mTimeTV;
	/**
	 * Read by the clock ticker on each tick; onResume resets it to false.
	 */
	private boolean mStopClock = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// While the intro is starting, onCreate returns before mBuildingViews and mAdapter are
		// created. For that reason onDestroy, onPause and onResume make the same check before they
		// touch these fields.
		if( mStartingIntro ) { return; }

		mBuildingViews = new HashMap<String, GCOBuildingView>();

		Bundle extras = getIntent().getExtras();

		if( extras != null ) {
			// Check if the extras have the largeObject flag. If it does, pull the data
			// directly from the App instead of going through the extras.
			if( getIntent().hasExtra( "isLargeObject" ) ) {
				delegate.connectionAction(ValorApplication.initData);
			}
			else {
				delegate.connectionAction( (HashMap<String, Object>)extras.getSerializable( "extra" ) );
			}
		}

		// The adapter is created only after the delegate has received the initial data. The base
		// class reaches it through pmAdapter.
		mAdapter = new CityOverviewAdapter( this );
		pmAdapter = mAdapter;

		// A nonzero update_gco sends a background village/get for the current city id with
		// skip_error set. Its reply goes to mAdapter; until then, the adapter is synced from the
		// application's datalist.
		if( extras != null && extras.getInt( "update_gco" ) != 0 ) {
			HashMap<String, Object> postInfo = new HashMap<String, Object>();
			postInfo.put( "vid", ValorApplication.getApplication().getCityModel().getProperty( "mVID" ) );
			postInfo.put( "skip_error", 1 );
			Connection conn = new Connection( mAdapter, "base_server", "village/get", postInfo );
			ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.BACKGROUND_PRIORITY, conn );

			// our application may have updated the HashMap of data while we were away,
			// so we should sync that with our adapter
			mAdapter.updateData( ValorApplication.getApplication().datalist, true );
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if( mStartingIntro ) { return; }

		// Release the drawables of each building view
		for( String it : mBuildingViews.keySet() ) {
			GCOBuildingView bldgView = mBuildingViews.get( it );
			unbindDrawables( bldgView );
			bldgView.cleanUp();
		}
		mCellLayout.destroyDrawingCache();
		mBuildingViews.clear();
	}

	/**
	 * Works depth-first: every child is unbound before its parent's removeAllViews runs, so each
	 * descendant's background loses its callback before it is detached.
	 */
	private void unbindDrawables(View view) {
		// avoiding memory leaks by removing all drawable callbacks, now that we are done with them
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( mStartingIntro ) { return; }
		// The clock ticker is removed here, outside the per-second pass, so it never has to
		// remove itself while the task walks its list; onResume registers a new one.
		if( mUpdateTimeTask != null ) {
			mPerSecondTimerTask.removeTicker( mUpdateTimeTask );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( mStartingIntro ) { return; }

		// The order matters here. isGraphical is re-read before mAdapter.updateData, so anything
		// that update triggers in this class sees the current mode. A new ticker is created on
		// each resume because onPause removed the previous one, and updateMenus runs last with the
		// delegate's current data.
		mStopClock = false;
		mShouldLayout = true;
		isGraphical = ValorApplication.showGCO();
		mAdapter.updateData( delegate.getDatalist(), false );
		if( isGraphical ) {
			mUpdateTimeTask = new Ticker() {
				@Override
				public boolean isFinished() {
					return false;
				}
				@Override
				public void onFinish() {
				}
				@Override
				public void tick(long millis) {
					// Both labels show local time shifted by PMTime.timeDelta. The tick
					// dereferences mDateTV and mTimeTV, which exist only once
					// createSettingsInfoBox has run in the graphical doLayout.
					long now = System.currentTimeMillis() + PMTime.timeDelta;
					mDateTV.setText( PMTime.getDateFromDate( new Date( now ) ) );
					mTimeTV.setText( PMTime.getTimeFromDate( new Date( now ), "HH:mm:ss" ) );
					// isFinished always returns false; onPause removes this ticker.
					if( mStopClock ) {
						mPerSecondTimerTask.removeTicker( this );
					}
				}
			};
			mPerSecondTimerTask.addTicker( mUpdateTimeTask );
		}

		updateMenus( delegate.getDatalist() );
	}

	/**
	 * In list mode, the back key returns false without calling the base implementation, so the
	 * activity's default back handling never starts from this press. Map mode and all other keys
	 * go to the superclass.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( !isGraphical ) {
			if( keyCode == KeyEvent.KEYCODE_BACK ) {
				return false;
			}
		}
		return super.onKeyDown( keyCode, event );
	}


	/**
	 * Each non-null key becomes a GCOBuildingView built from its table entry. The view is stored
	 * in mBuildingViews under that key and added to parent. Every entry, null or not, advances the
	 * cell counter, so the list order fixes each building's position.
	 */
	public void doBuildingMatrixLayout( ViewGroup parent ) {
		ArrayList<String> buildings = new ArrayList<String>();

		buildings.add( "fortune" );
		buildings.add( "b_st" );
		buildings.add( "b_b" );
		buildings.add( null );
		buildings.add( "b_i" );
		buildings.add( "b_c" );
		buildings.add( "b_w" );
		buildings.add( "b_wo" );
		buildings.add( "b_a" );
		buildings.add( "b_s" );
		buildings.add( "b_f" );
		buildings.add( "b_wh" );
		buildings.add( null );
		buildings.add( null );
		buildings.add( "b_h" );
		buildings.add( "b_m" );

		// Buildings fill a diagonal grid of five cells per row, starting at cell 2;
		// a null entry leaves its cell empty
		int cell = 2;
		for( int i = 0; i < buildings.size(); ++i ) {
			String building = buildings.get( i );
			if( building != null ) {
				GCOBuildingView bldgView = null;
				// The column is cell % 5 and the row is cell / 5: x = 980 - 178*column and y = 445
				// + 170*row + 45*column. For example, the wheel at cell 2 lands at (624, 535), b_i
				// at cell 6 lands at (802, 660), and the last key, b_m at cell 17, lands at (624,
				// 1045).
				float x = 980f-(178f * (float)(cell%5));
				float y = 445f+170f*(float)(cell / 5)+45f*(float)(cell%5);
				bldgView = new GCOBuildingView( this, kBuildingSpriteInfo.get( building ), (int)x, (int)y, true, mAdapter );
				mBuildingViews.put( building, bldgView );
				parent.addView( bldgView );
			}
			cell++;
		}
	}


	@Override
	public void connectionAction( HashMap<String, Object> info, boolean isError ) {
		// only recompute the layout for a response that carries a body
		if( isGraphical ) {
			// The layout is rebuilt on the next doLayout only when info is non-null, isError is
			// true, there is no "process_id" key and "body" is non-null. Any other response makes
			// doLayout skip exactly once. isError carries Adapter.updateData's unlockConnections:
			// true for a fresh server reply, false when cached data is re-applied.
			mShouldLayout = (info != null && isError && !info.containsKey( "process_id" ) && info.get( "body" ) != null);
		}
		// mShouldLayout is set before super.connectionAction, so a doLayout reached from the base
		// handling already sees this response's verdict. List mode never touches the gate.
		super.connectionAction( info, isError );
	}


	/**
	 * The map path saves the old scroll offsets and builds a new GCOCityView from four background
	 * tiles, the city hall, the rally point, the loyalty pole and the matrix buildings. It then
	 * wraps scroll restoration in a fresh TwoDScrollView, sizes the city view from the union of
	 * the building boxes, and adds the settings box. The list path fills mCellLayout instead. Both
	 * paths end by making the top menu's city button unclickable.
	 */
	@Override
	protected void doLayout() {
		if( isGraphical ) {
			// A false gate skips this one layout and reopens the gate, so the following call
			// rebuilds.
			if( !mShouldLayout ) {
				mShouldLayout = true;
				return;
			}

			// The offsets are read before super.doLayout so a rebuild keeps the user's place. They
			// stay null on the first layout, when no scroll view exists yet.
			Integer scrollToX = null;
			Integer scrollToY = null;
			if( mScrollView != null ) {
				scrollToX = mScrollView.getScrollX();
				scrollToY = mScrollView.getScrollY();
			}

			super.doLayout();
			// The previous value is saved and put back after the images below are requested, so
			// the no-upscale setting covers only this city view's image loads.
			boolean oldDoNotUpscale = ImageManager.doNotUpscale;
			ImageManager.doNotUpscale = true;

			final GCOCityView cityView = new GCOCityView( this );

			ImageView iv;

			cityView.setFocusableInTouchMode( true );

			int tileWidth = 640;
			// Tile size scales by compatibilityRatio / 1.5. A ratio of 1.5 keeps 640 by 724, and a
			// ratio of 1.0 gives 426 by 482 after truncation.
			int width = (int)(tileWidth*CompatibilityTester.compatibilityRatio/1.5f);

			int tileHeight = 724;
			int height = (int)(tileHeight*CompatibilityTester.compatibilityRatio/1.5f);

			iv = new ImageView( this );
			iv.setScaleType( ImageView.ScaleType.FIT_XY );
			iv.setImageDrawable( ImageManager.getImageDrawable( this, "gc_top_left_bg" ) );
			// The four tiles form a two by two grid: the top row at y = 0, the bottom row at
			// tileHeight, the left column at x = 0 and the right column at tileWidth.
			iv.setLayoutParams( new GCOLayout.LayoutParams( width, height, 0, 0 ) );
			cityView.addView( iv );
			iv = new ImageView( this );
			iv.setScaleType( ImageView.ScaleType.FIT_XY );
			iv.setImageDrawable( ImageManager.getImageDrawable( this, "gc_top_right_bg" ) );
			iv.setLayoutParams( new GCOLayout.LayoutParams( width, height, tileWidth, 0 ) );
			cityView.addView( iv );
			iv = new ImageView( this );
			iv.setScaleType( ImageView.ScaleType.FIT_XY );
			iv.setImageDrawable( ImageManager.getImageDrawable( this, "gc_bottom_right_bg" ) );
			iv.setLayoutParams( new GCOLayout.LayoutParams( width, height, tileWidth, tileHeight ) );
			cityView.addView( iv );
			iv = new ImageView( this );
			iv.setScaleType( ImageView.ScaleType.FIT_XY );
			iv.setImageDrawable( ImageManager.getImageDrawable( this, "gc_bottom_left_bg" ) );
			iv.setLayoutParams( new GCOLayout.LayoutParams( width, height, 0, tileHeight ) );
			cityView.addView( iv );

			int hqLeft = 352;
			int hqTop = 367;
			// Create the city hall
			BuildingViewInfo g = kBuildingSpriteInfo.get( "b_hq" );

			GCOBuildingView bldgView = null;
			bldgView = new GCOBuildingView( this, g, hqLeft, hqTop, false, mAdapter );
			mBuildingViews.put( "b_hq", bldgView );
			cityView.addView( bldgView );

			int raX = 725;
			int raY = 330;
			g = kBuildingSpriteInfo.get( "b_r" );
			// The rally point and, below, the loyalty pole at (850, 500) are placed by hand
			// outside the matrix grid. Both are registered in mBuildingViews so the scroll and
			// sizing code can find them.
			bldgView = new GCOBuildingView( this, g, raX, raY, true, mAdapter );
			mBuildingViews.put( "b_r", bldgView );
			cityView.addView( bldgView );

			int loyaltyX = 850;
			int loyaltyY = 500;
			GCOLoyaltyView loyaltyView = null;
			g = kBuildingSpriteInfo.get( "loyalty" );
			loyaltyView = new GCOLoyaltyView( this, g, loyaltyX, loyaltyY, mAdapter );
			mBuildingViews.put( "loyalty", loyaltyView );
			cityView.addView( loyaltyView );

			// do matrix layout
			doBuildingMatrixLayout( cityView );

			// Keep the previous scroll position so it can be restored after layout
			final Integer scrollToXVal = scrollToX;
			final Integer scrollToYVal = scrollToY;

			// The replacement scroll view restores the offsets in onLayout, after its children are
			// positioned. With no saved offsets, it scrolls to the left edge of the city hall's
			// hit box and to the higher of the rally point and city hall tops, both multiplied by
			// cityView.dynamicScale.
			mScrollView = new TwoDScrollView( this ) {
				@Override
				protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
					super.onLayout( changed, left, top, right, bottom );
					if( scrollToXVal != null && scrollToYVal != null ) {
						scrollTo( scrollToXVal, scrollToYVal );
					}
					else {
						// scroll to top left, showing HQ and RallyPoint
						GCOBuildingView hq = mBuildingViews.get( "b_hq" );
						GCOBuildingView rp = mBuildingViews.get( "b_r" );
						scrollTo(
							(int)((hq.getLeft() + hq.mHitBox.getLeft())*cityView.dynamicScale),
							(int)(Math.min( rp.getTop(), hq.getTop() )*cityView.dynamicScale) );
					}
				}
			};

			mCellLayout = cityView;
			ImageManager.doNotUpscale = oldDoNotUpscale;
			// We do this to have the scaling factor set inside the views
			//   and find the minimum size of it's buildings (to correctly
			//   auto-size the scrollview)
			setLayout();

			// Find min width and height
			Rect scrollViewContainer = new Rect();
			// Rect() starts empty, and Rect.union on an empty rectangle copies the other one. The
			// loop therefore yields the bounding box of every view in mBuildingViews, the loyalty
			// pole included, read from their GCOLayout parameters.
			for( GCOBuildingView building : mBuildingViews.values() ) {
				GCOLayout.LayoutParams lp = ((GCOLayout.LayoutParams)building.getLayoutParams());
				Rect wrapContainer = new Rect( lp.x, lp.y, lp.x+lp.width, lp.y+lp.height );
				scrollViewContainer.union( wrapContainer );
			}
			// The minimum size is the bounding box times staticScale. For example, a box 900 wide
			// at staticScale 1.5 gives 1350.
			cityView.minimumWidth = scrollViewContainer.width() * cityView.staticScale;
			cityView.minimumHeight = scrollViewContainer.height() * cityView.staticScale;

			// Add the Settings Info box that shows when the city overview is being shown
			int pushDown = (int)(80.0f*CompatibilityTester.compatibilityRatio);
			LinearLayout box = createSettingsInfoBox( pushDown + pad, pad );
			mPersistenceFrame.addView( box );
		}
		else {
			super.doLayout();
			mContentView.setBackgroundDrawable( getDefaultBackgroundDrawable() );

			LinearLayout ll = new LinearLayout( this );
			ll.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_resource_production_bg" ) );
			ll.setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );

			// Resource Production
			TextView tv = new TextView( this );
			tv.setPadding( pad, pad, pad, pad );
			tv.setText( Translator.translate( "Production Rates:" ) );
			tv.setTextColor( Color.WHITE );
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0 );
			textParams.setMargins( pad, 0, pad, 0 );
			textParams.gravity = Gravity.CENTER;
			tv.setLayoutParams( textParams );
			tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size() );
			tv.setTypeface( ValorTypeface.getTrebuchet() );
			ll.addView( tv );
			CityModel cityModel = delegate.getCityModel();
			boolean clayBoost = cityModel.isSubscriptionActive( CityModel.ESubscriptions.kClay );
			boolean woodBoost = cityModel.isSubscriptionActive( CityModel.ESubscriptions.kWood );
			boolean oreBoost = cityModel.isSubscriptionActive( CityModel.ESubscriptions.kOre );
			ResourceLayout rl = new ResourceLayout( this, 3, pad );
			rl.setImages( new String[] { (woodBoost ? "wood_prod_boost_icon" : "wood_prod_icon"), 
											(clayBoost ? "clay_prod_boost_icon" : "clay_prod_icon"), 
											(oreBoost ? "ore_prod_boost_icon" : "ore_prod_icon") } );
			// Index 0 is wood, 1 is clay and 2 is ore, the same order as the icons above. Each
			// rate is truncated to an int before the 1.25 boost. For example, 1000.9 becomes 1000,
			// and 1250 with the subscription active, while 333 boosted gives 416 because 416.25 is
			// truncated again.
			float rates[] = (float[])delegate.getCityModel().getProperty( "mResourceRates" );
			int iWood = (int)rates[0];
			int iClay = (int)rates[1];
			int iOre = (int)rates[2];

			if( woodBoost ) { iWood = (int)(iWood*1.25); }
			if( clayBoost ) { iClay = (int)(iClay*1.25); }
			if( oreBoost ) { iOre = (int)(iOre*1.25); }

			int[] cityResourcePerH = new int[] { iWood, iClay, iOre };

			// Each value becomes "<n>/hr" after TextFormatting.addCommaForThousands processes its
			// decimal string.
			rl.setStrings( new String[] {
                                              String.format( "%s/hr", TextFormatting.addCommaForThousands( Integer.toString( cityResourcePerH[0] ) ) ),
                                              String.format( "%s/hr", TextFormatting.addCommaForThousands( Integer.toString( cityResourcePerH[1] ) ) ),
                                              String.format( "%s/hr", TextFormatting.addCommaForThousands( Integer.toString( cityResourcePerH[2] ) ) ) } );
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1 );
			rl.setLayoutParams( lp );
			rl.setTextsSize( 10 );
			rl.setTextsColor( 0xffffffff );
			ll.addView( rl );
			mCellLayout.addView( ll );

			ImageView bar = new ImageView( this );
			bar.setBackgroundDrawable( ImageManager.getImageDrawable( this, "base_div" ) );
			mCellLayout.addView( bar );

			//Beginner's Protection
			cityModel = delegate.getCityModel();
			Boolean protection = (Boolean)cityModel.getProperty( "mBeginnersProtection" );
			// The countdown of an earlier layout stops with the row it drew into.
			if( beginnersProtectionTimer != null ) {
				mPerSecondTimerTask.removeTicker( beginnersProtectionTimer );
				beginnersProtectionTimer = null;
			}
			if( protection ) {
				ll = new LinearLayout( this );
				ll.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_beginners_protection_bg" ) );
				ll.setPadding( pad, pad, pad, pad );
				ll.setOrientation( LinearLayout.HORIZONTAL );
				ll.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );

				ImageView iv = new ImageView( this );
				iv.setImageDrawable( ImageManager.getImageDrawable( this, "co_beginners_protection_img" ) );
				iv.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
				iv.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0 ) );
				ll.addView( iv );

				tv = new TextView( this );
				lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1 );
				lp.leftMargin = pad;
				tv.setLayoutParams( lp );
				tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size() );
				tv.setTextColor( Color.WHITE );
				tv.setTypeface( ValorTypeface.getTrebuchet() );
				tv.setShadowLayer( 0.1f, 0f, -1f, Color.argb(77, 0, 0, 0) );
				tv.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
				tv.setText( Translator.translate( "co_beginners_protection" ) );
				ll.addView( tv );

				Date endDate = PMTime.dateFromServer( (String)cityModel.getProperty( "mBeginnersProtectionEndDate" ) );
				final TextView timerTV = new TextView( this );
				lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1 );
				lp.rightMargin = pad;
				timerTV.setLayoutParams( lp );
				timerTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size() );
				timerTV.setTextColor( Color.WHITE );
				timerTV.setTypeface( ValorTypeface.getTrebuchet() );
				timerTV.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
				ll.addView( timerTV );
				// The remaining time is taken once, at layout, in whole seconds and then turned
				// into milliseconds. CountdownRunnable counts down from there, and onTick redraws
				// the label from mMillisecondsLeft.
				final long secondsLeft = PMTime.secondsLeft( endDate );
				long millisecondsLeft = secondsLeft*1000;
				timerTV.setText( PMTime.daysAndDigitalFromTime( millisecondsLeft ) );

				// When the countdown ends, the label is set to zeros and refreshAction(null)
				// requests the city data again through village/get.
				beginnersProtectionTimer = new CountdownRunnable( this, millisecondsLeft  ) {
					@Override
					public void onTick() {
						super.onTick();
						timerTV.setText( PMTime.daysAndDigitalFromTime( mMillisecondsLeft ) );
					}
					@Override
					public void onFinish() {
						super.onFinish();
						timerTV.setText( "00:00:00" );
						refreshAction( null );
					}
				};
				// The per-second task drives the countdown; unregistered, the text never changes.
				mPerSecondTimerTask.addTicker( beginnersProtectionTimer );
				mCellLayout.addView( ll );

			}

			// Each button's tag is the string that onClick matches. The city hall button gets an
			// arrow, rotated 270 and pinned to its right edge, only during tutorial steps 1
			// through 3.
			FrameLayout fl = new FrameLayout( this );
			fl.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_city_hall_full_btn" ) );
			fl.setTag( "city_hall" );
			lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			lp.topMargin = pad;
			fl.setLayoutParams( lp );
			fl.setOnClickListener( this );

			// Tutorial Arrow if necessary
			if( !Tutorial.isComplete() ) {
				int tutorialStep = Tutorial.getCurrentStep();
				if( tutorialStep >= 1 && tutorialStep <= 3 ) {
					TutorialArrow arrow = new TutorialArrow( this );
					arrow.rotateArrow( 270 );
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
					flp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					flp.rightMargin = 10;
					arrow.setLayoutParams( flp );
					fl.addView( arrow );

					arrow.prepAnimation();
				}
			}

			mCellLayout.addView( fl );

			// There are two rows of three buttons. A weight of 1 on each button makes the three
			// share the row width equally.
			LinearLayout hl = new LinearLayout( this );
			hl.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );

			View v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_recruit_small_btn" ) );
			v.setTag( "recruit" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_research_btn" ) );
			v.setTag( "research" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_fortune_small_btn" ) );
			v.setTag( "fortune" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			mCellLayout.addView( hl );

			hl = new LinearLayout( this );
			hl.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );

			v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_rally_point_small_btn" ) );
			v.setTag( "rally" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_market_small_btn" ) );
			v.setTag( "market" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			v = new View( this );
			v.setBackgroundDrawable( ImageManager.getImageDrawable( this, "co_academy_small_btn" ) );
			v.setTag( "academy" );
			v.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 ) );
			v.setOnClickListener( this );
			hl.addView( v );

			mCellLayout.addView( hl );

			// Passing true selects the incoming queue and false the outgoing one, and each queue
			// has its own empty-state text.
			ExpandableCell c;
			c = new QueueCell( this, mAdapter.getQueue( true ), Translator.translate( "Incoming Troop Movements" ), Translator.translate( "no_incoming_movement" ) );
			mCellLayout.addView( c );

			c = new QueueCell( this, mAdapter.getQueue( false ), Translator.translate( "Outgoing Troop Movements" ), Translator.translate( "no_outgoing_movement" ) );
			mCellLayout.addView( c );

			// setLayout runs once every child has been added to mCellLayout.
			setLayout();
		}

		// Disable the "CITY" button
		topMenu.cityButton.setClickable( false );
	}


	/**
	 * Builds the top-right overlay: a rounded, translucent panel holding the date and time,
	 * followed by a gear icon. This method also assigns mDateTV and mTimeTV, which the clock
	 * ticker from onResume writes to, so the clock works only after it has run.
	 */
	protected LinearLayout createSettingsInfoBox( int topMargin, int rightMargin ) {
		LinearLayout box = new LinearLayout( this );
		box.setOrientation( LinearLayout.HORIZONTAL );
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
		lp.topMargin = topMargin;
		lp.rightMargin = rightMargin;
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		box.setLayoutParams( lp );

		// px is 2 layout units scaled by compatibilityRatio, for example 3 at a ratio of 1.5. Each
		// corner radius is twice px.
		int px = (int)(2*CompatibilityTester.compatibilityRatio);
		LinearLayout datetimeLayout = new LinearLayout( this );
		datetimeLayout.setOrientation( LinearLayout.VERTICAL );
		datetimeLayout.setPadding( px, 0, px, 0 );
		LinearLayout.LayoutParams whatLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		whatLP.setMargins( 0, 0, 0, 0 );
		whatLP.gravity = Gravity.CENTER;
		datetimeLayout.setLayoutParams( whatLP );

		float[] outerR = new float[] { px*2, px*2, 	// top left radius in px
                               px*2, px*2,     	// top right radius
                               px*2, px*2,       	// bottom right radius
                               px*2, px*2 };     	// bottom left radius
		// With no inset rectangle, the inner radii are ignored and the shape is a filled rounded
		// rectangle, painted black at alpha 100 of 255.
		ShapeDrawable shapeDrawable = new ShapeDrawable( new RoundRectShape( outerR, null, outerR ) );
		shapeDrawable.getPaint().setColor( Color.argb( 100, 0, 0, 0 ) );

		datetimeLayout.setBackgroundDrawable( shapeDrawable );

		LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		textLP.gravity = Gravity.RIGHT;
		mDateTV = new TextView( this );
		mDateTV.setLayoutParams( textLP );
		mDateTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size() );
		mDateTV.setTextColor( Color.WHITE );
		mDateTV.setShadowLayer( 0.1f, 0f, -1f, Color.argb(77, 255, 255, 255) );
		mDateTV.setTypeface( ValorTypeface.getTrebuchet() );
		// The first date comes from a UTC Calendar formatted as MM/dd/yy, and the first time comes
		// from PMTime. From then on, the ticker replaces both texts every second through PMTime.
		long now = System.currentTimeMillis() + PMTime.timeDelta;
		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		calendar.setTimeInMillis( now );
		String dateString = DateFormat.format( "MM/dd/yy", calendar ).toString();
		mDateTV.setText( dateString );

		datetimeLayout.addView( mDateTV );
		mTimeTV = new TextView( this );
		mTimeTV.setLayoutParams( textLP );
		mTimeTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size() );
		mTimeTV.setTextColor( Color.WHITE );
		mTimeTV.setShadowLayer( 0.1f, 0f, -1f, Color.argb(77, 255, 255, 255) );
		mTimeTV.setTypeface( ValorTypeface.getTrebuchet() );
		String timeText = PMTime.getTimeFromDate( new Date( now ), "HH:mm:ss" );
		mTimeTV.setText( timeText );

		datetimeLayout.addView( mTimeTV );
		box.addView( datetimeLayout );


		ImageView cog = new ImageView( this );
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lp2.setMargins( 0, 0, 0, 0 );
		lp2.gravity = Gravity.CENTER;
		cog.setLayoutParams( lp2 );
		cog.setPadding( 0, 0, 0, 0 );
		cog.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		cog.setImageDrawable( ImageManager.getImageDrawable( this, "gear_icon" ) );
		cog.setTag( "settings" );
		cog.setOnClickListener(
            new View.OnClickListener() {
            	@Override
				public void onClick( View v ) {
                     // Make the button appear to be clicked on
                     ColorFilter buttonPressColorFilter = getStandardButtonPressColorFilter();
                     // The press effect tints the gear's own drawable with the standard press
                     // filter. onClick(null) runs the base handling and then returns at once,
                     // because this class's onClick stops on a null view. showSettings is called
                     // after that.
                     Drawable imageViewDraw = ((ImageView)v).getDrawable();
                     imageViewDraw.setColorFilter( buttonPressColorFilter );
                     v.invalidate();

                     GCOActivity.this.onClick( null );
                     showSettings();
                }
            }
        );
		box.addView( cog );

		return box;
	}

	@Override
	protected void createTutorialArrow() {
		// In map mode, the arrow is rotated 180, positioned by Tutorial.adjustArrow within
		// borderLimit and added to the city view. List mode keeps the base behavior.
		if( isGraphical ) {
			tutorialArrow = new TutorialArrow( this );
			tutorialArrow.rotateArrow( 180 );
			Tutorial.adjustArrow( tutorialArrow, this, borderLimit );
			mCellLayout.addView( tutorialArrow );
			tutorialArrow.prepAnimation();
		}
		else {
			super.createTutorialArrow();
		}
	}

	@Override
	protected void addFakeTutorialLayout() {
		// The fake tutorial layout is added only in list mode; map mode adds nothing.
		if( !isGraphical ) {
			super.addFakeTutorialLayout();
		}
	}


	@Override
	protected void addChatBarLayout() {
		// In map mode, the chat bar goes into mPersistenceFrame, the same frame that holds the
		// settings box, instead of the base placement.
		if( isGraphical ) {
			createChatBarInterface();
			mPersistenceFrame.addView( mChatBar );
		}
		else {
			super.addChatBarLayout();
		}
	}

	/**
	 * Map mode handles only clickable views tagged with BuildingViewInfo and then returns, so the
	 * string tags below are never checked there. List mode maps each string tag to an activity, or
	 * sends a request for "cancel_button", and starts the chosen activity with "animate" set.
	 */
	@Override
	public void onClick( View v ) {
		super.onClick( v );
		if( v == null ) { return; }

		Intent intent = null;
		Object tag = v.getTag();
		
		// City Overview Building Tap
		if( isGraphical ) {
			if( v.isClickable() ) {
				if( GCOBuildingView.BuildingViewInfo.class.isInstance( v.getTag() ) ) {
					BuildingViewInfo bldgInfo = (BuildingViewInfo)v.getTag();

					// b is looked up by building key and can be null for keys the model lacks. The
					// launch check below treats a null building as allowed.
					CityHallBuilding b = delegate.getCityModel().getBuilding( bldgInfo.mKey );
					if( bldgInfo.mActivity == null ) { return; }

					Intent bIntent = new Intent( this, bldgInfo.mActivity );
					bIntent.putExtra( "animate", true );

					if( ShowInfoActivity.class == bldgInfo.mActivity ) {
						if( bldgInfo.mKey.equals("loyalty") ) {
							bIntent.putExtra( "title", "Loyalty" );
							bIntent.putExtra( "key", bldgInfo.mKey );
						}
						else {
							bIntent.putExtra( "title", Translator.translate( bldgInfo.mKey ) );
							bIntent.putExtra( "level", b.mLevel );
							bIntent.putExtra( "max_level", b.mMaxLevel );
							
							// Pull out the building level to pull the correct image resource
							int iLvl = GCOBuildingView.getTierLevel( bldgInfo.mKey );
							// The building's resource name serves as a format pattern filled with
							// the 1-based tier, so a tier index of 1 formats with 2.
							String fmt = String.format( b.mDrawableResource, iLvl + 1 );
							if( "b_f".equals( bldgInfo.mKey ) && iLvl+1 == 3 ) {
								fmt = String.format( "farm_3_0", iLvl + 1 );
							}
							bIntent.putExtra( "icon", fmt );
							bIntent.putExtra( "description", b.mDescription );
							bIntent.putExtra( "tables", b.mTables );
							bIntent.putExtra( "key", bldgInfo.mKey );
						}
					}
					else if( bldgInfo.mKey.equals( "b_b" ) ) {
						bIntent.putExtra( "menu_selection", 0 );
					}
					else if( bldgInfo.mKey.equals( "b_st" ) ) {
						bIntent.putExtra( "menu_selection", 1 );
					}
					else if( bldgInfo.mKey.equals( "b_wo" ) ) {
						bIntent.putExtra( "menu_selection", 2 );
					}

					// The view turns unclickable before the launch check, so the isClickable test
					// above ignores further taps on it. The activity starts only when the building
					// is missing from the model, has a level above 0, or is the wheel.
					v.setClickable( false );

					if( b == null || b.mLevel > 0 || bldgInfo.mKey.equals( "fortune" ) ) {
						startActivity( bIntent );
					}
				}
			}
			return;
		}
		// City Hall
		else if( "city_hall".equals( tag ) ) {
			intent = new Intent( this, CityHallActivity.class );
		}
		// Recruit
		else if( "recruit".equals( tag ) ) {
			intent = new Intent( this, RecruitActivity.class );
		}
		// Fortune
		else if( "fortune".equals( tag ) ) {
			intent = new Intent( this, WheelOfFortuneActivity.class );
		}
		// Academy
		else if( "academy".equals( tag ) ) {
			intent = new Intent( this, AcademyActivity.class );
		}
		// Rally Point
		else if( "rally".equals( tag ) ) {
			intent = new Intent( this, RallyPointActivity.class );
		}
		else if( "cancel_button".equals( tag ) ) {
			// The cancel request carries the assignment id stored on the view under
			// R.id.assignmentID. It runs at immediate priority and reports to mAdapter; no intent
			// is started for it.
			HashMap<String, Object> postInfo = new HashMap<String, Object>();
			postInfo.put( "assignment_id", v.getTag( R.id.assignmentID ) );
			Connection conn = new Connection( mAdapter, "base_server", "api/cancel_rally", postInfo );
			ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, conn );
		}
		// Market
		else if( "market".equals( tag ) ) {
			intent = new Intent( this, MarketActivity.class );
		}
		// Research
		else if( "research".equals( tag ) ) {
			intent = new Intent( this, ForgeActivity.class );
		}
		else if( "queue_drill".equals( tag ) ) {

			// The drill-down reads the QueueEntry stored under R.id.entryInfo, and a missing entry
			// or missing queueInfo ends the tap. The entry's own map is changed in place with the
			// title, the cancel flag and the queue id before it is passed as "extra".
			QueueEntry qe = (QueueEntry)v.getTag( R.id.entryInfo );
			if( qe == null ) {
				return;
			}

			HashMap<String, Object> info = qe.queueInfo;
			if( info == null ) {
				return;
			}

			info.put( "title", qe.mText );
			if( qe.showCancelButton ) {
				info.put( "cancel", 1 );
			}
			info.put( "queueID", qe.queueID );

			intent = new Intent( this, AttackSupportDetailsActivity.class  );
			intent.putExtra( "extra", info );
		}

		if( intent != null ) {
			intent.putExtra( "animate", true );
			startActivity( intent );
		}
	}

	@Override
	public void refreshAction( HashMap<String, Object> postInfo )
	{
		// A null map is replaced. "spin" and "skip_error" are added before super.refreshAction, so
		// the base class sees them, and then the same map is sent as a background village/get
		// request.
		if( postInfo == null ) {
			postInfo = new HashMap<String, Object>();
		}
		postInfo.put( "spin", "1" );
		postInfo.put( "skip_error", 1 );
		super.refreshAction( postInfo );
		Connection conn = new Connection( mAdapter, "base_server", "village/get", postInfo );
		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.BACKGROUND_PRIORITY, conn );
	}

	/**************************************************************************/
	/*                               Cell Inner Class                                                            */
	/**************************************************************************/
	private static class QueueCell extends ExpandableCell<Queue>
	{
		/**
		 * Text that the QueueView shows when the queue has no entries.
		 */
		String mEmptyText;
		QueueView mQueueView;
		/**
		 * The header count is formatted from the queue size at construction; for example, a queue
		 * with 3 entries shows "(3)".
		 */
		public QueueCell( Context context, Queue queue, String header, String emptyText ) {
			super( context, queue );
			mEmptyText = emptyText;
			String size = String.format( "(%d)", mData.size() );
			initLayout( header, size, false );
		}

		@Override 
		protected void initLayout( String header, String size, boolean isHorizontal ) {
			// Restyles the base cell: no top or bottom drawing, a bottom padding of pad, and the
			// collapsed header background. Both the header text and the count are made bold
			// Trebuchet by a span over their full length. A null queue is replaced with an empty
			// Queue so later code can use mData.
			super.initLayout( header, size, isHorizontal );

			setPadding( 0, 0, 0, PMActivity.pad );

			shouldDrawBot = false;
			shouldDrawTop = false;
			if( mData == null ) {
				mData = new Queue();
			}

			mArrow.setPadding( PMActivity.pad, 0, 0, 0 );

			mCellHeader.setBackgroundDrawable( ImageManager.getImageDrawable( getContext(), "q_head_textured_collapsed_bg" ) );
			mCellHeaderText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size() );
			mCellHeaderText.setTextColor( Color.BLACK );
			mCellHeaderText.setShadowLayer( 0.1f, 0f, 1f, Color.argb(77, 255, 255, 255) );
			mCellHeader.setPadding( PMActivity.pad, PMActivity.pad, PMActivity.pad, PMActivity.pad );
			SpannableString s = new SpannableString( header );
			s.setSpan( new ValorTypeface.TypefaceSpan( "bold", ValorTypeface.getTrebuchet() ), 0, header.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
			mCellHeaderText.setText( s );

			mLevelTV.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size() );
			mLevelTV.setTextColor( Color.BLACK );
			mLevelTV.setShadowLayer( 0.1f, 0f, 1f, Color.argb(77, 255, 255, 255) );
			mLevelTV.setPadding( PMActivity.pad, PMActivity.pad, PMActivity.pad, PMActivity.pad );
			s = new SpannableString( size );
			s.setSpan( new ValorTypeface.TypefaceSpan( "bold", ValorTypeface.getTrebuchet() ), 0, size.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
			mLevelTV.setText( s );
		}
		@Override
		protected void openCellShowContents( Queue queue ) {
			// The details view is built when the cell opens. mCellDetails is set before super runs
			// so the base class shows this new layout, and the queue's icon is hidden.
			mQueueView = new QueueView( (PMActivity)getContext(), queue, null, null, false, true, mEmptyText );
			mCellDetails = mQueueView.getLayout();
			if( mQueueView.mIcon != null ) {
				mQueueView.mIcon.setVisibility( View.GONE );
			}
			super.openCellShowContents( queue );
		}
		@Override
		protected void handleCellExpansion( String title, boolean shouldShowDetails ) {
			// After the base has handled expansion, the header background follows mExpanded: the
			// textured image when open and its collapsed variant when closed.
			super.handleCellExpansion( title, shouldShowDetails );
			if( mExpanded ) {
				mCellHeader.setBackgroundDrawable( ImageManager.getImageDrawable( getContext(), "q_head_textured_bg" ) );
			} else {
				mCellHeader.setBackgroundDrawable( ImageManager.getImageDrawable( getContext(), "q_head_textured_collapsed_bg" ) );
			}
		}
	}

}
