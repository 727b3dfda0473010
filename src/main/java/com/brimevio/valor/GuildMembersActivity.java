/*
 * Shows a guild's member list as a table and turns taps and dialog results into server requests.
 * onCreate fills a GuildMembersAdapter from the intent's "extra" map or from the delegate's data
 * list. doLayout then builds a header row plus one row per member from the adapter, adding an Edit
 * button per row only for an admin viewing their own guild. Later resumes call refreshAction,
 * which queues a "g/members" request for the adapter's guild id. Tapping a row requests
 * "maps/user" for that member, Edit opens GuildHierarchyActivity, and a dialog dismissed without
 * being cancelled leads dialogReceiver to send a kick, promote or demote request chosen by the
 * bundle's title.
 */
package com.brimevio.valor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class GuildMembersActivity extends PMActivity {

	private GuildMembersAdapter mAdapter;
	/**
	 * Set true at the end of onCreate so the onResume right after creation skips a refresh, since
	 * the adapter was just filled; that onResume clears it, so every later resume refreshes.
	 */
	private boolean created;
	/**
	 * Request code passed to startActivityForResult when opening GuildHierarchyActivity.
	 */
	private static final int GUILD_HIERARCHY_ACTIVITY = 44;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves mAdapter null; onResume checks the same flag, so refreshAction is
		// not reached with a null adapter.
		if (mStartingIntro)
			return;
		mAdapter = new GuildMembersAdapter(this);
		pmAdapter = mAdapter;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extras must carry a HashMap under "extra"; if the bundle exists without it,
			// dataList is null and the adapter falls back to ValorApplication.initData.
			HashMap<String, Object> dataList = (HashMap<String, Object>)extras.getSerializable("extra");
			mAdapter.updateData(dataList, false);
		} else {
			HashMap<String, Object> dataList = delegate.getDatalist();
			mAdapter.updateData(dataList, false);
		}
		this.created = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro)
			return;
		if (created)
			created = false;
		else {
			// An empty map is enough; refreshAction adds the "spin" and "id" entries itself.
			HashMap<String, Object> refreshMap = new HashMap<String, Object>();
			refreshAction(refreshMap);
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> connInfo) {
		// A null map is replaced, so callers may pass null and still get both entries added.
		if (connInfo == null)
			connInfo = new HashMap<String, Object>();
		
		// "spin" is put before super.refreshAction and "id" after it, so when the base method is
		// called the map holds the spin flag but not yet the guild id.
		connInfo.put("spin", "1");
		super.refreshAction(connInfo);
		connInfo.put("id", mAdapter.getGuildId());
		// The adapter, not the activity, is handed to the Connection, and the request is queued at
		// background priority, unlike the immediate-priority requests for row taps and dialog
		// actions.
		Connection connection = new Connection(mAdapter, "base_server", "g/members", connInfo);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY,
				connection);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		mTitleBar = new TitleBar(this, Translator.translate("Members"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		ImageView divImg = new ImageView(this);
		divImg.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divImg);
		// Columns are 0 edit button or spacer, 1 name with level icon, 2 rank, 3 points, 4 cities,
		// 5 arrow; only 1 and 4 stretch into spare width, while 0, 1 and 4 may shrink when space
		// runs short.
		TableLayout rankingTable = new TableLayout(this);
		rankingTable.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		rankingTable.setColumnShrinkable(0, true);
		rankingTable.setColumnStretchable(1, true);
		rankingTable.setColumnShrinkable(1, true);
		rankingTable.setColumnStretchable(4, true);
		rankingTable.setColumnShrinkable(4, true);
		
		// Edit controls appear only when the current user's guild model exists, reports admin
		// rights, and the adapter says the list is the user's own guild (its map had no
		// "target_guild_info").
		boolean showEdit = false;
		GuildModel guildModel = delegate.getUser_2().getGuildModel();
		if (guildModel != null)
			showEdit = guildModel.isAdmin() && mAdapter.isOwnGuild();
			
		// The button drawable's intrinsic height becomes the spacer height in rows without an Edit
		// button, so those rows keep the height an Edit row would have.
		Drawable buttonDrawable = ImageManager.getButtonDrawable(this, "mini_brown_75_btn");
		int target = buttonDrawable.getIntrinsicHeight();
			
		String[] headerLabels = new String[]{"Name","Rank","Points", "Cities"};
		TableCellRow headerRow = new TableCellRow(this);
		headerRow.setPadding(0, pad, 0, pad);
		// Empty view filling column 0 in the header so the labels line up above the name, rank,
		// points and cities columns.
		View placeHolderView = new View(this);
		headerRow.addView(placeHolderView);
		// firstView keeps the first header cell ("Name"), while view ends the loop holding the
		// last one ("Cities"), which is then right-aligned.
		TextView firstView = null;
		TextView view = null;
		
		for (String headerLabel : headerLabels) {
			view = new TextView(this);
			if (firstView == null)
				firstView = view;
			view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			view.setTextColor(getResources().getColor(R.color.newScrollColor));
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			SpannableString sp = new SpannableString(headerLabel);
			sp.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, headerLabel.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setText(sp);
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.setMargins(pad, pad, pad, pad);
			view.setLayoutParams(params);
			headerRow.addView(view);
		}
		TableRow.LayoutParams p = (TableRow.LayoutParams)firstView.getLayoutParams();
		// Extra left margin for the first header cell
		p.leftMargin = pad;
		// Right-aligns the "Cities" header to match the right-aligned counts in the rows below.
		view.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

		ImageView arrowImageView = new ImageView(this);
		TableRow.LayoutParams arrowImageViewLayoutParams = new TableRow.LayoutParams();
		arrowImageViewLayoutParams.setMargins(pad, pad, pad, pad);
		arrowImageView.setLayoutParams(arrowImageViewLayoutParams);
		arrowImageView.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		arrowImageView.setScaleType(ImageView.ScaleType.CENTER);
		
		// INVISIBLE rather than GONE, so the header arrow still takes up column 5 and its width
		// matches the visible arrows in member rows.
		arrowImageView.setVisibility(View.INVISIBLE);
		
		headerRow.addView(arrowImageView);
		rankingTable.addView(headerRow);
		
		// Integer.parseInt throws NumberFormatException if the stored id is not a decimal integer;
		// the number is compared with each member's id to find the user's own row.
		int uid = Integer.parseInt(delegate.getUser_2().getUID());
		
		for (final GuildMemberModel guildMemberModel : mAdapter.getGuildMembers()) {
			final TableCellRow tableRow = new TableCellRow(this);
			if (guildMemberModel.getUserID() == uid) {
				// The user's own row gets a white background at alpha 51 of 255, about 20%
				// opacity.
				tableRow.setBackgroundColor(Color.WHITE);
				tableRow.getBackground().setAlpha(51);
			}
			tableRow.setPadding(0, pad, 0, pad);
			tableRow.setOrientation(LinearLayout.HORIZONTAL);
			tableRow.setLayoutParams(new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT)
					);

			// onClick recognises member rows by the "member" tag and reads the member from the
			// keyed tag, so both tags must be set for a row tap to work.
			tableRow.setTag("member");
			tableRow.setTag(R.id.guildMemberModel, guildMemberModel);
			tableRow.setOnClickListener(this);
			if (showEdit) {
				Button editButton = new Button(this);
				editButton.setGravity(Gravity.CENTER);
				editButton.setText(Translator.translate("Edit"));
				editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				editButton.setTypeface(ValorTypeface.getTrajan());
				editButton.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
				editButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "mini_brown_75_btn"));
				TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				lp.setMargins(pad, pad, 0, pad);
				editButton.setLayoutParams(lp);
				
				// The listener captures this row's final member and passes its user id and level
				// on to GuildHierarchyActivity.
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openGuildHierarchyActivity(guildMemberModel.getUserID(), guildMemberModel.getLevel());						
					}
				});
				
				tableRow.addView(editButton);
			} else {
				// Zero-width spacer with the Edit button's height fills column 0 when editing is
				// not shown.
				TableRow.LayoutParams params = new TableRow.LayoutParams(0,target);
				View view1 = new View(this);
				tableRow.addView(view1, params);
			}
			
			LinearLayout nameLayout = new LinearLayout(this);
			nameLayout.setPadding(pad, 0, pad, 0);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			tableLayoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			nameLayout.setLayoutParams(tableLayoutParams);
			nameLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView nameView = new TextView(this);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				0.0f
				);
			textParams.gravity = Gravity.CENTER;
			nameView.setLayoutParams(textParams);
			nameView.setTextColor(getResources().getColor(R.color.newScrollColor));
			nameView.setText(guildMemberModel.getName());
			nameView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			nameView.setTypeface(ValorTypeface.getTrebuchet());
			
			nameLayout.addView(nameView);
			ImageView stat = new ImageView(this);
			// Weight 1.0 gives the level icon the rest of the name cell's width while the name
			// text keeps its own width; FIT_START draws the icon at the start of that space.
			LinearLayout.LayoutParams linLay = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			stat.setLayoutParams(linLay);
			// Level 0 shows the warlord icon, 1 general and 2 captain; any other level leaves the
			// icon view empty.
			if (guildMemberModel.getLevel() == 0)
				stat.setImageDrawable(ImageManager.getImageDrawable(this, "guild_warlord_img"));
			else if (guildMemberModel.getLevel() == 2)
				stat.setImageDrawable(ImageManager.getImageDrawable(this, "guild_captain_img"));
			else if (guildMemberModel.getLevel() == 1)
				stat.setImageDrawable(ImageManager.getImageDrawable(this, "guild_general_img"));
			stat.setScaleType(ImageView.ScaleType.FIT_START);
			nameLayout.addView(stat);
			tableRow.addView(nameLayout);
			
			view = new TextView(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			params.setMargins(pad, 0, pad, 0);
			view.setLayoutParams(params);
			view.setText(guildMemberModel.getRank());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			view.setTypeface(ValorTypeface.getTrebuchet());
			view.setTextColor(getResources().getColor(R.color.newScrollColor));
			tableRow.addView(view);
			
			view = new TextView(this);
			params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			params.setMargins(pad, 0, pad, 0);
			view.setLayoutParams(params);
			view.setText(guildMemberModel.getTotalPoints());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			view.setTypeface(ValorTypeface.getTrebuchet());
			view.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			view.setTextColor(getResources().getColor(R.color.newScrollColor));
			tableRow.addView(view);
			
			view = new TextView(this);
			params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			params.setMargins(pad, 0, pad, 0);
			view.setLayoutParams(params);
			view.setText(guildMemberModel.getNumberVillages());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			view.setTypeface(ValorTypeface.getTrebuchet());
			view.setTextColor(getResources().getColor(R.color.newScrollColor));
			view.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			tableRow.addView(view);
			
			// Each row needs its own visible arrow, because a view can have only one parent and
			// the header's arrow is already placed.
			arrowImageView = new ImageView(this);
			arrowImageViewLayoutParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			arrowImageViewLayoutParams.setMargins(pad, pad, pad, pad);
			arrowImageView.setLayoutParams(arrowImageViewLayoutParams);
			arrowImageView.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
			arrowImageView.setScaleType(ImageView.ScaleType.CENTER);
			tableRow.addView(arrowImageView);
			rankingTable.addView(tableRow);
		
		}
		
		mCellLayout.addView(rankingTable);
		// Full-width filler 2 pixels tall added after the table, with its bottom drawing turned
		// off through shouldDrawBot.
		LinearCellView filler = new LinearCellView(this);
		filler.shouldDrawBot = false;
		filler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
		mCellLayout.addView(filler);
		setLayout();
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null)
			return;
		
		// Only member rows reach this branch; the request names PlayerDetailsActivity under
		// "new_intent" and the tapped member's id under "target_uid", and gives this activity
		// rather than the adapter to the Connection.
		if ("member".equals(view.getTag())) {
			HashMap<String, Object> connInfo = new HashMap<String, Object>();
			connInfo.put("new_intent", PlayerDetailsActivity.class);
			GuildMemberModel member = (GuildMemberModel)view.getTag(R.id.guildMemberModel);
			connInfo.put("target_uid", member.getUserID());
			Connection connection = new Connection(this, "base_server", "maps/user", connInfo);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
					connection);
		}
	}

	/**
	 * Sends the member's id and level as "id" and "level" extras and waits for a result under
	 * request code 44.
	 */
	private void openGuildHierarchyActivity(int playerId, int playerLevel) {
		Bundle options = new Bundle();
		options.putInt("id", playerId);
		options.putInt("level", playerLevel);
		
		Intent intent = new Intent(this, GuildHierarchyActivity.class);
		intent.putExtras(options);
		startActivityForResult(intent, GUILD_HIERARCHY_ACTIVITY);
	}
	
	@Override
	public Dialog onCreateDialog(final int id, final Bundle bundle) {
		ValorDialog valorDialog = new ValorDialog(this);
		Dialog dialog = valorDialog.getDialog(id, bundle);
		
		// A dismissal calls dialogReceiver with the bundle the dialog was created with unless it
		// was cancelled, then clears the flag so the next dialog starts uncancelled.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public 	void onDismiss(DialogInterface dialog) {
				if (mDialogCancelled == false) {
					dialogReceiver(bundle);
				}
				mDialogCancelled = false;
			}
		});
				
		// Cancelling a dialog also dismisses it; setting the flag here makes that dismissal skip
		// dialogReceiver.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public 	void onCancel(DialogInterface dialog) {
				mDialogCancelled = true;
			}
		});

		return dialog;
	}

	@Override
	public void dialogReceiver(Bundle bundle) {
		super.dialogReceiver(bundle);
		// Checked after the base call, so the base handler runs even for a cancelled dialog.
		if (mDialogCancelled) {
			return;
		}
		
		HashMap<String, Object> connInfo = new HashMap<String, Object>();
		// The bundle's "member_id" names the member acted on and is sent as "user_id" together
		// with the adapter's guild id.
		int playerId = bundle.getInt("member_id");
		connInfo.put("user_id", playerId);
		connInfo.put("id", mAdapter.getGuildId());
		
		// The action is chosen by the exact "title" string: "Kick User", "Promote User" and
		// "Demote User" lead to g/kick, g/promote and g/demote, and any other title sends nothing;
		// a missing title throws NullPointerException.
		if (bundle.getString("title").equals("Kick User")) {			
			dialogSkipFixer = true;
			Connection connection = new Connection(mAdapter, "base_server", "g/kick", connInfo);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
					connection);
		}
		else if (bundle.getString("title").equals("Promote User")) {			
			dialogSkipFixer = true;
			Connection connection = new Connection(mAdapter, "base_server", "g/promote", connInfo);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
					connection);			
		}
		else if (bundle.getString("title").equals("Demote User")) {			
			dialogSkipFixer = true;
			Connection connection = new Connection(mAdapter, "base_server", "g/demote", connInfo);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
					connection);			
		}
	}
}
