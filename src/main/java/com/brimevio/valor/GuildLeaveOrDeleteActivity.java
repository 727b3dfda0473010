/*
 * Confirmation screen that either leaves the user's guild or deletes it, depending on the
 * adapter's isDelete flag. doLayout words the title, prompt and red button for that mode, and the
 * button calls leaveGuild, which posts "g/destroy" or "g/leave" with the guild id through
 * GuildLeaveAdapter. After sending, the activity sets result LEFT and marks itself finished; the
 * actual finish happens on the next onResume. Leaving is blocked with a dialog when the user is
 * the guild's only admin.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildLeaveOrDeleteActivity extends PMActivity {
	
	private GuildLeaveAdapter mAdapter;
	/**
	 * Set by leaveGuild once a request is sent; onResume checks it so the screen closes on the
	 * next resume, not at once.
	 */
	private boolean mFinished = false;
	
	/**
	 * Result code set after a leave or delete request is sent.
	 */
	protected static final int LEFT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mStartingIntro) return;
		
		mAdapter = new GuildLeaveAdapter(this, getIntent().getExtras());
		pmAdapter = mAdapter;
		
		// Layout is built here, after the adapter exists, because doLayout reads the adapter's
		// name and mode.
		doLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) return;
			
		if (mFinished) {
			// Cleared before finish so a repeated resume does not finish again.
			mFinished = false;
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate(mAdapter.isDelete() ? "Delete Guild" : "Leave Guild"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		ImageView img = new ImageView(this);
		img.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(img);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		LinearLayout ll = new LinearLayout(this);
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(pad, pad, pad, pad);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp);
		
		TextView mainText = new TextView(this);
		mainText.setTextColor(getResources().getColor(R.color.newScrollColor));
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mainText.setGravity(Gravity.CENTER);
		mainText.setTypeface(ValorTypeface.getTrebuchet());
		// The guild name is inserted through %s in the translated template, so a translation needs
		// that placeholder for the name to appear.
		if(mAdapter.isDelete())
			mainText.setText(String.format(Translator.translate("Are you sure you want to delete %s?"), mAdapter.getName()));
		else
			mainText.setText(String.format(Translator.translate("Are you sure you want to leave %s?"), mAdapter.getName()));
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.topMargin = pad*2;
		lp.bottomMargin = pad;
		mainText.setLayoutParams(lp);
		ll.addView(mainText);
		
		Button button = new Button(this);
		button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_red_btn"));
		if(mAdapter.isDelete())
			button.setText(Translator.translate("Delete Guild"));
		else
			button.setText(Translator.translate("Leave Guild"));
		button.setTypeface(ValorTypeface.getTrajan());
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		button.setShadowLayer(0.1f, 0, 1, Color.argb(77,255,255,255));
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = pad;
		lp.bottomMargin = pad;
		lp.gravity = Gravity.CENTER;
		button.setLayoutParams(lp);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveGuild(mAdapter.getId(), mAdapter.isAdmin());
			}
		});
		ll.addView(button);
		
		TextView note = new TextView(this);
		note.setText(Translator.translate("(Note: This action is not reversible)"));
		note.setTextColor(Color.RED);
		note.setTypeface(ValorTypeface.getTrebuchet());
		note.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		note.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.topMargin = pad;
		note.setLayoutParams(lp);
		ll.addView(note);
		
		mCellLayout = ll;
		setLayout();
	}
	
	private void leaveGuild(String id, boolean admin) {
		onClick(null);
		Connection leaveGuild;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		// Delete skips the last-admin check below and goes straight to "g/destroy".
		if(mAdapter.isDelete())
			leaveGuild = new Connection(mAdapter, "base_server", "g/destroy", params);
		else {
			// Example: if the user is the sole admin, getNumberOfAdmins() is 1 and isAdmin() is
			// true, so the dialog shows and nothing is sent or finished. With a second admin the
			// count is 2 and the leave goes through.
			if(delegate.getUser_2().getGuildModel().getNumberOfAdmins() <= 1 && delegate.getUser_2().getGuildModel().isAdmin()) {
				Bundle data = new Bundle();
				data.putString("body", "Last admin can't leave guild");
				showDialog(1, data);
				return;
			}
				
			leaveGuild = new Connection(mAdapter, "base_server", "g/leave", params);
		}
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, leaveGuild);
		
		// Result and finish flag are set right after queueing, without waiting for the server's
		// reply.
		setResult(LEFT);
		mFinished = true;
	}
}
