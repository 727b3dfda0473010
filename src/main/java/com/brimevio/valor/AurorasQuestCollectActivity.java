/*
 * Shows one Aurora quest, read from the launching intent's "quest" extra, as a popup: a title bar,
 * an Aurora picture, and a speech bubble holding the description, one tappable row per objective,
 * the awards and, for a finished quest, a collect button. onCreate stores the quest and installs
 * an Adapter as the activity's pmAdapter. doLayout builds the views from mQuest, so the quest must
 * already be set when it runs. onClick tells the two kinds of taps apart by the view tag: an
 * objective row opens QuestCollectActivity with that objective's details, and the collect button
 * sends a collect request whose Connection is given mAdapter.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class AurorasQuestCollectActivity extends PMActivity {	
	/**
	 * The quest on show, set once in onCreate from the intent extras.
	 */
	AurorasQuest mQuest;
	/**
	 * The same instance as pmAdapter, and also the one handed to the collect Connection.
	 */
	Adapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the intro is starting, the quest is not read and no adapter is set up.
		if (mStartingIntro) {
			return;
		}

		showTutorialOkay = false;
		Bundle instanceState = getIntent().getExtras();
		mQuest = (AurorasQuest) instanceState.getSerializable("quest");

		mAdapter = new Adapter(this);
		// The adapter is filled right away with the delegate's current data list.
		pmAdapter = mAdapter;
		pmAdapter.updateData(delegate.getDatalist(), false);
	}

	
	/**
	 * Builds one horizontal objective row: a check column, the name, which takes the remaining
	 * width through weight 1, and a black arrow. The row is tagged with the objective itself,
	 * which is how onClick recognises it.
	 */
	LinearCellView doObjectiveView(AurorasQuest.Objective objective) {
		LinearCellView objectiveLayout = new LinearCellView(this);
		objectiveLayout.setOnClickListener(this);
		objectiveLayout.setTag(objective);
		objectiveLayout.setPadding(5, 10, 15, 10);
		objectiveLayout.setOrientation(LinearLayout.HORIZONTAL);
		objectiveLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		BitmapDrawable checkDrawing = (BitmapDrawable) ImageManager.getImageDrawable(this, "quests_check_mark_img");

		// The check column is as wide as the check-mark image in both branches, so names line up
		// whether or not an objective is finished.
		LinearLayout.LayoutParams checkLayoutParams = new LinearLayout.LayoutParams(checkDrawing.getIntrinsicWidth(), LayoutParams.FILL_PARENT, 0);
		checkLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		checkLayoutParams.rightMargin = 20;

		if (objective.mFinished) {
			ImageView checkView = new ImageView(this);
			checkView.setImageDrawable(checkDrawing);

			objectiveLayout.addView(checkView);
			checkView.setLayoutParams(checkLayoutParams);
		}
		else {
			// An unfinished objective gets an empty View of the same width in place of the check
			// image.
			View checkView = new View(this);

			checkView.setLayoutParams(checkLayoutParams);


			objectiveLayout.addView(checkView);
		}
		
		TextView objectiveName = new TextView(this);
		objectiveName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		objectiveName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ,1.0f));
		objectiveName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size()); 
		objectiveName.setTypeface(ValorTypeface.getTrajan());
		objectiveName.setTextColor(Color.BLACK);
		objectiveName.setText(objective.mName);
		objectiveLayout.addView(objectiveName);

		ImageView arrow = new ImageView(this);
		LinearLayout.LayoutParams blackArrowViewLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);
		arrow.setScaleType(ImageView.ScaleType.CENTER);
		blackArrowViewLayoutParams.gravity = Gravity.CENTER;
		arrow.setLayoutParams(blackArrowViewLayoutParams);
		arrow.setImageDrawable(ImageManager.getImageDrawable(this, "black_arrow_img"));

		objectiveLayout.addView(arrow);

		return objectiveLayout;
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		// Fills mContentView from top to bottom: title bar, divider, then the quest frame, which
		// takes the remaining height through weight 1.
		mContentView.setBackgroundResource(R.drawable.quest_popup_bg);

		mTitleBar = new TitleBar(this, Translator.translate("quest_aurora"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		
		FrameLayout questDataFrame = new FrameLayout(this);
		LayoutParams frameParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		questDataFrame.setLayoutParams(frameParams);
		
		// The Aurora picture and the speech bubble share a FrameLayout, with the picture centred
		// vertically on the left and the bubble pinned to the bottom and drawn over it.
		ImageView auroraTabs = new ImageView(this);
		FrameLayout.LayoutParams tabTabsLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tabTabsLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		tabTabsLayout.setMargins(0, pad, 0, 0);
		auroraTabs.setLayoutParams(tabTabsLayout);
		auroraTabs.setImageDrawable(ImageManager.getImageDrawable(this, "share_aurora"));
		
		questDataFrame.addView(auroraTabs);
		
		LinearLayout speechBubbleLayout = new LinearLayout(this);
		speechBubbleLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams speechBubbleLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		speechBubbleLayoutParams.gravity = Gravity.BOTTOM;
		speechBubbleLayout.setLayoutParams(speechBubbleLayoutParams);
		
		ImageView speechBubbleTopView = new ImageView(this);
		speechBubbleTopView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "speech_top"));
		speechBubbleLayout.addView(speechBubbleTopView);

		LinearLayout contentViewGroup = new LinearLayout(this);
		contentViewGroup.setOrientation(LinearLayout.VERTICAL);
		contentViewGroup.setBackgroundDrawable(ImageManager.getImageDrawable(this, "speech_bottom"));

		TextView title = new TextView(this);
		title.setText("Aurora:");
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());

		title.setPadding(pad, -pad, pad, pad);
		title.setTypeface(ValorTypeface.getTrebuchetBold());
		
		contentViewGroup.addView(title);
		
		TextCell descriptionCell = new TextCell(this);
		descriptionCell.setLeftText(mQuest.mDescription);
		descriptionCell.setTextColor(Color.BLACK);
		descriptionCell.setPadding(pad, pad, pad, pad);
		descriptionCell.setTypeface(ValorTypeface.getTrebuchet());
		descriptionCell.shouldDrawTop = false;
		descriptionCell.setFontSize(ValorFontSize.kBodyText.mSize);
		contentViewGroup.addView(descriptionCell);
		
		LinearLayout logLayout = new LinearLayout(this);
		
		for (AurorasQuest.Objective objective : mQuest.mObjectives) {
			contentViewGroup.addView(doObjectiveView(objective));
		}

		contentViewGroup.addView(logLayout);

		// Award names and values are filled in the same keySet pass, so index i pairs each name
		// with its value. Each value's toString must parse as an int, or parseInt throws
		// NumberFormatException. A null map adds no reward layout.
		if (mQuest.mAwards != null) {
			int[] awardValues = new int[mQuest.mAwards.size()];
			String[] awardNames = new String[mQuest.mAwards.size()];
			
			int i = 0;
			for (String key : mQuest.mAwards.keySet()) {
				awardValues[i] = Integer.parseInt(mQuest.mAwards.get(key).toString());
				awardNames[i] = key;
				i++;
			}
			
			contentViewGroup.addView(new RewardLayout(this, awardNames, awardValues));
		}

		// Only a finished quest gets the collect button, and its tag string is the one onClick
		// matches.
		if (mQuest.mFinished) {
			Button collect = new Button(this);
				
			collect.setTag("AURORAS_QUEST_COLLECT_REWARD");
			collect.setText(Translator.translate("Collect Reward"));
			collect.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "popup_green_btn"));
			collect.setOnClickListener(this);
			collect.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			collect.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
			collect.setTypeface(ValorTypeface.getTrajan());
			collect.setPadding(0, pad, 0, pad);
			contentViewGroup.addView(collect);
		}
		
		guildChatSpacerViewGroup = contentViewGroup;
		speechBubbleLayout.addView(contentViewGroup);
		questDataFrame.addView(speechBubbleLayout);
	
		mContentView.addView(questDataFrame);

		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The base handler runs first for every tap.
		super.onClick(v);
		
		if(v == null) {
			return;
		}

		boolean isObjective = false;
		
		Object tag = v.getTag();
		// The tag's class must be exactly AurorasQuest.Objective, so a subclass instance would not
		// match.
		if ((tag != null) && tag.getClass().equals(AurorasQuest.Objective.class)) {
			isObjective = true;
		}
		
		if (isObjective) {
			AurorasQuest.Objective objective = (AurorasQuest.Objective) tag;

			Intent groupInfoIntent = new Intent(this, QuestCollectActivity.class);

			String[] keys = new String[objective.mAwardCondition.size()];
			int[] requirements = new int[objective.mAwardCondition.size()];

			int i = 0;
			for (String key : objective.mAwardCondition.keySet()) {
				keys[i] = key;
				requirements[i] = Integer.parseInt(objective.mAwardCondition.get(key).toString());

				i++;
			}

			// The objective's fields go into the intent as extras: its whole award-condition map
			// goes under "requirements" and mKey under "gotoReference".
			groupInfoIntent.putExtra("isDone", objective.mFinished);
			groupInfoIntent.putExtra("name", objective.mName);
			groupInfoIntent.putExtra("description", objective.mDescription);
			groupInfoIntent.putExtra("objective", objective.mObjectiveText);
			groupInfoIntent.putExtra("type", objective.mType);
			groupInfoIntent.putExtra("requirements", objective.mAwardCondition);
			groupInfoIntent.putExtra("gotoReference", objective.mKey);

			startActivity(groupInfoIntent);
		}
		else if ("AURORAS_QUEST_COLLECT_REWARD".equals(tag)) {
			HashMap<String,Object>args = new HashMap<String,Object>();
		    args.put("quest_type", mQuest.mType);
		    args.put("close_on_success", 1); // True value so the response will trigger closure.
		    
		    // Posts the quest type to "api/aurora_quest_collect" on "base_server", with mAdapter
		    // as the Connection's first argument, and queues it at immediate priority.
		    Connection conn = new Connection(mAdapter, "base_server", "api/aurora_quest_collect", args);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}

}
