/*
 * Builds the game's prompt dialog in code: a background image framing a title, an optional happy
 * or sad picture, body text and one button, with an X image in the top-left corner. Callers pass a
 * dialog id and an optional Bundle, and missing text is filled from per-id defaults before layout.
 * The button only dismisses the dialog, while the X also notifies the owning activity and marks
 * the dialog cancelled.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ValorDialog
{
	/**
	 * These ids choose the default texts in getBundle and are also written into the bundle as
	 * which_dialog.
	 */
	public static final int CANCEL_QUEUE_ENTRY = 0;
	public static final int ERROR = 1;
	public static final int CUSTOM = 2;
	public static final int QUEUE = 3;
	public static final int QUEUE_NO_EXTENDER = 4;

	private PMActivity mCtx;

	public ValorDialog(PMActivity ctx)
	{
		mCtx = ctx;
	}

	public Dialog getDialog(int dialogId, Bundle bundle)
	{

		// A null bundle becomes the default bundle, whose title "Hello" stops the per-id defaults
		// below from applying.
		if (bundle == null)
			bundle = getDefaultBundle();

		// With no title, every key of the id's defaults overwrites the caller's values. ERROR and
		// CUSTOM set no body, so a caller's body survives for them.
		if (bundle.getString("title") == null)
			bundle.putAll(getBundle(dialogId));

		// Written into the caller's bundle, which is changed in place.
		bundle.putInt("which_dialog", dialogId);

		// The padding unit scales with the device ratio and is truncated. For example, ratio 1.5
		// gives 6 px.
		int radius = (int)(4 * CompatibilityTester.compatibilityRatio);

		Drawable background = ImageManager.getImageDrawable(mCtx, "prompt_bg");

		final Dialog dialog = new Dialog(mCtx,R.style.ValorDialog);
		// The window is the background plus four units wide and two units tall. For example, a
		// 300x200 background with a 6 px unit gives 324x212.
		dialog.getWindow().setLayout(background.getIntrinsicWidth() + radius*4, background.getIntrinsicHeight() + radius*2);
		
		FrameLayout layout = new FrameLayout(mCtx);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

		LinearLayout content = new LinearLayout(mCtx);
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER;
		content.setLayoutParams(contentParams);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundDrawable(background);

		TextView tv = new TextView(mCtx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.setMargins(0, radius*5, 0, radius);
		tv.setLayoutParams(params);
		tv.setText(bundle.getString("title"));
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSubHeader.size());
		tv.setTypeface(ValorTypeface.getTrajan());
		content.addView(tv);

		Drawable img = null;
		// The "image" key must be set. "sad" or "happy" picks a picture, and any other value shows
		// none.
		if (bundle.getString("image").equals("sad"))
			img = ImageManager.getImageDrawable(mCtx, "sad_prompt_img");
		else if (bundle.getString("image").equals("happy"))
			img = ImageManager.getImageDrawable(mCtx, "happy_prompt_img");

		if(img != null)
		{
			ImageView imgView = new ImageView(mCtx);
			imgView.setBackgroundDrawable(img);
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			params.setMargins(0, 0, 0, radius);
			imgView.setLayoutParams(params);
			content.addView(imgView);
		}

		
		tv = new TextView(mCtx);
		tv.setHorizontallyScrolling(false);
		tv.setText(bundle.getString("body"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(ValorTypeface.getTrebuchet());
		tv.setGravity(Gravity.CENTER);
		// Weight 1 lets the body take the height left over after the title, picture and button.
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f);
		params.setMargins((int)(radius * 4.5), radius, (int)(radius * 4.5), radius);
		tv.setLayoutParams(params);
		content.addView(tv);

		Button b = new Button(mCtx);
		b.setTag("dialog");
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button only closes the dialog; it does not call back the activity.
				dialog.dismiss();
			}
		});
		b.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "error_btn"));
		b.setGravity(Gravity.CENTER);
		b.setText(bundle.getString("button"));
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		b.setShadowLayer(0.1f, 0, 1,Color.argb(77, 255, 255, 255));
		b.setTypeface(ValorTypeface.getTrajan());
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.bottomMargin = radius*5;
		b.setLayoutParams(params);
		content.addView(b);

		layout.addView(content);

		ImageView img_x = new ImageView(mCtx);
		img_x.setImageDrawable(ImageManager.getButtonDrawable(mCtx, "prompt_x_btn"));
		FrameLayout.LayoutParams im_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Added after the content, so the FrameLayout draws it on top of the background's corner.
		im_params.gravity = Gravity.TOP|Gravity.LEFT;
		img_x.setLayoutParams(im_params);
		img_x.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Closing with the X counts as a cancel for the owning activity
				mCtx.onClick(null);
				// Set after onClick(null) runs, so the activity's handler sees the flag's previous
				// value.
				mCtx.mDialogCancelled = true;
				dialog.dismiss();
			}
		});
		layout.addView(img_x);

		dialog.setContentView(layout);
		return dialog;
	}

	private Bundle getBundle(int dialogType)
	{
		Bundle b = new Bundle();

		switch (dialogType)
		{
		case CANCEL_QUEUE_ENTRY:
			b.putString("title", "CANCEL");
			b.putString("body", "Are you sure?");
			b.putString("image", "happy");
			b.putString("button", "Yes");
			break;

		case ERROR:
			b.putString("title", "ERROR");
			b.putString("image", "sad");
			b.putString("button", "OK");
			break;

		// Same texts as ERROR. Ids outside the listed constants get the placeholder texts in
		// default.
		case CUSTOM:
			b.putString("title", "ERROR");
			b.putString("image", "sad");
			b.putString("button", "OK");
			break;

		case QUEUE:
			b.putString("title", "Extend?");
			b.putString("image", "happy");
			b.putString("body", "You reached the max queue capacity.");
			b.putString("button", "Increase Queue");
			break;

		case QUEUE_NO_EXTENDER:
			b.putString("title", "Queue Full");
			b.putString("image", "happy");
			b.putString("body", "You reached the max queue capacity.");
			b.putString("button", "OK");
			break;
		default:
			b.putString("title", "I am your title");
			b.putString("body", "This is a very long body that will flow over the window space allowed.");
			b.putString("image", "happy");
			b.putString("button", "button");
			break;
		}

		return b;

	}

	private Bundle getDefaultBundle()
	{
		// Because this sets a title, getDialog skips the per-id defaults for a null bundle.
		Bundle b = new Bundle();
		b.putString("title", "Hello");
		b.putString("body", " ");
		b.putString("image", "happy");
		b.putString("button", "button");
		return b;
	}

}
