/*
 * Shows the player's guild screen and sends the guild server requests behind it. doLayout reads
 * the user's GuildModel: with no guild (id of 0 or less) or with pending invites it builds a
 * two-tab menu for accepting invites or creating a guild, and otherwise it builds a list of guild
 * actions. Most requests go through ConnectionManager with mAdapter as the receiver, and
 * requestAction calls refreshAction (g/show_logic) when a reply carries an error or a changed
 * guild id. The activity observes guild chat from onCreate until onStop or until a guild is
 * joined, and posts the chat callbacks' view work to the UI thread.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildActivity extends PMActivity implements GuildChatMessageObserver{

	/**
	 * Receives the replies for most requests sent here and keeps the draft name, tag and
	 * description of the establish form, so the fields refill after a relayout. It is also set as
	 * pmAdapter in onCreate, so the base class works with the same instance.
	 */
	private GuildAdapter mAdapter;
	/**
	 * Request code shared by the leave and delete screens. onActivityResult redraws only when this
	 * code comes back with result 1.
	 */
	private static final int LEAVE_GUILD = 0;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the base class is showing the intro, no adapter is created and no observer is
		// added. onResume checks the same flag before it uses mAdapter.
		if (mStartingIntro)
			return;
		
		mAdapter = new GuildAdapter(this);
		pmAdapter = mAdapter;
		
		// Registers only when a chat object exists but has no presence yet. This lets onConnect
		// re-enable the chat cell later, and OnGuildJoined trigger a refresh.
		if (delegate.getGuildChat()!= null && delegate.getGuildChat().mPresence == null)
			delegate.getGuildChat().addGuildChatMessageObserver(this);
	}
	
	@Override
	public void requestAction(HashMap<String, Object> action){
		super.requestAction(action);
		// A reply without a "body" map is ignored entirely, even if it also carries an error key.
		HashMap<String, Object> responseData = (HashMap <String, Object>)action.get("body");
		
		if (responseData == null)
			return;
				
		boolean errorFound = false;	
		// Both spellings of the error key count, so a failure under either one forces a refresh.
		if (action.get("error") != null || action.get("Error") != null)
			errorFound = true;
		
		boolean needsRefresh = false;
		
		// A reply that reports a guild id different from the stored one means the user joined or
		// left a guild. For example, "0" becoming "42" after accepting an invite causes a refresh.
		if( action.containsKey( "char_gid" ) )
		{
			String newGuildId = action.get( "char_gid" ).toString();
			String oldGuildId = delegate.getUser_2().getGuildModel().getGuildId();
			if( !newGuildId.equals( oldGuildId ) )
				needsRefresh = true;
		}
		
		if (errorFound||needsRefresh){
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			// An empty map is enough, because refreshAction adds "spin" and the guild id itself.
			refreshAction(parameters);
		}
	}

	protected void onStop() 
	{
		// Detaches from guild chat before the base class stops, so this activity no longer
		// receives chat events after being stopped.
		if (delegate.getGuildChat() != null)
			delegate.getGuildChat().removeGuildChatMessageObserver(this);
		super.onStop();
	}
	
	public void refreshAction(HashMap<String, Object> parameters){
		// Accepts null, so the chat callbacks can call refreshAction(null).
		if (parameters == null)
			parameters = new HashMap<String, Object>();
		
		// "spin" is put into the map before the base refresh sees it. The guild id is added only
		// afterwards, and only when it is non-null.
		parameters.put("spin", "1");
		super.refreshAction(parameters);
		
		GuildModel gm = delegate.getUser_2().getGuildModel();
		String guildId = gm.getGuildId();
		if (guildId != null)
			parameters.put("id", guildId);
		
		// Asks g/show_logic for the guild state at background priority, and the reply goes to
		// mAdapter.
		Connection connection = new Connection(mAdapter, "base_server", "g/show_logic", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	@Override	
	protected void doLayout(){
		super.doLayout();
		
		/* Set Title Bar */
		GuildModel guildModel = delegate.getUser_2().getGuildModel();
		String guildName = guildModel.getGuildName();
		// A null or empty guild name falls back to the translated "Guild" title.
		if (guildName == null || guildName.length() == 0)
			guildName = Translator.translate("Guild");
		mTitleBar = new TitleBar(this, guildName, PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);
		
		/* Background Image */
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		GuildModel gm = delegate.getUser_2().getGuildModel();
		// getGuildId must parse as an integer here. For example, id "0" or any pending invite
		// selects the invitations/establish menu, while id "42" with no invites shows the full
		// guild list.
		if (gm == null || Integer.parseInt(gm.getGuildId()) <= 0 || gm.hasInvites()) {
			/* Setup Menu */
			MenuButtons menu = new MenuButtons(this, 2, mMenuSelection);
			menu.setTextSize(ValorFontSize.kBodyText.mSize);
			String[] texts = new String[] { "Guild Invitations", "Establish New Guild" };
			menu.setTexts(texts);
			mContentView.addView(menu);
	
			/* Setup Content */
			switch (mMenuSelection) {
			// The switch has no default, so any other selection leaves mCellLayout as it was
			// before this call.
			case 0:
				mCellLayout = getGuildInviteLayout();
				break;
			case 1:
				mCellLayout = getEstablishGuildLayout();
				break;
			}
		} else {
			ImageView dividerImageView = new ImageView(this);
			dividerImageView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mContentView.addView(dividerImageView);
			
			mCellLayout = getGuildLayout();
		}
		
		// setLayout runs last, after mCellLayout has been chosen by one of the branches above.
		setLayout();
	}

	private void redraw(){
		// A new adapter drops the draft form text, and the tab goes back to invitations before the
		// view is rebuilt. onActivityResult calls this after leaving or deleting a guild.
		mAdapter = new GuildAdapter(this);
		mMenuSelection = 0;
		doLayout();
	}
	
	public void onResume(){
		super.onResume();
		
		if (mStartingIntro)
			return;
		
		/* Load User Info */
		HashMap<String, Object> datalist = delegate.getDatalist();
		// Pushes the delegate's current datalist into the adapter on every resume, then refreshes
		// the menus from the same data.
		mAdapter.updateData(datalist, false);
		updateMenus(delegate.getDatalist());
	}
	
	/** Guild Invitation Layout **/
	private LinearLayout getGuildInviteLayout() {
		// Create Container
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// Load Invites
		if (delegate.getUser_2().getGuildModel().hasInvites())
		{
			// The loop variable is final, so each Accept listener captures its own invite.
			for (final GuildInvite invite : delegate.getUser_2().getGuildModel().getInvites()) {
				/* Create Button Cell */
				LinearCellView cell = new LinearCellView(this);
				// Inside each cell, the Accept button gets weight 3 and the guild name label gets
				// weight 1.
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f );
				cell.setLayoutParams(cellParams);
				cell.setPadding(0, pad, 0, pad);
				
				/* Setup the Accept Button */
				Button acceptButton = new Button(this);
				acceptButton.setText("Accept");
				acceptButton.setTypeface(ValorTypeface.getTrajan());
				float b = ValorFontSize.kBodyText.size();
				acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
				acceptButton.setTextColor( Color.BLACK );
				acceptButton.setShadowLayer(0.1f, 0, 1, Color.argb(77,255,255,255));
				acceptButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_btn"));
				
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
				buttonParams.setMargins(pad, pad, pad, pad);
				acceptButton.setLayoutParams(buttonParams);
				acceptButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v){
						acceptInvite(invite);
					}
				});
				
				cell.addView(acceptButton);
				
				/* Set up Label */
				TextView label = new TextView(this);
				String guildName = invite.getGuildName();
				label.setText(guildName);
				label.setTextColor(getResources().getColor(R.color.newScrollColor));
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				label.setTypeface(ValorTypeface.getTrebuchet());
				LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				labelParams.setMargins(pad, pad, pad, pad);
				labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

				label.setLayoutParams(labelParams);
				cell.addView(label);
				
				/* Add Cell */
				container.addView(cell);
			}
			
			/* Add Bottom */
			LinearCellView bottomCell = new LinearCellView(this);
			// A 2-pixel closing cell, with its bottom drawing turned off, follows the last invite
			// cell.
			bottomCell.shouldDrawBot = false;
			bottomCell.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
			container.addView(bottomCell);
		} else {
			/* Setup the No Invites Notice */
			LinearCellView inviteCell1 = new LinearCellView(this);
			inviteCell1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inviteCell1.setPadding(0, pad, 0, pad);
			TextView inviteLabel1 = new TextView(this);
			inviteLabel1.setPadding(pad, pad, pad, pad);
			inviteLabel1.setText(Translator.translate("no_guild_invites"));
			inviteLabel1.setTextColor(getResources().getColor(R.color.newScrollColor));
			inviteLabel1.setTypeface(ValorTypeface.getTrebuchet());
			inviteLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			inviteLabel1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			inviteLabel1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inviteCell1.addView(inviteLabel1);
			container.addView(inviteCell1);
			
			/* Setup the Description */
			LinearCellView inviteCell2 = new LinearCellView(this);
			inviteCell2.shouldDrawBot = false;
			inviteCell2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inviteCell2.setPadding(0, pad, 0, pad);
			TextView inviteLabel2 = new TextView(this);
			inviteLabel2.setText(Translator.translate("join_guild_message"));
			inviteLabel2.setTextColor(getResources().getColor(R.color.newScrollColor));
			inviteLabel2.setTypeface(ValorTypeface.getTrebuchet());
			inviteLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			inviteLabel2.setGravity(Gravity.LEFT);
			inviteLabel2.setPadding(pad, pad, pad, pad);
			inviteLabel2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			inviteCell2.addView(inviteLabel2);
			container.addView(inviteCell2);
		}
		
		return container;
	}
	
	/** Establish Guild Layout **/
	private LinearLayout getEstablishGuildLayout() {
		/* Container */
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);	
		
		/* Name Label */
		LinearCellView nameCell = new LinearCellView(this);
		// All cells share one params object. Each input gets its own copy below before margins are
		// set, so the margins never leak into the cells.
		nameCell.setLayoutParams(params);
		nameCell.setPadding(0, pad, 0, pad);
		
		TextView nameLabel = new TextView(this);
		nameLabel.setText("Guild Name (1-20 characters long)");
		nameLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		nameLabel.setTypeface(ValorTypeface.getTrebuchet());
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		nameLabel.setPadding(pad, pad, pad, pad);
		nameCell.addView(nameLabel);
		container.addView(nameCell);
		
		/* Name Input */
		LinearCellView nameInputCell = new LinearCellView(this);
		nameInputCell.setLayoutParams(params);
		nameInputCell.setPadding(pad, pad, pad, pad);
		
		// The name field overrides onKey itself and calls the base handler first. Enter on
		// key-down stores the text in the adapter and consumes the event. Unlike the tag and
		// description fields, it does not hide the keyboard.
		final ValorEditText inputName = new ValorEditText(this) {
			@Override public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				super.onKey(arg0, keyCode, event);
				if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
					mAdapter.setRequestedName(this.getText().toString());
					return true;
				}
				return false;
			}
		};
		
		inputName.setLines(1);
		// Typing or pasting beyond 20 characters is cut off by the filter. For example, a
		// 25-character paste keeps only its first 20.
		inputName.setFilters( new InputFilter[] { new InputFilter.LengthFilter(20) } );
		// Prefills from the adapter's draft, so text that was stored earlier survives a doLayout
		// that keeps the same adapter.
		inputName.setText(mAdapter.getRequestedName());
		// The copy constructor keeps the shared params untouched while this input gets its own
		// margins.
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(params);
		inputParams.setMargins(pad, pad, pad, pad);
		inputName.setLayoutParams(inputParams);
		nameInputCell.addView(inputName);
		container.addView(nameInputCell);
		
		/* Tag Label */
		LinearCellView tagCell = new LinearCellView(this);
		tagCell.setLayoutParams(params);
		tagCell.setPadding(0, pad, 0, pad);
		
		TextView tagLabel = new TextView(this);
		tagLabel.setText("Guild Tag (1-6 characters long)");
		tagLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		tagLabel.setTypeface(ValorTypeface.getTrebuchet());
		tagLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tagLabel.setPadding(pad, pad, pad, pad);
		tagCell.addView(tagLabel);
		container.addView(tagCell);
		
		/* Tag Text Field */
		LinearCellView tagInputCell = new LinearCellView(this);
		tagInputCell.setLayoutParams(params);
		tagInputCell.setPadding(0, pad, 0, pad);
		
		final ValorEditText inputTag = new ValorEditText(this);
		inputTag.setSingleLine();
		// The tag field is limited to 6 characters by the same filter mechanism as the name field.
		inputTag.setFilters( new InputFilter[] { new InputFilter.LengthFilter(6) } );
		inputTag.setText(mAdapter.getRequestedTag());
		// Enter on key-down stores the tag in the adapter and hides the soft keyboard. Other keys
		// fall through, because the listener returns false.
		inputTag.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
					mAdapter.setRequestedTag(inputTag.getText().toString());
					
					/* hide keyboard */
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputTag.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		
		LinearLayout.LayoutParams tagInputParams = new LinearLayout.LayoutParams(params);
		tagInputParams.setMargins(pad, pad, pad, pad);
		inputTag.setLayoutParams(tagInputParams);
		tagInputCell.addView(inputTag);
		container.addView(tagInputCell);
		
		/* Description Label */
		LinearCellView descriptionLabelCell = new LinearCellView(this);
		descriptionLabelCell.setLayoutParams(params);
		descriptionLabelCell.setPadding(0, pad, 0, pad);
		
		TextView descriptionLabel = new TextView(this);
		descriptionLabel.setText("Guild Description (1-200 characters long)");
		descriptionLabel.setTypeface(ValorTypeface.getTrebuchet());
		descriptionLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
		descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		descriptionLabel.setPadding(pad, pad, pad, pad);

		descriptionLabelCell.addView(descriptionLabel);
		container.addView(descriptionLabelCell);
		
		/* Description Text Field */
		LinearCellView descriptionInputCell = new LinearCellView(this);
		descriptionInputCell.setLayoutParams(params);
		descriptionInputCell.setPadding(0, pad, 0, pad);
		
		final ValorEditText inputDescription = new ValorEditText(this);
		// The description field has no length filter and shows 4 lines, with its text anchored to
		// the top.
		inputDescription.setText(mAdapter.getRequestedDescription());
		inputDescription.setLines(4);
		inputDescription.setGravity( Gravity.TOP );
		inputDescription.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) )
				{
					mAdapter.setRequestedDescription(inputDescription.getText().toString());
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputDescription.getWindowToken(), 0);
					
					return true;
				}
				return false;
			}
		});
		
		LinearLayout.LayoutParams descriptionInputParams = new LinearLayout.LayoutParams(params);
		descriptionInputParams.setMargins(pad, pad, pad, pad);
		inputDescription.setLayoutParams(descriptionInputParams);
		descriptionInputCell.addView(inputDescription);
		container.addView(descriptionInputCell);
		
		/* Finish Button */
		LinearCellView buttonCell = new LinearCellView(this);
		buttonCell.setLayoutParams(params);
		buttonCell.setPadding(0, pad, 0, pad);
		buttonCell.shouldDrawBot = false;
		
		Button establishButton = new Button(this);
		establishButton.setText( Translator.translate("Establish New Guild") );
		establishButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size() );
		establishButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));

		establishButton.setTypeface(ValorTypeface.getTrajan());
		establishButton.setShadowLayer(0.1f, 0, 1, Color.argb(77,255,255,255));
		
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(params);
		buttonParams.setMargins(pad, pad, pad, pad);
		establishButton.setLayoutParams(buttonParams);
		establishButton.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) {
			// Runs the activity's shared click handling first, as the other actions here do.
			GuildActivity.this.onClick(null);
			// Reads all three fields at click time, so a value is sent even if Enter was never
			// pressed in that field. The drafts are stored in the adapter for a later relayout.
			String name = inputName.getText().toString();
			mAdapter.setRequestedName(name);
			String tag = inputTag.getText().toString();
			mAdapter.setRequestedTag(tag);
			String description = inputDescription.getText().toString();
			mAdapter.setRequestedDescription(description);
			establishNewGuild(name, tag, description);
		}});
		
		buttonCell.addView(establishButton);
		container.addView(buttonCell);
		
		return container;
	}
	
	private void establishNewGuild(String name, String tag, String description) {
		/* build request */
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("name", name);
		parameters.put("tag", tag);
		parameters.put("description", description);
		
		// g/create runs at immediate priority, and its reply goes to mAdapter.
		Connection connection = new Connection(mAdapter, "base_server", "g/create", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	private void acceptInvite(GuildInvite invite) {
		/* Accept Guild Invite */
		onClick(null);
		
		// Clears the pending invites both in the model and in the datalist's guild_info before the
		// request is sent. Later layouts and the forum badge check therefore no longer see them.
		delegate.getUser_2().getGuildModel().deleteInvites();
		HashMap<String, Object> guildDic = (HashMap<String, Object>)delegate.getDatalist().get("guild_info");
		if( guildDic != null )
		{
			guildDic.remove( "invites" );
		}
		
		/* build request */
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Only the invite's guild id is sent to g/accept_invite.
		parameters.put("id", invite.getGuildId());
		
		Connection connection = new Connection(mAdapter, "base_server", "g/accept_invite", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	/** Guild Display Layout **/
	private LinearLayout getGuildLayout() {
		/* Get Colors */
		int altText = getResources().getColor(R.color.newScrollColor);
		
		/* Container */
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		
		/* Announcement Cell */
		LinearLayout announcementCell = new LinearLayout(this);
		announcementCell.setOrientation(LinearLayout.VERTICAL);
		announcementCell.setPadding(0, pad, 0,  pad);
		boolean showHeader = false;

		String announcementText = 	delegate.getUser_2().getGuildModel().getAnnouncement();
		// The announcement is shown only when it is non-empty. Linkifier supplies the display text
		// and then attaches links to the label once the text is set.
		if (announcementText != null && announcementText.length()>0){
			Linkifier linkifier = new Linkifier(announcementText);
			String regexedText = linkifier.getRegexedText();
			TextView label = new TextView(this);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			label.setText(regexedText);
			label.setPadding(pad, pad, pad, pad);
			label.setTypeface(ValorTypeface.getTrebuchet());
			label.setTextColor(altText);			
			announcementCell.addView(label);
			linkifier.linkify(label);
			showHeader = true;
		}

		/* Announcement Button */
		if (delegate.getUser_2().getGuildModel().isAdmin()) {
			
			Button button = new Button(this);
			if (announcementText != null && announcementText.length() != 0)
				button.setText(Translator.translate("edit_announcement"));
			else
				button.setText(Translator.translate("add_announcement"));
			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The top margin is one and a half pads, using integer division. For example, pad 10
			// gives 15, and pad 7 gives 7 + 3 = 10.
			buttonParams.topMargin = pad + (pad / 2);
			buttonParams.bottomMargin = pad;
			button.setLayoutParams(buttonParams);
			button.setTypeface(ValorTypeface.getTrajan());
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setShadowLayer(0.1f, 0, 1, Color.argb(77,255,255,255));
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v)	{
					openGuildAnnouncementActivity();
				}
			});
			announcementCell.addView(button);
			showHeader = true;
		}

		// The announcement section and its divider are added only when either the text or the
		// admin button was added.
		if (showHeader){
			container.addView(announcementCell);
			ImageView dividerImageView = new ImageView(this);
			dividerImageView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			container.addView(dividerImageView);
		}
		
		/* Profile Cell */
		TextImageCell profile = new TextImageCell(this, "guild_profile_img", 
			true, true);
		profile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					openProfileView();
				}
		});
		profile.setTextColor(altText);
		profile.setText(Translator.translate("Profile"));
		container.addView(profile);
		
		/* Members Cell */
		TextImageCell members = new TextImageCell(this, "guild_members_img", 
			true, true);
		members.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					openMembersActivity();
				}
		});
		members.setText(Translator.translate("Members"));
		members.setTextColor(altText);
		container.addView(members);
		
		/* Invite Cell */
		if (delegate.getUser_2().getGuildModel().getLevel() <= 1){
			TextImageCell invite = new TextImageCell(this, "guild_invite_img", 
				true, true);
			invite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						openInviteToGuildActivity();
					}
			});
			invite.setText(Translator.translate("Invite"));
			invite.setTextColor(altText);
			container.addView(invite);
		}
		
		/* Guild Forums Button */
		boolean hasNewPost = false;
		HashMap<String, Object> guildDic = (HashMap<String, Object>)delegate.getDatalist().get("guild_info");
		// Needs "guild_last_post_time" in the datalist whenever guild_info has "news". The badge
		// shows when that server time is newer than the latest local time in the touched map. For
		// example, with touched values 100 and 250 and a server time of 300, the badge shows. An
		// empty map leaves the local time at 0.
		if( guildDic != null && guildDic.containsKey( "news" ) )
		{
			long lastServerRead = PMTime.dateFromServer(delegate.getDatalist().get( "guild_last_post_time" ).toString()).getTime();
			HashMap <String,Long > touchedMap = delegate.getUser_2().getGuildModel().getTouchedMap();
			long localLastRead = 0;
			for( String key : touchedMap.keySet() )
			{
				long localLastPostTime = touchedMap.get( key );
				if( localLastPostTime > localLastRead )
				{
					localLastRead = localLastPostTime;
				}
			}
			if( lastServerRead > localLastRead )
				hasNewPost = true;
		}
		else if( guildDic != null && guildDic.containsKey( "invites" ) )
		{
			ArrayList<GuildInvite> invites = (ArrayList<GuildInvite>)guildDic.get( "invites" );
			if( invites != null && invites.size() > 0 )
				hasNewPost = true;
		}
		
		TextImageCell guildForums = new TextImageCell(this, "guild_forum_img", 
				true, true, hasNewPost, "guild_new_img");
		guildForums.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					openGuildForumView();
				}
		});
		guildForums.setTextColor(altText);
		guildForums.setText(Translator.translate("guild_forum"));
		container.addView(guildForums);
		
		/* Guild Chat Button */
		if (GuildChat.isChatEnabled())
		{
			TextImageCell guildChat = new TextImageCell(this, "guild_falcon_img", true, true);
			// The tag lets onConnect find this cell through findViewWithTag.
			guildChat.setTag("Guild_Chat_Box");
			guildChat.setTextColor(altText);
			guildChat.setText(Translator.translate("guild_chat"));
			container.addView(guildChat);
			guildChat.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	openGuildChatView();
	            }
			});
			
			// With no chat or no presence, the cell is disabled. It stops taking clicks, its image
			// is drawn at half alpha (128 of 255), its text says chat is unavailable and its arrow
			// is hidden. onConnect reverses each of these steps.
			if (delegate.getGuildChat() == null || delegate.getGuildChat().mPresence == null)
			{
				guildChat.setClickable(false);
				guildChat.setImageAlpha(128);
				guildChat.setText(Translator.translate("guild_chat_momentarily_unavailable"));
				guildChat.setArrowVisibility(View.INVISIBLE);
			}
		}

		/* Diplomacy Cell */
		TextImageCell diplomacy = new TextImageCell(this, "guild_diplomacy_img", 
				true, true);
		diplomacy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					openGuildDiplomacyView();
				}
		});
		diplomacy.setTextColor(altText);
		diplomacy.setText(Translator.translate("Diplomacy"));
		container.addView(diplomacy);

		/* Leave Guild Cell */
		TextImageCell leave = new TextImageCell(this, "guild_leave_img", 
				true, true);
		leave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					openLeaveGuildActivity();
				}
		});
		leave.setText(Translator.translate("Leave this Guild"));
		leave.setTextColor(altText);
		container.addView(leave);
		
		/* Delete This Guild Cell */
		if (delegate.getUser_2().getGuildModel().getLevel() <= 0 &&
				delegate.getUser_2().getGuildModel().getLevel() != -1) {
			// Reuses the leave variable, so the line after this block refers to whichever of the
			// two cells was added last.
			leave = new TextImageCell(this, "guild_delete_img", 
				true, true);
			leave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						openDeleteGuildActivity();
					}
			});
			leave.setText(Translator.translate("Delete this Guild"));
			leave.setTextColor(altText);
			container.addView(leave);
		}

		// Turns off the bottom line of the final cell, which is the Delete cell when it is shown
		// and the Leave cell otherwise.
		leave.shouldDrawBot = false;
		return container;
	}

	/** Guild Announcement **/
	private void openGuildAnnouncementActivity() {
		onClick(null);
		Intent intent = new Intent(this, GuildAnnouncementActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
	/** Guild Profile **/
	private void openProfileView() {
		onClick(null);
		Intent intent = new Intent(this, GuildProfileActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
	/** Guild Members List **/
	private void openMembersActivity() {
		onClick(null);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// The target activity class travels in the request parameters together with the guild id.
		// The reply then goes to mAdapter.
		parameters.put("new_intent", GuildMembersActivity.class);
		
		GuildModel gm = delegate.getUser_2().getGuildModel();
		parameters.put("id", gm.getGuildId());
		
		Connection connection = new Connection(mAdapter, "base_server", "g/members", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/** Guild Chat **/
	private void openGuildChatView() {
		// Unlike the other actions, this opens chat directly, without the shared click handling.
		// It passes "hide_chat_bar".
		Intent intent = new Intent(this, GuildChatActivity.class);
		intent.putExtra("hide_chat_bar", true);
		startActivity(intent);
	}
	
	/** Guild Forum **/
	private void openGuildForumView() {
		onClick(null);

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		GuildModel gm = delegate.getUser_2().getGuildModel();
		// The guild id is sent as the forum group id. The activity itself, rather than mAdapter,
		// receives this reply.
		parameters.put("group_id", gm.getGuildId());
		parameters.put("game_id", 5000);
		parameters.put("new_intent", GuildForumActivity.class);
		
		Connection connection = new Connection(this, "base_server", "forums/sub_forums", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/** Leave Guild **/
	private void openLeaveGuildActivity() {
		onClick(null);
		Bundle bundle = new Bundle();
		// Sends the guild's name, id and admin flag to the shared leave/delete screen under the
		// LEAVE_GUILD request code.
		bundle.putString("guild_name", delegate.getUser_2().getGuildModel().getGuildName());
		bundle.putString("guild_id", delegate.getUser_2().getGuildModel().getGuildId() );
		bundle.putBoolean("guild_is_admin", delegate.getUser_2().getGuildModel().isAdmin());
		Intent intent = new Intent(this, GuildLeaveOrDeleteActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, LEAVE_GUILD);
	}
	
	/** Delete Guild **/
	private void openDeleteGuildActivity() {
		onClick(null);
		Bundle bundle = new Bundle();
		bundle.putString("guild_name", delegate.getUser_2().getGuildModel().getGuildName());
		bundle.putString("guild_id", delegate.getUser_2().getGuildModel().getGuildId() );
		// Uses the same screen and request code as leaving, marked with "guild_is_deleting".
		bundle.putBoolean("guild_is_deleting", true);
		Intent intent = new Intent(this, GuildLeaveOrDeleteActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, LEAVE_GUILD);
	}
	
	/** Guild Diplomacy **/
	private void openGuildDiplomacyView() {
		onClick(null);
		Intent intent = new Intent(this, GuildDiplomacyActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
	
	/** Guild Invite **/
	private void openInviteToGuildActivity() {
		onClick(null);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("new_intent", GuildInviteActivity.class);
		// The guild id is sent under the "login" key. A new GuildInviteAdapter, not mAdapter,
		// receives the reply.
		parameters.put("login", delegate.getUser_2().getGuildModel()
				.getGuildId());
		
		Connection connection = new Connection(new GuildInviteAdapter(this), "base_server", "g/show_invite_list", parameters);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only a LEAVE_GUILD request that returns result 1 triggers a redraw. Any other result
		// leaves the screen unchanged.
		if (requestCode == LEAVE_GUILD && resultCode == 1){
			redraw();
		}
	}
	
	@Override
	public void OnGuildMemberAdded(final GuildChat.Event event)
	{
		super.OnGuildMemberAdded(event);
	}

	@Override
	public void OnGuildMemberRemoved(final GuildChat.Event event)
	{
		super.OnGuildMemberRemoved(event);
	}

	@Override
	public void OnGuildJoined(final GuildChat.Event event)
	{
		super.OnGuildJoined(event);
		// Posted to the UI thread because refreshAction starts a request from the activity.
		// Afterwards the observer detaches, so no further join refreshes come from this
		// registration.
		this.runOnUiThread(new Runnable() {@Override public void run() {
			refreshAction(null);
		}});
		if (delegate.getGuildChat() != null)
			delegate.getGuildChat().removeGuildChatMessageObserver(this);
	}

	@Override
	public void OnGuildMessageReceived(final GuildChat.Event event)
	{
		super.OnGuildMessageReceived(event);
	}
	
	@Override
	public void onDisconnect()
	{
		super.onDisconnect();

		// A chat disconnect triggers a fresh g/show_logic request, posted to the UI thread.
		this.runOnUiThread(new Runnable() {@Override public void run() {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			refreshAction(parameters);
		}});
	}

	@Override
	public void onConnect(String msg)
	{
		super.onConnect(msg);
		// A null mFrame means no layout exists yet, so there is no chat cell to update.
		if (mFrame == null)
			return;
		
		this.runOnUiThread(new Runnable() {@Override public void run() {
			// Looks up the chat cell by the tag set in getGuildLayout. The cell is missing when
			// chat is disabled or the menu layout is showing, and the null check covers that case.
			TextImageCell label = (TextImageCell) mFrame.findViewWithTag("Guild_Chat_Box");
			if (label != null){
				label.setClickable(true);
				label.setVisibility(View.VISIBLE);
				label.setArrowVisibility(View.VISIBLE);
				label.setImageAlpha(255);
				label.setText(Translator.translate("guild_chat"));
			}
		}});
	}
}
