package com.brimevio.valor;

import android.content.Intent;

import java.util.ArrayList;

/**
 * App-wide queue. At most 2 connections run at once, and queued ones launch from the lowest
 * priority index first.
 */
public class ConnectionManager {
    public ArrayList<Connection> mActiveConnections;
    public ArrayList<ArrayList<Connection>> mQueuedConnections;
    public static ConnectionManager mManager = null;
    public static final int NUMBER_OF_PRIORITIES = 2;
    public static final int NUMBER_OF_TOTAL_ACTIVE_CONNECTIONS = 2;
    public static int IMMEDIATE_PRIORITY = 0;
    public static int BACKGROUND_PRIORITY = 1; 
    public ConnectionManager() {
        mActiveConnections = new ArrayList<Connection>();
        mQueuedConnections = new ArrayList<ArrayList<Connection>>();
        for (int i=0; i < NUMBER_OF_PRIORITIES; ++i) {
            mQueuedConnections.add(new ArrayList<Connection>());
        }
    }
    
    /**
     * Created lazily on first use.
     */
    public static ConnectionManager getConnectionManager() {
        if (mManager == null) {
            mManager = new ConnectionManager();
        }
        return mManager;
    }
    
    private boolean isDuplicateConnection(Connection con) {
        for ( int i = 0; i < mActiveConnections.size(); ++i ) {
            if ( mActiveConnections.get(i).equals(con) ) {
                return true;
            }
        }
        for ( int i = 0; i < mQueuedConnections.size(); ++i ){
            ArrayList<Connection> array = mQueuedConnections.get(i);
            for (int j = 0; j < array.size(); j++ ) {
                if ( array.get(j).equals(con) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean addConnection(int priority, Connection con) {

        if (priority < 0 || priority >= NUMBER_OF_PRIORITIES) {
            return false;
        }
        // Called for its side effect: stale queued connections are dropped before the duplicate
        // check.
        getNextPriority();
        boolean dup = isDuplicateConnection(con);
        
        if ( dup ) {
            return false;
        }
        if ( priority == IMMEDIATE_PRIORITY) {
            
            // Immediate requests show SpinnerActivity over the current activity.
            PMActivity activity = ValorApplication.getApplication().currentActivity;
            Intent spinContent = new Intent(activity, SpinnerActivity.class);
            activity.startActivityForResult(spinContent, 0);
        }
        ArrayList<Connection> priorityQueue = mQueuedConnections.get(priority);
        priorityQueue.add(con);
        return true;
    }
    
    private boolean finishConnection(Connection con) {
        if ( con != null ) {
            boolean result = mActiveConnections.remove(con);
            return result;
        }
        return false;
    }
    public boolean addConnectionAndLaunch(int priority, Connection con) {
        boolean result = addConnection(priority, con);
        while (launchConnection()) {
            continue;
        }
        return result;
    }
    public boolean finishConnectionAndLaunch(Connection con) {
        boolean result = finishConnection(con);
        while (launchConnection()) {
            continue;
        }
        return result;
    }
    
    /**
     * Returns the first queue whose head passes the rule, or -1 if none does. A failing head is
     * taken off its queue and finished without running, so its callbacks get a response holding
     * only "body". That onPostExecute calls back into finishConnectionAndLaunch, which no longer
     * sees it.
     */
    private int getNextPriority() {
        for (int i=0; i < mQueuedConnections.size(); ++i ){
            ArrayList<Connection> array = mQueuedConnections.get(i);
            while (array.size() > 0) {
                Connection con = array.get(0);
                if (getNextPriorityRule(i, con)){
                    return i;
                } else {
                    array.remove(0);
                    con.onPostExecute(null);
                }
            }
        }
        return -1;
    }
    
    
    /* Rules for dropping or launching queued connections
     * 
     */
    private boolean getNextPriorityRule(int priority, Connection con){
        ValorApplication app = ValorApplication.getApplication();
        boolean result;
        String wid = app.getSavedWID();
        int vid = 0; 
        if (!"".equals(((String)app.getCityModel().getProperty("mVID")))) {
            vid = Integer.parseInt((String)app.getCityModel().getProperty("mVID"));
        }
        if (priority == IMMEDIATE_PRIORITY) {
            result = true;
        } else if (priority == BACKGROUND_PRIORITY) {

            // A background request runs only if its wid matches the saved wid, or if either wid is
            // null. When a village is set, no_vid_override requests also need a matching vid.
            result = wid == null || con.mWid == null || con.mWid.equals(wid);
            if ( vid != 0 ) {
                result = result && (con.mVid == vid || !con.mBody.containsKey("no_vid_override"));
            }
        } else {
            result = false;
        }
        return result;
    }
    
    
    /**
     * Returns true when a connection started. Callers loop until it returns false, which fills
     * both slots.
     */
    public boolean launchConnection() {
        if (mActiveConnections.size() >= NUMBER_OF_TOTAL_ACTIVE_CONNECTIONS) {
            return false;
        }
        int priority = getNextPriority();
        if (priority >= 0) {
            ArrayList<Connection> array = mQueuedConnections.get(priority);
            if (array.size() > 0) {
                Connection con = array.get(0);
                mActiveConnections.add(con);
                array.remove(0);
                con.execute();
            }
            return true;
        }
        return false;        
        
    }
    
    /**
     * The new connection starts only if the current one still held an active slot. Otherwise it is
     * never executed.
     */
    public boolean replaceActiveConnection(Connection newConnection, Connection currentConnection) {
        if (newConnection != null && currentConnection != null) {
            if (mActiveConnections.remove(currentConnection)) {
                mActiveConnections.add(newConnection);
                newConnection.execute();
                return true;
            }
        }
        return false;
    }
}
