package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

/**
 * A forum post: a header with sender and date, the message, then two bottom rows of which only one
 * is shown. These are the Reply row and the reply editor, and replying() swaps them.
 */
public class ForumPostCell extends LinearLayout {

	private static final int kLightBackground = Color.argb(255, 220, 205, 170);
	private static final int kReplyButtonId = 666;

	private View normalBottom;
	private View replyBottom;
	private ValorEditText mMessage;
	private String mReply = "";
	private GuildForumActivity mCtx;
	private String mCellId;
	private String mUserId;
	private TextView mReplyButton;
	
	public ForumPostCell(Context context, String from, String message, String date, String postId, String userId) {
		super(context);
		// The context must be a GuildForumActivity; any other context fails this cast.
		mCtx = (GuildForumActivity)context;
		mCellId = postId;
		mUserId = userId;
		// With a ratio of 1.5 this gives 6.
		int scaledPadding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		LinearLayout.LayoutParams myLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// There is no bottom margin, so stacked cells are separated only by each one's top margin.
		myLayout.setMargins(scaledPadding, scaledPadding, scaledPadding, 0);
		setOrientation(VERTICAL);
		setLayoutParams(myLayout);
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.argb(255, 149, 136, 110) ,Color.argb(255, 176, 161, 130)});
		top.setShape(GradientDrawable.RECTANGLE);
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the header's top corners are rounded. The bottom rows round the other two.
		top.setCornerRadii(new float[]{scaledPadding, scaledPadding, scaledPadding, scaledPadding, 0, 0,0,0});
		top.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		LinearLayout vLayout = new LinearLayout(context);
		vLayout.setBackgroundDrawable(top);
		LinearLayout.LayoutParams vlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		vLayout.setLayoutParams(vlLayout);
		vLayout.setOrientation(HORIZONTAL);
		
		TextView v = new TextView(context);
		v.setText(Translator.translate("From: ") + from);
		v.setTextColor(Color.BLACK);
		v.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCtx.drillToUser(mUserId);
				
			}
			
		});
		v.setTypeface(ValorTypeface.getTrebuchet());
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		vlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		vlLayout.setMargins(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
		vlLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		v.setLayoutParams(vlLayout);
		vLayout.addView(v);
		TextView dateView = new TextView(context);
		dateView.setText(date);
		dateView.setTextColor(Color.BLACK);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		dateView.setTypeface(ValorTypeface.getTrebuchet());
		vlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		vlLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		vlLayout.setMargins(0, 0, scaledPadding, 0);
		dateView.setLayoutParams(vlLayout);
		vLayout.addView(dateView);
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(ImageManager.getImageDrawable(context, "black_arrow_img"));
		vlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vlLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		vlLayout.setMargins(0, 0, scaledPadding, 0);
		imageView.setLayoutParams(vlLayout);
		vLayout.addView(imageView);
		addView(vLayout);
		
		LinearCellView hLayout = new LinearCellView(context);
		hLayout.setBackgroundColor(kLightBackground);
		LinearLayout.LayoutParams hlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		hLayout.setLayoutParams(hlLayout);
		hLayout.setOrientation(HORIZONTAL);
		
		TextView t = new TextView(context);
		Linkifier linkifier = new Linkifier(message);
		t.setText(linkifier.getRegexedText());
		t.setTextColor(Color.BLACK);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		hlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		hlLayout.setMargins(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
		t.setLayoutParams(hlLayout);
		hLayout.addView(t);
		linkifier.linkify(t);
		addView(hLayout);
		
		// Order matters: expandBottomCell sets replyBottom and mMessage, which the next line and
		// getReply need. The editor starts hidden so the Reply row shows.
		doLastRow();
		expandBottomCell();
		replyBottom.setVisibility(GONE);
	}

	public void replying(boolean bool) {
		if (bool)
		{
			replyBottom.setVisibility(VISIBLE);
			normalBottom.setVisibility(GONE);
		}
		else
		{
			replyBottom.setVisibility(GONE);
			normalBottom.setVisibility(VISIBLE);
		}
		
	}
	
	private void doLastRow()
	{
		LinearLayout hLayout = new LinearLayout(mCtx);
		int scaledPadding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.argb(255, 149, 136, 110) ,Color.argb(255, 176, 161, 130)});
		top.setShape(GradientDrawable.RECTANGLE);
		top.setCornerRadii(new float[]{0,0,0,0,scaledPadding, scaledPadding,scaledPadding,scaledPadding});
		top.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		hLayout.setBackgroundDrawable(top);
		
		LinearLayout.LayoutParams hlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		hLayout.setLayoutParams(hlLayout);
		hLayout.setOrientation(HORIZONTAL);
		
		mReplyButton = new TextView(mCtx);
		// Every cell's Reply button gets this same id, so the id alone does not tell cells apart.
		mReplyButton.setId(kReplyButtonId);
		mReplyButton.setText(Translator.translate("Reply"));
		mReplyButton.setTextColor(Color.BLACK);
		mReplyButton.setGravity(Gravity.CENTER);
		mReplyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mReplyButton.setTypeface(ValorTypeface.getTrebuchet());
		mReplyButton.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "green_btn"));
	
		hlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
		hlLayout.setMargins(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
		mReplyButton.setLayoutParams(hlLayout);

		hLayout.addView(mReplyButton);
		addView(hLayout);
		
		normalBottom = hLayout;
	}
	
	/**
	 * Until this is called, the Reply button has no click listener.
	 */
	protected void setUpReplyButtonListener(PMActivity l)
	{
		mReplyButton.setOnClickListener(l);
		mReplyButton.setTag("reply");
	}
	
	protected LinearLayout getLastRow()
	{
		return null;
	}
	
	/**
	 * The field's current text is stored and returned, so edits made after Enter are sent too.
	 */
	protected String getReply()
	{
		mReply = mMessage.getText().toString();
		return mReply;
	}
	
	protected String getCellId()
	{
		return mCellId;
	}
	
	private void expandBottomCell()
	{
		int scaledPadding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		LinearLayout vLayout = new LinearCellView(mCtx);
		LinearLayout.LayoutParams vlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		vLayout.setLayoutParams(vlLayout);
		vLayout.setOrientation(VERTICAL);
		
		LinearCellView v = new LinearCellView(mCtx);
		v.setBackgroundColor(kLightBackground);
		LinearLayout.LayoutParams vvLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		
		TextView t = new TextView(mCtx);
		t.setText("Reply");
		t.setTextColor(Color.BLACK);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		t.setTypeface(ValorTypeface.getTrebuchetBold());
		LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
		g.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		g.setMargins(scaledPadding, scaledPadding*2, scaledPadding, scaledPadding*2);
		t.setLayoutParams(g);
		v.addView(t);
		
		vLayout.addView(v);
		LinearCellView cbh = new LinearCellView(mCtx);
		cbh.setBackgroundColor(kLightBackground);
		cbh.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
		cbh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		cbh.setOrientation(LinearLayout.HORIZONTAL);
		
		mMessage = new ValorEditText(mCtx){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent e) {
				super.onKey(v, keyCode, e);
				// Only the key-down of Enter is consumed. Its key-up and every other key return
				// false after the default handling.
				if (e.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Enter stores the typed text as the reply if none is stored yet
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						ValorEditText thisEditText = (ValorEditText) v;
						String input = thisEditText.getText().toString();
						if (mReply.length() == 0)
						{
							mReply += input;
						}

						return true;
					}
				}
				return false;
			}
		};
		LinearLayout.LayoutParams llm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
		mMessage.setLayoutParams(llm);
		cbh.addView(mMessage);
		
		vLayout.addView(cbh);
		LinearCellView cb = new LinearCellView(mCtx);
		cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		cb.setOrientation(LinearLayout.HORIZONTAL);

		Button send = new Button(mCtx);
		send.setText(Translator.translate("Send"));
		send.setTypeface(ValorTypeface.getTrebuchet());
		// The activity is given this cell, whose getReply and getCellId expose the reply text and
		// the post id.
		send.setOnClickListener(mCtx.getSendClickListener(this));
		send.setPadding(0, scaledPadding/2, 0, 0);
		send.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "inbox_green_btn"));
		send.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		LinearLayout.LayoutParams buppLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
		buppLayout.setMargins(scaledPadding, scaledPadding, 0, scaledPadding);
		buppLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		send.setLayoutParams(buppLayout);
		cb.addView(send);

		
		// bl and br are empty weight-1 spacers. They split the free width equally, centring the
		// formatting buttons between Send and Cancel.
		LinearLayout bl = new LinearLayout(mCtx);
		bl.setGravity(Gravity.LEFT);
		bl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		cb.addView(bl);
		
		// BBButtons is given mMessage, so the editor must exist before this line.
		final BBButtons mPopup = new BBButtons(mCtx, mMessage);
		
		LinearLayout cbl = mPopup;
		cb.addView(cbl);
		
		LinearLayout br = new LinearLayout(mCtx);
		br.setGravity(Gravity.RIGHT);
		br.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		cb.addView(br);
		
	    Button cancel = new Button(mCtx);
		cancel.setText(Translator.translate("Cancel"));
		cancel.setTypeface(ValorTypeface.getTrebuchet());
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		cancel.setBackgroundDrawable(ImageManager.getButtonDrawable(mCtx, "inbox_brown_btn"));
		cancel.setPadding(0, scaledPadding/2, 0, 0);
		
		LinearLayout.LayoutParams glm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0);
		glm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		glm.setMargins(0, scaledPadding, scaledPadding, scaledPadding);
		cancel.setLayoutParams(glm);
		cancel.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v) {
				// The activity's click handler is called with a null view before the editor is
				// hidden and the Reply row is shown again.
				mCtx.onClick(null);
				replying(false);
			}
			
		});
		cb.addView(cancel);
		
		vLayout.addView(cb);
		
		GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.argb(255, 149, 136, 110) ,Color.argb(255, 176, 161, 130)});
		top.setShape(GradientDrawable.RECTANGLE);
		top.setCornerRadii(new float[]{0,0,0,0,scaledPadding, scaledPadding,scaledPadding,scaledPadding});
		top.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// This uses the same rounded bottom as the Reply row, since this area takes its place.
		vLayout.setBackgroundDrawable(top);
		
		addView(vLayout);
		replyBottom = vLayout;
	}
}
