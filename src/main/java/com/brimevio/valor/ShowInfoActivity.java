package com.brimevio.valor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the details screen for a building, research item or loyalty, built from intent extras and
 * later refreshed from the city model.
 */
public class ShowInfoActivity extends PMActivity {

	String mKey;
	String mTitleText;
	String mDescriptionText;
	ArrayList<HashMap<String, Object>> mTables;
	Adapter mAdapter;
	int mLevel;
	int mMaxLevel;
	String mIcon;
	String iconString;
	
	private CountdownRunnable mBeginnersProtectionTimer;
	private TextCell mBeginnersProtectionCell;
	private boolean mHadBeginnersProtectionWhenCreated;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// While the intro is starting, none of the fields below are set, so nothing else here may
		// assume them.
		if(mStartingIntro) return;

		mKey = getIntent().getStringExtra("key");
		mTitleText = getIntent().getStringExtra("title");
		// A level of -1 means there is none; doLayout then leaves out the level label.
		mLevel = getIntent().getIntExtra("level", -1);
		
		// get the description text
		String descriptionText = getIntent().getStringExtra("description");
		
		// the loyalty info has its own description, which depends on whether the
		// user has beginners protection
		if(mKey.equals("loyalty"))
		{
			// if the user has beginners protection, there is a special text
			// for that
			boolean hasBeginnersProtection = (Boolean)delegate.getCityModel().getProperty("mBeginnersProtection");
			if(hasBeginnersProtection)
			{
				mDescriptionText = Translator.translate("loyalty_info_beginners_protection_description");
			}
			else {
				mDescriptionText = Translator.translate("loyalty_info_description");
			}
		}
		else
		{
			// not the loyalty info, so just set that
			mDescriptionText = descriptionText;
		}
		
		// -1 hides the max level row in doLayout.
		mMaxLevel = getIntent().getIntExtra("max_level", -1);
		mIcon = getIntent().getStringExtra("icon");
		iconString = getIntent().getStringExtra("icon_string");
		
		mTables = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("tables");
		
		// cache whether we have beginners protection
		mHadBeginnersProtectionWhenCreated = (Boolean)delegate.getCityModel().getProperty("mBeginnersProtection");

		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		pmAdapter.updateData(delegate.getDatalist(), false);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update() {
		
		// When the key names a building, the model's tables, levels and description replace the
		// values from the intent. Otherwise the intent values stay.
		CityHallBuilding building = delegate.getCityModel().getBuilding(mKey);
		
		if (building != null) {
			mTables = building.mTables;
			mLevel = building.mLevel;
			mMaxLevel = building.mMaxLevel;
			mDescriptionText = building.mDescription;
		}
		
		doLayout();
		super.update();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mStartingIntro) return;

		// check if we still have beginners protection
		boolean hasBeginnersProtection = (Boolean)delegate.getCityModel().getProperty("mBeginnersProtection");
		// If protection changed, the layout is rebuilt for the new state and no countdown is
		// started on this pass.
		if(hasBeginnersProtection != mHadBeginnersProtectionWhenCreated)
		{
			// our state has changed, we will need to redo this layout
			mHadBeginnersProtectionWhenCreated = hasBeginnersProtection;
			
			doLayout();
			
			return;
		}
		
		// if we don't have beginners protection, we don't need to do any more work here
		if(!mHadBeginnersProtectionWhenCreated || mBeginnersProtectionCell == null) return;
		
		// check the time left in the beginners protection
		final Date date = PMTime.dateFromServer((String)delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
		final TextView tv = mBeginnersProtectionCell.getRightText();
		
		// reset the text field
		tv.setText(PMTime.digitalFromTime(PMTime.secondsLeft(date)*1000L));
		
		// create a custom countdown timer here that fills in the value to the right
		// text field
		mBeginnersProtectionTimer = new CountdownRunnable(this, PMTime.secondsLeft(date)*1000L) {

			@Override
			public void onTick() {
				
				super.onTick();
				
				tv.setText(PMTime.digitalFromTime(mMillisecondsLeft));
				
			}

			@Override
			public void onFinish() {
				
				super.onFinish();
				
				// When protection ends, the server is asked for fresh data. The reply can then
				// move the screen to the plain loyalty layout.
				tv.setText("00:00:00");
				
				// we finished, let's refresh the result now
				HashMap<String, Object>params = new HashMap<String, Object>();
				params.put("spin", "1");
				ShowInfoActivity.this.refreshAction(params);
			}
			
		};
		
		// now add that to the ticker
		mPerSecondTimerTask.addTicker(mBeginnersProtectionTimer);
		
	}
	
	
	/**
	 * Replaces each "#name" token in the text with a value from layer, then renders the result as
	 * HTML. Unknown names become empty.
	 */
	public void applyStyle(TextView tv, HashMap<String, Object>layer) {
		StringBuffer sb = new StringBuffer();
		Pattern reg = Pattern.compile("#(\\w+)");
	    Matcher m = reg.matcher(tv.getText());
	    // Keys other than b_w, b_c and b_i check the wood subscription.
	    CityModel.ESubscriptions subToFind = CityModel.ESubscriptions.kWood;
	    if ("b_w".equals(mKey))
	    	subToFind = CityModel.ESubscriptions.kWood;
	    else if ("b_c".equals(mKey))
	    	subToFind = CityModel.ESubscriptions.kClay;
	    else if ("b_i".equals(mKey))
	    	subToFind = CityModel.ESubscriptions.kOre;
	    boolean subActive = delegate.getCityModel().isSubscriptionActive(subToFind);
	    while(m.find()) {
	    	String replWith = "";
	    	// appendReplacement consumes the backslash before '#', so the HTML gets a plain '#'
	    	// color inside quotes.
	    	String textColor = "\"\\#EA3E3E\"";
	    	String key = m.group(1);
	    	if ("boost_status".equals(key)) {
	    		String status = null;
	    		if (subActive) {
	    			textColor = "\"\\#46C203\"";
	    			status = Translator.translate("_on");
	    		}
	    		else {
	    			status = Translator.translate("_off");
	    		}
	    		replWith = String.format("<font color=%s>%s</font>", textColor, status);
	    	}
	    	else if (key.startsWith("boost_")) {
	    		if (subActive) {
	    			int subAmount = ((Number)layer.get(key.replace("boost_", ""))).intValue();
	    			float ratio = 0.25f;
	    			int modAmount = ((int)(subAmount * ratio));
	    			textColor = "\"\\#46C203\"";
	    			int newValue = subAmount + modAmount;
	    			replWith = String.format("<font color=%s>+ %d</font> = %d", textColor
	    					, modAmount, newValue);
	    		}
	    		else
	    			replWith = ""; // just no change
	    	}
	    	else if (layer.containsKey(key))
	    		replWith = layer.get(key).toString();
	    	m.appendReplacement(sb, replWith);
	    }
	    m.appendTail(sb);
	    tv.setText(Html.fromHtml(sb.toString()));
	}
	
	
	
	@Override
	protected void doLayout() {
		
		super.doLayout();
		// Base padding scales with the screen. For example, a ratio of 1.5 gives 6 px.
		int p  = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		mTitleBar = new TitleBar(this, mTitleText, PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// show a picture if we got one for this thing
		if(mIcon != null) {
			
			ImageView div = new ImageView(this);
			// This first divider goes into mContentView, while every other row goes into
			// mCellLayout.
			div.setImageDrawable(ImageManager.getImageDrawable(this, "details_div"));
			div.setScaleType(ScaleType.FIT_XY);
			div.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mContentView.addView(div);
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(100*CompatibilityTester.compatibilityRatio)));
			ll.setPadding(p, p*2, p, p*2);
			
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
			lp.gravity = Gravity.CENTER;
			iv.setLayoutParams(lp);

			iv.setImageDrawable(ImageManager.getImageDrawable(this, mIcon));
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setAdjustViewBounds(true);
			
			ll.addView(iv);
			
			// The level label is shown only next to an icon, and only when a level was given.
			if(mLevel >= 0) {
				
				// now add the level
				TextView tv = new TextView(this);
				lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				lp.gravity = Gravity.CENTER;
				
				
				tv.setLayoutParams(lp);
				tv.setText(String.format(Translator.translate("get_info_level"), mLevel));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 16);
				tv.setTextColor(getResources().getColor(R.color.newScrollColor));
				tv.setTypeface(Typeface.SERIF);
				tv.setGravity(Gravity.CENTER);
				
				ll.addView(tv);
			
			}
			
			mCellLayout.addView(ll);
		}


		ImageView div = new ImageView(this);
		div.setImageDrawable(ImageManager.getImageDrawable(this, "details_div"));
		div.setScaleType(ScaleType.FIT_XY);
		div.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mCellLayout.addView(div);
		
		// add in the description cell
		TextCell cell = new TextCell(this);
		cell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		cell.setLeftText(mDescriptionText);
		cell.setFontSize(12);
		cell.setTextColor(getResources().getColor(R.color.newScrollColor));
		cell.setTypeface(Typeface.DEFAULT);
		cell.setArrowVisibility(View.GONE);
		mCellLayout.addView(cell);

		if (mMaxLevel >= 0) {
			TextCell thisCell = new TextCell(this);
			thisCell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			thisCell.setLeftText(Translator.translate("get_info_max_level"));
			thisCell.setRightText(Integer.toString(mMaxLevel));
			thisCell.setFontSize(12);
			thisCell.setTextColor(getResources().getColor(R.color.newScrollColor));
			thisCell.setTypeface(Typeface.DEFAULT);
			thisCell.setArrowVisibility(View.GONE);
			mCellLayout.addView(thisCell);
		}
		
		// we want to show the table information, so set that
		if(mTables != null) {
			if(mKey.startsWith("b_")) {
				doBuildingTables(p);
			} else if(mKey.startsWith("rd_")) {
				doResearchTables(p);
			}
		}
		else if (mKey.equals("loyalty")) {

			// check if we have a beginners protection here
			if(mHadBeginnersProtectionWhenCreated) {
				doBeginnersProtectionTable(p);
			} else {
				doLoyaltyTable(p);
			}

		}
		
		setLayout();
		applyOpToViewHierarchy(new CustomizeText());
		
	}
	
	@SuppressWarnings("unchecked")
	private void doResearchTables(int padding) {

		int p = padding;
		
		float cr = CompatibilityTester.compatibilityRatio;
		for(HashMap<String, Object> section: mTables) {
			
			// Each section is expected to hold "header" and a "table" of rows, with each row a
			// list of column strings.
			ArrayList<ArrayList<String>> table = (ArrayList<ArrayList<String>>)section.get("table");
			
			String sectionName = (String)section.get("header");
			TextView divTV = new TextView(this);
			divTV.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			divTV.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
			divTV.setTypeface(Typeface.SERIF);
			divTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * CompatibilityTester.compatibilityRatio);
			divTV.setTextColor(getResources().getColor(R.color.newScrollColor));
			divTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			divTV.setPadding(p, p * 4, p, p * 2);
			divTV.setText(sectionName);
			
			mCellLayout.addView(divTV);
			
			TableLayout tl = new TableLayout(this);
			tl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			for(int i = 0; i < table.size(); i++) {
				
				ArrayList<String> row = table.get(i);
				
				TableRow tr = new TableRow(this);
				TableLayout.LayoutParams trlp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				tr.setLayoutParams(trlp);
				
				for(int j = 0; j < row.size(); j++) {
					String column = row.get(j).toString();
					View v = null;
					
					// A value ending in .png or .jpg is drawn as an image named by the text before
					// the first dot. For example, "gold.png" loads "gold".
					boolean isImage = column.endsWith(".png") || column.endsWith(".jpg");
					if(isImage) {
						ImageView iv = new ImageView(this);
						v = iv;
						
						String imageName = column.substring(0, column.indexOf('.'));
						iv.setImageDrawable(ImageManager.getImageDrawable(this, imageName));
						iv.setScaleType(ScaleType.CENTER_INSIDE);
					}
					else {
						TextView tv = new TextView(this);
						v = tv;
						
						tv.setGravity(Gravity.CENTER);
						tv.setTextColor(0xFFFFFFFF);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * cr);
						tv.setText(column);
						
						tv.setShadowLayer(0.1f, 0.0f, 1.0f, 0xB4000000);
					}
		
					v.setPadding(p, p * 2, p, p * 2);
					v.setBackgroundResource(android.R.drawable.gallery_thumb);
					// A width of 0 with equal weights gives every column in a row the same width,
					// whatever the count.
					TableRow.LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f); 
					
					tr.addView(v, lp);
				}
				
				tl.addView(tr);
			}
			mCellLayout.addView(tl);
		}
		
	}
	
	protected void doLoyaltyTable(int padding) {
		
		int p = padding;
		
		TextCell loyaltyCell = new TextCell(this);
		loyaltyCell.setLeftText(Translator.translate("loyalty_info_tag"));

		// get the loyalty as well
		int loyalty = (Integer)delegate.getCityModel().getProperty("mLoyalty");
		// Loyalty is shown out of 100. Any value below 100 switches the icon to the decrease icon.
		loyaltyCell.setRightText(String.format("%d/100", loyalty));
		loyaltyCell.setFontSize(12);
		loyaltyCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		loyaltyCell.setTypeface(ValorTypeface.getTrebuchet());
		loyaltyCell.setArrowVisibility(View.GONE);

		loyaltyCell.setPadding(0, p*2, 0, p*2);
		
		ImageView loyaltyIcon = new ImageView(this);
		
		String loyaltyImage = (Integer)delegate.getCityModel().getProperty("mLoyalty") < 100 ? "loyalty_decrease_icon" : "loyalty_icon";
		
		loyaltyIcon.setImageDrawable(ImageManager.getImageDrawable(this, loyaltyImage));
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		ilp.gravity = Gravity.CENTER;
		loyaltyIcon.setLayoutParams(ilp);

		// Inserting at the right text's index puts the icon just left of the value.
		int loyaltyImageIndex = loyaltyCell.indexOfChild(loyaltyCell.getRightText());
		loyaltyCell.addView(loyaltyIcon, loyaltyImageIndex);
		loyaltyCell.shouldDrawBot = false;

		mCellLayout.addView(loyaltyCell);

	}
	
	protected void doBeginnersProtectionTable(int padding) {

		int p = padding;
		
		// get the ending time
		Date date = PMTime.dateFromServer((String)delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
		
		// Kept in a field so that onResume can attach the countdown to its right text.
		mBeginnersProtectionCell = new TextCell(this);
		mBeginnersProtectionCell.setLeftText(Translator.translate("loyalty_info_beginners_protection_tag"));

		// seed the countdown clock with the time left in beginners protection
		mBeginnersProtectionCell.setRightText(PMTime.digitalFromTime(PMTime.secondsLeft(date)*1000L));
		mBeginnersProtectionCell.setFontSize(12);
		mBeginnersProtectionCell.setTextColor(getResources().getColor(R.color.newScrollColor));
		mBeginnersProtectionCell.setTypeface(ValorTypeface.getTrebuchet());
		mBeginnersProtectionCell.setArrowVisibility(View.GONE);

		mBeginnersProtectionCell.setPadding(0, p*2, 0, p*2);
		
		
		// get a reference to the clock
		TextView ctv = mBeginnersProtectionCell.getRightText();
		
		ImageView beginnerProtectIcon = new ImageView(this);
		
		beginnerProtectIcon.setImageDrawable(ImageManager.getImageDrawable(this, "bprotection_icon"));
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		ilp.gravity = Gravity.CENTER;
		beginnerProtectIcon.setLayoutParams(ilp);

		int beginnerProtectImageIndex = mBeginnersProtectionCell.indexOfChild(ctv);
		mBeginnersProtectionCell.addView(beginnerProtectIcon, beginnerProtectImageIndex);
		mBeginnersProtectionCell.shouldDrawBot = false;

		mCellLayout.addView(mBeginnersProtectionCell);
		
	}
	
	@SuppressWarnings("unchecked")
	protected void doBuildingTables(int padding) {

		int p = padding;
		
		for(HashMap<String, Object> section: mTables) {
			
			ArrayList<HashMap<String, Object>> table = (ArrayList<HashMap<String, Object>>)section.get("table");
			String sectionName = (String)section.get("header");
			
			TextView divTV = new TextView(this);
			divTV.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			divTV.setBackgroundDrawable(ImageManager.getImageDrawable(this, "details_section_div"));
			divTV.setTypeface(Typeface.SERIF);
			divTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * CompatibilityTester.compatibilityRatio);
			divTV.setTextColor(getResources().getColor(R.color.newScrollColor));
			divTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			divTV.setPadding(p, p * 4, p, p * 2);
			divTV.setText(sectionName);
			
			mCellLayout.addView(divTV);
			
			// Every key/value pair in a row becomes its own cell. HashMap order decides the order
			// of cells within a row.
			for(HashMap<String, Object> tableRow: table) {
				
				Set<String> keySet = tableRow.keySet();
				
				for(String key: keySet) {
					
					String value = tableRow.get(key).toString();
					TextCell cell = new TextCell(this);
					cell.setLeftText(key);
					cell.setRightText(value);
					cell.setFontSize(12);
					cell.setTextColor(getResources().getColor(R.color.newScrollColor));
					cell.setTypeface(ValorTypeface.getTrebuchet());
					cell.setArrowVisibility(View.GONE);
		
					cell.setPadding(0, p*2, 0, p*2);
					// Tokens are looked up in the section map, not in the row.
					applyStyle(cell.getRightText(), section);
					
					mCellLayout.addView(cell);
				}
				
			}
		}
		
	}

	
	@Override
	public void onPause() {
		super.onPause();

		if(mStartingIntro) return;
		
		
	}

	@Override
	public void refreshAction(HashMap<String, Object> parameters) {
		// A null map is allowed. Any "spin" value the caller passed is replaced by the integer 1.
		if(parameters == null) parameters = new HashMap<String, Object>();
		parameters.put("spin", 1);
		
		super.refreshAction(parameters);
		
		Connection conn = new Connection(mAdapter, "base_server", "village", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}
	
}
