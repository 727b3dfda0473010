/*
 * Displays a mail thread that MailAdapter loads from the intent's "extra" map. Each message gets a
 * sender/date header, a body, and a row of Reply, Forward and Delete buttons. Below the messages
 * sit hidden compose areas: a recipient field for forwarding, and a BB-code button bar with a
 * five-line input for replying. Both areas share one Send/Cancel row. composeMode picks which
 * group updateViews shows. onClick switches modes, sends the message, or asks for delete
 * confirmation. dialogReceiver launches the delete request once it is confirmed, and requestAction
 * clears the pending state and sets the activity result after a delete.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MailActivity extends PMActivity {

	MailAdapter mAdapter;

	/**
	 * These are the view groups toggled by updateViews: the reply compose area, the forward
	 * compose area, and the per-message button rows that show when nothing is being composed.
	 * sendButton belongs to both compose groups.
	 */
	ArrayList<View> replyCells;
	ArrayList<View> forwardCells;
	ArrayList<View> noncomposeCells;

	private ValorEditText input;
	private ValorEditText forwardToEditText;
	ButtonsCellView sendButton;
	/**
	 * This is null while reading, and "reply" or "forward" while composing. It decides which group
	 * updateViews shows and which request Send builds.
	 */
	String composeMode = null;
	/**
	 * Set when a send starts. It is cleared in requestAction, or when the recipient check fails,
	 * so repeated Send taps launch no second request in between.
	 */
	private boolean sending = false;;
	
	public static final int ActivityID = 101;
	/**
	 * These are the result codes passed to setResult in requestAction after a delete response.
	 */
	public static final int MailDeleted = 4;
	public static final int MailError = 5;


	/**
	 * When the intro is starting nothing else is set up. Otherwise the adapter is filled from the
	 * intent's "extra" map and becomes pmAdapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (mStartingIntro)
			return;
		
		mAdapter = new MailAdapter(this);
		
		HashMap<String, Object> news = (HashMap<String, Object>) this.getIntent().getSerializableExtra("extra");
		mAdapter.updateData(news, false);
		pmAdapter = mAdapter;
		
	}

	@Override
	public void refreshAction(HashMap<String, Object> data) {
		
		// A null map is replaced so that spin can be added before super sees it. subject_id is
		// added afterwards, and the response goes to the adapter rather than to this activity.
		if (data == null)
			data = new HashMap<String, Object>();
		data.put("spin", "1");
		super.refreshAction(data);
		data.put("subject_id", mAdapter.getID());
		Connection c = new Connection(mAdapter, "base_server", "r/show_mail", data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
	}
	
	/**
	 * This relies on mAdapter already holding the title and mail list from onCreate.
	 */
	protected void doLayout() {
		super.doLayout();
	
		// This is 4 scaled by the compatibility ratio and truncated to an int. With a ratio of 1.5
		// it is 6, which makes dp8 below 12.
		final int dp4 = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		replyCells = new ArrayList<View>();
		forwardCells = new ArrayList<View>();
		noncomposeCells = new ArrayList<View>();
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		mTitleBar = new TitleBar(this, "Mail", PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		
		TextCell titleCell = new TextCell(this, false, new ColorDrawable(Color.BLACK));
		
		
		
		titleCell.setFontSize(ValorFontSize.kSubHeader.mSize);
		
		titleCell.setLeftText(mAdapter.getTitle());
		titleCell.setTextColor(Color.WHITE);
		mCellLayout.addView(titleCell);

		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(div);		
		
		
		int fontColor =  getResources().getColor(R.color.newScrollColor);

		if (mAdapter.getMailArray() != null)
		for (Mail m:mAdapter.getMailArray()) {				
				// Only mails that allow a reply get a clickable header. The sender uid stored
				// under assignmentID is what onClick uses to open that player's details.
				TextCell cell = new TextCell(this, false, null, m.canReply(), 1);
				if (m.canReply()) {
					cell.setOnClickListener(this);
					cell.setTag("player");
				}
				cell.setTag(R.id.assignmentID, m.uid);
				cell.setLeftText(m.getMessageFrom());
				cell.setRightText(m.getDate());
				cell.setTextColor(fontColor);
				cell.shouldDrawTop = false;
				cell.setArrowVisibility(View.GONE);
				mCellLayout.addView(cell);
				
				cell = new TextCell(this);
				cell.setLeftText(m.message);
				cell.setTextColor(fontColor);
				cell.setArrowVisibility(View.GONE);
				// The bottom line is drawn only if nothing was being composed when this layout
				// ran.
				cell.shouldDrawBot = composeMode == null;
				mCellLayout.addView(cell);				
				
				// Each mail gets one to three buttons: Reply if allowed, Forward if allowed, and
				// Delete always. Each button carries its action and its Mail.
				ArrayList<ButtonsCellView.ButtonData> dataArray = new ArrayList<ButtonsCellView.ButtonData>();
				if (m.canReply()) {
					MailButtonData btn = new MailButtonData();
					btn.image = "green_btn";
					btn.text = "Reply";
					btn.mail = m;
					btn.action = "reply";
					dataArray.add(btn);
				}
				if (m.canForward()) {
					MailButtonData btn = new MailButtonData();
					btn.image = "beige_btn";
					btn.text = "Forward";
					btn.mail = m;
					btn.action = "forward";
					dataArray.add(btn);
				}
				MailButtonData btn = new MailButtonData();
				btn.image = "small_red_btn";
				btn.text = "Delete";
				btn.mail = m;
				btn.action = "delete";
				dataArray.add(btn);
				
				ButtonsCellView btnsCell = new ButtonsCellView(this, dataArray);
				
				// Only the button row is hidden while composing; the header and body cells stay
				// visible.
				noncomposeCells.add(btnsCell);
				mCellLayout.addView(btnsCell);
				
				divider = new ImageView(this);
				divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
				mCellLayout.addView(divider);
			}
			
		TextCell forwardToCell = new TextCell(this);
		forwardToCell.setLeftText("Forward To:");
		forwardToCell.setTextColor(fontColor);
		forwardCells.add(forwardToCell);
		
		mCellLayout.addView(forwardToCell);

		LinearCellView forwardToEdit = new LinearCellView(this);
		forwardToEdit.setPadding(dp4, dp4, dp4, dp4);
		forwardCells.add(forwardToEdit);
		forwardToEditText = new ValorEditText(this);
		forwardToEditText.setSingleLine();
		InputFilter[] FilterArray = new InputFilter[1];
		// The recipient field accepts at most 15 characters.
		FilterArray[0] = new InputFilter.LengthFilter(15);
		forwardToEditText.setFilters(FilterArray);

		forwardToEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		forwardToEdit.addView(forwardToEditText);

		
		mCellLayout.addView(forwardToEdit);


		TextCell replyCell = new TextCell(this, false, new ColorDrawable(Color.BLACK));
		replyCell.setFontSize(ValorFontSize.kSubHeader.mSize);
		replyCell.setLeftText("Reply");
		replyCell.setTextColor(fontColor);
		input = new ValorEditText(this);

		BBButtons bbButtons = new BBButtons(this, input);
		replyCell.addView(bbButtons);

		replyCells.add(replyCell);
		mCellLayout.addView(replyCell);
		// These params, with weight 1, are shared by inputCell and input.
		LinearLayout.LayoutParams inputLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		LinearCellView inputCell = new LinearCellView(this);
		inputCell.setLayoutParams(inputLP);
		final int dp8 = 2 * dp4;
		inputCell.setPadding(dp4, dp8, dp4, dp8);
		
		input.setLines(5);
		input.setGravity(Gravity.TOP);
		input.setLayoutParams(inputLP);
		inputCell.addView(input);

		replyCells.add(inputCell);
		mCellLayout.addView(inputCell);

		ArrayList<ButtonsCellView.ButtonData> dataArray = new ArrayList<ButtonsCellView.ButtonData>();
		MailButtonData btn = new MailButtonData();
		btn.image = "green_btn";
		btn.text = "Send";
		btn.action = "send";
		dataArray.add(btn);
		
		btn = new MailButtonData();
		btn.image = "beige_btn";
		btn.text = "Cancel";
		btn.action = "cancel";
		dataArray.add(btn);
		
		sendButton = new ButtonsCellView(this, dataArray);
		sendButton.shouldDrawBot = false;
		
		// The Send/Cancel row sits in both compose groups, so it shows in either compose mode.
		forwardCells.add(sendButton);
		replyCells.add(sendButton);
		
		mCellLayout.addView(sendButton);
		

		setLayout();

		// composeMode is null on the first layout, so the compose areas start hidden.
		updateViews();
	}

	@Override
	public void requestAction(HashMap<String, Object> data) {
		// A response that carries output clears composeMode. For a delete action the result is
		// MailDeleted with the subject id, unless the body holds an Error key, in which case it is
		// MailError with an empty intent.
		HashMap<String, Object> output = (HashMap<String, Object>) data.get("output");
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		if (body != null && body.containsKey("action")) {
			if (output != null) {
				composeMode = null;
			}
			if ("delete".equals(body.get("action"))) {
				Intent in = new Intent();
				if (!body.containsKey("Error")){

					in.putExtra("subject_id", (String)body.get("subject_id"));
					setResult(MailDeleted, in);
				}
				else
				{
					setResult(MailError, in);
				}
				
				
			}
			
		}
		
		// Any response that reaches this method re-enables Send.
		sending = false;
		super.requestAction(data);
	}

	private void updateViews() {
		// All groups are hidden first and then one is shown, so the shared sendButton ends up
		// visible in either compose mode. An unknown mode leaves all three groups hidden.
		for (View v:replyCells)
			v.setVisibility(View.GONE);
		
		for (View v:forwardCells)
			v.setVisibility(View.GONE);
		
		for (View v:noncomposeCells)
			v.setVisibility(View.GONE);
		
		if ("reply".equals(composeMode)) {
			for (View v:replyCells)
				v.setVisibility(View.VISIBLE);
		}
		else if ("forward".equals(composeMode))
		{
			for (View v:forwardCells)
				v.setVisibility(View.VISIBLE);
		}
		else if (composeMode == null)
		{
			for (View v:noncomposeCells)
				v.setVisibility(View.VISIBLE);
		}
		
		if (composeMode != null)
			mScrollView.post(new Runnable() {  
		        public void run() {
		        	((ScrollView)mScrollView).fullScroll(ScrollView.FOCUS_DOWN);  
		        }
		    });
	}

	@Override
	public void dialogReceiver(Bundle data) {
		super.dialogReceiver(data);
		if (mDialogCancelled)
			return;
		
		// The delete prompt is recognised only by its translated title, so this title must match
		// the one onClick passes to showDialog.
		if (data.getString("title").equals(Translator.translate("mail_delete_prompt_title"))) {
			HashMap<String, Object> deleteData = new HashMap<String, Object>();
			deleteData.put("subject_id", mAdapter.getID());
			deleteData.put("action", "delete");
			deleteData.put("close_on_success", 1);
			// The response comes back to this activity's requestAction, which sets the MailDeleted
			// or MailError result.
			Connection c = new Connection(this, "base_server", "r/delete_mail", deleteData);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == null)
			return;
		
		Object tag = v.getTag();
		
		// A header tap requests the sender's user data, with new_intent naming
		// PlayerDetailsActivity as the screen to open.
		if ("player".equals(tag)){
			HashMap<String, Object> detail = new HashMap<String, Object>();
			detail.put("new_intent", PlayerDetailsActivity.class);
			detail.put("target_uid", v.getTag(R.id.assignmentID));
			Connection c = new Connection(this, "base_server",
				"maps/user", detail);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY, c);
			
		}
		else if (MailButtonData.class.isInstance(tag))
		{
			MailButtonData btn = (MailButtonData) tag;
			if ("forward".equals(btn.action)){
				composeMode = "forward";
				updateViews();
			}
			else if ("reply".equals(btn.action)){
				composeMode = "reply";
				updateViews();
			}
			else if ("delete".equals(btn.action)){
				Bundle data = new Bundle();
				data.putString("body", Translator.translate("mail_delete_prompt_body"));
				data.putString("title", Translator.translate("mail_delete_prompt_title"));
				data.putString("button", Translator.translate("Yes"));
				data.putString("image", "happy");
				// The prompt carries the tapped Mail, but the confirmed request in dialogReceiver
				// sends the adapter's subject id.
				data.putSerializable("id", btn.mail);
				showDialog(2, data);
			}
			else if ("send".equals(btn.action)){
				// While a send is pending, further Send taps are ignored.
				if (!sending) {
					sending = true;
				HashMap<String, Object> send = new HashMap<String, Object>();
				String endpoint = null;
				
				if ("reply".equals(composeMode)){
					send.put("body", input.getText().toString());
					// user_ids comes from the properties map that the adapter kept from its last
					// response.
					send.put("user_ids", mAdapter.getProperties().get("user_ids"));
					send.put("subject_id", mAdapter.getID());
					endpoint = "r/reply_mail";
				}
				else if ("forward".equals(composeMode))
				{
					// An empty recipient resets sending, shows a prompt and returns before any
					// request is made.
					if (forwardToEditText.getText().toString().length() < 1){
						sending = false;
						Bundle data = new Bundle();
						
						data.putString("body", "Please add a recipient");
						showDialog(1, data);
						return;
					}

					send.put("recipient_name", forwardToEditText.getText().toString());

					send.put("subject", mAdapter.getTitle());

					StringBuilder messageBuilder = new StringBuilder();
					for (Mail m:mAdapter.getMailArray()) {
						// Each mail is formatted with its date, its sender with the "From: "
						// prefix and its text, and the results are joined in list order.
						messageBuilder.append(String.format(Translator.translate("mail_forward_format"), m.getDate(), m.getMessageFrom(), m.message));
					}
					
					send.put("body", messageBuilder.toString());
					endpoint = "r/send_mail";
					
				}
				
				// The adapter receives the response, so a returned mail list or body updates its
				// data.
				Connection c = new Connection(mAdapter, "base_server",
						endpoint, send);
					ConnectionManager.getConnectionManager()
							.addConnectionAndLaunch(
									ConnectionManager.IMMEDIATE_PRIORITY, c);
				
				
				// Compose mode ends as soon as the request is launched, not when the response
				// arrives.
				composeMode = null;
				updateViews();
				}
			}
			else if ("cancel".equals(btn.action)){
				composeMode = null;
				updateViews();
			}
		}
	}
	
	private static class MailButtonData extends ButtonsCellView.ButtonData {

		private static final long serialVersionUID = 8071734466973964667L;
		public Mail mail;
		
		/**
		 * The base data is written first and then the Mail, so readObject must read them in the
		 * same order.
		 */
		protected void writeObject (ObjectOutputStream out) throws IOException {
			super.writeObject(out);
			out.writeObject(mail);
		}
		
		protected void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
			super.readObject(in);
			mail = (Mail) in.readObject();
		}
	}

	
}
