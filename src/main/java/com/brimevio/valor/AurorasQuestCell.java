/*
 * Builds one list cell for the Aurora quest, sized from the "tutorial_bg" image scaled to the
 * screen width, with a character picture on the left and a text block on the right. When the quest
 * is null or marked not available, it shows a rest title and body and takes no clicks. Otherwise
 * it shows the level, one row per objective with a check mark for finished ones, and an arrow, and
 * sends taps on the text area to the hosting activity. Fixed pixel sizes are multiplied by
 * CompatibilityTester.compatibilityRatio, while the cell height and character size come from the
 * images.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class AurorasQuestCell extends LinearLayout {

	public AurorasQuestCell(PMActivity activity, AurorasQuest quest) {
		super(activity);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		Drawable background = ImageManager.getImageDrawable(activity, "tutorial_bg");
		int characterLeftMargin = (int) (12 * CompatibilityTester.compatibilityRatio);
		
		int backgroundHeight = background.getIntrinsicHeight();
		int backgroundWidth = background.getIntrinsicWidth();
		// Keeps the background's aspect ratio at full screen width, and multiplying before
		// dividing keeps integer precision: a 640x200 image on a 480-pixel-wide screen gives
		// 200*480/640 = 150.
		cellLayout.height = backgroundHeight * screenWidth / backgroundWidth;

		setLayoutParams(cellLayout);
		setBackgroundDrawable(background);

		LinearLayout questLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams questLayoutParams = 
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		// There is only a left margin, so the character image starts indented from the cell's left
		// edge.
		questLayoutParams.setMargins(characterLeftMargin, 0, 0, 0);
		questLayout.setLayoutParams(questLayoutParams);

		ImageView characterImage = new ImageView(activity);
		LinearLayout.LayoutParams characterImageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		characterImageParams.gravity = Gravity.CENTER;
		
		Drawable characterDrawable = ImageManager.getImageDrawable(activity, "happy_anim_0");
		characterImage.setImageDrawable(characterDrawable);
		// This is the same factor that sets the cell height, so the character scales with the
		// background: 480/640 gives 0.75, and a 100x120 frame becomes 75x90 after truncation to
		// int.
		float scale = (float) screenWidth / backgroundWidth;
		int characterHeight = characterDrawable.getIntrinsicHeight();
		characterImageParams.height = (int) (characterHeight * scale);

		int characterWidth = characterDrawable.getIntrinsicWidth();
		characterImageParams.width = (int) (characterWidth * scale);
		characterImage.setLayoutParams(characterImageParams);

		// The view is already at the scaled size, so CENTER_CROP fills it and crops only where
		// truncation has shifted the aspect ratio.
		characterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		questLayout.addView(characterImage);
		
		int userSpecificPadding = (int) (16 * CompatibilityTester.compatibilityRatio);
		
		FrameLayout questTypeLayout = new FrameLayout(activity);
		// Weight 1 lets this frame take all the width left after the character image.
		questTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
		questTypeLayout.setPadding(
				userSpecificPadding,
				userSpecificPadding, 
				userSpecificPadding, 
				userSpecificPadding);

		LinearLayout productLayout = new LinearLayout(activity);
		productLayout.setOrientation(LinearLayout.VERTICAL);
		productLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

		int textPadding = (int) (4 * CompatibilityTester.compatibilityRatio);

		TextView mainText = new TextView(activity);
		mainText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		mainText.setTextColor(Color.BLACK);
		// Half padding on the left and none at the bottom, so the title sits close to the lines
		// below it.
		mainText.setPadding(textPadding / 2, textPadding, textPadding, 0);
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		mainText.setTypeface(ValorTypeface.getTrajan());
		
		// A null quest is handled the same way as an unavailable one, so the else branch can
		// dereference quest freely.
		if (quest == null || quest.mQuestNotAvailable) {
			mainText.setText(Translator.translate("quest_aurora_rest_title"));

			TextView restText = new TextView(activity);
			LinearLayout.LayoutParams restTextLayout = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
			restTextLayout.setMargins(textPadding * 2, 0, textPadding * 2, textPadding);
			restText.setLayoutParams(restTextLayout);

			restText.setTypeface(ValorTypeface.getTrebuchet());
			restText.setTextColor(Color.BLACK);
			restText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

			restText.setText(Translator.translate("quest_aurora_rest_body"));

			productLayout.addView(restText);
		}
		else {
			// Only an active quest is clickable, and the tag identifies this cell to the
			// activity's shared click handler.
			questTypeLayout.setOnClickListener(activity);
			questTypeLayout.setTag("auroras_quest");

			ImageView arrow = new ImageView(activity);
			FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			arrow.setLayoutParams(arrowParams);
			arrow.setPadding(0, 0, textPadding, 0);

			// A finished quest gets the collect arrow instead of the plain black one.
			String drawableName = quest.mFinished ? "quest_collect_arrow_img" :
												"black_arrow_img";
			
			arrow.setImageDrawable(ImageManager.getImageDrawable(
					activity, drawableName));

			questTypeLayout.addView(arrow);

			String objString = Translator.translate("quest_aurora_level");
			// The translated string is used as a format pattern, with the quest level as its only
			// argument.
			mainText.setText(String.format(objString, quest.mLevel));

			// Objective rows are appended in list order, and each has weight 1 so they share the
			// vertical space.
			for (AurorasQuest.Objective objective : quest.mObjectives) {
				View objectiveLayout = getAurorasQuestObjectiveView(objective);
				objectiveLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
	
				productLayout.addView(objectiveLayout);
			}
		}

		// Inserted at index 0 after the other children are added, so the title is always the top
		// row, above the rest text or the objectives.
		productLayout.addView(mainText, 0);

		questTypeLayout.addView(productLayout);
		questLayout.addView(questTypeLayout);
		addView(questLayout);
	}

	/**
	 * Inflates the objective row layout and fills in its check mark and name. The check image is
	 * always set, and INVISIBLE rather than GONE hides it for unfinished objectives while keeping
	 * its space, so the names stay aligned.
	 */
	private View getAurorasQuestObjectiveView(AurorasQuest.Objective objective) {
		int userSpecificIndentPadding = (int) (4 * CompatibilityTester.compatibilityRatio);
		View objectiveValueLayout = 
			View.inflate(getContext(), R.layout.auroras_quest_a_objective, null);
		objectiveValueLayout.setPadding(0,
				userSpecificIndentPadding,
				0,
				userSpecificIndentPadding);
		ImageView greenCheck = (ImageView) objectiveValueLayout
			.findViewById(R.id.auroras_quest_a_objective_green_check);
		
		greenCheck.setImageDrawable(
				ImageManager.getImageDrawable(getContext(), "quests_check_mark_img"));
		if (!objective.mFinished) {
			greenCheck.setVisibility(View.INVISIBLE);
		}

		TextView questObjectiveName = (TextView) objectiveValueLayout
			.findViewById(R.id.auroras_quest_a_objective_text);

		questObjectiveName.setText(objective.mName);
		questObjectiveName.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		questObjectiveName.setTypeface(ValorTypeface.getTrajan());

		return objectiveValueLayout;
	}
}
