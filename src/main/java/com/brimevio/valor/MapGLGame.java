/*
 * Game activity for the world map. onCreate chooses the starting centre from the intent's "extra"
 * map or from the city's coordinates, copies user and guild state into MapConstants, and creates
 * the MapAdapter and layout; getStartScreen builds the MapScreen at that centre. Server replies
 * arrive in requestAction, and chunk replies flow through processChunk to the adapter and then the
 * screen. Each rally event still running gets a per-second countdown, and when one finishes it
 * calls refreshAction, which asks for rally data again and resets the adapter.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.badlogic.androidgames.framework.impl.GLGame;

import java.util.HashMap;

public class MapGLGame extends GLGame {
	private MapAdapter mAdapter;
    private MapScreen mapScreen;
    private int mCenterX;
    private int mCenterY;
    private static final boolean DROP_DB = false;
    private PerSecondTimerTask.Ticker [] mTimers;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// While the intro is starting, all map setup is skipped; onResume, onPause and onDestroy
    	// return early the same way.
    	if(mStartingIntro)
    		return;
    	addChatBar=false;
    	pmAdapter = new Adapter(this);
    	Bundle intentBundle = getIntent().getExtras();
    	// Without an "extra" map, the city's "x,y" coordinate string sets the centre.
    	if(intentBundle == null || !intentBundle.containsKey("extra"))
    	{
        	String coords = (String)delegate.getCityModel().getProperty("mCoords");
        	String [] coordArray = coords.split(",");
        	mCenterX =Integer.parseInt(coordArray[0]);
        	mCenterY =Integer.parseInt(coordArray[1]);
    	} else
    	{
    		HashMap<String,Object> myData = (HashMap<String,Object>)intentBundle.get("extra");
    		String x = myData.get("my_x").toString();
    		String y = myData.get("my_y").toString();
    	
    		mCenterX =Integer.parseInt(x);
    		mCenterY =Integer.parseInt(y);
    	}
		MapConstants.user_id = Integer.parseInt(delegate.getUser_2().getUID());
    	// The guild fields are set only when the user has a guild. Because they are static, any
    	// earlier values stay in place otherwise.
    	if(delegate.getUser_2().getGuildModel() != null)
    	{
		MapConstants._allies = delegate.getUser_2().getGuildModel().getAllies();
		MapConstants._enemies = delegate.getUser_2().getGuildModel().getEnemies();
		MapConstants._naps = delegate.getUser_2().getGuildModel().getNaps();
		MapConstants._user_guild_id = Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId());
    	}
		MapConstants._truce = delegate.getUser_2().getTruce();
		mAdapter = new MapAdapter(this);
		doLayout();
    }

    public void onResume() {
    	super.onResume();
    	if(mStartingIntro)
    		return;
    	MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
		setUpTimers();
    }
    
    @Override
    public void doLayout() {
    	super.doLayout();
    	
    	// Shows the starting centre in the coordinate fields of the centre bar.
    	mCenterBarView.setCenterCoords(mCenterX,mCenterY);
    	 if(!Tutorial.isComplete() && Tutorial.getCurrentStep()<=5 ) {

 			dontShowMenuPrompt = true;
 		}
 		setLayout();
    }
    
    private void dropDBForManualMapRefresh() {
    	// drop the database to do a manual map refresh
    	String wid = delegate.getSavedWID();
    	MapProvider provider = MapProvider.getMapProvider(wid, this);
    	provider.delete(MapProvider.CONTENT_ID_URI_BASE,null,null);
    	
    }
    
    public void onPause() {
    	
    	super.onPause();
    	if(mStartingIntro)
    		return;
    }
    
    protected void onDestroy() {
    	
    	super.onDestroy();
    	if(mStartingIntro)
    		return;
    	// Needs mapScreen to have been created by getStartScreen.
    	mapScreen.destroyTiles();
    	mapScreen = null;
    }
    
    @Override
    public void refreshAction(HashMap<String,Object> extra_data) {
    	if (topMenu != null) {
    		topMenu.animateRefresh(true);
    	}
    	// requestAction looks for REFRESH_ACTION in the body of replies.
    	extra_data.put("REFRESH_ACTION","true");
    	extra_data.put("spin",1);
    	Connection conn = new Connection(mAdapter, "base_server", "village/rally", extra_data);
    	ConnectionManager cm = ConnectionManager.getConnectionManager();
    	cm.addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
    	
    	if (mAdapter != null) {
    		
    		mAdapter.resetModel();
    		if(mapScreen != null)
    			mapScreen.refreshScreen();
    	}
    }
    
    @Override
    public void requestAction(HashMap<String,Object> dlist) {
    	// Every reply reloads the rally events and rebuilds the timers before the body is
    	// inspected.
    	MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
		setUpTimers();
        HashMap<String,Object> myData = (HashMap<String, Object>) dlist.get("body");
        // Bodies without process_id are handled here. Bodies with neither REFRESH_ACTION nor both
        // coordinates go to the base class, and a reply with no body or with process_id goes there
        // too, without a layout afterwards.
        if (myData != null && !myData.containsKey("process_id")) {

        	if ( myData.containsKey("REFRESH_ACTION") ){
        		MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
        		setUpTimers();
        	}
        	else if ( !myData.containsKey("my_x") || !myData.containsKey("my_y") )
        	{
        		super.requestAction(dlist);
        		return;
        	}
        	
        	// Unless skip_error is present, finishActivity(0) is called before the chunk is
        	// processed.
        	if ( !myData.containsKey("skip_error") ) 
        	{
        		this.finishActivity(0);
        	}
	        Integer x = (Integer) myData.get("my_x");
	        Integer y = (Integer) myData.get("my_y");

	        if (x != null && y != null) {

	        	processChunk(new Point(x,y));
	        }
	        // The refresh spinner stops only once the adapter has stopped looking for chunks.
	        if (topMenu != null && !mAdapter.findingChunk()) {
	    		topMenu.animateRefresh(false);
	    	}
	        updateMenus(ValorApplication.getApplication().getDatalist());
        } 
        else
        {
        	shouldPostConnectDoLayout = false;
        	super.requestAction(dlist);
        }
    }
    
    /**
     * Snaps the point to a chunk origin, then wraps it into the world: (505, 14) becomes (500, 12)
     * and then (0, 12). The point passed in is changed. Chunks the adapter returns are drawn at
     * once, and the spinner starts while the adapter is still finding chunks.
     */
    public void processChunk(Point visible_chunk_origin) {
	    MapConstants.convertTileToChunk(visible_chunk_origin);
	    MapConstants.normalizeCoordinate(visible_chunk_origin);
	    
        MapTile[] chunk = mAdapter.getChunk(visible_chunk_origin);
        
        if (chunk != null && mapScreen != null) {
        	mapScreen.processChunk(chunk, visible_chunk_origin);
        }

    	if (topMenu != null && mAdapter.findingChunk()) {
    		topMenu.animateRefresh(true);
    	}
    }
    
    /**
     * Visits chunk origins in steps of 6 and changes ul_tile in place. When a step passes 500, it
     * subtracts 500, snaps down and pulls the end bound back by 500. For ul (492, 0) and lr (510,
     * 0), x visits 492, 498, then 504 becomes 0, then 6, and stops at 12 > 10.
     */
    public void processChunksBetweenTiles(Point ul_tile, Point lr_tile) {
    	// assume ul_tile x,y are less than lr_tile x,y
    	MapConstants.convertTileToChunk(ul_tile);
    	int last_y = lr_tile.y;
	    for (int y = ul_tile.y; y <= last_y; y += MapConstants.TILES_ON_SIDE_OF_CHUNK) {
	    	if (y > MapConstants.WORLD_TILE_SIZE) {
	    		y -= MapConstants.WORLD_TILE_SIZE;
				y -= y % MapConstants.TILES_ON_SIDE_OF_CHUNK;
				last_y -= MapConstants.WORLD_TILE_SIZE;
			}
	    	int last_x = lr_tile.x;
			for (int x = ul_tile.x; x <= last_x; x += MapConstants.TILES_ON_SIDE_OF_CHUNK) {
				if (x > MapConstants.WORLD_TILE_SIZE) {
					x -= MapConstants.WORLD_TILE_SIZE;
					x -= x % MapConstants.TILES_ON_SIDE_OF_CHUNK;
					last_x -= MapConstants.WORLD_TILE_SIZE;
				}
				processChunk(new Point(x, y));
			}
		}
	}
    
    @SuppressWarnings("unchecked")
	@Override
    public MapScreen getStartScreen() {
    	// Without a "map" entry, the screen gets a null mapping.
    	HashMap<String,Object> map_data = (HashMap<String,Object>)delegate.getDatalist().get("map");
    	HashMap<String,Object> rand_mapping = map_data != null ? (HashMap<String,Object>)map_data.get("village_point_mapping") : null;
    	mapScreen = new MapScreen(this,mCenterX,mCenterY,rand_mapping);
    	return mapScreen;
    }
    
    public void callJumpToVillage(int vid)
	{
		Object currentVid = ValorApplication.getApplication().getCityModel().getProperty("mVID");
		// The vid is compared as text with the current city's mVID. The same city reopens
		// GCOActivity with CLEAR_TOP; any other city first sends a village/get request carrying
		// the next intent and flag.
		if( Integer.toString(vid).equals(currentVid) )
		{
			// the same city, no need to use a connection
			Intent in = new Intent(this, GCOActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
		else
		{
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("new_intent", GCOActivity.class);
			map.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
			map.put("vid", Integer.toString(vid) );
			Connection conn = new Connection(pmAdapter, "base_server", "village/get", map);
			ConnectionManager cm = ConnectionManager.getConnectionManager();
			cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
		
	}
    
    public void callVillageForEnter(String coords, int vid)
	{
		HashMap<String,Object> map = new HashMap<String, Object>();
		map.put("new_intent", CityDetailsActivity.class);
		map.put("coords",coords);
		map.put("target_vid",vid);
		// Sent through mAdapter with CityDetailsActivity as the next screen.
		Connection conn = new Connection(mAdapter, "base_server", "maps/village", map);
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
    @Override
    public void dialogReceiver(Bundle extra) {
    	super.dialogReceiver(extra);

    	if (mDialogCancelled) {
    		return;
    	}
    	String title = extra.getString("title");
    	if (title.equals("Skip") && tutorialLayout != null) {
    		tutorialLayout.setVisibility(View.GONE);
    	}
    }
    public void  sendTroops(String coords, boolean barbarian)
	{
		Intent in = new Intent(this, RallyPointActivity.class);
		in.putExtra("coords", coords);
		// Opens the rally point on its commands menu; is_barb is added only for barbarian targets.
		in.putExtra("menu_selection",RallyPointActivity.ERallyPointMenus.kCommands.ordinal());

		if ( barbarian )
			in.putExtra("is_barb", 1);
		
		startActivity(in);
	}
    
    public void cancelConnections() {
    	mAdapter.cancelConnections();
    }
    
    public void updateLocation(Point loc) {
    	if (currentLocation != null) {
    		// The region number is (y/100)*10 + x/100, so (250, 130) shows "(250,130) R12".
    		currentLocation.setText(String.format("(%d,%d) R%d",loc.x,loc.y,((loc.y/100)*10) + (loc.x/100)));
    	}
    }
    
    private void setUpTimers()
    {
    	// Old tickers are removed first, so repeated calls do not stack countdowns.
    	if ( mTimers != null )
    	{
    		for( PerSecondTimerTask.Ticker t : mTimers )
    			mPerSecondTimerTask.removeTicker(t);
    	}
     	
    	// The array has one slot per event; events already expired are skipped, which leaves
    	// trailing slots null.
    	mTimers = new PerSecondTimerTask.Ticker[MapConstants._rally_events.length];
    	int i = 0;
    	
    	for ( RallyEvent e : MapConstants._rally_events )
    	{
    		// Both values are milliseconds since the epoch, so a negative result means the event
    		// has already ended.
    		long timeLeft = e.timeFinished - System.currentTimeMillis();
    		
    		// skip if this one has expired
    		if ( timeLeft < 0 )
    			continue;
    		
    		CountdownRunnable cdr = new CountdownRunnable ( this, timeLeft )
    		{
    			public void onFinish() 
    			{
    				super.onFinish();
    				// When a countdown ends, the map refreshes with an empty extra map.
    				refreshAction(new HashMap<String,Object>());
    			}
    		};
    		
    		mPerSecondTimerTask.addTicker(cdr);
     		mTimers[i++] = cdr;
    			
    	}
        	
    }
    
    @Override
    protected void addFakeTutorialLayout() {
    	// Leaves out the tutorial placeholder layout that the base class would otherwise add.
    	return;
    }
    
}
