/*
 * Shows the counts of the guild's allies, non-aggression pacts and enemies, read from the current
 * user's guild model, as three cells. Each cell with a count above zero opens GuildRescindActivity
 * with that list's guild names and ids. Guild admins also get a tag field and a button. With text
 * in the field, the button opens GuildDiplomacySettingsActivity with the tag. refreshAction posts
 * the guild id to "g/diplomacy" through a connection that holds mAdapter. When either child screen
 * returns RESULT_OK, the layout is rebuilt from the guild model.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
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

public class GuildDiplomacyActivity extends PMActivity {
	private ValorEditText mEditTag;
	private GuildDiplomacyAdapter mAdapter;
	/**
	 * Request code for the rescind screen, matched in onActivityResult.
	 */
	private static final int RECIND = 11;
	/**
	 * Request code for the settings screen, matched in onActivityResult.
	 */
	private static final int GUILD_DIPLOMACY_SETTINGS_ACTIVITY = 22;
	/**
	 * Relationship type codes shared with GuildDiplomacySettingsActivity, which sends them to the
	 * server as "a", "n" and "e".
	 */
	public static final int ALLY = 1;
	public static final int NAP = 2;
	public static final int ENEMY = 3; 

	public void onCreate(Bundle savestate) {
		super.onCreate(savestate);
		// Returns before the adapter is created or the layout is built whenever mStartingIntro is
		// set.
		if (mStartingIntro)
			return;
		mAdapter = new GuildDiplomacyAdapter(this);
        // Closes the screen when the character has no guild: "char_gid" below zero, no guild
        // model, or a guild id that parses to zero or less. The check runs before doLayout
        // builds the views.
        if(((Integer)delegate.getDatalist().get("char_gid"))<0 
				|| delegate.getUser_2().getGuildModel() == null || Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId()) <= 0){
			finish();
			return;
		}
		doLayout();

	}

	/**
	 * Adds views in a fixed order: title bar, divider, admin controls and the diplomacy cells,
	 * then setLayout. It runs from onCreate and again after a child screen succeeds.
	 */
	protected void doLayout() {
		super.doLayout();
		TitleBar titleBar = new TitleBar(this, "Diplomacy", PMTime.timeDelta);
		mContentView.addView(titleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"base_div"));
		mContentView.addView(divider);

		setDiplomacyLayout();
		
		setLayout();
	}
	
	/**
	 * A null args is replaced with an empty map so the puts below cannot fail. "spin" is added
	 * before super.refreshAction and so is visible to it, while "id" is added only after that call
	 * returns.
	 */
	public void refreshAction(HashMap<String, Object> args) {
		if (args == null)
			args = new HashMap<String, Object>();
		args.put("spin", "1");
		super.refreshAction(args);
		args.put("id",
				delegate.getUser_2().getGuildModel().getGuildId());

		// Sent at background priority, unlike the immediate-priority request in the settings
		// screen.
		Connection newConnection = new Connection(mAdapter, "base_server",
				"g/diplomacy", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.BACKGROUND_PRIORITY, newConnection);
	}
	
	private void setDiplomacyLayout() {
		// Only admins get the tag field and create button; everyone sees the three count cells
		// below.
		if (delegate.getUser_2().getGuildModel().isAdmin()) {
			TextView textTag = new TextView(this);
			textTag.setText(Translator
					.translate("Create diplomacy by guild tag"));
			textTag.setTextColor(getResources()
					.getColor(R.color.newScrollColor));
			textTag.setTypeface(ValorTypeface.getTrebuchet());
			textTag.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			textTag.setPadding(0, pad * 2, 0, pad);
			textTag.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ValorFontSize.kBodyText.size());
			textTag.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mCellLayout.addView(textTag);

			mEditTag = new ValorEditText(this);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(pad, pad, pad, pad);
			mEditTag.setLayoutParams(layoutParams);
			mCellLayout.addView(mEditTag);

			LayoutParams LinearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			LinearLayout createbtnlayout = new LinearLayout(this);
			createbtnlayout.setPadding(0, 0, 0,  pad);
			createbtnlayout.setLayoutParams(LinearParams);

			// create
			Button create = new Button(this);
			create.setText(Translator.translate("Diplomacy Type"));
			create.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ValorFontSize.kSubHeader.size());
			create.setBackgroundDrawable(ImageManager.getButtonDrawable(this,
					"long_brown_btn"));
			create.setTypeface(ValorTypeface.getTrajan());
			create.setShadowLayer(.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
			create.setOnClickListener(new DiplomacyClickListener());
			LayoutParams btnLinearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			btnLinearParams.setMargins(0, pad, 0, pad);
			create.setLayoutParams(btnLinearParams);
			createbtnlayout.addView(create);

			mCellLayout.addView(createbtnlayout);

		}
		int numAllies;
		GuildModel guildModel = delegate.getUser_2().getGuildModel();
		// A missing model or allies array counts as zero allies, so the cell still shows with 0.
		if (guildModel == null || guildModel.getAllies() == null
				|| guildModel.getAllies().length <= 0) {
			numAllies = 0;
		} else
			numAllies = guildModel.getAllies().length;
		ForumCellView fcAllies = new ForumCellView(this, "Allies", numAllies,
				false, "", false, false, null, true);

		// With a zero count the cell gets no click listener, and its arrow is made INVISIBLE so it
		// keeps its space and the rows stay aligned.
		if (numAllies > 0) {
			fcAllies.setOnClickListener(new CellClickListener("Allies"));
		} else {
			fcAllies.arrow.setVisibility(View.INVISIBLE);
		}
		// This one LayoutParams instance is shared by all three cells.
		LayoutParams boxLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		fcAllies.setLayoutParams(boxLayoutParams);

		int numNaps;
		
		numNaps = delegate.getUser_2().getGuildModel().getNaps().length;
		ForumCellView fcNaps = new ForumCellView(this,
				"Non-Aggression Pact (NAP)", numNaps, false, "", false, false,
				null, true);
		if (numNaps > 0) {
			fcNaps.setOnClickListener(new CellClickListener("NAP"));
		} else {
			fcNaps.arrow.setVisibility(View.INVISIBLE);
		}
		fcNaps.setLayoutParams(boxLayoutParams);

		int numEnemies;
		numEnemies = delegate.getUser_2().getGuildModel().getEnemies().length;
		ForumCellView fcEnemies = new ForumCellView(this, "Enemies",
				numEnemies, false, "", false, false, null, true);
		if (numEnemies > 0) {
			fcEnemies.setOnClickListener(new CellClickListener("Enemies"));
		} else {
			fcEnemies.arrow.setVisibility(View.INVISIBLE);
		}
		fcEnemies.setLayoutParams(boxLayoutParams);

		mCellLayout.addView(fcAllies);
		mCellLayout.addView(fcNaps);
		mCellLayout.addView(fcEnemies);
		
		LinearCellView footer = new LinearCellView(this);
		// A full-width footer two pixels tall closes the list, with its bottom drawing turned off.
		LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		footer.setLayoutParams(layout);
		footer.shouldDrawBot = false;
		mCellLayout.addView(footer);
	}

	/**
	 * Maps a label to one of the guild model's lists when clicked. The label must be "Allies",
	 * "NAP" or "Enemies" as passed in setDiplomacyLayout; any other label makes the click do
	 * nothing.
	 */
	private class CellClickListener implements OnClickListener {
		private String mType;

		public CellClickListener(String type) {
			mType = type;
		}

		@Override
		public void onClick(View v) {
			// The list is read from the guild model at click time, so it reflects any update made
			// since the cells were built.
			if (mType.equals("Allies")) {
				startRecindActivity(delegate.getUser_2().getGuildModel().getAllies(), "Allies");
			} else if (mType.equals("NAP")) {
				startRecindActivity(delegate.getUser_2().getGuildModel().getNaps(), "NAP");
			} else if (mType.equals("Enemies")) {
				startRecindActivity(delegate.getUser_2().getGuildModel().getEnemies(), "Enemies");
			}
		}
	}

	private class DiplomacyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// An empty tag shows dialog 1 with a prompt instead of opening the settings screen.
			if (mEditTag.getText().length() > 0) {
				openGuildDiplomacySettingsActivity();
			} else {
				Bundle args = new Bundle();
				args.putString("body", "Enter a guild tag");
				showDialog(1, args);

			}
		}

	}
	
	   /**
	    * Builds two parallel arrays in which index i holds the name and id of the same guild. For
	    * example, with two guilds the first fills names[0] and ids[0], and the second fills
	    * names[1] and ids[1]. An empty array sends two empty arrays. The title is passed as given.
	    */
	   private void startRecindActivity(GuildModel[] guilds, String title){
			Bundle args = new Bundle();
			String[] mNames = new String[guilds.length];
			String[] mIds = new String[guilds.length];
			int i = 0;
			for (GuildModel guild : guilds) {
				mNames[i] = guild.getGuildName();
				mIds[i] = guild.getGuildId();
				i++;
			}
			args.putString("title", title);
			args.putStringArray("guild_names", mNames);
			args.putStringArray("guild_ids", mIds);
			Intent intent = new Intent(this, GuildRescindActivity.class);
			intent.putExtras(args);
			startActivityForResult(intent, RECIND);
	   }

	private void openGuildDiplomacySettingsActivity() {
		Bundle extras = new Bundle();
		extras.putString("tag", mEditTag.getText().toString());
		Intent intent = new Intent(this, GuildDiplomacySettingsActivity.class);
		intent.putExtras(extras);
		startActivityForResult(intent, GUILD_DIPLOMACY_SETTINGS_ACTIVITY);
	}

	/**
	 * Any other request or result code, such as a cancelled child screen, leaves the current views
	 * as they are.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECIND && resultCode == Activity.RESULT_OK) {
			doLayout();
		} else if (requestCode == GUILD_DIPLOMACY_SETTINGS_ACTIVITY
				&& resultCode == Activity.RESULT_OK) {
			doLayout();
		}
	}
}
