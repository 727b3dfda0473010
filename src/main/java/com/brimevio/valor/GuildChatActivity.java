/*
 * Builds a guild chat screen in code: a message list, a panel of present members, and an input row
 * with a send button. doLayout builds the views only while mShouldLayout is true, and onCreate
 * raises that flag just around its updateData call. Stored chat events are replayed through
 * dispatchEvent. Each observer callback posts its work to the UI thread, where it appends a view
 * and a divider to mMessageEvents and may rebuild the presence panel. sendMessage checks the text
 * against the chat's profanity list and then queues a request whose reply comes back through the
 * private Adapter.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildChatActivity extends PMActivity implements GuildChatMessageObserver{
	static final String GUILD_CHAT_MESSAGE = "guild_chat_message";
	static final String GUILD_CHAT_NAME = "guild_chat_name";
	static final String GUILD_CHAT_RANK = "guild_chat_rank";
	static final String GUILD_CHAT_TIMESTAMP = "guild_chat_timestamp";
	static final String GUILD_CHAT_SEND = "GUILD_CHAT_SEND";
	/**
	 * Gate read by doLayout; while false, doLayout returns before building anything.
	 */
	boolean mShouldLayout;
	
	TitleBar mTitleBar;
	ScrollView mMessageBox;
	LinearLayout mMessageEvents;
	LinearLayout mPresenceBox;
	Button mSend;
	LinearLayout mSendBox;
	ValorEditText mMessageEdit;
	/**
	 * Forwards connection replies to this activity's connectionAction and finishes the activity on
	 * any error.
	 */
	Adapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When mStartingIntro is set, no adapter is created and no chat setup is done.
		if (mStartingIntro) return;
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		addChatBar = false;
		// show current data in list
		mShouldLayout = true;
		// doLayout builds views only while the flag is true, so it is raised just for this call
		// and lowered right after.
		mAdapter.updateData(delegate.getDatalist(),false);
		mShouldLayout = false;			
		
		// finish() does not return from onCreate, so the resume call below still runs when chat is
		// disabled.
		if (!GuildChat.isChatEnabled())
		{
			finish();
		}

		// The onResumeGuildChat and onPauseGuildChat overrides below are empty, so the base
		// behaviour runs only through this explicit super call and the one in onDestroy.
		super.onResumeGuildChat();
	}
	
	@Override
	protected void onResumeGuildChat(){
	}
	
	@Override
	protected void onPauseGuildChat(){		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mStartingIntro) return;
		// The delegate flag is cleared before the base pause hook runs.
		delegate.shouldHibernateBackgroundGuildChat = false;
		super.onPauseGuildChat();
	}
	
	/**
	 * Maps the event name to its observer callback; any other event name is ignored.
	 */
	public void dispatchEvent(GuildChat.Event aEvent){
		if("new-message".equals(aEvent.mEvent)) {
			OnGuildMessageReceived(aEvent);
		} else if("pusher_internal:member_added".equals(aEvent.mEvent)) {
			OnGuildMemberAdded(aEvent);
		} else if("pusher_internal:member_removed".equals(aEvent.mEvent)) {
			OnGuildMemberRemoved(aEvent);
		} else if("pusher_internal:subscription_succeeded".equals(aEvent.mEvent)) {
			OnGuildJoined(aEvent);
		}				
	}
	
	/**
	 * Replays every stored event through dispatchEvent, holding the mEvents lock so the list
	 * cannot change during the loop.
	 */
	public void refreshEventList() {
		GuildChat lGuildChat = delegate.getGuildChat();
		if(lGuildChat == null){
			return;
		}
		//simulate event
		synchronized (lGuildChat.mEvents) {
			for (GuildChat.Event event : lGuildChat.mEvents) {
				dispatchEvent(event);
			}
		}
	}
	
	/**
	 * Rebuilds the presence panel from mPresent under its lock; it returns without change if the
	 * delegate has no GuildChat.
	 */
	public void refreshPresentList(){
		GuildChat lGuildChat = delegate.getGuildChat();
		if(lGuildChat == null){
			return;
		}
		// 4 px scaled by the device ratio; with a ratio of 1.5 this gives 6, and each name gets 3
		// px padding left and right and 6 px top and bottom.
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);
		// Cleared first so repeated calls from the member events do not stack duplicate names.
		mPresenceBox.removeAllViews();
		synchronized (lGuildChat.mPresent) {
			// With no one present, one placeholder text of up to five lines replaces the list.
			if(lGuildChat.mPresent.size() < 1){ // Display message to guild chat members about no one being present in the guild chat.
				TextView emptySet = new TextView(this);
				emptySet.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
				emptySet.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
				emptySet.setText(Translator.translate("guild_chat_no_members"));
				emptySet.setTextColor(getResources().getColor(R.color.newScrollColor));
				emptySet.setLines(5);
				emptySet.setEllipsize(TruncateAt.END);
				mPresenceBox.addView(emptySet);
			} else {
				// One single-line, ellipsized row per present user name, in the set's iteration
				// order.
				for (String user : lGuildChat.mPresent) {
					TextView name = new TextView(this);
					name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
					name.setText(user);
					name.setTypeface(ValorTypeface.getTrebuchet());
					name.setTextColor(getResources().getColor(R.color.newScrollColor));
					name.setPadding(paddingSize/2, paddingSize, paddingSize/2, paddingSize);
					name.setLines(1);
					name.setEllipsize(TruncateAt.END);
					mPresenceBox.addView(name);
				}
			}
		}
	}
	
	@Override
	protected void doLayout(){
		if (!mShouldLayout) return;
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);
		// The base layout runs first; the frame built below is then added to mContentView.
		super.doLayout();
		
		FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg"));
		frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		frame.setPadding((int) (7f * CompatibilityTester.compatibilityRatio), (int) (7f * CompatibilityTester.compatibilityRatio), (int) (7f * CompatibilityTester.compatibilityRatio), (int) (7f * CompatibilityTester.compatibilityRatio));
		
		TableLayout content = new TableLayout(this);
		// The cast assumes the image is a BitmapDrawable; the tile repeats on both axes, and a
		// null image falls back to plain black.
		BitmapDrawable tile = (BitmapDrawable) ImageManager.getImageDrawable(this, "chat_bg_tile");
		if(tile != null){
			tile.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			content.setBackgroundDrawable(tile);
		} else {
			content.setBackgroundColor(Color.BLACK);
		}
		// Column 0 holds the message list and may grow or shrink; the presence column keeps its
		// content width.
		content.setColumnStretchable(0, true);
		content.setColumnShrinkable(0, true);
		content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TableRow titleBarRow = new TableRow(this);
		titleBarRow.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_title_bg"));
		titleBarRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
		mTitleBar = new TitleBar(this, "Guild Chat", PMTime.timeDelta, true, false);
		mTitleBar.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		((TableRow.LayoutParams)mTitleBar.getLayoutParams()).span = 2;
		titleBarRow.addView(mTitleBar);
		
		content.addView(titleBarRow);
		
		TableRow contentRow = new TableRow(this);
		// Weight 1 lets this row take the height left by the title and send rows, which have
		// weight 0.
		contentRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		mMessageBox = new ScrollView(this);
		mMessageBox.setVerticalScrollBarEnabled(true);
		mMessageBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		
		mMessageEvents = new LinearLayout(this);
		mMessageEvents.setOrientation(LinearLayout.VERTICAL);
		mMessageEvents.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mMessageBox.addView(mMessageEvents);
		contentRow.addView(mMessageBox);
		
		LinearLayout color = new LinearLayout(this);
		color.setOrientation(LinearLayout.VERTICAL);
		color.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		
		TextView presentImage = new TextView(this);
		presentImage.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_presence_bg"));			
		// Header of the presence column, a fixed 30 px scaled by the device ratio.
		presentImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (30f * CompatibilityTester.compatibilityRatio), 0f));
		presentImage.setText(Translator.translate("guild_chat_present"));
		presentImage.setGravity(Gravity.CENTER);					
		presentImage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (12f * CompatibilityTester.compatibilityRatio));					
		presentImage.setTypeface(ValorTypeface.getTrajan());			
		presentImage.setTextColor(getResources().getColor(R.color.newScrollColor));
		presentImage.setShadowLayer(0.1f, 0, -1f*CompatibilityTester.compatibilityRatio, Color.argb(77, 0, 0, 0));
		presentImage.setLines(1);		
		color.addView(presentImage);
		mPresenceBox = new LinearLayout(this);
		mPresenceBox.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		mPresenceBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_members_bg"));
		mPresenceBox.setOrientation(LinearLayout.VERTICAL);
		mPresenceBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		color.addView(mPresenceBox);
		
		contentRow.addView(color);	
		content.addView(contentRow);

		//ADD THE SEND SECTION OF THE LAYOUT HERE
		mSendBox = new TableRow(this);
		mSendBox.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
		mSendBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_input"));
		mSendBox.setPadding(0, (int) (3f * CompatibilityTester.compatibilityRatio), 0, 0);
		
		FrameLayout container = new FrameLayout(this);
		container.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

		mMessageEdit = new ValorEditText(this){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				super.onEditorAction(v, actionId, event);
				// Sends for a key-down event or for the send action arriving without a
				// KeyEvent, and the matching key-up is not sent a second time.
				if(((event == null) && (actionId == EditorInfo.IME_ACTION_SEND))
						|| ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))){
					sendMessage(v.getText().toString());
					return true;
				}
				return false;
			}

		};
		// The gravity given here is replaced by the assignment two lines below.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		fl.leftMargin = paddingSize;
		fl.rightMargin = paddingSize;
		fl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		mMessageEdit.setLayoutParams(fl);
		mMessageEdit.setSingleLine();
		mMessageEdit.setBackgroundResource(R.drawable.chat_bg_textbox);
		mMessageEdit.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		// The IME send action is the action onEditorAction checks for when no KeyEvent is given.
		mMessageEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		mMessageEdit.setHorizontallyScrolling(true);
		mMessageEdit.setHint("Enter Message Here");
		mMessageEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

		container.addView(mMessageEdit);
		
		mSendBox.addView(container);
		
		mSend = new Button(this);
		mSend.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		mSend.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_button_send"));
		
		//Create state list for the buttons.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_enabled }, ImageManager.getImageDrawable(this, "chat_button_send_d"));
		drawable.addState(new int[] { -android.R.attr.state_pressed }, ImageManager.getImageDrawable(this, "chat_button_send"));
		// This replaces the plain background set a few lines above.
		mSend.setBackgroundDrawable(drawable);
		
		// Clicks go to this activity's onClick, which recognises the button by its GUILD_CHAT_SEND
		// tag.
		mSend.setOnClickListener(this);
		mSend.setText(Translator.translate("guild_chat_send"));
		mSend.setTypeface(ValorTypeface.getTrajan());
		mSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mSend.setTag(GUILD_CHAT_SEND);
		mSend.setShadowLayer(0.1f, 0, 1f, Color.argb(77, 255, 255, 255));
		mSend.setGravity(Gravity.CENTER);
		mSend.setPadding(0, paddingSize/2, 0, 0);
		
		mSendBox.addView(mSend);
		content.addView(mSendBox);
		
		frame.addView(content);
		mContentView.addView(frame);
		
		// The presence list and the event replay need mPresenceBox and mMessageEvents, so they run
		// only after those views exist.
		refreshPresentList();
		refreshEventList();
		// CustomizeText sets kBodyText size on each TextView it is given; a Button is a TextView,
		// so sizes set earlier can be overwritten here.
		applyOpToViewHierarchy(new CustomizeText());
		
		setLayout();
	}

	/**
	 * View operation that sets every TextView it receives to body text size and leaves other views
	 * alone.
	 */
	public class CustomizeText implements ViewOp{
		@Override
		public void doViewOp(View view) {
			if(view instanceof TextView){
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			}
		}
	}


	/**
	 * The empty check comes before any filtering, so an empty or null message is never sent and
	 * the field keeps its text.
	 */
	public void sendMessage(String message)
	{
		GuildChat chat = delegate.getGuildChat();

		// whitespace is stripped before checking for profanities
		String regExpression = "\\s";

		if (message == null || message.length() < 1){
			return;
		}

		// Whitespace is removed only for the check, so "b a d" is tested as "bad"; the unfiltered
		// message is what gets sent.
		String filtered = message.replaceAll(regExpression, "");

		boolean hasProfanity = false;
		int i=0;
		// Plain substring test on each listed word; the loop stops at the first match.
		for (i = 0; !hasProfanity && i < chat.mProfanities.length; ++i){
			hasProfanity = filtered.contains(chat.mProfanities[i]);
		}

		if (hasProfanity){
			String msg = Translator.translate("general_potty_mouth");

			//throw up dialog
			Bundle bundle = new Bundle();
			bundle.putString("body", msg);
			// Shows dialog id 1 with the translated text under the "body" key; the field is not
			// cleared, so the user can edit the text.
			showDialog(1, bundle);
			return;
		}

		// Request fields: event name, channel, raw message text, sender id and guild level.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("chat_event", "new-message");
		parameters.put("channel_name", chat.mGuildChatChannel);
		parameters.put("chat_message", message);
		parameters.put("user_id", delegate.getUser_2().getUID());
		parameters.put("guild_level", delegate.getUser_2().getGuildModel().getLevel());

		// Built with mAdapter, so the server reply reaches connectionAction through the Adapter
		// and errors finish the activity.
		Connection connection = new Connection(mAdapter, "base_server", "chat/message", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);

		// Cleared as soon as the request is queued, before any reply arrives.
		mMessageEdit.setText("");
	}

	/**
	 * Connection callback target: replies go to the activity's connectionAction, and any error
	 * closes the screen.
	 */
	private class Adapter extends PMAdapter{

		public Adapter(Context context) {
			super(context);
		}

		public void connectionAction(java.util.HashMap<String, Object> data, boolean replay) {
			GuildChatActivity.this.connectionAction(data, replay);
		}

		public void receiveError(String error){
			finish();
		}

	}

	/**
	 * Only delegates to the base handler.
	 */
	@Override
	public void connectionAction(java.util.HashMap<String, Object> data,
			boolean replay) {
		super.connectionAction(data, replay);
	}

	/**
	 * Send clicks are handled here, and the base onClick still runs afterwards for every click.
	 */
	@Override
	public void onClick(View v) {
		if(v != null){
			if(GUILD_CHAT_SEND.equals(v.getTag())){
				sendMessage(mMessageEdit.getText().toString());
			}
		}

		super.onClick(v);
	}

	/**
	 * Builds one empty message row; the name, rank, timestamp and message views are tagged so
	 * handleOnGuildMessageReceived can find and fill them.
	 */
	View createMessageView()
	{
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);

		//Create base layout
		LinearLayout main = new LinearLayout(this);
		main.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		main.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_hilite"));
		main.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		main.setOrientation(LinearLayout.VERTICAL);
		//Create first row of content.
		LinearLayout header = new LinearLayout(this);
		header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		header.setOrientation(LinearLayout.HORIZONTAL);

		TextView rowText = new TextView(this);
		rowText.setTag(GUILD_CHAT_NAME);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		params.topMargin = paddingSize;
		params.bottomMargin = paddingSize;
		rowText.setLayoutParams(params);
		rowText.setTypeface(ValorTypeface.getTrebuchet());
		rowText.setTextColor(Color.WHITE);
		rowText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		rowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		rowText.setShadowLayer(0.1f, 0, 1f, Color.argb(77, 0, 0, 0));
		header.addView(rowText);
		
		//Create icon imageview
		ImageView icon = new ImageView(this);
		icon.setTag(GUILD_CHAT_RANK);
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		mainParams.gravity = Gravity.CENTER;
		icon.setLayoutParams(mainParams);
		icon.setScaleType(ScaleType.CENTER);
		// INVISIBLE keeps the icon's space in the header until a rank image is set.
		icon.setVisibility(ImageView.INVISIBLE);
		header.addView(icon);
		
		TextView timeDate = new TextView(this);
		timeDate.setTag(GUILD_CHAT_TIMESTAMP);
		// Weight 1 gives the timestamp the remaining header width, and right gravity pushes its
		// text to the far edge.
		LinearLayout.LayoutParams paramsTimeDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		paramsTimeDate.topMargin = paddingSize;
		paramsTimeDate.bottomMargin = paddingSize;
		timeDate.setLayoutParams(paramsTimeDate);
		timeDate.setTypeface(ValorTypeface.getTrebuchet());
		timeDate.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		timeDate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		timeDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		timeDate.setShadowLayer(0.1f, 0, 1f, Color.argb(77, 0, 0, 0));
		header.addView(timeDate);
		
		
		main.addView(header);
		
		//Create second row
		FrameLayout body = new FrameLayout(this);
		LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		body.setPadding(0, paddingSize, 0, paddingSize);
		body.setLayoutParams(frame);		
		
		TextView messageText = new TextView(this);
		messageText.setTag(GUILD_CHAT_MESSAGE);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.CENTER;
		fl.topMargin = paddingSize;
		fl.bottomMargin = paddingSize;
		messageText.setLayoutParams(fl);
		messageText.setTypeface(ValorTypeface.getTrebuchet());
		messageText.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		messageText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		body.addView(messageText);
		
		main.addView(body);
		
		return  main;
	}
	
	/**
	 * A full-width image line placed after each appended event or message.
	 */
	View createDivider()
	{
		ImageView divider = new ImageView(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		divider.setImageDrawable(ImageManager.getImageDrawable(this, "chat_divider"));
		divider.setScaleType(ScaleType.FIT_XY);
		
		return divider;
	}

	/**
	 * Appends a joined notice built from the translated format and the user name, adds a divider,
	 * then rebuilds the presence panel; it does not scroll.
	 */
	private void handleOnGuildMemberAdded(GuildChat.Event event){
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		TextView eventDisplay = new TextView(this);
		eventDisplay.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		eventDisplay.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_enter"));
		eventDisplay.setText(String.format(Translator.translate("guild_chat_member_joined"), event.getUserName()));
		eventDisplay.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		eventDisplay.setTypeface(ValorTypeface.getTrebuchet());
		eventDisplay.setShadowLayer(0.1f, 0, 1f*CompatibilityTester.compatibilityRatio, Color.argb(77, 0, 0, 0));
		
		mMessageEvents.addView(eventDisplay);
		mMessageEvents.addView(createDivider());
		
		refreshPresentList();
	}

	@Override
	public void OnGuildMemberAdded(final GuildChat.Event event) {
		// Views may only be changed on the UI thread; runOnUiThread posts the work there, or runs
		// it at once if already on it.
		runOnUiThread(new Runnable() {
			public void run() {
				handleOnGuildMemberAdded(event);
			}
		});
	}
	
	/**
	 * Appends a left notice with its own background and a fixed 12 px scaled size, then rebuilds
	 * the presence panel.
	 */
	private void handleOnGuildMemberRemoved(GuildChat.Event event){
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		TextView eventDisplay = new TextView(this);
		eventDisplay.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		eventDisplay.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_leave"));
		eventDisplay.setText(String.format(
				Translator.translate("guild_chat_member_left"), event
						.getUserName()));
		eventDisplay.setTextColor(this.getResources().getColor(
				R.color.newScrollColor));
		eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) (12f * CompatibilityTester.compatibilityRatio));
		eventDisplay.setTypeface(ValorTypeface.getTrebuchet());
		
		mMessageEvents.addView(eventDisplay);
		mMessageEvents.addView(createDivider());
		
		refreshPresentList();
	}

	@Override
	public void OnGuildMemberRemoved(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			public void run() {
				handleOnGuildMemberRemoved(event);
			}
		});
	}
	
	/**
	 * Appends the "you joined" notice, refreshes the presence panel, and scrolls to the newest
	 * entry.
	 */
	private void handleOnGuildJoined(GuildChat.Event event){	
		int paddingSize = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		TextView eventDisplay = new TextView(this);
		eventDisplay.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		eventDisplay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		eventDisplay.setBackgroundDrawable(ImageManager.getImageDrawable(this, "chat_bg_enter"));
		eventDisplay.setText(Translator.translate("guild_chat_you_joined"));
		eventDisplay.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		eventDisplay.setTypeface(ValorTypeface.getTrebuchet());
		eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (12f * CompatibilityTester.compatibilityRatio));
		
		mMessageEvents.addView(eventDisplay);
		mMessageEvents.addView(createDivider());
		
		refreshPresentList();
		jumpToLastEvent(mMessageEvents);
	}

	@Override
	public void OnGuildJoined(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			public void run() {
				handleOnGuildJoined(event);
			}
		});
	}
	
	/**
	 * Fills a fresh message row from the event, picks a rank icon from the guild member list,
	 * appends it with a divider and scrolls to it.
	 */
	private void handleOnGuildMessageReceived(GuildChat.Event e){		
		View messageView = createMessageView();
		((TextView)messageView.findViewWithTag(GUILD_CHAT_NAME)).setText(e.getUserName());
		((TextView)messageView.findViewWithTag(GUILD_CHAT_TIMESTAMP)).setText(PMTime.getTimeFromDate(e.getTimestamp(), "HH:mm:ss"));
		TextView message = ((TextView)messageView.findViewWithTag(GUILD_CHAT_MESSAGE));
		// The row shows the Linkifier's regexed text, and then linkify is applied to the same
		// TextView.
		Linkifier linkify = new Linkifier(e.getMessage());
		message.setText(linkify.getRegexedText());
		linkify.linkify(message);
		ImageView rankImage = (ImageView)messageView.findViewWithTag(GUILD_CHAT_RANK);
		// Integer.parseInt throws NumberFormatException if the event's user id is not a decimal
		// integer.
		int userID = Integer.parseInt(e.getUserId());
		int rank = -1;
		ArrayList<GuildMemberModel> gml = delegate.getUser_2().getGuildModel().getGuildMembers();
		if (null != gml){
			// There is no break, so the last member with this id sets the rank; rank stays -1 if
			// no member matches or the list is null.
			for (GuildMemberModel model : gml) {
				if(userID == model.getUserID()){
					rank = model.getLevel();
				}
			}
		}
		String image = null;
		// Levels 0, 1 and 2 choose an icon; for example level 1 gives guild_general_img. Any other
		// value, including -1, leaves the icon invisible.
		switch (rank) {
		case 0:
		image = "guild_warlord_img";
		break;
	case 1:
		image = "guild_general_img";
		break;
	case 2:
		image = "guild_captain_img";
		break;
		default:
		break;
	}
		if(image != null){
		rankImage.setImageDrawable(ImageManager.getImageDrawable(this, image));
		rankImage.setVisibility(View.VISIBLE);
		}
		// Add to the end of stack.
		mMessageEvents.addView(messageView);
		mMessageEvents.addView(createDivider());
		jumpToLastEvent(mMessageEvents);
	}

	@Override
	public void OnGuildMessageReceived(final GuildChat.Event e) {
		runOnUiThread(new Runnable() {
			public void run() {
				handleOnGuildMessageReceived(e);
			}
		});
	}

	/**
	 * Posted to the ScrollView's queue, so the scroll runs after the new rows are laid out and
	 * getBottom includes them.
	 */
	public void jumpToLastEvent(final LinearLayout messagesLayout) {
		mMessageBox.post(new Runnable() {
			public void run() {
				mMessageBox.scrollTo(0, messagesLayout.getBottom());
			}
		});
	}
}
