/*
 * Builds one JSON POST request per instance from a caller's data map plus device and app fields
 * taken from the "Settings" preferences and the application models, then sends it on an AsyncTask
 * background thread and parses the reply into a HashMap. ConnectionManager queues instances and
 * calls execute. onPostExecute frees the slot with finishConnectionAndLaunch and then hands the
 * response map to the Adapter or, if there is none, to the calling activity. A reply carrying
 * "process_id" instead schedules a follow-up request to village/get_process_data, which takes over
 * this request's active slot. Each instance builds its own HTTP client in the constructor and
 * shuts it down when the task ends.
 */
package com.brimevio.valor;

import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brimevio.valor_utils.Translator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AsyncTask<Void, Void, Void>{
    /**
     * Request data after the wid, vid and last_notification_poll defaults are added; it is the
     * same map object the caller passed, unless that was null, and it is returned to callers under
     * "body".
     */
    public HashMap<String, Object> mBody;
    /**
     * The body actually sent: mBody's entries plus device and app fields, serialized into mPost's
     * entity at the end of constructConnection.
     */
    private JSONObject json;
    /**
     * Read back from json's "vid", or 0 when absent; together with mUrl it decides equals and so
     * duplicate detection, and the background queue rule compares it with the current city.
     */
    public int mVid = 0;
    /**
     * Client built for this instance alone; onPostExecute shuts it down and clears it.
     */
    private HttpClient mClient;
    private HttpPost mPost;
    protected String response;
    /**
     * When false, doInBackground keeps only the raw response string, and mResponse stays null
     * unless an error is caught.
     */
    protected boolean parseToHash = true;
    /**
     * Parsed reply, or a map holding only "Error" after a failure; onPostExecute adds "body"
     * before delivery.
     */
    protected HashMap<String, Object> mResponse;
    protected final PMActivity mCallingActivity;
    /**
     * Null when built with the PMActivity constructor, so results then go to
     * mCallingActivity.connectionAction.
     */
    protected Adapter mAdapter;
    long time = 0;
    private String serial;
    private String referrerString;
    /**
     * mWid is json's "wid", used by the background queue rule; mUrl is the full request URL, used
     * by equals.
     */
    String mWid, mUrl;

    /**
     * Set by every getHttpClient call and cleared whenever any connection finishes; requests
     * themselves use mClient.
     */
    private static HttpClient sClient = null;
    /**
     * Same as the PMActivity constructor, but results go to the adapter, and the activity is taken
     * from it; for example, url_key "base_server" with api "village/get" gives the stored
     * base_server value (or R.string.BASE_URL if none is stored) followed by "village/get".
     */
    public Connection(Adapter adapter, String url_key, String api, HashMap<String, Object> data) {
        mAdapter = adapter;
        mCallingActivity = adapter.mCallingActivity;
        String appended_url  = api;
        if (url_key != null && !url_key.equals("")) {
            SharedPreferences settings = mCallingActivity.getSharedPreferences("Settings", 0);
            appended_url = settings.getString(url_key, mCallingActivity.getString(R.string.BASE_URL)) + appended_url;
        }
        constructConnection(appended_url, data);
    }
    // Set @api to be the full url if @url_key is null or an empty string
    public Connection(PMActivity context, String url_key, String api, HashMap<String, Object> data) {
        mCallingActivity = context;
        String appended_url  = api;
        if (url_key != null && !url_key.equals("")) {
            SharedPreferences settings = context.getSharedPreferences("Settings", 0);
            appended_url = settings.getString(url_key, context.getString(R.string.BASE_URL)) + appended_url;
        }
        constructConnection(appended_url, data);
    }

    /**
     * Creates a new DefaultHttpClient on a thread-safe connection manager on each call: at most 10
     * connections in total and per route, 10 s to obtain a pooled connection and 10 s to connect,
     * HTTP/1.1 with UTF-8 content and the user agent "Android", and http on port 80 and https on
     * port 443. Expect-continue is turned off, so the POST body is sent straight after the headers
     * instead of waiting for a 100 reply.
     */
    private static HttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {

            @Override
            public int getMaxForRoute(HttpRoute arg0) {
                return 10;
            }
        });
        ConnManagerParams.setTimeout(httpParams, 10000);
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        HttpProtocolParams.setUserAgent(httpParams, "Android");
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        // Register the HTTP and HTTPS protocols.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",  
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Create an HttpClient with the ThreadSafeClientConnManager.
        
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams,
                schemeRegistry);
        
        sClient =  new DefaultHttpClient(cm, httpParams);
        HttpProtocolParams.setUseExpectContinue(sClient.getParams(), false);
        return sClient;
    }
    /**
     * Fills defaults into data, builds json and prepares mPost; this must happen before execute,
     * because doInBackground only sends mPost. JSONException and UnsupportedEncodingException are
     * logged, not thrown.
     */
    private void constructConnection(String api, HashMap<String,Object> data){
        ValorApplication application = ValorApplication.getApplication();
        SharedPreferences settings = application.getSharedPreferences("Settings", 0);
        mClient = getHttpClient();
        // A null map is replaced by an empty one, so the defaults below can still be added and
        // mBody is never null.
        if ( data == null ) {
            data = new HashMap<String, Object>();
        }
        boolean data_has_wid = false;
        if ( data != null ) {
            data_has_wid = data.containsKey("wid");
        }       
                 
        // The saved wid is added only when the caller supplied none, so an explicit wid always
        // wins.
        if ( settings.contains("wid") && data_has_wid == false ) {
            data.put("wid", application.getSavedWID());
        }
        
        // The vid comes from the city model's mVID string, and a value of 0 or less is left out;
        // for example, mVID "7" with no caller vid puts the Integer 7 into data and later sets
        // mVid to 7.
        if(!data.containsKey("vid")) {
            int vid = Integer.parseInt( (String) application.getCityModel().getProperty("mVID"));
            if ( vid > 0 ) {
                data.put("vid", vid);
            }
        }
        
        Object last_notification_poll_date = application.getNotificationsModel().getProperty("mLastUpdated");
        if ( last_notification_poll_date != null ) {
            data.put("last_notification_poll", last_notification_poll_date);
        }
        mBody = data;
        // Serial and referrer default to empty strings, while android_id and device_id are sent
        // only when stored.
        serial = settings.getString("serial", "");
        referrerString = settings.getString("referrer_id", "");
        PackageItemInfo entry = null;
        String android_id = settings.getString("android_id", null);
        String device_id = settings.getString("device_id", null);
        try {
            
            if ( data != null ) {
                
                // json copies data's entries, so the fields added below go only into the request
                // body and not into mBody; a caller key such as "serial" is overwritten by them.
                json = new JSONObject(data);
                
            } else {
                json = new JSONObject();
            }
            json.put("serial", serial);
            json.put("game_name", "Valor");
            json.put("version", "1.8.1");
            json.put("device_type", "android");
            json.put("referrer", referrerString);

            // This literal is sent when the package lookup fails.
            String android_version = "1.1.2";
            try {
                android_version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            json.put("android_version", android_version);
            if ( android_id != null ) {
                json.put("android_id", android_id);
            }
            if ( device_id != null ) {
                json.put("device_id", device_id);
            }
            
            try {
                ValorApplication app = ValorApplication.getApplication();
                PackageManager packageManager = app.getPackageManager();
                entry = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // An absent enable_ad_wall meta-data key counts as enabled.
            boolean ad_wall_enabled = entry.metaData.getBoolean("enable_ad_wall", true); 
            // An offerwall code is attached only to village/get requests, and only once for each
            // time sNeedsNewOfferWall is raised, because the flag is cleared right after.
            if ( api.endsWith("village/get") ) {
                if ( ad_wall_enabled ) {
                    if (EOfferWallProvider.sNeedsNewOfferWall){
                        EOfferWallProvider provider = ValorApplication.getApplication().getCurrentProvider();
                        json.put("offerwall", provider.mCode);
                        EOfferWallProvider.sNeedsNewOfferWall = false;
                    }
                }
            }
            // market_type is omitted for any other market type.
            if ( ValorApplication.getApplication() != null ) {
                if ( ValorApplication.getApplication().getMarketRelease() == ValorApplication.MarketType.AMAZON ) {
                    json.put("market_type", "amazon");
                } else if ( ValorApplication.getApplication().getMarketRelease() == ValorApplication.MarketType.GOOGLEPLAY ) {
                    json.put("market_type", "google_play");
                }
            }
            
            if ( CompatibilityTester.device_model_product != null ) {
                json.put("device_model", CompatibilityTester.device_model_product);            
            }
            String android_os_version = android.os.Build.VERSION.RELEASE;
            if ( android_os_version != null ) {
                 json.put("device_os", android_os_version);
            }
            // mac_address is sent only when an activity is current and it returns a value.
            if ( ValorApplication.getApplication().currentActivity != null ) {
                String mac_address = ValorApplication.getApplication().currentActivity.getMacAddress();
                if ( mac_address != null ) {
                    json.put("mac_address", mac_address);
                }
            }
                     
            mPost = new HttpPost(api);           
            // The JSON text is sent as UTF-8 bytes, and the Accept header asks for a JSON reply.
            ByteArrayEntity take = new ByteArrayEntity(json.toString().getBytes("UTF8"));
            take.setContentEncoding(new BasicHeader("Content-Type", "application/json")); 
            mPost.setEntity(take);
            mPost.setHeader("Accept", "application/json");
            mUrl = api;
            // mWid and mVid are read from json after the defaults above, so they reflect the saved
            // wid and city vid; "wid" must be a String for this cast.
            if ( json.has("wid")) {
                mWid = (String) json.get("wid");            
            }
            if ( json.has("vid")) {
                mVid = json.getInt("vid");
            }
        } catch (JSONException e) {
            Log.e("CONNECTIONERROR",json.toString());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("DEBUG", "UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Converts a list recursively: HashMaps become JSONObjects through mapHashMapToJson, Lists
     * become JSONArrays, and any other value is added as is; an empty list gives an empty array.
     */
    public static JSONArray mapListToJson(List<?> list){ 
        JSONArray ary = new JSONArray();
        for (Object value : list) {
            if(value instanceof HashMap<?, ?>){
                JSONObject json = mapHashMapToJson((HashMap<?, ?>) value); 
                ary.put(json);
            }
            else if (value instanceof List){
                JSONArray json = mapListToJson((List<?>) value);
                ary.put(json);
            }
            else{
                ary.put(value);
            }       
        }
        return ary;
    }


    /**
     * Converts a map recursively, turning keys into strings with toString; if any put throws
     * JSONException, for example for a non-finite Double, the whole result is null rather than
     * partial.
     */
    public static JSONObject mapHashMapToJson(HashMap<?, ?> ary){
        JSONObject json = new JSONObject();
        for (Object key : ary.keySet()) {
            Object value = ary.get(key);
           try {
            if(value instanceof HashMap<?, ?>){
                JSONObject jsonval = mapHashMapToJson((HashMap<?, ?>) value); 
                json.put(key.toString(), jsonval);
            }
            else if (value instanceof List){
                JSONArray jsonval = mapListToJson((List<?>) value);
                json.put(key.toString(), jsonval);
            }
            else{
                json.put(key.toString(), value);
            }
           } catch (JSONException e) {
            e.printStackTrace();
            return null;
           }       
        }
        return json;
    }
    /**
     * Nests hash as an object under key inside json; a JSONException is logged and rethrown to the
     * caller.
     */
    public void putHashInJSON(String key, HashMap<String, Object> hash) throws JSONException{
        try {
            JSONObject newObject = new JSONObject(hash);
            json.put(key, newObject);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }
    protected HashMap<String, Object> getData(){
    	return mBody;
    }
    
    /**
     * Aborting mPost makes a blocked execute in doInBackground fail instead of waiting for the
     * reply.
     */
    @Override
    protected void onCancelled() {
        mPost.abort();
        super.onCancelled();
    }
    
    /**
     * Blocks on mClient.execute. BasicResponseHandler returns the body as a string and throws
     * HttpResponseException for status 300 or above. Jackson then parses the body into mResponse,
     * with unquoted control characters allowed. On failure, mResponse holds a translated "Error"
     * message instead.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            BasicResponseHandler mResponseHandler = new BasicResponseHandler(); 
            response = mClient.execute(mPost, mResponseHandler);            
            Log.d("HTTP", mPost.getURI().toString());
      
            if ( parseToHash ) {
                JsonFactory jfactory = new JsonFactory();
                jfactory.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        
                ObjectMapper mapper = new ObjectMapper( jfactory );
                TypeReference  getType  = new TypeReference< HashMap< String, Object> >(){};
                mResponse  = (HashMap< String , Object>)
                mapper.readValue ( response, getType );
             }
        } catch (HttpResponseException e){
            Log.e("DEBUG", "HttpResponseException: " + e.getMessage());
            e.printStackTrace();
            if ( mResponse == null ) {
                mResponse = new HashMap<String, Object>();
            }
            mResponse.put("Error", Translator.translate("There was an error connecting to our servers. Please try again later."));
           
        } catch (IOException e) { 
            Log.e("DEBUG", "IOException: " + e.getMessage());
            e.printStackTrace();
            if ( mResponse == null ) {
                mResponse = new HashMap<String, Object>();
            }
            mResponse.put("Error", Translator.translate("Please Check Your Internet Connection"));
        } 
        
        return null;
    }
    /**
     * Runs on the UI thread. The order is: the process_id retry check, then freeing the slot and
     * launching queued work, then adding "body", then the stale-vid drop, then the callbacks, and
     * finally the client shutdown.
     */
    @Override
    protected void onPostExecute(Void result) {
        if ( mResponse != null ) {
        	if ( mCallingActivity != null ) { 
	            Object process_id = mResponse.get("process_id");
	            // A "process_id" reply means the server is still working; the follow-up sends the
	            // id together with this request's data.
	            if ( process_id != null ) {
		            HashMap<String, Object> new_data = new HashMap<String, Object>();
		            new_data.put("process_id", process_id);
		            // mBody's entries are copied in after process_id, which carries a
		            // process_attempts value forward from earlier follow-ups.
		            new_data.putAll(mBody);
		            // Counter trace: the first reply sends a follow-up with 0, and later replies
		            // send 1, 2, 3 and 4; the reply to attempt 4 reaches 5, which fails the check
		            // below, so at most five follow-ups are sent.
		            if ( new_data.get("process_attempts") == null ) {
		            	new_data.put("process_attempts", 0);
		            } else {
		            	int value = ((Integer) new_data.get("process_attempts")).intValue();
		            	new_data.put("process_attempts", value + 1);
		            }
		            if ( ((Integer) new_data.get("process_attempts")).intValue() < 5 ) {
		            	Connection connection;
		            	if ( mAdapter == null ) {
		            		connection = new Connection(mCallingActivity, "base_server", "village/get_process_data", new_data);                
		            	} else {
		            		connection =  new Connection(mAdapter, "base_server", "village/get_process_data", new_data);                
		            	}
		            	final Connection conn = connection;
		            	// After one second the follow-up replaces this connection in the active
		            	// list and is executed, so the active count stays the same; returning here
		            	// skips finishConnectionAndLaunch and every callback for this response.
		            	new Handler().postDelayed(new Runnable(){
		                    public void run() {
		                    	ConnectionManager.getConnectionManager().replaceActiveConnection(conn, Connection.this);
		                    }
		            	}, 1000);
		            	// Clean up the client's connections.
		            	mClient.getConnectionManager().closeExpiredConnections();
		                mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
		                mClient.getConnectionManager().shutdown();
		            	mClient = null;
		                sClient = null;
		            	return;
		            } else {
		            	// Once the attempts are exhausted, the busy message is added as "Error"
		            	// and the response is delivered as usual below.
		            	if ( mResponse == null ){
		                    mResponse = new HashMap<String, Object>();
		                }
		                mResponse.put("Error", Translator.translate("We're busy updating Valor for you and will be back shortly."));                    
		            }
		            
	            }
            }
        }
        
        // Frees this slot and starts queued requests before the callbacks, so the next request can
        // begin while this response is still being handled.
        ConnectionManager.getConnectionManager().finishConnectionAndLaunch(this);
        
        if ( mResponse == null ) {
            mResponse = new HashMap<String, Object>();
        }
        mResponse.put("body", mBody);
        
        // The result is discarded without callbacks when the city model's mVID does not equal the
        // body's vid and the body has no_vid_override set; the client is still shut down.
        if ( mBody != null && !ValorApplication.getApplication().getCityModel().getProperty("mVID").equals(mBody.get("vid")) 
                && mBody.get("no_vid_override") != null ) {
            mClient.getConnectionManager().closeExpiredConnections();
            mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
            mClient.getConnectionManager().shutdown();
            mClient = null;
            sClient = null;
            return;
        }
        
        // The adapter's onConnectionFinished is called before updateData.
        if ( mAdapter != null ) {
            mAdapter.onConnectionFinished(this);
        }
        
        if ( mResponse != null ) {
            if (mAdapter != null ) {
                mAdapter.updateData(mResponse, true);
            } else {
            	if ( mCallingActivity != null ) {
            		mCallingActivity.connectionAction(mResponse, true);
            	}
            }
       }      
        
        // Clean up the client's connections.
        mClient.getConnectionManager().closeExpiredConnections();
        mClient.getConnectionManager().closeIdleConnections(10000, TimeUnit.MILLISECONDS);
        mClient.getConnectionManager().shutdown();
        // Both the instance client and the static reference are cleared once the task is done.
        mClient = null;
        sClient = null;
}
    /**
     * Two connections are equal when they have the same class, URL and vid; the body is ignored,
     * so two requests with different data to the same URL and village count as duplicates.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        Connection conn = (Connection) obj;
        return mUrl.equals(conn.mUrl) && mVid == conn.mVid;
    }
}
