/*
 * Turns server responses into a GuildForum and tracks what GuildForumActivity reads directly: the
 * view level, the forum and topic ids, the titles and the paging state. updateData picks the level
 * from whichever list keys the response contains, then lets a display_mode in the response body
 * override that choice. It then stores the forum on the guild model and passes the data on to the
 * base adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildForumAdapter extends Adapter {
	/**
	 * At most one of these flags is true after any update, and both false means the forum list.
	 */
	private boolean mIsThread = false;
	private boolean mIsPost = false;
    private GuildForum mForum;
    public static final String FORUMS_KEY = "Forums";
    public static final String TOPICS_KEY = "Topics";
    public static final String POSTS_KEY = "Posts";
    //indexed by view
    public String[] mTitle = {"Forum", "", ""};
    
    private String mForumId;
    private String mTopicId;
    
    /**
     * Paging state read by the activity: page is the current page, and maxPages and shouldPage are
     * set only by a post response without a page value.
     */
    int page = 1;
    int maxPages;
    boolean shouldPage = false;
	
    /*********************************************************************
     *        Public Methods
     ********************************************************************/
    
    public GuildForumAdapter(Context parent)	{
    	super(parent);
    }
    
    public void updateData(HashMap<String, Object> data, boolean extend) {
        // Null data falls back to the application's initial data.
        if (data == null) data = ValorApplication.initData;
        HashMap<String, Object> body_data = (HashMap<String, Object>)data.get("body");

        // A response without a body changes nothing here and goes straight to the base adapter.
        if (body_data != null) {
        	boolean containsForum = data.containsKey(TOPICS_KEY) || data.containsKey(POSTS_KEY) || data.containsKey(FORUMS_KEY);
        	
        	// update the forum
        	if ((mForum == null) || (mForum.isEmpty()) || (extend && containsForum)) {
        		mForum = new GuildForum();
        	}
        	
        	if ( data.containsKey(FORUMS_KEY) ) {
        		if (body_data.containsKey("forum_id"))
        			mForumId = body_data.get("forum_id").toString();
        		
        		
	        	ArrayList<HashMap<String, Object>> rawForums = (ArrayList<HashMap<String, Object>>)data.get(FORUMS_KEY);
	        	
	        	for (HashMap<String, Object> raw : rawForums) {
	        		long touched = PMTime.dateFromServer(raw.get("Updated At").toString()).getTime();
	        		
	        		String title = raw.get("Title").toString();
	        		String fId = raw.get("Id").toString();
	        		String description = raw.get("Description").toString();
	        		boolean closed = raw.get("Locked").toString().equals("true");
	        		int subCount = Integer.parseInt(raw.get("Topic Count").toString());
	        		
	        		GuildForumEntry entry = new GuildForumEntry(title, fId, description, closed, subCount);
	        		
	        		// take the timestamp the forum was updated and compare to the one stored on this device
	        		boolean done = mCallingActivity.delegate.getUser_2().getGuildModel().hasBeenTouchedSinceUpdated(fId, touched);
	        		entry.setTouched(done);
	        		
	        		mForum.addForumEntry(entry);
	        	}
	        	mIsThread = false;
	        	mIsPost = false;
        	}
        	
        	
        	// if posts doesnt exist, but the upper object+handling is not for forums, just grab threads
        	if ( data.containsKey(TOPICS_KEY) && !data.containsKey(POSTS_KEY)) {
        		if (body_data.containsKey("forum_id"))
        			mForumId = body_data.get("forum_id").toString();
        		
	        	ArrayList<HashMap<String, Object>> rawThreads = (ArrayList<HashMap<String, Object>>)data.get(TOPICS_KEY);
	        	
	        	for (HashMap<String, Object> raw : rawThreads) {
	        		long touched = PMTime.dateFromServer(raw.get("Updated At").toString()).getTime();
	        		
	        		String title = raw.get("Title").toString();
	        		String id = raw.get("Topic Id").toString();
	        		boolean self = raw.get("Self").toString().equals("true");
	        		boolean sticky = raw.get("Sticky").toString().equals("true");
	        		boolean closed = raw.get("Locked").toString().equals("true");
	        		int subCount = Integer.parseInt(raw.get("Posts").toString());
	        		
	        		GuildForumEntry entry = new GuildForumEntry(self, title, id, sticky, closed, subCount);
	        		
	        		boolean done = mCallingActivity.delegate.getUser_2().getGuildModel().hasBeenTouchedSinceUpdated(id, touched);
	        		entry.setTouched(done);
	        		
	        		mForum.addThreadEntry(entry);
	        	}
	        	mIsThread = true;
	        	mIsPost = false;
        	}
        	
        	// grab the posts and the topic title
        	if (data.containsKey(POSTS_KEY)) {
        		HashMap<String, Object> topic_data = (HashMap<String, Object>)data.get("Topic");
	        	ArrayList<HashMap<String, Object>> rawPosts = (ArrayList<HashMap<String, Object>>)data.get(POSTS_KEY);
	        	
	        	// paging stuff
	        	boolean parsedPage = body_data.containsKey("page");
	        	// The page comes from the body and defaults to 1.
	        	page = parsedPage ? Integer.parseInt(body_data.get("page").toString()) : 1;
	        	if ((topic_data != null) && topic_data.containsKey("Title"))	{
	        		Object title = topic_data.get("Title");
	        		mTitle[GuildForumActivity.POST_VIEW] = title.toString();
	        		
	        		// Paging is worked out only when the response has no page value, so later page
	        		// loads keep the first result. Example: 45 posts with 20 returned gives
	        		// ceil(2.25) = 3 pages, and 20 of 20 gives no paging.
	        		if (!parsedPage) {
		        		int postCount = Integer.parseInt(topic_data.get("Post Count").toString());
		        		int pageCount = rawPosts == null ? 0 : rawPosts.size();
		        		shouldPage = (rawPosts != null) && (postCount > pageCount);
		        		
		        		if (shouldPage)
		        			maxPages = (int)Math.ceil(postCount / (float)pageCount);
	        		}
	        	}
	        	
	        	Object tId = body_data.get("topic_id");
	        	if (tId != null) {
	        		mTopicId = tId.toString();
	        	}
	        	
	        	for (HashMap<String, Object> raw : rawPosts) {
	        		String body = raw.get("Body").toString();
	        		String posterName = raw.get("User Name").toString();
	        		boolean self = raw.get("Self").toString().equals("true");
	        		String postId = raw.get("Post Id").toString();
	        		String userId = raw.get("User Id").toString();
	        		String postedAgo = raw.get("Updated At").toString();
	        		
	        		GuildForumEntry entry = new GuildForumEntry(body, posterName, self, postId, userId, postedAgo);
	        		
	        		mForum.addPostEntry(entry);
	        	}
	        	mIsPost = true;
	        	mIsThread = false;
        	}
        	
        	int disp = -1;
        	// A missing or non-numeric display_mode leaves -1, so the flags set from the list keys
        	// stand; a valid value overrides them.
        	try { disp = Integer.parseInt(body_data.get("display_mode").toString()); } catch (Exception e) {};
        	switch(disp) {
        	case GuildForumActivity.POST_VIEW:
        		mIsPost = true;
        		mIsThread = false;
        		break;
        		case GuildForumActivity.THREAD_VIEW:
        			mIsPost = false;
            		mIsThread = true;
            		break;
        		case GuildForumActivity.FORUM_VIEW:
        			mIsPost = false;
            		mIsThread = false;
            		break;
            	default:
            		break;
        	};
        	
        	// store the forum on the guild model
        	mCallingActivity.delegate.getUser_2().getGuildModel().setGuildForum(mForum);
        }
        
        super.updateData(data, extend);
    }
    
    /*********************************************************************
     *        Protected Methods
     ********************************************************************/
    
    protected GuildForum getForum() {
    	return mForum;
    }
    
    protected boolean isThreadView() {
    	return mIsThread;
    }
    
    protected boolean isPostView() {
    	return mIsPost;
    }
    
    protected String getForumId() {
    	return mForumId;
    }
    
    protected String getTopicId() {
    	return mTopicId;
    }
    
}
