/*
 * Builds a row of image buttons, one per ButtonData entry, each centred in a padded frame. A black
 * text label is laid over a button when its text is non-null. Each button carries its ButtonData
 * as its tag and reports clicks to the activity. Weight-1 spacers go between buttons but never
 * after the last, so spare width is shared evenly between them.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ButtonsCellView extends LinearCellView {
	public ButtonsCellView(PMActivity act, ArrayList<ButtonData> buttonData) {
		super(act);
		Typeface trebuchet = ValorTypeface.getTrebuchet();
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		for (int i = 0; i < buttonData.size(); ++i) {
			ButtonData datum = buttonData.get(i);
			FrameLayout holder = new FrameLayout(act);
			// Vertical padding is twice the horizontal. For example, a ratio of 1.5 gives pad 6,
			// so 6 pixels left and right and 12 top and bottom.
			holder.setPadding(pad, pad * 2, pad, pad * 2);
			holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ImageButton button = new ImageButton(act);
			FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			imageLayout.gravity = Gravity.CENTER;
			button.setLayoutParams(imageLayout);

			holder.addView(button);
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), datum.image));
			button.setOnClickListener(act);
			if (datum.text != null) {
				TextView text = new TextView(act);
				text.setText(datum.text);
				text.setTypeface(trebuchet);
				text.setTextColor(Color.BLACK);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				text.setGravity(Gravity.CENTER);
				// The label reuses the button's centred params, so it sits on top of the button
				// image within the frame.
				text.setLayoutParams(imageLayout);
				holder.addView(text);
			}
			// The whole ButtonData is the tag, so the click listener can reach image, text and
			// action through the clicked view.
			button.setTag(datum);

			this.addView(holder);
			if (i + 1 != buttonData.size()) {
				View space = new View(act);
				space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				this.addView(space);
			}
		}
	}

	/**
	 * One button's image name, label text and action. The stream methods write and read the three
	 * strings in the same order: image, text, action.
	 */
	public static class ButtonData implements Serializable {
		private static final long serialVersionUID = 878268008431358886L;
		String image;
		String text;
		String action;

		protected void writeObject(ObjectOutputStream o) throws IOException {
			o.writeUTF(image);
			o.writeUTF(text);
			o.writeUTF(action);
		}

		protected void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
			image = o.readUTF();
			text = o.readUTF();
			action = o.readUTF();
		}
	}
}
