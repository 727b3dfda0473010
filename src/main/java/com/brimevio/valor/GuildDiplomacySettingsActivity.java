package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Lets the user pick one diplomacy type for the tag passed in the "tag" extra, then posts it to
 * g/add_diplomacy.
 */
public class GuildDiplomacySettingsActivity extends PMActivity {
	private String mGuildTag;
	private GuildDiplomacyAdapter mAdapter;
	private Drawable checkboxOnDrawable;
	private Drawable checkboxOffDrawable;
	private ImageView mRadio;
	/**
	 * -1 means no type is selected. Otherwise it holds ALLY, NAP or ENEMY.
	 */
	private int mSelected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mStartingIntro)
			return;
		Bundle extras = getIntent().getExtras();
		mGuildTag = extras.getString("tag");
		mAdapter = new GuildDiplomacyAdapter(this);
		// Loaded before doLayout because every option row uses these drawables.
		checkboxOnDrawable = ImageManager.getImageDrawable(this,
				"checkbox_on_btn");
		checkboxOffDrawable = ImageManager.getImageDrawable(this,
				"checkbox_off_btn");
		doLayout();
	}

	/**
	 * One titled checkbox row. All rows share mRadio and mSelected, so at most one is checked at a
	 * time.
	 */
	protected ViewGroup doBooleanOptionRow(String title, final int type) {
		LinearCellView outerLayout = new LinearCellView(this);

		outerLayout.setOrientation(LinearLayout.HORIZONTAL);
		outerLayout.setPadding(0, pad, 0, pad);
		LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		outerLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		outerLayout.setLayoutParams(outerLayoutParams);

		TextView opttitle = new TextView(this);

		opttitle.setText(title);
		opttitle.setTextColor(Color.BLACK);
		opttitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kBodyText.size());
		opttitle.setTypeface(ValorTypeface.getTrebuchet());
		opttitle.setPadding(pad, pad, pad, pad);

		LinearLayout.LayoutParams opttitleparms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		opttitle.setLayoutParams(opttitleparms);
		outerLayout.addView(opttitle);

		ImageView radio = new ImageView(this);
		radio.setImageDrawable(checkboxOffDrawable);
		radio.setPadding(pad, pad, pad, pad);
		radio.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams radioparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		radio.setLayoutParams(radioparams);
		radio.setOnClickListener(new OnClickListener() {
			private boolean clicked = false;

			public void onClick(View v) {
				if (!clicked) {
					ImageView radio = ((ImageView) v);
					radio.setImageDrawable(checkboxOnDrawable);
					// The previous box is clicked off first; its handler sets mSelected to -1 and
					// mRadio to null. The two lines after this reassign both, so this order must
					// stay.
					if (mRadio != null) {
						mRadio.performClick();
					}
					mRadio = radio;
					clicked = true;
					mSelected = type;
				} else {
					((ImageView) v).setImageDrawable(checkboxOffDrawable);
					mSelected = -1;
					mRadio = null;
					clicked = false;
				}
			}
		});
		// When doLayout rebuilds the rows, this restores the checked state. Any old mRadio is
		// released first, so mSelected ends up equal to type again.
		if (mSelected == type) {
			radio.performClick();
		}
		outerLayout.addView(radio);
		return outerLayout;
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"full_paper_bg"));
		mTitleBar = new TitleBar(this, Translator.translate("Diplomacy"),
				PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		ImageView divider = new ImageView(this);

		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"base_div"));
		mContentView.addView(divider);

		LinearLayout allies = (LinearLayout) doBooleanOptionRow(
				Translator.translate("Ally"),
				GuildDiplomacyActivity.ALLY);
		mCellLayout.addView(allies);
		LinearLayout NAP = (LinearLayout) doBooleanOptionRow(
				Translator.translate("NAP"),
				GuildDiplomacyActivity.NAP);
		mCellLayout.addView(NAP);
		LinearLayout enemy = (LinearLayout) doBooleanOptionRow(
				Translator.translate("Enemy"),
				GuildDiplomacyActivity.ENEMY);
		mCellLayout.addView(enemy);

		Button btnCreate = new Button(this);
		btnCreate.setText("Create");
		btnCreate.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSubHeader.size());
		btnCreate.setTypeface(ValorTypeface.getTrajan());
		btnCreate.setBackgroundDrawable(ImageManager.getButtonDrawable(this,
				"long_brown_btn"));
		btnCreate.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
		LinearLayout.LayoutParams btnLinearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		btnLinearParams.setMargins(0, pad, 0, pad);
		btnCreate.setLayoutParams(btnLinearParams);
		btnCreate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createDiplomacy();
			}

		});

		mCellLayout.addView(btnCreate);
		setLayout();
	}

	private void createDiplomacy() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		String type;
		// With no type selected, a dialog is shown and no request is sent.
		switch (mSelected) {
		case GuildDiplomacyActivity.ALLY:
			type = "a";
			break;
		case GuildDiplomacyActivity.NAP:
			type = "n";
			break;
		case GuildDiplomacyActivity.ENEMY:
			type = "e";
			break;
		default:
			Bundle args2 = new Bundle();
			args2.putString("body",
					Translator.translate("guild_diplomacy_no_type"));
			showDialog(1, args2);
			return;
		}
		args.put("type", type);
		args.put("tag", mGuildTag);
		args.put("close_on_success", "true");
		dialogSkipFixer = true;
		// Sent at immediate priority, while the overview refresh uses background priority.
		Connection connection = new Connection(mAdapter, "base_server",
				"g/add_diplomacy", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	public Dialog onCreateDialog(final int id, final Bundle bundle) {
		ValorDialog cd = new ValorDialog(this);
		Dialog dialog = cd.getDialog(id, bundle);
		// A dismiss that was not preceded by a cancel passes the bundle to dialogReceiver. Every
		// dismiss removes the dialog, so the next showDialog(id) builds a new one.
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!mDialogCancelled) {
					dialogReceiver(bundle);
				}
				removeDialog(id);
				mDialogCancelled = false;
			}
		});
		// Android calls cancel before dismiss. This flag makes that dismiss skip dialogReceiver,
		// and the flag is reset on every dismiss.
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mDialogCancelled = true;
			}
		});
		return dialog;
	}
}
