/*
 * Shows a guild's forum on one screen at three levels: the forum list, a forum's thread list and a
 * thread's posts. GuildForumAdapter holds the parsed entries and the current level. Moving between
 * levels, changing page and replying each send a server request through ConnectionManager, and
 * these requests are built with the adapter as their target. doLayout rebuilds the screen from the
 * adapter's view flags and entries. The create, edit and new-thread screens are started for a
 * result, and a successful result makes onResume request the current level again. Touch timestamps
 * for read markers live on the guild model and are written to disk on pause.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildForumActivity extends PMActivity {
	/**
	 * View levels. They index the adapter's mTitle array, are sent as display_mode, and are
	 * matched against the display_mode the adapter parses.
	 */
	public final static int FORUM_VIEW = 0;
	public final static int THREAD_VIEW = 1;
	public final static int POST_VIEW = 2;
	
	/**
	 * Request codes for the child screens. onActivityResult treats all three alike.
	 */
	private static final int EDIT_FORUM = 11;
	private static final int CREATE_FORUM = 22;
	private static final int CREATE_THREAD = 33;
	
	/**
	 * Set by onActivityResult after a successful child screen, and cleared by onResume once it has
	 * requested the current level again.
	 */
	private boolean mEditForumResume = false;
	private boolean mCreateForumResume = false;
	HashMap<String, Object> mData;
	
	private GuildForumAdapter mAdapter;
	/**
	 * Post cells added by doLayout in post view. lastCell is taken from the end of this list.
	 */
	private ArrayList<ForumPostCell> mPostCells;
	/**
	 * Cell whose reply box is opened by the reply button and by GO_TO_REPLY responses. It is
	 * cleared on back, so a reply tap does nothing until a post view is laid out again.
	 */
	ForumPostCell lastCell;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (mStartingIntro)  {
			return;
		}
		
		// reset the thread modifed timestamp
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		// Stores the current GMT time as the last time the forum was opened, under a key suffixed
		// with the saved WID.
		settings.edit().putString("guild_forum_read" + delegate.getSavedWID(), PMTime.currentTime().toGMTString()).commit();
		
        mAdapter = new GuildForumAdapter(this);
        // Registers the adapter with the base class through the inherited pmAdapter field.
        this.pmAdapter = mAdapter;
        mPostCells = new ArrayList<ForumPostCell>();
        
        Bundle extras = this.getIntent().getExtras();
        // Initial server data passed by the launching screen. It is parsed with extend false, so
        // the adapter sets up its first forum and view level.
        mData = (HashMap<String, Object>) extras.getSerializable("extra");
        mAdapter.updateData(mData, false);
		
        // leave if the character is not in a guild
		GuildModel e = delegate.getUser_2().getGuildModel();
		int charGid = (Integer)delegate.getDatalist().get("char_gid");
		// Closes the screen when the character gid is negative, there is no guild model, or the
		// guild id parses to zero or less. A non-numeric guild id makes Integer.parseInt throw
		// here.
		if (charGid < 0 || (e == null) || (e != null && Integer.parseInt(e.getGuildId()) <= 0))
			finish();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		if (mStartingIntro) {
			return;
		}
		// Successful child screens only set mEditForumResume, so the refresh normally comes from
		// resetLayout(). That re-requests the forum or thread list, and sends nothing in post
		// view.
		if (mCreateForumResume) {
			this.doLayout();
			mCreateForumResume = false;
		}
		else if (mEditForumResume){
			this.resetLayout();
			mEditForumResume = false;
		}
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	
    	if (mStartingIntro) {
			return;
		}
    	
    	// Turns off the transition animation.
    	overridePendingTransition(0, 0);
    	
    	// save the touched map to disk
    	String wId = delegate.getSavedWID();
		SharedPreferences pref = getSharedPreferences("Settings", 0);
		String serial = pref.getString("serial", "");
		GuildModel e = delegate.getUser_2().getGuildModel();
		// Persists the touched timestamps keyed by the saved WID followed by the stored serial.
		e.writeTouchedMapToDisk(this, wId + serial);
	}
	
	protected void doLayout() {
		super.doLayout();
		
		// mark the forum list as touched now
		delegate.getUser_2().getGuildModel().addTouchedTS("000000", System.currentTimeMillis());
		
		// The top-level forum list is marked as touched with the id "000000" before the rows are
		// built.
		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());
		
		//
		// header
		//
		if (mAdapter.isPostView()) {
        	// The post and thread titles come from mTitle, which is filled when a cell is tapped
        	// or when a post response carries a topic title. The forum list uses a fixed
        	// translated key.
        	String title = Translator.translate(mAdapter.mTitle[POST_VIEW]);
        	mTitleBar = new TitleBar(this, title, PMTime.timeDelta, "stone_back_arrow_btn", null);
        }
        else if (mAdapter.isThreadView())
        {
        	String title = Translator.translate(mAdapter.mTitle[THREAD_VIEW]);
        	mTitleBar = new TitleBar(this, title, PMTime.timeDelta, "stone_back_arrow_btn", null);
        }
        else
        {
        	String title = Translator.translate("guild_forum");
			mTitleBar = new TitleBar(this, title, PMTime.timeDelta, "stone_back_arrow_btn", null);
        }
        mContentView.addView(mTitleBar);
		
		//
		// divider
		//
		ImageView div = new ImageView(this);
		String path = "base_div";
		Drawable d = ImageManager.getImageDrawable(this, path);
		div.setBackgroundDrawable(d);
		mContentView.addView(div);
		
		//
		// content
		//
		
		// only guild level 0 gets the create and edit controls
		GuildModel g = delegate.getUser_2().getGuildModel();
		// Guild level 0 is the only level that gets the create and edit controls. A null guild
		// model gets neither.
		boolean creator = false;
		if (g == null)
			creator = false;
		else if (g.getLevel() == 0) 
			creator = true;
		
		LinearCellView v = new LinearCellView(this);
		v.setPadding(0, pad, 0, pad);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Button createBtn = new Button(this);
		createBtn.setTypeface(ValorTypeface.getTrajan());
		createBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		createBtn.setShadowLayer(.1f, 0, 1, Color.argb(77, 255, 255, 255));
		path = "long_brown_btn";
		createBtn.setBackgroundDrawable(ImageManager.getButtonDrawable(this,path));
		LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		a.setMargins(0, pad, 0, pad);
		a.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		createBtn.setLayoutParams(a);
		
		// Thread view always offers Create Thread, the forum list offers Create Forum only to
		// level 0, and post view gets no button.
		if (mAdapter.isThreadView()) {
			createBtn.setText(Translator.translate("Create Thread"));
			createBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doCreateThreadActivity();
				}
			});
			this.mCellLayout.addView(createBtn);
		}
		else if (!mAdapter.isPostView()) {
			if (creator) {
				createBtn.setText(Translator.translate("Create Forum"));
				createBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						doCreateForumActivity();
					}
				});
				this.mCellLayout.addView(createBtn);
			}
		}
		
		// The entry list is chosen by the same adapter flags as the header, so the title and the
		// rows describe one level.
		GuildForumEntry[] entries = null;
		if (mAdapter.isThreadView()) {
			entries = mAdapter.getForum().getThreadEntries();
		}
		else if (mAdapter.isPostView()) {
			entries = mAdapter.getForum().getPostEntries();
		}
		else {
			entries = mAdapter.getForum().getForumEntries();
		}

		for (final GuildForumEntry entry : entries) {
			if (!mAdapter.isPostView()) {
				boolean closed = entry.isLocked();
				boolean sticky = entry.isSticky();
				// creator decides whether the cell shows its Edit control, and getTouched drives
				// the read marker.
				ForumCellView cell = new ForumCellView(this, entry.getTitle(), entry.getSubCount(), creator, "Edit", closed, sticky, getEditClickListener(entry), entry.getTouched());
				
				cell.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Tapping a thread in thread view targets POST_VIEW (2). Tapping a
								// forum in the forum list targets THREAD_VIEW (1). Cells are only
								// clickable outside post view, so these are the only two cases.
								// The title goes into the slot for the target level so that the
								// next header shows it.
								int mode = 2;
								if (mAdapter.isThreadView()) {
									mAdapter.mTitle[POST_VIEW] = entry.getTitle();
								}
								else
								{
									mAdapter.mTitle[THREAD_VIEW] = entry.getTitle();
									mode = 1;
								}
								
								// mark the entry as touched
								delegate.getUser_2().getGuildModel().addTouchedTS(entry.getId(), System.currentTimeMillis());
								
								// Only sends the request for the chosen level; the screen is not
								// rebuilt here.
								resetLayout(entry.getId(), mode);
							}
						}
					);
				mCellLayout.addView(cell);
			}
			else {
				ForumPostCell cell = new ForumPostCell(this, entry.getUserName(), entry.getDescription(), entry.getPostedAgo(), entry.getId(), entry.getUserId());
				mPostCells.add(cell);

				mCellLayout.addView(cell);
			}
		}
		
		//for bottom padding
		if (!mAdapter.isPostView())	{
			LinearCellView ld = new LinearCellView(this);
			// A two-pixel-high empty cell used as bottom spacing.
			mCellLayout.addView(ld, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
		}
		
		if (mAdapter.isPostView()) {
			// add the paginaiton view
			// get the send btn of the last view for the scroll to bottom
			lastCell = mPostCells.get(mPostCells.size() - 1);
			
			// set up reply buttons
			for (ForumPostCell cell : mPostCells) {
				cell.setUpReplyButtonListener(this);
			}
			
			// Pagination is shown only when the adapter found more posts in the topic than the
			// first response returned.
			if (mAdapter.shouldPage) {
				PaginationView p = new PaginationView(this, "%d/%d");
				
				p.mTotalPages = mAdapter.maxPages;
				p.mPage = mAdapter.page;
				p.updateText();
				
				p.enableGotoFirst();
				p.enableGotoPrev();
				p.enableGotoNext();
								
				// Example: page 1 of 3 disables first and previous but keeps next, while page 3 of
				// 3 disables only next.
				if (p.mPage <= 1) {
					p.disableGotoFirst();
					p.disableGotoPrev();
				}
				if (p.mPage >= p.mTotalPages)
					p.disableGotoNext();
								
				// Its buttons report to this activity's onClick, which dispatches on tags starting
				// with PAGINATION.
				p.setOnClickListenerForButtons(this);
				
				this.mCellLayout.addView(p);
			}
		}
		
		setLayout();
	}
	
	
	/**
	 * Re-requests the current forum list or thread list with the stored forum id. In post view
	 * nothing is sent.
	 */
	private void resetLayout(){
		onClick(null);
		
		if (!mAdapter.isPostView() && !mAdapter.isThreadView())
		{
			this.resetLayout(mAdapter.getForumId(), FORUM_VIEW);
		}
		else if (!mAdapter.isPostView() && mAdapter.isThreadView())
		{
			this.resetLayout(mAdapter.getForumId(), THREAD_VIEW);
		}
	}
	
	
	
	/**
	 * Builds the request for a level. THREAD_VIEW lists the topics of forum id, POST_VIEW shows
	 * topic id, and FORUM_VIEW lists the guild's sub-forums and ignores id. Any other value sends
	 * an empty page name with only display_mode.
	 */
	private void resetLayout(String id, int postSubState){
		onClick(null);
		
        HashMap<String, Object> params = new HashMap<String, Object>();
        String pageName = "";
        
        if (postSubState == THREAD_VIEW) {
	        params.put("forum_id", id);
	        params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
	        
	        pageName = "topics";
        }
        else if (postSubState == POST_VIEW) {
        	params.put("topic_id", id);
	        params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
	        
	        pageName = "topics/show";
        }
        else if (postSubState == FORUM_VIEW) {
        	params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
        	params.put("game_id", 5000);
	        
	        pageName = "forums/sub_forums";
        }
        
        // Added to every level request. The adapter sets its view flags from a display_mode value
        // found in the response body.
        params.put("display_mode", postSubState);
        
        // The connection is created with the adapter as its target, unlike drillToUser, which
        // passes the activity.
        Connection co = new Connection(mAdapter, "base_server", pageName, params);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, co);
	}
	
	/**
	 * Posts the reply text to the adapter's current topic in the user's guild.
	 */
	private void sendMessage(String message, String replyId) {
		onClick(null);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		String pageName = "posts/create";
		
		params.put("topic_id", mAdapter.getTopicId());
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		params.put("body", message);
		
		Connection co = new Connection(mAdapter, "base_server", pageName, params);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, co);
	}
	
	protected void scrollToBottom() {
		// Queued on the scroll view, so the scroll runs after the work already queued, such as
		// laying out a reply box that was just opened.
		mScrollView.post(new Runnable() {
			public void run() {
					((ScrollView)mScrollView).fullScroll(View.FOCUS_DOWN);
					
			}
		});
	}
	
	protected SendClickListener getSendClickListener(ForumPostCell cell) {
		return new SendClickListener(cell);
	}
	
	/**
	 * Reads the reply text and the cell id from the cell when it is clicked, so it sends whatever
	 * was typed up to that moment.
	 */
	class SendClickListener implements View.OnClickListener {
		ForumPostCell mCell;
		
		public SendClickListener(ForumPostCell cell) {
			mCell = cell;
		}
		
		public void onClick(View v) {
			String message = mCell.getReply();
			String cId = mCell.getCellId();
			sendMessage(message, cId);
			}
	}
	
	protected EditClickListener getEditClickListener(GuildForumEntry entry) {
		return new EditClickListener(entry);
	}
	
	/**
	 * Binds one entry, so each cell's Edit control opens the editor for its own entry.
	 */
	private class EditClickListener implements View.OnClickListener {
		GuildForumEntry mEntry;
		public EditClickListener(GuildForumEntry entry) {
			mEntry = entry;
		}
		
		public void onClick(View v) {
			editForumEntry(mEntry);
		}
	}
	
	/**
	 * Requests the target user's map data with the activity as the connection target. new_intent
	 * names the screen to open for the result.
	 */
	protected void drillToUser(String uId) {
		onClick(null);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		String pageName = "maps/user";
		
		params.put("target_uid", uId);
		params.put("new_intent", PlayerDetailsActivity.class);
		
		Connection co = new Connection(this, "base_server", pageName, params);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, co);
	}
	
	private void doCreateForumActivity() {
		onClick(null);
		Bundle extras = new Bundle();
		
		// Passes the adapter's forum id, which is null on the forum list unless a response body
		// supplied forum_id.
		extras.putString("forum_id", mAdapter.getForumId());
		Intent createIntent = new Intent(this, GuildForumCreateActivity.class);
		createIntent.putExtras(extras);
		this.startActivityForResult(createIntent, CREATE_FORUM);
	}
	
	private void doCreateThreadActivity() {
		onClick(null);
		Bundle extras = new Bundle();
		
		extras.putString("forum_id", mAdapter.getForumId());
		Intent createIntent = new Intent(this, GuildForumThreadCreateActivity.class);
		createIntent.putExtras(extras);
		this.startActivityForResult(createIntent, CREATE_THREAD);
	}
	
	/**
	 * Copies the entry into extras for the editor screen, which is started with EDIT_FORUM.
	 */
	private void editForumEntry(GuildForumEntry entry) {
		onClick(null);
		
		String text = entry.getDescription();
		String title = entry.getTitle();
		
		Bundle extras = new Bundle();
		
		extras.putString("title", title);
		extras.putString("body", text);
		String id = mAdapter.getForumId();
		// In the forum list the adapter may have no forum id, so the id falls back to the entry's
		// own id. topic_id is always the entry id, and is_edit_thread tells the editor whether the
		// entry is a thread.
		if (id == null) id = entry.getId();
		extras.putString("forum_id", id);
		extras.putBoolean("locked", entry.isLocked());
		extras.putBoolean("sticky", entry.isSticky());
		extras.putString("topic_id", entry.getId());
		extras.putBoolean("is_edit_thread", mAdapter.isThreadView());
		extras.putString("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		
		Intent editForumIntent = new Intent(this, GuildEditForumActivity.class);
		editForumIntent.putExtras(extras);
		this.startActivityForResult(editForumIntent, EDIT_FORUM);
	}
	
	/**
	 * Goes up one level: posts go back to the forum's thread list, threads go back to the forum
	 * list, and the forum list closes the screen. lastCell is cleared so a stale reply cell is not
	 * used.
	 */
	@Override
	public void onBackPressed() {
		// Covers the early-return path of onCreate, where no adapter is made.
		if (mAdapter == null)
			return;

		String param = mAdapter.getForumId();
		
		lastCell = null;
		
		if (mAdapter.isPostView()) {
			resetLayout(param, 1);
		}
		else if (mAdapter.isThreadView()) {
			resetLayout(param, 0);
		}
		else {
			SoundManager.playSound(R.raw.button_generic);

			finish();
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		super.requestAction(data);
		HashMap<String, Object> cmddata = (HashMap<String, Object>) data.get("body");
		
		// A GO_TO_REPLY key, which shouldPageToIndex adds when the reply button jumps to the last
		// page, opens the reply box on lastCell and scrolls down. This runs through the cell's
		// queue.
		if (cmddata != null && cmddata.containsKey("GO_TO_REPLY")) {
			lastCell.post(new Runnable() {
				public void run() {
					lastCell.replying(true);
					scrollToBottom();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		// A null view is the internal call from the request helpers, and it goes only to the base
		// class.
		if(v == null) {
			super.onClick(v);
			return;
		}
		
		Object o = v.getTag();
		
		if ("title_bar_left_button".equals(o)) {
			onBackPressed();
			return;
		}
		else {
			super.onClick(v);
		}
		
		// A reply tapped on an earlier page first loads the last page with the focus flag; for
		// example, page 2 of 5 requests page 5 with GO_TO_REPLY. On the last page, or when there
		// is no paging, the reply box opens directly.
		if ("reply".equals(o) && lastCell != null) {
			if (mAdapter.shouldPage && mAdapter.page < mAdapter.maxPages) {
				shouldPageToIndex(mAdapter.maxPages, true);
			}
			else {
				lastCell.replying(true);
				scrollToBottom();
			}
		}
		else if (o != null && o.toString().startsWith("PAGINATION")) {
			// get the current page index
			int pg = mAdapter.page;
			// Example: on page 3, GOTO_PREV asks for page 2 and GOTO_FIRST for page 1. The buttons
			// are disabled at the ends, so no bounds check is made here.
			String oStr = o.toString();
			if (oStr.endsWith("GOTO_FIRST"))
				pg = 1;
			else if (oStr.endsWith("GOTO_PREV"))
				pg--;
			else if (oStr.endsWith("GOTO_NEXT"))
				pg++;
			else {
				// other pagination tags are not handled here
				return;
			}
			
			shouldPageToIndex(pg, false);
		}
	}
	
	/**
	 * Requests one page of the current topic. focus adds GO_TO_REPLY so that requestAction opens
	 * the reply box.
	 */
	private void shouldPageToIndex(int pg, boolean focus) {	
		HashMap<String, Object> params = new HashMap<String, Object>();
		String pageName = "topics/show";

		params.put("page", pg);
		params.put("topic_id", mAdapter.getTopicId());
		params.put("group_id", delegate.getUser_2().getGuildModel().getGuildId());
		if (focus) params.put("GO_TO_REPLY", 1);
		
		Connection co = new Connection(mAdapter, "base_server", pageName, params);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, co);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a successful edit or create refreshes the view on resume
		if ((requestCode == EDIT_FORUM || requestCode == CREATE_FORUM || requestCode == CREATE_THREAD) && resultCode == RESULT_OK) 	{
			mEditForumResume = true;
		}
	}

}
