/*
 * Shows details of one map city: its title and points, its player and guild, and action cells for
 * centering the map, sending troops, an optional instant spy, sending resources and returning to
 * one's own city. onCreate builds a CityDetailsAdapter and fills it either from a "maps/village"
 * request using the coords in a deep-link URI, or from the serialized map in the intent extras.
 * doLayout then reads the adapter's getters to build tagged cells. onClick dispatches on the tag:
 * it either starts an activity directly or queues a server Connection whose params name the
 * activity to open under "new_intent". onActivityResult follows up when the instant spy returns
 * with request code 35.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class CityDetailsActivity  extends PMActivity {

	CityDetailsAdapter mAdapter;
	TextCell	cityCell;
	TextCell	playerCell;
	TextCell	guildCell;
	/**
	 * Set to true in doLayout when the city has no player. onClick reads it to add "is_barb" to
	 * the troops intent.
	 */
	private boolean 	isBarbarian;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Skip setup while the intro is starting
		if (mStartingIntro) {
			return;
		}
		
		// The same adapter is also stored in the inherited pmAdapter field.
		mAdapter = new CityDetailsAdapter(this);
		pmAdapter = mAdapter;
		
		Uri data = getIntent().getData();
		if (data != null) {
			// launched from a deep link
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The id taken from the link is sent as the city's coords.
			params.put("coords", Linkifier.getIdFromUri(data.toString()));
			
			// The response is delivered to mAdapter at background priority.
			Connection connection = new Connection(mAdapter, "base_server", "maps/village", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
		} else {
			// launched from the app w/data
			Bundle extras = getIntent().getExtras();
			// Requires an extras bundle holding a HashMap under "extra".
			HashMap<String, Object> cityDetails = (HashMap<String, Object>) extras.getSerializable("extra");
			
			mAdapter.updateData(cityDetails, false);
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> params) {
		// A null map is replaced so the keys below can be added.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		
		params.put("spin", "1");
		super.refreshAction(params);
		
		// Coords are added after the super call and taken from the adapter's current city.
		params.put("coords", mAdapter.getVillageCoords());
		
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		// 4 pixels scaled by the device compatibility ratio.
		int padding = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		//Background
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		//Title
		mTitleBar = new TitleBar(this, "City Details", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		//City name/points
		ColorDrawable cellBG = new ColorDrawable(Color.BLACK);
		// 114 of 255, so the black background is about 45% opaque.
		cellBG.setAlpha(114);
		TextCell titleCell = new TextCell(CityDetailsActivity.this, true, cellBG);
		
		titleCell.setLeftText(mAdapter.getVillageTitle());
		titleCell.setRightText(TextFormatting.addCommaForThousands(mAdapter.getVillagePoints()) + "P");
		titleCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		titleCell.setArrowVisibility(View.GONE);
		
		//Player name/points
		boolean hasPlayer = mAdapter.getCharacterName() != null ? true : false;
		TextCell playerCell = new TextCell(CityDetailsActivity.this, false, null, hasPlayer, 1);
		playerCell.setTag("player");
		playerCell.setLeftText("Player:");
		if (hasPlayer) {
			playerCell.setRightText(mAdapter.getCharacterName() + " " + TextFormatting.addCommaForThousands(mAdapter.getCharacterPoints()) + "P");
			playerCell.setOnClickListener(this);
		}
		else {
			playerCell.setRightText(Translator.translate("None"));
			
			// A city without a player counts as barbarian.
			isBarbarian = true;
			//tutorial
			int tutorialStep = Tutorial.getCurrentStep();
			// dontShowMenuPrompt is true only while the tutorial is incomplete and at step 4 or 5.
			// Step 4 gives true; step 6 gives false.
			if (Tutorial.isComplete() || tutorialStep < 4 || tutorialStep > 5) {
				dontShowMenuPrompt = false;
			}
			else {
				dontShowMenuPrompt = true;
			}
		}
		playerCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		playerCell.setPadding(0, padding, 0, padding);
		
		//Guild name/points
		boolean hasGuild = mAdapter.getGuildName() != null ? true : false;
		TextCell guildCell = new TextCell(CityDetailsActivity.this, false, null, hasGuild, 1);
		guildCell.setTag("guild");
		guildCell.setLeftText("Guild:");
		if (hasGuild) {
			guildCell.setRightText(mAdapter.getGuildName() + " " + TextFormatting.addCommaForThousands(mAdapter.getGuildPoints()) + "P");
			guildCell.setOnClickListener(this);
		}
		else {
			guildCell.setRightText(Translator.translate("None"));
		}
		guildCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		guildCell.setPadding(0, padding, 0, padding);
		
		//Center on map
		TextImageCell mapCell = new TextImageCell(CityDetailsActivity.this, "center_map_img", true, false, false);
		mapCell.setTag("center_on_map");
		mapCell.setText("Center on Map");
		mapCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		mapCell.setOnClickListener(this);
		
		boolean dontShowSpotlightInCell = false;
		int tutorialStep = Tutorial.getCurrentStep();
		// True only for a barbarian city while the tutorial is incomplete and at step 4 or 5. The
		// value is passed as the last argument of the troops cell.
		if (!isBarbarian || Tutorial.isComplete() || tutorialStep < 4 || tutorialStep > 5) {
			dontShowSpotlightInCell = false;
		}
		else {
			dontShowSpotlightInCell = true;
		}
		
		//Send troops
		TextImageCell troopsCell = new TextImageCell(CityDetailsActivity.this, "send_troops_img", true, false, dontShowSpotlightInCell);
		troopsCell.setTag("send_troops");
		troopsCell.setText("Send Troops");
		troopsCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		troopsCell.setOnClickListener(this);
		
		// The order of these addView calls sets the order of the cells on screen.
		mCellLayout.addView(titleCell);
		mCellLayout.addView(playerCell);
		mCellLayout.addView(guildCell);
		mCellLayout.addView(mapCell);
		mCellLayout.addView(troopsCell);
		
		//Instant reveal
		HashMap<String, Object> premiumMap = (HashMap<String, Object>)delegate.getDatalist().get("premium_items");
		if (premiumMap != null && premiumMap.containsKey("reveal_city")) {
			if (mAdapter.getUID() != Integer.parseInt(delegate.getUser_2().getUID())) {
				TextImageCell instantCell = new TextImageCell(CityDetailsActivity.this, "premium_reveal_city", true);
				instantCell.setText("Instant Spy");
				instantCell.setTextColor(getResources().getColor(R.color.newScrollColor));
				// Uses the map cell's image width so the icons line up.
				instantCell.setImageDimensions(mapCell.getImageWidth(),padding);
				instantCell.setTag("instant");
				instantCell.setOnClickListener(this);
				mCellLayout.addView(instantCell);
			}
		}
		
		//Send Res
		if(!mAdapter.isOwnCity()) {
			TextImageCell sendResCell = new TextImageCell(CityDetailsActivity.this, "send_resources_img", true);
			sendResCell.setText("Send Resources");
			sendResCell.setTextColor(getResources().getColor(R.color.newScrollColor));
			sendResCell.setTag("send_resources");
			sendResCell.setOnClickListener(this);
			mCellLayout.addView(sendResCell);
		}
		
		if (mAdapter.controlsCity()) {
			LinearCellView bottomButtonBar = new LinearCellView(CityDetailsActivity.this);
			bottomButtonBar.setPadding(0, padding, 0, padding);
			bottomButtonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			Button btnGoToMyCity = new Button(CityDetailsActivity.this);
			btnGoToMyCity.setBackgroundDrawable(ImageManager.getButtonDrawable(CityDetailsActivity.this, "long_brown_btn"));
			btnGoToMyCity.setText(Translator.translate("map_go_to_my_city"));
			btnGoToMyCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * CompatibilityTester.compatibilityRatio);
			btnGoToMyCity.setShadowLayer(0.1f, 0f, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
			btnGoToMyCity.setOnClickListener(this);
			btnGoToMyCity.setTag("go_to_my_city");
			btnGoToMyCity.setTypeface(ValorTypeface.getTrajan());
			// Weight 1.0 lets the button take the free width of the bar, centered.
			LinearLayout.LayoutParams blz_btn_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			blz_btn_layout.gravity = Gravity.CENTER;
			btnGoToMyCity.setLayoutParams(blz_btn_layout);
			
			bottomButtonBar.addView(btnGoToMyCity);
			
			mCellLayout.addView(bottomButtonBar);
		}
		
		//Add a spacer at the end
		LinearCellView spacer = new LinearCellView(CityDetailsActivity.this);
		spacer.shouldDrawBot = false;
		spacer.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1));
		mCellLayout.addView(spacer);
		
		
		//Set up view
		setLayout();
	}
	
	
	@Override
	public void requestAction(HashMap<String, Object> params) {
		super.requestAction(params);
	}
	

	@Override
	public void onClick(View v)
	{
		// The base class handles the click first. Null views are ignored after that.
		super.onClick(v);
		
		if (v == null) return;
		
		Object tag = v.getTag();
		// Player and guild profiles are fetched through the adapter at immediate priority. The
		// response opens the activity named under "new_intent".
		if ("player".equals(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_intent", PlayerDetailsActivity.class);
			params.put("target_uid", mAdapter.getUID());
			Connection profile = new Connection(mAdapter, "base_server", "maps/user", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, profile);
		}
		else if ("guild".equals(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_intent", GuildProfileActivity.class);
			params.put("id", mAdapter.getGID());
			Connection profile = new Connection(mAdapter, "base_server", "g/profile", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, profile);
		}
		else if ("send_troops".equals(tag)) {
			Intent rpIntent = new Intent(CityDetailsActivity.this, RallyPointActivity.class);
			rpIntent.putExtra("coords", mAdapter.getVillageCoords());
			// Opens the rally point on its commands menu, passed as the enum ordinal.
			rpIntent.putExtra("menu_selection", RallyPointActivity.ERallyPointMenus.kCommands.ordinal());
			if (isBarbarian) {
				rpIntent.putExtra("is_barb", 1);
			}
			
			startActivity(rpIntent);
		}
		else if ("instant".equals(tag)) {
			HashMap<String, Object> premium_items = (HashMap<String, Object>)delegate.getDatalist().get("premium_items");
			HashMap<String, Object> premium_item = (HashMap<String, Object>)premium_items.get("reveal_city");
			
			InstantItemOfferPack selectedItem = new InstantItemOfferPack(premium_item);
			Intent activityIntent = new Intent(CityDetailsActivity.this, SpeedUpActivity.class);
			// The VID must parse as an int. Request code 35 is the one onActivityResult checks.
			activityIntent.putExtra("id", Integer.parseInt(mAdapter.getVID()));
			activityIntent.putExtra("offer", selectedItem);
			activityIntent.putExtra("coords", mAdapter.getVillageCoords());
			activityIntent.putExtra("item_key", "reveal_city");
			startActivityForResult(activityIntent, 35);
		}
		else if ("center_on_map".equals(tag)) {
			String villageCoords = mAdapter.getVillageCoords();
			// Coords must have the form "x,y". The point is normalized in place before its x and y
			// go into the map extras.
			String[] coords = villageCoords.split(",");
			String my_x = coords[0];
			String my_y = coords[1];
			
			Intent i = new Intent(this, MapGLGame.class);
			
			//put in values needed for the MapGLGame to display the correct data
			HashMap<String, Object> myHashMap = new HashMap<String, Object>();
			myHashMap.put("new_intent", MapGLGame.class);
			Point coordsPoint = new Point(Integer.parseInt(my_x), Integer.parseInt(my_y));
			MapConstants.normalizeCoordinate(coordsPoint);
			myHashMap.put("my_x", coordsPoint.x);
			myHashMap.put("my_y", coordsPoint.y);
			i.putExtra("extra", myHashMap);
			startActivity(i);
		}
		else if ("send_resources".equals(tag)) {
			Intent i = new Intent(CityDetailsActivity.this, MarketActivity.class);
			i.putExtra("coords", mAdapter.getVillageCoords());
			startActivity(i);
		}
		else if ("go_to_my_city".equals(tag)) {
			// For one's own city, GCOActivity opens directly. Otherwise "village/get" is fetched
			// for this VID, and the response opens GCOActivity with FLAG_ACTIVITY_CLEAR_TOP.
			if (mAdapter.isOwnCity()) {
				Intent activityIntent = new Intent(CityDetailsActivity.this, GCOActivity.class);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(activityIntent);
			}
			else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("new_intent", GCOActivity.class);
				params.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
				params.put("vid", mAdapter.getVID());
				Connection villageGet = new Connection(mAdapter, "base_server", "village/get", params);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, villageGet);
			}
		}
	}

	@Override
	protected void onActivityResult(int callingActivity, int status, Intent i)
	{
		super.onActivityResult(callingActivity, status, i);
		
		// Code 35 comes from the instant spy, and -1 is Activity.RESULT_OK. All reports are then
		// fetched with report_id 0 and shown in MailReportsActivity. This activity, not the
		// adapter, receives the response.
		if ((callingActivity == 35) && (status == -1)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_intent", MailReportsActivity.class);
			params.put("report_id", 0);
			Connection getAllReports = new Connection(CityDetailsActivity.this, "base_server", "r/get_all_reports", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, getAllReports);
		}
		
	}

}
