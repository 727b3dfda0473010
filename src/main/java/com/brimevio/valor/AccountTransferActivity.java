package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Account transfer. The account is the "serial" every request sends (Settings "serial"). This
 * screen shows this device's serial, to be typed in on another device, and takes a serial from
 * another device: after a confirmation it is saved as this device's serial and the game starts
 * again from the intro, so everything is loaded for that account.
 */
public class AccountTransferActivity extends PMActivity {

	private static final String TRANSFER_TITLE = "Account Transfer";

	private Adapter mAdapter;
	private ValorEditText mSerialEditText;
	/** The serial waiting for the confirmation dialog. */
	private String mNewSerial;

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
		String typed = (mSerialEditText != null) ? mSerialEditText.getText().toString() : null;

		super.doLayout();

		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

		mTitleBar = new TitleBar(this, Translator.translate(TRANSFER_TITLE), PMTime.timeDelta, false);
		mContentView.addView(mTitleBar);

		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);

		// This device's code
		LinearCellView current = new LinearCellView(this);
		current.setOrientation(LinearLayout.VERTICAL);
		current.shouldDrawTop = false;
		current.setPadding(0, pad, 0, pad);
		current.addView(makeText(Translator.translate("To play this account on another device, enter this transfer code there:"), false));
		TextView serial = makeText(getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("serial", ""), true);
		serial.setTag("current_serial");
		serial.setTextIsSelectable(true);
		current.addView(serial);
		mCellLayout.addView(current);

		// Taking over another account
		LinearCellView other = new LinearCellView(this);
		other.setOrientation(LinearLayout.VERTICAL);
		other.setPadding(0, pad, 0, pad);
		other.addView(makeText(Translator.translate("To play the account of another device here, enter its transfer code:"), false));

		mSerialEditText = new ValorEditText(this);
		mSerialEditText.setSingleLine();
		mSerialEditText.setHint(Translator.translate("Transfer code"));
		mSerialEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		if (typed != null) {
			mSerialEditText.setText(typed);
		}
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editParams.setMargins(pad, pad, pad, pad);
		mSerialEditText.setLayoutParams(editParams);
		other.addView(mSerialEditText);

		Button transfer = new Button(this);
		transfer.setText(Translator.translate("Transfer"));
		transfer.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		transfer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		transfer.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		transfer.setTypeface(ValorTypeface.getTrajan());
		transfer.setTag("transfer");
		transfer.setOnClickListener(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		buttonParams.setMargins(pad, pad, pad, pad);
		transfer.setLayoutParams(buttonParams);
		other.addView(transfer);
		mCellLayout.addView(other);

		setLayout();
	}

	private TextView makeText(String text, boolean bold) {
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad, pad, pad);
		textView.setLayoutParams(params);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(bold ? ValorTypeface.getTrebuchetBold() : ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bold ? ValorFontSize.kSubHeader : ValorFontSize.kBodyText).size());
		textView.setText(text);
		return textView;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null) {
			return;
		}

		if ("transfer".equals(view.getTag())) {
			String code = mSerialEditText.getText().toString().trim();
			String current = getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("serial", "");
			// Nothing to take over: an empty field or this device's own code.
			if (code.length() == 0 || code.equals(current)) {
				return;
			}

			mNewSerial = code;
			Bundle args = new Bundle();
			args.putString("title", TRANSFER_TITLE);
			args.putString("image", "sad");
			args.putString("body", Translator.translate("This device will play the account of the entered code. Keep this device's code if you want to come back to its account. Continue?"));
			args.putString("button", Translator.translate("Yes"));
			showDialog(ValorDialog.CUSTOM, args);
		}
	}

	@Override
	public void dialogReceiver(Bundle args) {
		super.dialogReceiver(args);
		if (mDialogCancelled) {
			return;
		}

		if (TRANSFER_TITLE.equals(args.getString("title")) && mNewSerial != null) {
			takeOverAccount(mNewSerial);
		}
	}

	/**
	 * Saves the serial and starts the game again from the intro in a fresh task. The loaded data
	 * belongs to the old account, so it is dropped first.
	 */
	private void takeOverAccount(String newSerial) {
		SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
		editor.putString("serial", newSerial);
		// commit writes synchronously, so the intro's api/init already sends the new serial.
		editor.commit();

		delegate.onLeaveWorld();
		delegate.inWorld = false;
		delegate.lastWorld = "0";
		delegate.getDatalist().clear();

		Intent intent = new Intent(this, IntroActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
