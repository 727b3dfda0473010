/*
 * Shows a paginated rankings screen. Its rows, headings, player rank and page counters come from a
 * RankingAdapter, which is first loaded from the intent's "extra" map. doLayout rebuilds the
 * screen into the inherited content and cell layouts in this order: title bar, a three-tab filter
 * bar with the expanded tab's checkbox rows, the pagination footer, a heading row, then one row
 * per result or an empty notice. Filter choices live in three groups of mutually exclusive flags,
 * which every rankings request turns into lb_type, lb_class and lb_info. Clicks on tabs,
 * checkboxes, pagination buttons, the my-rank button and rows are all handled here, and a pending
 * my-rank jump is finished in requestAction.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Relies on members inherited from PMActivity, such as mContentView, mCellLayout, mScrollView,
 * topMenu, delegate and pad. The adapter's public fields are the state shared by layout,
 * pagination and click handling.
 */
public class RankingActivity extends PMActivity {
	/**
	 * Set when my-rank is tapped while the player's rank is off the loaded page. requestAction
	 * scrolls once the visible range covers the rank, and only scrollToMyRank clears it, and only
	 * after it actually scrolls.
	 */
	private boolean mScrollToMyRank = false;	
	private RankingAdapter mAdapter;
	/**
	 * Created in createPaginationFooter, so doLayout must have run before updatePagination or
	 * refreshAction is called.
	 */
	private PaginationView mPaginationView;
	
	/**
	 * After any tab click at most one of the three expand flags is true. createRankingFilterLayout
	 * draws option rows only under the expanded tab.
	 */
	private boolean mExpandedGlobalTab = false;
	private boolean mExpandedPlayerTab = false;
	private boolean mExpandedPointsTab = false;
	
	/**
	 * After any option click exactly one of the pair is true. Requests read only mGlobal, to
	 * choose "global" or "continent".
	 */
	private boolean mGlobal = true;
	private boolean mRegional = false;
	
	/**
	 * Exactly one of the pair is true after any option click. Requests read only mPlayer, to
	 * choose "user" or "guild".
	 */
	private boolean mPlayer = true;
	private boolean mGuild = false;
	
	/**
	 * Exactly one of the four score flags is true after any option click, and getScoreType turns
	 * them into lb_info.
	 */
	private boolean mPoints = true;
	private boolean mKsa = false;
	private boolean mKsd = false;
	private boolean mKst = false;
	
	/**
	 * Each text is both the tab's translated label and its tag, and onClick compares a clicked tag
	 * with the current text. Option listeners change the text; for example, choosing Kill Score
	 * Total makes the third tab read, and be tagged, "KST" at the next layout.
	 */
	protected String mGlobalText = "Global";
	protected String mPlayerText = "Player";
	protected String mPointsText = "Points";
	
	/**
	 * Returns before any adapter work when the inherited mStartingIntro flag is set. Otherwise it
	 * creates the adapter, shares it through the inherited pmAdapter field and loads it from the
	 * intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mStartingIntro) return;
		
		mAdapter = new RankingAdapter(this);
		pmAdapter = mAdapter;		
		Bundle bundle = this.getIntent().getExtras();
		
		// The extra must be a serializable HashMap, and the cast is unchecked. An intent with no
		// extras makes getExtras return null, so this line throws.
		HashMap<String, Object>dict = (HashMap<String, Object>)bundle.getSerializable("extra");
		mAdapter.updateData(dict, false);		
		
	}
	
	/**
	 * Runs the inherited request handling first. It then completes a pending my-rank jump only
	 * when the adapter's visible range contains mRank, e.g. ranks 51 to 100 with mRank 73;
	 * otherwise the flag stays set.
	 */
	@Override
	public void requestAction(HashMap<String, Object> options) {
		super.requestAction(options);
		if(mScrollToMyRank && (mAdapter.mFirstVisibleRank <= mAdapter.mRank && mAdapter.mRank <= mAdapter.mLastVisibleRank)) {
			scrollToMyRank();
		}
	}
	
	@Override
	public void refreshAction(final HashMap<String, Object> params) {
		// A null map is replaced by a fresh one. A caller's non-null map is modified in place by
		// the "spin" entry.
		HashMap<String, Object> newParams = params;
		if(newParams == null){
			newParams = new HashMap<String, Object>();			
		}
		newParams.put("spin", "1");
		super.refreshAction(newParams);
		// Needs mPaginationView, so a layout must already exist before a refresh.
		updatePagination();
		topMenu.animateRefresh(false);
	}
	
	/**
	 * Builds one result row as four weighted columns that mirror doRankHeader: rank, name,
	 * comma-formatted score, and a count with a trailing arrow. The map needs "rank", "score" and
	 * a "user_info" map; if one is missing, reading it throws.
	 */
	LinearCellView doRankRow(HashMap<String, Object> r){
		// Padding scales with the device ratio and is truncated to an int; for example, a ratio of
		// 1.5 gives 6 pixels.
		int pad = (int)(CompatibilityTester.compatibilityRatio*4);
		LinearCellView v =  new LinearCellView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(layoutParams);
		v.setPadding(pad,pad,pad,pad);

		TextView rankTV = new TextView(this);
		rankTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		rankTV.setText(r.get("rank").toString());
		rankTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		rankTV.setTypeface(ValorTypeface.getTrebuchet());
		rankTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());		
		v.addView(rankTV);
		
		HashMap<String, Object> uinfo = (HashMap<String, Object>)r.get("user_info");
		TextView nameTV = new TextView(this);
		// The name column has weight 0.8 against 1.0 for the others, the same weights the header
		// uses, so the columns line up.
		nameTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.8f));
		// Player entries carry "login" and guild entries "gname". When neither is present, the
		// literal "not found" is shown.
		if(uinfo.containsKey("login")){
			nameTV.setText(uinfo.get("login").toString());
		}else if(uinfo.containsKey("gname")){
			nameTV.setText(uinfo.get("gname").toString());
		}else{
			nameTV.setText("not found");
		}
		nameTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		nameTV.setTypeface(ValorTypeface.getTrebuchet());
		nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		v.addView(nameTV);
				
		TextView pointTV = new TextView(this);
		pointTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		// The score is turned into a string before TextFormatting.addCommaForThousands adds
		// separators.
		pointTV.setText(TextFormatting.addCommaForThousands(r.get("score").toString()));
		pointTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		pointTV.setTypeface(ValorTypeface.getTrebuchet());
		pointTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		v.addView(pointTV);

		// The last column is its own horizontal layout, so the count text and the arrow share one
		// weighted cell.
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));

		TextView numTV = new TextView(this);
		numTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		// The count comes from "num_villages", else from "num_members", and is blank when both are
		// absent.
		if(uinfo.containsKey("num_villages")){
			numTV.setText(uinfo.get("num_villages").toString());
		}else if(uinfo.containsKey("num_members")){
			numTV.setText(uinfo.get("num_members").toString());
		}else{
			numTV.setText("");
		}		
		numTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		numTV.setTypeface(ValorTypeface.getTrebuchet());
		numTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		layout1.addView(numTV);
		
		ImageView arrowImg = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,0.0f);
		lp.gravity = 0x15;
		arrowImg.setLayoutParams(lp);
		arrowImg.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		arrowImg.setScaleType(ScaleType.CENTER);
		layout1.addView(arrowImg);
		v.addView(layout1);
		
		return v;
	}
	
	/**
	 * Builds the heading row from mAdapter.mHeadings, translated. It uses the same padding, column
	 * weights and arrow cell as doRankRow.
	 */
	View doRankHeader(){
		int pad = (int)(CompatibilityTester.compatibilityRatio*4);
		LinearCellView header = new LinearCellView(this);
		header.setPadding(pad,pad,pad,pad);
		header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));		
		
		// If there are fewer than four headings, the adapter's array is replaced by English
		// defaults, which are then translated. Headings past the fourth are never shown.
		if(mAdapter.mHeadings.length < 4){
			mAdapter.mHeadings = new String[]{"Rank","Name","Points","Cities"};
		}
		
		TextView rankTV = new TextView(this);
		rankTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		rankTV.setText(Translator.translate(mAdapter.mHeadings[0]));
		rankTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rankTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		rankTV.setTypeface(ValorTypeface.getTrebuchet());
		header.addView(rankTV);
		
		TextView nameTV = new TextView(this);
		nameTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,.8f));
		nameTV.setText(Translator.translate(mAdapter.mHeadings[1]));
		nameTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		nameTV.setTypeface(ValorTypeface.getTrebuchet());
		header.addView(nameTV);
		
		
		TextView pointTV = new TextView(this);
		pointTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		pointTV.setText(Translator.translate(mAdapter.mHeadings[2]));
		pointTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		pointTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		pointTV.setTypeface(ValorTypeface.getTrebuchet());
		header.addView(pointTV);

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		
		TextView numTV = new TextView(this);
		numTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		numTV.setText(Translator.translate(mAdapter.mHeadings[3]));
		numTV.setTextColor(getResources().getColor(R.color.newScrollColor));
		numTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		numTV.setTypeface(ValorTypeface.getTrebuchet());
		layout1.addView(numTV);
		
		ImageView arrowImg = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,0.0f);
		lp.gravity = 0x15;
		arrowImg.setLayoutParams(lp);
		arrowImg.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		arrowImg.setScaleType(ScaleType.CENTER);
		// INVISIBLE, unlike GONE, keeps the arrow's space, so the last header column stays as wide
		// as the one in the rows below.
		arrowImg.setVisibility(View.INVISIBLE);
		layout1.addView(arrowImg);
		
		header.addView(layout1);
		
		return header;
	}
	
	
	/**
	 * Rebuilds the whole screen, and onClick calls it again whenever a tab is toggled.
	 * createPaginationFooter must run before updatePagination because it creates mPaginationView,
	 * which also places the footer above the heading and rows.
	 */
	@Override
	protected void doLayout(){		
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate("rankings"), PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		ImageView line = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		line.setLayoutParams(params);
		line.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(line);
		
		createRankingFilterLayout();
		
		createPaginationFooter();
		
		// ranking header
		View header = doRankHeader();
		mCellLayout.addView(header);
		// ranking rows
		if(mAdapter.mResults.size() > 0){
			// count is the row's index in mResults. It becomes the tag suffix that onClick parses
			// back into that index.
			int count = 0;
			for(HashMap<String, Object> r : mAdapter.mResults){
				LinearCellView v = doRankRow(r);
				v.setTag("RANKING_ENTRY_"+count);
				v.setOnClickListener(this);
				// rank must be stored as an Integer, or the cast throws. The row whose rank equals
				// the player's mRank gets a white background at alpha 25 of 255.
				if(((Integer) r.get("rank")).intValue() == mAdapter.mRank){
					v.setBackgroundColor(Color.WHITE);
					v.getBackground().setAlpha(25);
				}
				mCellLayout.addView(v);
				count++;
			}			
		}else{
			//display empty view
			TextView emptyView = new TextView(this);
			// With no results, a single translated notice takes the place of the rows.
			emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
			emptyView.setText(Translator.translate("rankings_header_cities"));
			emptyView.setTextColor(getResources().getColor(R.color.newScrollColor));
			emptyView.setTypeface(ValorTypeface.getTrebuchet());
			
			mCellLayout.addView(emptyView);
		}		
		
		updatePagination();
		setLayout();
	}
	
	/**
	 * Adds the three tabs. For the expanded tab it then switches the background to the "_d"
	 * drawable and appends that group's option rows directly to mCellLayout, below the tab bar.
	 */
	private void createRankingFilterLayout() {
		LinearLayout filterLayout = new LinearLayout(this);
		filterLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			filterLayout.setLayoutParams(params);
		}
		
		String[] tabs = new String[]{mGlobalText, mPlayerText, mPointsText};
		for(String tabStr : tabs){
			LinearLayout tab = getTab(tabStr);
			// The tag repeats what getTab already set, and onClick matches it against the current
			// tab texts.
			tab.setTag(tabStr);
			tab.setOnClickListener(this);
			filterLayout.addView(tab);
		}
		
		mCellLayout.addView(filterLayout);
		
		if(mExpandedGlobalTab){
			// findViewWithTag needs the three tab texts to differ. They start different, and each
			// group only ever renames its own tab.
			View tabToChange = filterLayout.findViewWithTag(mGlobalText);
			tabToChange.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			LinearLayout row1 = getFilterRow("Global", mGlobal);
			View checkBox1 = row1.findViewWithTag("checkbox");
			// Each option listener ignores a click on the option already chosen. Otherwise it sets
			// its group so exactly one flag is true, renames the tab and sends a new rankings
			// request. It does not redraw, so the checkbox images match the flags only after the
			// next doLayout.
			checkBox1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mGlobal){						
						mGlobal = true;
						mRegional = false;
						mGlobalText = "Global";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row1);
				
			LinearLayout row2 = getFilterRow("Regional", mRegional);
			View checkBox2 = row2.findViewWithTag("checkbox");
			checkBox2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mRegional){						
						mGlobal = false;
						mRegional = true;
						// The regional label is "R" followed by the city model's continent
						// property, e.g. "R3" for a value of 3.
						mGlobalText = "R"+ delegate.getCityModel().getProperty("mContinent");						
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row2);
		} 
		
		if(mExpandedPlayerTab){
			View tabToChange = filterLayout.findViewWithTag(mPlayerText);
			tabToChange.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			LinearLayout row1 = getFilterRow("Player", mPlayer );
			View checkBox1 = row1.findViewWithTag("checkbox");
			checkBox1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mPlayer){						
						mPlayer = true;
						mGuild = false;
						mPlayerText = "Player";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row1);
			
			LinearLayout row2 = getFilterRow("Guild", mGuild);
			View checkBox2 = row2.findViewWithTag("checkbox");
			checkBox2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mGuild){
						mPlayer = false;
						mGuild = true;
						mPlayerText = "Guild";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row2);
		}
		
		if(mExpandedPointsTab){
			View tabToChange = filterLayout.findViewWithTag(mPointsText);			
			tabToChange.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			LinearLayout row1 = getFilterRow("Points", mPoints);
			View checkBox1 = row1.findViewWithTag("checkbox");
			checkBox1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mPoints){						
						mPoints = true;
						mKsa = false;
						mKsd = false;
						mKst = false;
						mPointsText = "Points";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row1);
			
			LinearLayout row2 = getFilterRow("Kill Score as Attacker", mKsa);
			View checkBox2 = row2.findViewWithTag("checkbox");
			checkBox2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mKsa){
						mPoints = false;
						mKsa = true;
						mKsd = false;
						mKst = false;
						mPointsText = "KSA";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row2);
			
			LinearLayout row3 = getFilterRow("Kill Score as Defender", mKsd);
			View checkBox3 = row3.findViewWithTag("checkbox");
			checkBox3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mKsd){
						mPoints = false;
						mKsa = false;
						mKsd = true;
						mKst = false;
						mPointsText = "KSD";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row3);
			
			LinearLayout row4 = getFilterRow("Kill Score Total", mKst);
			View checkBox4 = row4.findViewWithTag("checkbox");
			checkBox4.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!mKst){						
						mPoints = false;
						mKsa = false;
						mKsd = false;
						mKst = true;
						mPointsText = "KST";
						callServerUpdateView();
					}
				}
			});
			
			mCellLayout.addView(row4);
		} 
		
	}
	
	/**
	 * Flags are tested in order, so the first true one wins, and an empty string comes back when
	 * none is set. For example, after choosing Kill Score as Defender it returns "ksd".
	 */
	private String getScoreType(){
		if(mPoints){
			return "score";
		}else if(mKsa){
			return "ksa";
		}else if(mKsd){
			return "ksd";
		}else if(mKst){
			return "kst";
		}else return "";
	}
	
	/**
	 * Sends the current filter without a page_num, unlike the pagination and my-rank requests. The
	 * adapter is the connection target, at immediate priority.
	 */
	private void callServerUpdateView(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("lb_type", mGlobal?"global":"continent");
		params.put("lb_class", mPlayer?"user":"guild");
		params.put("lb_info", getScoreType());
		Connection c = new Connection(mAdapter, "base_server", "rankings/show", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
	}
	
	/**
	 * Builds one option row: a translated label indented by the inherited pad, and a checkbox
	 * image that shows the on state. The checkbox is tagged "checkbox" so the caller can find it
	 * and attach a listener.
	 */
	private LinearCellView getFilterRow(String text, boolean on){		
		LinearCellView filterRow = new LinearCellView(this);
		filterRow.setGravity(Gravity.CENTER_VERTICAL);
		filterRow.setOrientation(LinearLayout.HORIZONTAL);
		filterRow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_bg"));		
		filterRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));		 
		
		TextView label = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		label.setLayoutParams(params);
		label.setText(Translator.translate(text));
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setPadding(pad, 0, 0, 0);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());		
		label.setTypeface(ValorTypeface.getTrebuchet());		
		label.setTextColor(Color.BLACK);
		filterRow.addView(label);
		
		ImageButton checkBox = new ImageButton(this);
		if(on){
			checkBox.setImageDrawable(ImageManager.getButtonDrawable(this, "checkbox_on_btn"));
		} else {
			checkBox.setImageDrawable(ImageManager.getButtonDrawable(this, "checkbox_off_btn"));
		}		
		checkBox.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = 0x15;
		checkBox.setTag("checkbox");
		checkBox.setLayoutParams(buttonParams);
		filterRow.addView(checkBox);
		
		return filterRow;
	}	

	/**
	 * Builds a filter tab that is tagged with its untranslated text and shows the translated text
	 * in bold. The caller attaches the click listener.
	 */
	private LinearLayout getTab(String text){
		LinearLayout tab = new LinearLayout(this);
		tab.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn"));
		tab.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		tab.setGravity(Gravity.CENTER_VERTICAL);
		tab.setTag(text);
		tab.setLayoutParams(params);
		
		TextView label = new TextView(this);
		label.setText(Translator.translate(text));
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setPadding(pad, 0, 0, 0);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());		
		label.setTypeface(ValorTypeface.getTrebuchetBold());		
		label.setTextColor(Color.BLACK);
		tab.addView(label);
		return tab;
	}
		
	/**
	 * Builds the footer: a my-rank button whose label formats the translated "rankings_my_rank"
	 * string with mAdapter.mRank, placed in a PaginationView that shows pages as "%d/%d".
	 * Pagination button clicks go to onClick, which also handles the RANKING_MY_RANK tag.
	 */
	void createPaginationFooter(){
		int padd = (int)(CompatibilityTester.compatibilityRatio*4);
		Button myRank = new Button(this);		
		myRank.setText(String.format(Translator.translate("rankings_my_rank"), mAdapter.mRank));
		myRank.setTypeface(ValorTypeface.getTrebuchet());
		myRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		myRank.setTextColor(Color.WHITE);
		myRank.setShadowLayer(0.1f, 0, -1.0f, 0xcc000000);
		myRank.setBackgroundDrawable(ImageManager.getImageDrawable(this, "my_rank_btn"));
		myRank.setTag("RANKING_MY_RANK");
		myRank.setOnClickListener(this);		
		mPaginationView = new PaginationView(this,"%d/%d",myRank);
		mPaginationView.enableGotoFirst();
		mPaginationView.enableGotoPrev();
		mPaginationView.enableGotoNext();
		mPaginationView.enableTextView();
		mPaginationView.setOnClickListenerForButtons(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.0f);
		params.setMargins(0, padd,0, padd);
		mPaginationView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "bg_navbar"));
		mPaginationView.setLayoutParams(params);		
		
		mCellLayout.addView(mPaginationView);
	}	
	
	/**
	 * Scrolls only when the rank lies inside the adapter's visible range. The row index is the
	 * rank's offset from mFirstVisibleRank, which requires the rows to hold consecutive ranks;
	 * e.g. first 51 and rank 73 target RANKING_ENTRY_22.
	 */
	void scrollToMyRank(){
		if((mAdapter.mRank < mAdapter.mFirstVisibleRank) || (mAdapter.mRank > mAdapter.mLastVisibleRank)){
			return;
		}
		final int numItemsToMyRank = mAdapter.mRank - mAdapter.mFirstVisibleRank;
		// Posting to the scroll view runs the scroll after the rows just added have been laid out,
		// so getTop reports their real position.
		mScrollView.post(new Runnable(){
			public void run() {
				mScrollView.scrollTo(0, mCellLayout.findViewWithTag("RANKING_ENTRY_"+numItemsToMyRank).getTop());
			}
		});
		// Cleared only here. An out-of-range call returns early and leaves a pending jump set.
		mScrollToMyRank = false;
	}
		
	/**
	 * Copies the page and total from the adapter, then sets the buttons. A page of 1 or below
	 * disables first and prev, and a page equal to the total disables next; e.g. page 3 of 3
	 * leaves only first and prev active.
	 */
	void updatePagination(){
		mPaginationView.setPage(mAdapter.mPageNum);
		mPaginationView.setTotalPages(mAdapter.mTotalPages);
		mPaginationView.updateText();
		
		if(mAdapter.mPageNum <= 1){			
			mPaginationView.disableGotoPrev();
			mPaginationView.disableGotoFirst();
		}else{
			mPaginationView.enableGotoPrev();
			mPaginationView.enableGotoFirst();
		}
		if(mAdapter.mPageNum == mAdapter.mTotalPages){
			mPaginationView.disableGotoNext();			
		}else{
			mPaginationView.enableGotoNext();
		}
	}
	
	/**
	 * Inherited handling runs first, and null views or tags are ignored. Branches are tried in
	 * order, so row tags, my-rank and pagination tags are checked before the tab texts.
	 */
	@Override
	public void onClick(View v){
		super.onClick(v);
		if(v == null){
			return;
		}		
		Object tag = v.getTag();
		if(tag == null){
			return;
		}
        if(tag.toString().contains("RANKING_ENTRY_")){
        	String name = tag.toString();
        	// "RANKING_ENTRY_" is 14 characters long, so the rest is the row index; e.g.
        	// "RANKING_ENTRY_22" gives 22, whose result supplies user_id.
        	String numS = name.substring(14);
        	int theIndex = Integer.parseInt(numS);
        	HashMap<String, Object> r = mAdapter.mResults.get(theIndex);        	
        	HashMap<String,Object> dict = new HashMap<String,Object>();        	
            dict.put("new_intent", PlayerDetailsActivity.class);        
            dict.put("target_uid", r.get("user_id"));        
            // Unlike the rankings requests, this one targets the activity. It asks "maps/user" for
            // the chosen user and carries PlayerDetailsActivity under "new_intent".
            Connection c = new Connection(this, "base_server", "maps/user", dict);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
        	
        } else if("RANKING_MY_RANK".equals(tag)) {
        	// If the player's rank is on the loaded page, it scrolls now. Otherwise it requests
        	// rankings with page_num 0 and sets mScrollToMyRank, so that a later requestAction
        	// finishes the scroll.
        	if((mAdapter.mFirstVisibleRank <= mAdapter.mRank) && (mAdapter.mRank <= mAdapter.mLastVisibleRank)){
        		scrollToMyRank();
        	}else{				
				HashMap<String,Object> dict = new HashMap<String,Object>();
	            dict.put("page_num", 0);
	            dict.put("lb_type", mGlobal?"global":"continent");
	            dict.put("lb_class", mPlayer?"user":"guild");
	            dict.put("lb_info", getScoreType());
	            mScrollToMyRank = true;
	            Connection c = new Connection(mAdapter,"base_server","rankings/show",dict);
	            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
        	}
        	
        } else if("PAGINATION_GOTO_LAST".equals(tag)) {
        	// Requests the page numbered mTotalPages with the current filter.
        	HashMap<String, Object> dict = new HashMap<String, Object>();        	
            dict.put("page_num", mAdapter.mTotalPages);
            dict.put("lb_type", mGlobal?"global":"continent");
            dict.put("lb_class", mPlayer?"user":"guild");
            dict.put("lb_info", getScoreType());
            Connection c = new Connection(mAdapter, "base_server", "rankings/show", dict);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);        	
        
        } else if("PAGINATION_GOTO_FIRST".equals(tag)) {
        	// The first page is requested as page 1.
        	HashMap<String, Object> dict = new HashMap<String, Object>();        	
            dict.put("page_num", 1);
            dict.put("lb_type", mGlobal?"global":"continent");
            dict.put("lb_class", mPlayer?"user":"guild");
            dict.put("lb_info", getScoreType());
            Connection c = new Connection(mAdapter, "base_server", "rankings/show", dict);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);        	
        } else if("PAGINATION_GOTO_PREV".equals(tag)) {
        	HashMap<String, Object> dict = new HashMap<String, Object>();        	
            // Prev and next are relative to the adapter's current page. updatePagination disables
            // prev on page 1 and next on the last page.
            dict.put("page_num", mAdapter.mPageNum - 1);
            dict.put("lb_type", mGlobal?"global":"continent");
            dict.put("lb_class", mPlayer?"user":"guild");
            dict.put("lb_info", getScoreType());
            Connection c = new Connection(mAdapter, "base_server", "rankings/show", dict);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);        	
        } else if("PAGINATION_GOTO_NEXT".equals(tag)) {
        	HashMap<String, Object> dict = new HashMap<String, Object>();        	
            dict.put("page_num", mAdapter.mPageNum + 1);
            dict.put("lb_type", mGlobal?"global":"continent");
            dict.put("lb_class", mPlayer?"user":"guild");
            dict.put("lb_info", getScoreType());
            Connection c = new Connection(mAdapter, "base_server", "rankings/show",dict);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
        } else if(mGlobalText.equals(tag)){        	
        	// Tapping the expanded tab collapses all three, and tapping any other tab expands only
        	// that one. In both cases the screen is rebuilt, so the option rows appear or
        	// disappear.
        	if(mExpandedGlobalTab){
        		mExpandedGlobalTab = false;
        		mExpandedPlayerTab = false;
        		mExpandedPointsTab = false;
        	}else{        		
        		mExpandedGlobalTab = true;
        		mExpandedPlayerTab = false;
        		mExpandedPointsTab = false;
        	}
        	doLayout();
        } else if(mPlayerText.equals(tag)){        	
        	if(mExpandedPlayerTab){
        		mExpandedGlobalTab = false;
        		mExpandedPlayerTab = false;
        		mExpandedPointsTab = false;
        	}else{        		
        		mExpandedGlobalTab = false;
        		mExpandedPlayerTab = true;
        		mExpandedPointsTab = false;
        	}
        	doLayout();        	
        } else if(mPointsText.equals(tag)){        	
        	if(mExpandedPointsTab){
        		mExpandedGlobalTab = false;
        		mExpandedPlayerTab = false;
        		mExpandedPointsTab = false;
        	}else{        		
        		mExpandedGlobalTab = false;
        		mExpandedPlayerTab = false;
        		mExpandedPointsTab = true;
        	}
        	doLayout();
        } 
	}
	
	/**
	 * Menu buttons have no action on this screen.
	 */
	@Override
	public void menuButtonAction(int tag) {
	}
	
}
