/*
 * Builds Android row layouts from a Queue for display inside a PMActivity. Each constructor stores
 * the activity and queue, then builds the whole LinearLayout once and exposes it through
 * getLayout(), so later queue changes are not shown. There are two layout styles. The plain list
 * has a header row, one frame per entry and a closing divider; the event list uses textured top,
 * body and bottom backgrounds. Both build their rows through getQueueCell, which adds optional
 * cancel, icon, speed-up and drill-down views and registers countdown tickers with the activity's
 * per-second timer; cancelTimers unregisters them.
 */
package com.brimevio.valor;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class QueueView {
	protected LinearLayout mll;
	protected PMActivity mContext;
	private Queue mQueue;
	/**
	 * Image name fetched through ImageManager for the speed-up button; used only when the plain
	 * list is built with linkFirst true.
	 */
	protected String mSpeedUpResource = "speed_up_img";
	/**
	 * Row height applied to every plain-list cell; a value of 0 or less means wrap content.
	 */
	private int maxHeight;
	/**
	 * Tickers this view registered with mPerSecondTimerTask, kept so cancelTimers can remove them;
	 * the list is created when the first ticker is added.
	 */
	private ArrayList<CountdownRunnable> timers;
	/**
	 * Holds the icon view of the most recently built cell that had an icon.
	 */
	protected ImageView mIcon;
	protected ImageView mDivider;
	
	public QueueView(PMActivity context, Queue queue, String name, String time) {
		mContext = context;
		mQueue = queue;
		
		mll = getQueueLayout(name, time);
	}

	public QueueView(PMActivity context, Queue queue, String name, String time, boolean linkAll) {
		mContext = context;
		mQueue = queue;
		
		mll = getQueueLayout(name, time, linkAll, false);
	}
	
	public QueueView(PMActivity context, Queue queue, String name, String time, boolean linkAll, boolean showSpeed) {
		mContext = context;
		mQueue = queue;
		
		mll = getQueueLayout(name, time, linkAll, showSpeed);
	}
	
	public QueueView(PMActivity context, Queue queue, String name, String time, boolean linkAll, boolean eventlist, String linkName) {
		mContext = context;
		mQueue = queue;
		
		mll = getQueueLayout(name, time, linkAll, eventlist, linkName);
	}
	
	public QueueView(PMActivity context, Queue queue, boolean includeArrow) {
		mContext = context;
		mQueue = queue;
		
		mll = getQueueLayout(includeArrow);
	}
	
	protected LinearLayout getLayout() {
		return mll;
	}
	
	/**
	 * Uses fixed heading texts and passes the flag on as linkFirst, which decides whether the
	 * first row gets the speed-up image; linkAll is false here.
	 */
	private LinearLayout getQueueLayout(boolean linkAll) {
		return getQueueLayout("Assignment", "Time Left", false, linkAll);
	}
	
	private LinearLayout getQueueLayout(String name, String time) {
		return getQueueLayout(name, time, false, false);
	}
	
	/**
	 * When eventlist is false, this hands off to the plain list with linkFirst false. Otherwise
	 * the optional header row gets the top background and each entry the body background. The last
	 * cell added is then switched to the bottom background, and an empty queue gets a single row
	 * showing linkName.
	 */
	private LinearLayout getQueueLayout(String firstItem, String timeLeft, boolean linkAll, boolean eventlist, String linkName) {
		if (eventlist) {
			int paddingWidth = (int)(4 * CompatibilityTester.compatibilityRatio);
			int padding = paddingWidth;
			
			LinearLayout ll = new LinearLayout(mContext);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout cell = null;
			if (firstItem != null && timeLeft != null) {
				cell = getQueueCell(new QueueEntry(firstItem, timeLeft), false, true, true, false, null);
				cell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_top_textured_expand_bg"));
				ll.addView(cell);
			}
			
			if (mQueue.size() == 0) {
				cell = getQueueCell(new QueueEntry(linkName), false, true, true, false, null);
				ll.addView(cell);
			}
			
			for (int ii = 0; ii < mQueue.size(); ii++) {
				// Tickers run on the first entry, or on every entry when linkAll is set. eventCell
				// and eventlist are both true, so the text is black and each timed or labelled row
				// gets a drill-down arrow.
				cell = getQueueCell(mQueue.get(ii), linkAll || ii == 0, false, true, true, null);
				padding = paddingWidth;
				cell.setPadding(padding, 0, padding, padding);
				cell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_body_textured_bg"));
				ll.addView(cell);
			} 
			
			cell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_bot_textured_bg"));
			
			return ll;
		} else {
			return getQueueLayout(firstItem, timeLeft, linkAll, false);
		}
	}
	
	/**
	 * A positive resource id is resolved to a drawable; 0 or below means no speed-up image.
	 */
	private LinearLayout getQueueCell(QueueEntry queueEntry, boolean withTicker, boolean doFirst, int imageid) {
		Drawable d = null;
		if (imageid > 0) {
			d = mContext.getResources().getDrawable(imageid);
		}
		return getQueueCell(queueEntry, withTicker, doFirst, false, false, d);
	}
	
	private LinearLayout getQueueCell(QueueEntry queueEntry, boolean withTicker, boolean doFirst, Drawable d) {
		return getQueueCell(queueEntry, withTicker, doFirst, false, false, d);
	}

	/**
	 * Plain list: a header row built from the two strings, added only when the queue has entries.
	 * Each entry then goes in its own FrameLayout so a tutorial arrow can overlay the first row,
	 * and a divider closes the list.
	 */
	private LinearLayout getQueueLayout(String firstItem, String seconditem, boolean linkAll, boolean linkFirst) {
		LinearLayout ll = new LinearLayout(mContext);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		Drawable d = null;;
		if (linkFirst) {
			d = ImageManager.getImageDrawable(mContext, mSpeedUpResource);
		}
		TutorialArrow tutArrow = null;
		// During tutorial step 3 the row height comes from the rotated arrow. Otherwise it is the
		// speed-up image height plus 16 scaled pixels: a 40px image with ratio 1.5 gives 40 + 24 =
		// 64. With neither, maxHeight keeps its current value, 0 on a first build, which selects
		// WRAP_CONTENT.
		if (!Tutorial.isComplete() && Tutorial.getCurrentStep() == 3) {
			/* show the switch item arrow */
			tutArrow = new TutorialArrow(mContext);
			tutArrow.rotateArrow(270);
			maxHeight = tutArrow.getDrawable().getIntrinsicHeight();
		} else {
			if (d != null) {
				maxHeight = (int)(d.getIntrinsicHeight() + 16 * CompatibilityTester.compatibilityRatio);
			}
		}
		
		/* Layout params are generated here and reused for every cell */
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, maxHeight <= 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : maxHeight);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		LinearLayout cell;
		if (mQueue.size() > 0) {
			cell = getQueueCell(new QueueEntry(
					firstItem,			/* categoryName */
					seconditem),			/* categoryTime */
					false, true, 0);
			cell.setLayoutParams(params);
			ll.addView(cell);
		}
		
		for (int ii = 0; ii < mQueue.size(); ii++) {
			FrameLayout frame = new FrameLayout(mContext);
			frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Only the first entry receives the speed-up drawable; the header row passes imageid
			// 0, so it never gets one.
			cell = getQueueCell(mQueue.get(ii), linkAll || ii == 0, false, ii == 0 ? d : null);
			cell.setLayoutParams(params);
			frame.addView(cell);
			
			// The arrow is overlaid only when the tutorial is on step 3 and the first row actually
			// shows the speed-up image.
			if (ii == 0 && d != null && tutArrow != null) {
				FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				tutArrow.setLayoutParams(arrowParams);
				frame.addView(tutArrow);
				tutArrow.prepAnimation();
			}
			
			ll.addView(frame);
		}
		
		mDivider = new ImageView(mContext);
		mDivider.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "base_div"));
		mDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(mDivider);
		
		return ll;
	}
	
	/**
	 * Children are added in a fixed order: cancel button, icon, text (weight 1, so it takes the
	 * spare width), speed-up image, time or right text, then the drill-down arrow. Header rows
	 * pass doFirst true, which sets shouldDrawTop false.
	 */
	private LinearLayout getQueueCell(QueueEntry queueEntry, boolean withTicker, boolean doFirst,
			boolean eventCell, boolean eventlist, Drawable d) {
		
		LinearCellView ll = new LinearCellView(mContext);
		ll.shouldDrawTop = !doFirst;
		
		LinearLayout.LayoutParams llparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		doShowCancelButton(queueEntry, eventCell, ll);
		doShowIcon(queueEntry, ll);
		
		Typeface trebuchetFont = ValorTypeface.getTrebuchet();
		
		LinearLayout.LayoutParams lleft;
		int padding = (int)(CompatibilityTester.compatibilityRatio * 4.0F);

		/* Layout all the event objects first */
		TextView event = new TextView(mContext);
		lleft = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		// When a cancel button sits to its left, the text drops its own left padding.
		event.setPadding(queueEntry.showCancelButton ? 0 : padding, padding, padding, padding);
		lleft.gravity = Gravity.CENTER;
		event.setLayoutParams(lleft);
		event.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		event.setText(queueEntry.mText);
		event.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		event.setTextColor(eventCell ? 0xFF000000 : mContext.getResources().getColor(R.color.newScrollColor));
		event.setTypeface(trebuchetFont);
		ll.addView(event);
		
		doSpeedUpResource(queueEntry, d, ll);

		/* The time or right text goes after the speed up image */
		TextView timeLeftView = new TextView(mContext);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.CENTER_VERTICAL;
		timeLeftView.setTextColor(eventCell ? 0xFF000000 : mContext.getResources().getColor(R.color.newScrollColor));
		timeLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
		timeLeftView.setTypeface(trebuchetFont);
		timeLeftView.setGravity(Gravity.RIGHT);
		
		// There are three cases. An end time gives a countdown, right text gives a label, and
		// neither gives centred text with an early return that adds no time view and no arrow.
		if (queueEntry.mEndTime != null) {
			timeLeftView.setPadding(padding, padding, padding, padding);
			timeLeftView.setLayoutParams(lParams);
			long timeLeftDelta = PMTime.timeDelta;
			Date end = queueEntry.mEndTime;
			Date today = new Date();
			int speedUpDelta = queueEntry.getSpeedUpTime();
			// Remaining milliseconds are the end time, minus now, minus PMTime.timeDelta, minus
			// the speed-up seconds times 1000. For example, an end 10 minutes ahead with timeDelta
			// 0 and speed-up 60 gives 600000 - 60000 = 540000.
			long timeDelta = end.getTime() - today.getTime() - timeLeftDelta - speedUpDelta * 1000;
			
			timeLeftView.setText(PMTime.digitalFromTime(timeDelta));
			if (withTicker) {
				if (timers == null)
					timers = new ArrayList<CountdownRunnable>();
				// Each tick redraws the text from mMillisecondsLeft. On finish the ticker shows
				// zeros, unregisters itself and asks the activity to refresh with spin set to "1".
				CountdownRunnable ticker = new CountdownRunnable(mContext, timeDelta) {
					@Override
					public void onTick() {
						super.onTick();
						timeLeftView.setText(PMTime.digitalFromTime(mMillisecondsLeft));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						timeLeftView.setText("00:00:00");
						HashMap<String, Object> extras = new HashMap<String, Object>();
						extras.put("spin", "1");
						mContext.mPerSecondTimerTask.removeTicker(this);
						mContext.refreshAction(extras);
					}
				};
			    mContext.mPerSecondTimerTask.addTicker(ticker);
			    // Kept in timers so cancelTimers can unregister the ticker before it finishes.
			    timers.add(ticker);
			}
			
			if (eventCell) llparams.setMargins(padding, 0, padding, 0);
			
		/* Otherwise, layout the right text, and resize the left */
		} else if (queueEntry.mRightText != null) {
			timeLeftView.setText(queueEntry.mRightText);
			timeLeftView.setPadding(eventCell ? padding * 2 : padding, padding, eventCell ? padding * 2 : padding, padding);
			timeLeftView.setLayoutParams(lParams);
			// Reapplies the weighted params so the text keeps the spare width to the left of the
			// label.
			event.setLayoutParams(lleft);
		}
		else
		{
			LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			centerParams.setMargins(padding, padding, padding, padding);
			centerParams.gravity = Gravity.CENTER;
			event.setLayoutParams(centerParams);
			event.setGravity(Gravity.CENTER);
			if (eventCell) llparams.setMargins(padding, 0, padding, 0);
			ll.setLayoutParams(llparams);
			
			return ll;
		}
		ll.setLayoutParams(llparams);
		
		ll.addView(timeLeftView);
	
		/* And lastly, put the drill-down arrow on the far right */
		if (eventlist || queueEntry.clickable) {
			ImageView arrow = new ImageView(mContext);
			LinearLayout.LayoutParams arrow_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrow_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			arrow.setLayoutParams(arrow_params);
			arrow.setImageDrawable(ImageManager.getImageDrawable(mContext, eventCell ? "black_arrow_img" : "tan_arrow_img"));
			arrow.setPadding(padding, 0, padding, 0);
			ll.addView(arrow);
			
			ll.setOnClickListener(mContext);
			ll.setTag("queue_drill");
			ll.setTag(R.id.entryInfo, queueEntry);
		}
			
		return ll;
	}
	
	/**
	 * Unregisters every ticker this view created and empties the list; with no tickers it does
	 * nothing.
	 */
	public void cancelTimers()
	{
		if (timers != null)
		{
			for (CountdownRunnable r : timers)
				if (r != null) mContext.mPerSecondTimerTask.removeTicker(r);
			timers.clear();
		}
	}

	/**
	 * mIcon is used as a drawable resource id, where 0 or less means no icon. A weight of 0 keeps
	 * the icon at its own width.
	 */
	public void doShowIcon(QueueEntry queueEntry, LinearCellView ll) {
		if (queueEntry.mIcon > 0)
		{
			mIcon = new ImageView(mContext);
			mIcon.setImageResource(queueEntry.mIcon);
			mIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0));
			mIcon.setScaleType(ScaleType.CENTER);
			ll.addView(mIcon);
		}
	}

	/**
	 * The button is tagged "cancel_button", with the entry's queueID under R.id.assignmentID, so
	 * the click delivered to the activity identifies the entry.
	 */
	public void doShowCancelButton(QueueEntry queueEntry, boolean eventCell,
			LinearCellView ll) {
		if (queueEntry.showCancelButton) {
			ImageButton cancel = new ImageButton(mContext);
			cancel.setOnClickListener(mContext);
			cancel.setTag("cancel_button");
			cancel.setTag(R.id.assignmentID, queueEntry.queueID);
			cancel.setImageDrawable(ImageManager.getButtonDrawable(mContext, eventCell ? "black_cancel_btn" : "cancel_x_light"));
			cancel.setBackgroundDrawable(null);
			int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
			cancel.setPadding(padding, padding * 2, padding, padding * 2);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.CENTER;
			cancel.setLayoutParams(lParams);
			ll.addView(cancel);
		}
	}

	/**
	 * Adds a clickable image only when a drawable is passed, which in the plain list means the
	 * first entry with linkFirst set. The image is tagged "speed_up" with the entry's id and its
	 * speed-up seconds.
	 */
	public void doSpeedUpResource(QueueEntry queueEntry, Drawable d,
			LinearCellView ll) {
		int speedUpDelta = queueEntry.getSpeedUpTime();
		if (d != null) {
			ImageView speedUpImage = new ImageView(mContext);
			speedUpImage.setBackgroundDrawable(d);
			speedUpImage.setOnClickListener(mContext);
			speedUpImage.setTag("speed_up");
			speedUpImage.setTag(R.id.assignmentID, queueEntry.queueID);
			speedUpImage.setTag(R.id.speedUpTime, speedUpDelta);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			speedUpImage.setLayoutParams(lParams);
			ll.addView(speedUpImage);
		}
	}

}
