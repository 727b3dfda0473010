/*
 * Builds the city overview screen in code: a production-rates strip, an optional
 * beginners'-protection countdown, two rows of tagged navigation buttons under a city hall button,
 * and two expandable troop-movement queue cells, all added to mCellLayout in doLayout. Data comes
 * through a CityOverviewAdapter created in onCreate and refilled from the delegate's data list on
 * every resume, while refreshAction sends a "village" request whose response goes to that adapter.
 * All buttons share one onClick that dispatches on the view's tag, either starting another
 * activity or sending a cancel request. onCreate, onResume and onPause each return early while
 * mStartingIntro is set.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

public class CityOverviewActivity extends PMActivity{

	private QueueView queueView;
	/**
	 * Both queue cells are created only in doLayout, so they may still be null when onPause runs,
	 * which is why onPause checks them.
	 */
	private QueueCell incomingCell;
	private QueueCell outgoingCell;
	/**
	 * Also stored in pmAdapter in onCreate, so this class and its superclass hold the same adapter
	 * instance.
	 */
	CityOverviewAdapter mAdapter;
	
	/**
	 * Counts down to the end of beginners' protection; it ticks only after doLayout registers it
	 * with mPerSecondTimerTask.
	 */
	CountdownRunnable beginnersProtectionTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the superclass has set mStartingIntro, no adapter is created here, and onResume and
		// onPause skip their own work so they never touch a null mAdapter.
		if(mStartingIntro)
			return;

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// A serialized map under the key "extra" is passed to delegate.connectionAction before
			// the adapter exists; onClick's "queue_drill" branch sends its map under the same key.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> nm = (HashMap<String, Object>)extras.getSerializable("extra");
			delegate.connectionAction(nm);
		}
		
		mAdapter = new CityOverviewAdapter(this);
		pmAdapter = mAdapter;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mStartingIntro)
			return;

        // Runs on every resume, so the adapter is refilled from the delegate even when the
        // activity comes back from a screen it started.
        mAdapter.updateData(delegate.getDatalist(), false);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if(mStartingIntro)
			return;

		// Queue views own timers that are cancelled here; a cell's mQueueView is only created when
		// that cell is opened, so it can be null even when the cell exists.
		if(queueView != null)
        {
			queueView.cancelTimers();
        }
		if(incomingCell != null && incomingCell.mQueueView != null)
			incomingCell.mQueueView.cancelTimers();
		if(outgoingCell != null && outgoingCell.mQueueView != null)
			outgoingCell.mQueueView.cancelTimers();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back presses skip the superclass handler and report the key as not handled here.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    	return false;
	    else
	    	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> nm)
	{
		// A null map is allowed; the countdown's onFinish calls refreshAction(null).
		if(nm == null)
			nm = new HashMap<String, Object>();
		// "spin" is added before the superclass call, so one map carrying it goes both to
		// super.refreshAction and to the village request.
		nm.put("spin", "1");
		super.refreshAction(nm);
		 // The response is handled by mAdapter; the request is queued at background priority
		 // rather than immediate.
		 Connection conn = new Connection(mAdapter, "base_server", "village", nm);
	     ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}

	@Override
	protected void doLayout()
	{
		super.doLayout();
		// Scaled to the device, and the int cast truncates: a ratio of 1.3 gives 5.2, so 5 px.
		final int padding = (int)(4*CompatibilityTester.compatibilityRatio);

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_main_bg"));
		
		LinearLayout productionRatesLayout = new LinearLayout(this);
		productionRatesLayout.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_resource_production_bg"));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		productionRatesLayout.setLayoutParams(lp);
		
		TextView title = new TextView(this);
		title.setPadding(padding, padding, padding, padding);
		title.setText(Translator.translate("Production Rates:"));
		title.setTextColor(0xFFFFFFFF);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		lp1.setMargins(padding, 0, padding, 0);
		lp1.gravity = Gravity.CENTER;
		title.setLayoutParams(lp1);
		// Sizes use raw pixels scaled by the same ratio, so text keeps its proportion to the
		// scaled padding.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10*CompatibilityTester.compatibilityRatio);
		title.setTypeface(ValorTypeface.getTrebuchet());
		productionRatesLayout.addView(title);

		// Each active subscription swaps in a boost icon and raises that resource's shown rate by
		// 25%.
		boolean clay = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay);
		boolean wood = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood);
		boolean ore = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre);
		ResourceLayout rates = new ResourceLayout(this, 3, padding);
		rates.setImages(new String[]{wood ? "wood_prod_boost_icon" : "wood_prod_icon",
				clay ? "clay_prod_boost_icon" : "clay_prod_icon",
				ore ? "ore_prod_boost_icon" : "ore_prod_icon" });

		// Read by index as wood, clay, ore, the same order used for the images and strings.
		float resourceRates[] = (float[]) delegate.getCityModel().getProperty("mResourceRates");
		// The cast truncates before any boost: a rate of 99.9 becomes 99.
		int woodProd = (int)(resourceRates[0]);
		int clayProd = (int)(resourceRates[1]);
		int oreProd = (int)(resourceRates[2]);

		// The compound assignment multiplies in double and narrows back to int: 99 * 1.25 =
		// 123.75, shown as 123.
		if(wood)
			woodProd *= 1.25;
		if(clay)
			clayProd *= 1.25;
		if(ore)
			oreProd *= 1.25;
		// Each label is the rate passed through TextFormatting.addCommaForThousands with "/hr"
		// appended.
		rates.setStrings(new String[]{String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(woodProd))),
				String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(clayProd))),
				String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(oreProd)))});
		// Weight 1 against the title's weight 0 lets the rates take all width left beside the
		// title.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		rates.setLayoutParams(lp);
		rates.setTextsSize(10);
		rates.setTextsColor(0xFFFFFFFF);
		productionRatesLayout.addView(rates);
		mCellLayout.addView(productionRatesLayout);
		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(divider);

		// The strip and its timer are only built when the city model's flag is true.
		boolean showBeginnersProtection = (Boolean)delegate.getCityModel().getProperty("mBeginnersProtection");
		if(showBeginnersProtection)
		{
			LinearLayout beginnersProtectionLayout = new LinearLayout(this);
			beginnersProtectionLayout.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_bg"));
			beginnersProtectionLayout.setPadding(padding, padding, padding, padding);
			beginnersProtectionLayout.setOrientation(LinearLayout.HORIZONTAL);
			beginnersProtectionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			ImageView icon = new ImageView(this);
			icon.setImageDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_img"));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			beginnersProtectionLayout.addView(icon);

			TextView text = new TextView(this);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			lp2.leftMargin = padding;
			text.setLayoutParams(lp2);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*CompatibilityTester.compatibilityRatio);
			text.setTextColor(Color.WHITE);
			text.setTypeface(ValorTypeface.getTrebuchet());
			text.setShadowLayer(.1f, 0f, -1f, Color.argb(77, 0, 0, 0));
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setText(Translator.translate("co_beginners_protection"));
			beginnersProtectionLayout.addView(text);

			// The end date comes from the city model as a server-format string parsed by PMTime.
			Date dateTo = PMTime.dateFromServer((String)delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));

			final TextView timeView = new TextView(this);
			lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			lp2.rightMargin = padding;
			timeView.setLayoutParams(lp2);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*CompatibilityTester.compatibilityRatio);
			timeView.setTextColor(Color.WHITE);
			timeView.setTypeface(ValorTypeface.getTrebuchet());
			timeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			beginnersProtectionLayout.addView(timeView);
			// The 1000L literal makes the multiplication long: 3 days = 259,200 s gives
			// 259,200,000 ms.
			long ms = PMTime.secondsLeft(dateTo)*1000L;
			timeView.setText(PMTime.daysAndDigitalFromTime(ms));

			// onTick redraws from the timer's own mMillisecondsLeft; onFinish shows zeros and
			// calls refreshAction(null) to request the village data again.
			beginnersProtectionTimer = new CountdownRunnable(this, ms) {
				@Override
				public void onTick() {
					super.onTick();
					timeView.setText(PMTime.daysAndDigitalFromTime(mMillisecondsLeft));
				}
				@Override
				public void onFinish() {
					super.onFinish();
					timeView.setText("00:00:00");
					CityOverviewActivity.this.refreshAction(null);
				}
			};
			mPerSecondTimerTask.addTicker(beginnersProtectionTimer);

			mCellLayout.addView(beginnersProtectionLayout);
		}		
		
		FrameLayout cityHall = new FrameLayout(this);
		cityHall.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_city_hall_full_btn"));
		// Tags drive the dispatch in onClick, so a tag change here needs the matching branch
		// there.
		cityHall.setTag("city_hall");
		LinearLayout.LayoutParams lp3 = new LinearLayout. LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp3.topMargin = (int)(4*CompatibilityTester.compatibilityRatio);
		cityHall.setLayoutParams(lp3);
		cityHall.setOnClickListener(this);
		
		// The arrow is added only while the tutorial is incomplete and on steps 1 to 3 inclusive.
		if(!Tutorial.isComplete())
		{
			int step = Tutorial.getCurrentStep();
			if (step >= 1 && step <= 3)
			{
				// Tutorial arrow pointing at the city hall button
				TutorialArrow tut = new TutorialArrow(this);
				tut.rotateArrow(270);
				FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp4.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
				// This margin is a fixed 10 px, not scaled by compatibilityRatio like the other
				// spacing.
				lp4.rightMargin = 10;
				tut.setLayoutParams(lp4);
				cityHall.addView(tut);
				// Called after the arrow is added to the city hall frame.
				tut.prepAnimation();
			}		
		}
		
		mCellLayout.addView(cityHall);
		
		// Each row holds three buttons of equal weight 1, so each takes a third of the width.
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		
		View recruit = new View(this);
		recruit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_recruit_small_btn"));
		recruit.setTag("recruit");
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		recruit.setLayoutParams(lp5);
		recruit.setOnClickListener(this);
		layout.addView(recruit);
		
		View research = new View(this);
		research.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_research_btn"));
		research.setTag("research");
		lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		research.setLayoutParams(lp5);
		research.setOnClickListener(this);
		layout.addView(research);
		
		View fortune = new View(this);
		fortune.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_fortune_small_btn"));
		fortune.setTag("fortune");
		lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		fortune.setLayoutParams(lp5);
		fortune.setOnClickListener(this);
		layout.addView(fortune);
		
		mCellLayout.addView(layout);
		
		// The variable is reused for the second row after the first row is added.
		layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		View rally = new View(this);
		rally.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_rally_point_small_btn"));
		rally.setTag("rally");
		lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		rally.setLayoutParams(lp5);
		rally.setOnClickListener(this);
		layout.addView(rally);
		
		View market = new View(this);
		market.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_market_small_btn"));
		market.setTag("market");
		lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		market.setLayoutParams(lp5);
		market.setOnClickListener(this);
		layout.addView(market);
		
		View academy = new View(this);
		academy.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_academy_small_btn"));
		academy.setTag("academy");
		lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		academy.setLayoutParams(lp5);
		academy.setOnClickListener(this);
		layout.addView(academy);

		mCellLayout.addView(layout);

		// getQueue(true) supplies incoming movements and getQueue(false) outgoing; the second text
		// is shown when a queue has no entries.
		incomingCell = new QueueCell(this, mAdapter.getQueue(true), Translator.translate("Incoming Troop Movements"), Translator.translate("no_incoming_movement"));
		mCellLayout.addView(incomingCell);

		outgoingCell = new QueueCell(this, mAdapter.getQueue(false), Translator.translate("Outgoing Troop Movements"), Translator.translate("no_outgoing_movement"));
		mCellLayout.addView(outgoingCell);

		// Called last, after every child has been added to mCellLayout.
		setLayout();
	}
	
	/**
	 * Expandable cell for one movement queue: the header shows the title and a count such as
	 * "(3)", and the detail QueueView is built anew each time the cell opens.
	 */
	private static class QueueCell extends ExpandableCell<Queue>
	{
		QueueView mQueueView;
		String mEmptyText;

		public QueueCell(Context context, Queue queue, String title, String emptyText)
		{
			super(context, queue);
			mEmptyText = emptyText;
			// Uses mData as set by the superclass constructor.
			String count = String.format("(%d)", mData.size());
			initLayout(title, count, false);
		}

		@Override
		protected void initLayout(String title, String value, boolean boldValue)
		{
			super.initLayout(title, value, boldValue);

			final int padding = (int)(4*CompatibilityTester.compatibilityRatio);
			setPadding(0, 0, 0, padding);

			shouldDrawBot = false;
			shouldDrawTop = false;

			// An empty Queue replaces null data, so later code always has a Queue to work with.
			if(mData == null)
				mData = new Queue();
			
			mArrow.setPadding(padding, 0, 0, 0);

			mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
			mCellHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*CompatibilityTester.compatibilityRatio);
			mCellHeaderText.setTextColor(Color.BLACK);
			mCellHeaderText.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
			mCellHeader.setPadding(padding, padding, padding, padding);
			SpannableString spanText = new SpannableString(title); 
			// The span covers the whole title, from 0 to its length, making it bold Trebuchet.
			spanText.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mCellHeaderText.setText(spanText);

			mLevelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*CompatibilityTester.compatibilityRatio);
			mLevelTV.setTextColor(Color.BLACK);
			mLevelTV.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));			
			mLevelTV.setPadding(padding, padding, padding, padding);
			spanText = new SpannableString(value); 
			spanText.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, value.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mLevelTV.setText(spanText);
		}

		@Override
		protected void openCellShowContents(Queue data)
		{
			// A new QueueView is built on every opening and kept in mQueueView so the activity's
			// onPause can cancel its timers.
			mQueueView = new QueueView((PMActivity)getContext(), data, null, null, false, true, mEmptyText);
			mCellDetails = mQueueView.getLayout();
			if(mQueueView.mIcon != null)
				mQueueView.mIcon.setVisibility(View.GONE);
				
			// The superclass call runs only after mCellDetails holds the new queue layout.
			super.openCellShowContents(data);
		}

		@Override
		protected void handleCellExpansion(String title, boolean numquestions)
		{
			super.handleCellExpansion(title, numquestions);
			// Runs after the superclass call, and picks the header background from mExpanded as it
			// stands then.
			if(mExpanded)
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_bg"));
			else
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
		}
	};

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if(v == null)
			return;
		// Tags that match no branch do nothing beyond the superclass onClick.
		Object tag = v.getTag();
		if("city_hall".equals(tag))
		{
			Intent i = new Intent(this, CityHallActivity.class);
			startActivity(i);
		}
		else if("recruit".equals(tag))
		{
			Intent i = new Intent(this, RecruitActivity.class);
			startActivity(i);
		}
		else if("fortune".equals(tag))
		{
			Intent i = new Intent(this, WheelOfFortuneActivity.class);
			startActivity(i);
		}
		else if("academy".equals(tag))
		{
			Intent i = new Intent(this, AcademyActivity.class);
			startActivity(i);
		}
		else if("rally".equals(tag))
		{
			Intent i = new Intent(this, RallyPointActivity.class);
			startActivity(i);
		}
		else if("cancel_button".equals(tag))
		{
			// The id comes from a second tag on the clicked view under R.id.assignmentID.
			HashMap<String, Object> nm = new HashMap<String, Object>();
			nm.put("assignment_id", v.getTag(R.id.assignmentID));
			Connection conn = new Connection(mAdapter, "base_server", "api/cancel_rally", nm);
			// Sent at immediate priority, with the response handled by mAdapter.
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
		else if("market".equals(tag))
		{
			Intent i = new Intent(this, MarketActivity.class);
			startActivity(i);
		}
		else if("research".equals(tag))
		{
			Intent i = new Intent(this, ForgeActivity.class);
			startActivity(i);
		}
		else if("queue_drill".equals(tag))
		{
			// A click without an entry or with null queueInfo is ignored.
			QueueEntry queueEntry = (QueueEntry)v.getTag(R.id.entryInfo);
			if(queueEntry != null)
			{
				HashMap<String, Object> data = queueEntry.queueInfo;
				if(data != null)
				{
					// These puts change the entry's own queueInfo map, so the keys stay on it for
					// later clicks; "cancel" is only added when showCancelButton is true.
					data.put("title", queueEntry.mText);
					if(queueEntry.showCancelButton)
						data.put("cancel", 1);
					data.put("queueID", queueEntry.queueID);

					Intent i = new Intent(this, AttackSupportDetailsActivity.class);
					// Sent under "extra", the same key onCreate here reads its map from.
					i.putExtra("extra", data);
					startActivity(i);
				}
			}
		}
	}
}
