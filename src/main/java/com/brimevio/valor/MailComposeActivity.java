/*
 * Builds a mail compose screen and sends its fields to the server. onCreate reads an optional
 * "login" extra and creates the Adapter that also becomes pmAdapter. doLayout then builds a title
 * bar, three labeled input fields and a send button whose clicks come back to onClick. onClick
 * copies the three fields into a request map and queues a "r/send_mail" Connection that is given
 * mAdapter, so both onCreate and doLayout must have run before a send click arrives.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class MailComposeActivity extends PMActivity
{	
	/**
	 * Input fields created in doLayout and read in onClick; they stay null until doLayout has run.
	 */
	ValorEditText subject;
	ValorEditText bodyText;
	ValorEditText recipient;
	Adapter mAdapter;
	/**
	 * Recipient login passed in the launching Intent; it stays null when the extra is absent,
	 * which leaves the recipient field empty.
	 */
	String login = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When mStartingIntro is set, this returns before reading extras or creating the adapter,
		// so mAdapter and pmAdapter stay unset.
		if (mStartingIntro) return;
		
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("login")) {
				login = getIntent().getExtras().getString("login");
			}
		}
		
		mAdapter = new Adapter(this);
		// The adapter is seeded with the delegate's current data without refreshing any view, then
		// stored as pmAdapter for the base class.
		mAdapter.updateData(delegate.getDatalist(), false);
		pmAdapter = mAdapter;
		
	}
	
	protected void doLayout()
	{
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "Compose Mail", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// Padding scales with the device ratio and is truncated to whole pixels; a ratio of 1.5
		// gives 6 px on the sides of each container and 12 px above and below.
		final int CELL_PADDING = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		ImageView separator = new ImageView(this);
		separator.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(separator);
		
		final int TEXTFIELD_REGULAR_COLOR = getResources().getColor(R.color.newScrollColor);
				
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		//this will be used for the textfields.
		LinearLayout.LayoutParams paramsExpand = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		TextCell recipientCell = new TextCell(this);
		LinearCellView recipientContainer = new LinearCellView(this);
		recipient = new ValorEditText(this);
		recipientCell.setFocusableInTouchMode(true);
		recipientCell.setLeftText(Translator.translate("Recipient"));
		recipientCell.setTextColor(TEXTFIELD_REGULAR_COLOR);
		mCellLayout.addView(recipientCell);
		
		// The same paramsExpand instance is set on every container, every field and the send
		// button, so changing it changes all of them.
		recipientContainer.setLayoutParams(paramsExpand);
		recipientContainer.setPadding(CELL_PADDING, CELL_PADDING*2, CELL_PADDING, CELL_PADDING*2);
		// The recipient is prefilled only if login was already set at the moment doLayout runs.
		if (login != null) {
			recipient.setText(login);
		}
		recipient.setLayoutParams(paramsExpand);
		recipientContainer.addView(recipient);
		mCellLayout.addView(recipientContainer);
		
		TextCell subjCell = new TextCell(this);
		LinearCellView subjectContainer = new LinearCellView(this);
		subject = new ValorEditText(this);
		subjCell.setTextColor(TEXTFIELD_REGULAR_COLOR);
		subjCell.setLeftText(Translator.translate("Subject (1-50 characters long)"));
		mCellLayout.addView(subjCell);	
		
		subjectContainer.setLayoutParams(paramsExpand);
		subjectContainer.setPadding(CELL_PADDING, CELL_PADDING*2, CELL_PADDING, CELL_PADDING*2);
		subject.setLayoutParams(paramsExpand);
		subjectContainer.addView(subject);
		mCellLayout.addView(subjectContainer);
		
		final TextCell bodyCell = new TextCell(this);
		final LinearCellView bodyContainer = new LinearCellView(this);
		bodyText = new ValorEditText(this);
		
		bodyCell.setTextColor(TEXTFIELD_REGULAR_COLOR);
		bodyCell.setLeftText(Translator.translate("Body (900 Max.)"));
		bodyCell.setTypeface(ValorTypeface.getTrebuchet());
		
		// BBButtons gets a reference to bodyText but is placed inside the body label cell, not
		// inside the field's own container.
		bodyCell.addView(new BBButtons(this, bodyText));
		
		mCellLayout.addView(bodyCell);
		
		bodyContainer.setLayoutParams(paramsExpand);
		bodyContainer.setPadding(CELL_PADDING, CELL_PADDING*2, CELL_PADDING, CELL_PADDING*2);
		bodyText.setLayoutParams(paramsExpand);
		bodyText.setGravity(48/*Gravity.TOP*/);
		bodyText.setScroller(new Scroller(this));
		// Six lines tall with a Scroller and a vertical scrollbar, so a longer body scrolls inside
		// the field instead of making it taller.
		bodyText.setLines(6);
		bodyText.setVerticalScrollBarEnabled(true);		
		bodyContainer.addView(bodyText);
		mCellLayout.addView(bodyContainer);
		
		LinearCellView sendContainer = new LinearCellView(this);
		sendContainer.setPadding(0, CELL_PADDING, 0, CELL_PADDING);
		Button sendButton = new Button(this);
		sendButton.setLayoutParams(paramsExpand);
		sendButton.setText(Translator.translate("Send Mail"));
		// The activity itself is the listener, and onClick recognises this button by its "send"
		// tag.
		sendButton.setOnClickListener(this);
		sendButton.setTag("send");
		// Adds a faint white shadow one pixel below the text, at alpha 77 out of 255.
		sendButton.setShadowLayer(0.1f, 0.0f, 1.0f, Color.argb(77, 255, 255, 255));
		sendButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		sendButton.setTypeface(ValorTypeface.getTrajan());
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0f * CompatibilityTester.compatibilityRatio);
		sendContainer.addView(sendButton);
		sendContainer.shouldDrawBot = false;
		mCellLayout.addView(sendContainer);
		
		setLayout();
	}
	
	public void onClick(View view)
	{
		super.onClick(view);
		// The base class has already handled the click by this point, so a null view only skips
		// the send check.
		if (view == null) return;
		
		if ("send".equals(view.getTag())) {
			
			// The field text is sent unchanged; this method does not trim it or check the lengths
			// shown in the labels.
			HashMap<String, Object> rpc_mail = new HashMap<String, Object>();
			rpc_mail.put("recipient_name", recipient.getText().toString());
			rpc_mail.put("subject", subject.getText().toString());
			rpc_mail.put("body", bodyText.getText().toString());
			
			rpc_mail.put("close_on_success", 1);
			// The map and mAdapter go into one Connection, which is added and launched in a single
			// call at immediate priority.
			Connection c = new Connection(mAdapter, "base_server", "r/send_mail", rpc_mail);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}
	}
}
