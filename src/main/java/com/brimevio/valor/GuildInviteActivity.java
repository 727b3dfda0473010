/*
 * Screen for inviting players to the user's guild and withdrawing invites already sent. onCreate
 * builds a GuildInviteAdapter from the delegate's cached data, and doLayout then reads that
 * adapter's invite list to draw a name field, a send button and one row per invite. Sending posts
 * the typed name to "g/invite". Withdrawing first stores the player id, shows a confirm dialog,
 * and sends "g/uninvite" from dialogReceiver only if the dialog comes back uncancelled. Both
 * requests are handed mAdapter, whose updateData rebuilds the invite list.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildInviteActivity extends PMActivity {

	/*
	 * Guild invites
	 * 
	 * A text box to put in a player's name and a submit button,
	 * 	with a withdraw button next to each player in the invited list.
	 */
	
	private GuildInviteAdapter mAdapter;
	
	/**
	 * Last name taken from the text field, either on Enter or on submit; getInviteLayout copies it
	 * back into the field so a rebuilt layout keeps the typed name.
	 */
	private String mPlayerName;
	
	/**
	 * Player id whose withdrawal is awaiting confirmation; it is set before the dialog is shown
	 * because dialogReceiver receives only the dialog bundle, not the id.
	 */
	private String mPlayerIdUnderConsideration;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning here leaves mAdapter null.
		if (mStartingIntro) return;
		
		mAdapter = new GuildInviteAdapter(this);
		// Seeds the invite list from data the delegate already holds, passing false for
		// unlockConnections; the list stays null if that data has no "guild_info" entry.
		mAdapter.updateData(delegate.getDatalist(), false);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		mTitleBar = new TitleBar(this, Translator.translate("Send Invite"), PMTime.timeDelta);
		
		mContentView.addView(mTitleBar);
		ImageView img = new ImageView(this);
		img.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(img);
		
		// getInviteLayout reads mAdapter, so this step depends on onCreate having created the
		// adapter first.
		mCellLayout = this.getInviteLayout();
		
		setLayout();
	}
	
	private LinearLayout getInviteLayout() {
		LinearLayout inviteLayout = new LinearLayout(this);
		inviteLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		inviteLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearCellView cell = new LinearCellView(this);
		cell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		cell.setPadding(0, pad, 0, pad);
		TextView tv = new TextView(this);
		tv.setText("Invite by player name:");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tv.setTextColor(getResources().getColor(R.color.newScrollColor));
		tv.setTypeface(ValorTypeface.getTrebuchetBold());
		
		cell.addView(tv);
		tv.setPadding(pad, pad, pad, pad);
		inviteLayout.addView(cell);
		
		cell = new LinearCellView(this);
		cell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		cell.setPadding(0, pad, 0, pad);
		// An Enter key-down stores the text in mPlayerName and consumes the key, but it sends
		// nothing; only the submit button sends an invite. Other keys return false after the base
		// handling.
		final ValorEditText playerNameET = new ValorEditText(this) {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				super.onKey(v, keyCode, event);
		    	if(event.getAction() == KeyEvent.ACTION_DOWN) { // press on
		    		if(keyCode == KeyEvent.KEYCODE_ENTER) {
		    			mPlayerName = this.getText().toString();
		    			return true;
		    		}
		    	}
		    	return false;
			}
		};
		if(mPlayerName != null) playerNameET.setText(mPlayerName);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(pad, pad, pad, pad);
		playerNameET.setLayoutParams(lp);
		cell.addView(playerNameET);
		inviteLayout.addView(cell);
		
		cell = new LinearCellView(this);
		cell.shouldDrawBot = false;
		cell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		cell.setPadding(0, pad, 0, pad);
		Button submit = new Button(this);
		submit.setText(Translator.translate("Send Invite"));
		submit.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		submit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		submit.setTypeface(ValorTypeface.getTrajan());
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, pad, 0, pad);
		submit.setLayoutParams(lp);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever the field holds at click time, not mPlayerName, which lags behind
				// if Enter was never pressed.
				invitePlayer(playerNameET.getText().toString());
			}
		});
		cell.shouldDrawBot = false;
		cell.addView(submit);
		inviteLayout.addView(cell);
		
		// The sent-invites list goes last, under the submit cell.
		inviteLayout.addView(this.getInvitesSentLayout());
		
		return inviteLayout;
	}
	
	private void invitePlayer(String playerName) {
		onClick(null);
		mPlayerName = playerName;
		if(mPlayerName == null) return;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("login", mPlayerName);
		// The guild id comes from the user's guild model, so the invite targets the guild the user
		// currently belongs to.
		params.put("id", delegate.getUser_2().getGuildModel().getGuildId());
		Connection invitePlayer = new Connection(mAdapter, "base_server", "g/invite", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, invitePlayer);
	}
	
	private LinearLayout getInvitesSentLayout() {
		LinearLayout invitesLayout = new LinearLayout(this);
		invitesLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Invites stay null until the adapter has seen "guild_info"; in that case an empty
		// container is returned and no rows show.
		if(mAdapter.getInvites() == null) {
			return invitesLayout;
		}
		
		// Each row is labelled with the invited player's name, and both its Withdraw button and a
		// tap on the row use that row's player id.
		for(final GuildInvite invite : mAdapter.getInvites()) {
			ForumCellView fcv = new ForumCellView(this, invite.getPlayerName(), -1, true, "Withdraw", false,
					false, getWithdrawInviteListener(invite.getPlayerId()));
			fcv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPlayerDetails(invite.getPlayerId());
				}
			});
			invitesLayout.addView(fcv);
		}
		
		return invitesLayout;
	}
	
	private OnClickListener getWithdrawInviteListener(String playerId) {
		return new WithdrawInviteClickListener(playerId);
	}
	
	/**
	 * Holds its own player id, so each row's Withdraw button confirms the withdrawal of that row's
	 * invite and not a shared value.
	 */
	private class WithdrawInviteClickListener implements OnClickListener {
		private String mPlayerId;
		
		public WithdrawInviteClickListener(String playerId) {
			mPlayerId = playerId;
		}
		
		@Override
		public void onClick(View v) {
			doDialogWithdrawInviteSure(mPlayerId);
		}
	}
	
	/**
	 * Requests the target user's data from "maps/user", passing PlayerDetailsActivity under
	 * "new_intent" and this activity as the connection's first argument.
	 */
	private void openPlayerDetails(String playerId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("new_intent", PlayerDetailsActivity.class);
		params.put("target_uid", playerId);
		Connection svrConn = new Connection(this, "base_server", "maps/user", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, svrConn);
	}
	
	/**
	 * The id is saved before showDialog so dialogReceiver can use it; opening another withdrawal
	 * confirmation overwrites it.
	 */
	private void doDialogWithdrawInviteSure(String playerId) {
		mPlayerIdUnderConsideration = playerId;
		Bundle data = new Bundle();
		data.putString("title", "Withdraw Invite");
		data.putString("image", "sad");
		data.putString("body", "Are you sure?");
		data.putString("button", "Yes");
		showDialog(2, data);
	}
	
	@Override
	public void dialogReceiver(Bundle data) {
		super.dialogReceiver(data);
		// Any uncancelled dialog result sends an uninvite; the showDialog(2, ...) call above is
		// the only showDialog call in this class.
		if(mDialogCancelled) return;
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", mPlayerIdUnderConsideration);
		dialogSkipFixer = true;
		Connection withdrawInvite = new Connection(mAdapter, "base_server", "g/uninvite", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, withdrawInvite);
	}
}
