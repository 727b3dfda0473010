package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the player choose the login other players see. The new login is posted to
 * api/update_login; on success the screen closes with RESULT_OK (the quest popup that opened it
 * then closes too), on an error the server's text is shown under the field, together with the
 * names it recommends instead. Whether a change is free is the server's decision.
 */
public class EditAliasActivity extends PMActivity {

	private Adapter mAdapter;
	private ValorEditText mLoginEditText;
	/** What was typed, kept across the relayout that follows each reply. */
	private String mTypedLogin;
	/** The server's error text for the last attempt, or null. */
	private String mErrorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves mAdapter unset.
		if (mStartingIntro) {
			return;
		}

		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		mAdapter.updateData(delegate.getDatalist(), false);
	}

	@Override
	protected void doLayout() {
		// The typed text survives the rebuild.
		if (mLoginEditText != null) {
			mTypedLogin = mLoginEditText.getText().toString();
		}

		super.doLayout();

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(this, Translator.translate("Set Login"), PMTime.timeDelta, false);
		mContentView.addView(mTitleBar);

		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);

		User user = delegate.getUser_2();

		LinearCellView layout = new LinearCellView(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.shouldDrawTop = false;
		layout.setPadding(0, pad, 0, pad);

		layout.addView(makeText(String.format("%s %s", Translator.translate("Current login:"), user.getLogin()), Color.BLACK));

		layout.addView(makeText(Translator.translate("Choose the name other players will see."), Color.BLACK));

		mLoginEditText = new ValorEditText(this);
		mLoginEditText.setSingleLine();
		mLoginEditText.setHint(user.getLogin());
		mLoginEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		if (mTypedLogin != null) {
			mLoginEditText.setText(mTypedLogin);
		}
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editParams.setMargins(pad, pad, pad, pad);
		mLoginEditText.setLayoutParams(editParams);
		layout.addView(mLoginEditText);

		if (mErrorText != null) {
			layout.addView(makeText(mErrorText, Color.RED));
		}

		Button submit = new Button(this);
		submit.setText(Translator.translate("Set Login"));
		submit.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		submit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		submit.setTypeface(ValorTypeface.getTrajan());
		submit.setTag("set_login");
		submit.setOnClickListener(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonParams.setMargins(pad, pad, pad, pad);
		submit.setLayoutParams(buttonParams);
		layout.addView(submit);

		mCellLayout.addView(layout);

		setLayout();
	}

	private TextView makeText(String text, int color) {
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad, pad, pad);
		textView.setLayoutParams(params);
		textView.setTextColor(color);
		textView.setTypeface(ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		textView.setText(text);
		return textView;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null) {
			return;
		}

		if ("set_login".equals(view.getTag())) {
			mTypedLogin = mLoginEditText.getText().toString().trim();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_login", mTypedLogin);
			// A "Success" reply sets RESULT_OK and closes this screen once the spinner is gone.
			params.put("close_on_success", 1);
			Connection connection = new Connection(mAdapter, "base_server", "api/update_login", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestAction(HashMap<String, Object> result) {
		HashMap<String, Object> body = (HashMap<String, Object>) result.get("body");
		if (body != null && body.containsKey("new_login")) {
			if (result.get("Error") != null) {
				mErrorText = result.get("Error").toString();
				Object recommended = result.get("recommended_names");
				if (recommended instanceof ArrayList && !((ArrayList<Object>) recommended).isEmpty()) {
					StringBuilder names = new StringBuilder();
					for (Object name : (ArrayList<Object>) recommended) {
						names.append(names.length() == 0 ? "" : ", ").append(name);
					}
					mErrorText = String.format("%s\n%s %s", mErrorText, Translator.translate("Available:"), names);
				}
			} else if (result.get("Success") != null) {
				mErrorText = null;
				// Also when the reply carries no "user" map.
				delegate.getUser_2().setLogin(body.get("new_login").toString());
				delegate.getUser_2().setHasEditedLogin(true);
			}
		}

		super.requestAction(result);
	}
}
