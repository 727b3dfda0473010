package com.brimevio.valor;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.justinschultz.pusherclient.ChannelListener;
import com.justinschultz.pusherclient.Pusher;
import com.justinschultz.pusherclient.PusherListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GuildChat class provides a convenient wrapper around
 * the Pusher library
 */
public class GuildChat extends Adapter implements PusherListener {
    /**
     * One Pusher or history event; mTimestamp orders it inside mEvents, and the getters read
     * fields nested under the "data" key.
     */
    class Event {
        public JSONObject mData;
        public String mChannel;
        public Date mTimestamp;
        public String mEvent;

        public Event(String theType, String theChannel, Date theTimestamp, JSONObject theData) {
            mEvent = theType;
            mChannel = theChannel;
            mTimestamp = theTimestamp;

            // Convert the data to the correct type, so that isinstance works
            try {
                // A string "data" value is parsed in place: text starting with "[" becomes a
                // JSONArray, anything else a JSONObject, and a non-string value is left as it is.
                if (theData.has("data")) {
                    // The data field might be a JSONObject or a string, depending on how it was
                    // packaged
                    Object d = theData.get("data");
                    if ((d != null) && (String.class.isInstance(d))) {
                        // A basic check for if the response is a JSONArray or a JSONObject
                        String data = (String) d;
                        if (data.startsWith("[")) {
                            theData.put("data", new JSONArray(data));
                        } else {
                            theData.put("data", new JSONObject(data));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("CHAT", "Encountered JSON exception " + e.getMessage());
                e.printStackTrace();
            }
            mData = theData;
        }

        /**
         * A top-level "login" wins over "user_info.login"; null when neither is present.
         */
        public String getUserName() {
            String userName = null;
            try {
                // The login is either at {"data": {"user_info": {"login": "username"}}}
                // or at {"data": {"login": "username"}}
                JSONObject data = mData.getJSONObject("data");
                if (data.has("login")) {
                    userName = data.getString("login");
                } else if (data.has("user_info")) {
                    JSONObject user = data.getJSONObject("user_info");
                    if (user.has("login")) {
                        userName = user.getString("login");
                    }
                }
            } catch (JSONException e) {
                // Not every pusher event carries login information
                Log.e("CHAT", "Retrieving user info: " + e.getMessage());
            }
            return userName;
        }

        public Date getTimestamp() {
            return mTimestamp;
        }

        /**
         * Null when the event carries no "user_id".
         */
        public String getUserId() {
            String user_id = null;
            try {
                // The data structure looks like {"data": {"user_id": "user_id"}}
                JSONObject data = mData.getJSONObject("data");
                if (data.has("user_id")) {
                    user_id = data.getString("user_id");
                }
            } catch (JSONException e) {
                // Not every pusher event carries user information
                Log.e("CHAT", "Retrieving user id: " + e.getMessage());
            }
            return user_id;
        }

        /**
         * Null when the event carries no "message".
         */
        public String getMessage() {
            String message = null;
            try {
                // Messages look like {"data": {"message": "..."}}
                JSONObject data = mData.getJSONObject("data");
                if (data.has("message")) {
                    message = data.getString("message");
                }
            } catch (JSONException e) {
                Log.e("CHAT", "Retrieving message: " + e.getMessage());
            }
            return message;
        }
    }

    public static final String PUSHER_NEW_MESSAGE = "new-message";
    public static final String PUSHER_APPID = "YOUR_PUSHER_APP_ID";
    public static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
    public static final String PUSHER_CONNECTED = "connection_established";
    public static final String PUSHER_ERROR = "error";

    public static final String PUSHER_MEMBER_ADDED = "pusher_internal:member_added";
    public static final String PUSHER_MEMBER_REMOVED = "pusher_internal:member_removed";
    public static final String PUSHER_SUBSCRIPTION_SUCCEEDED =
            "pusher_internal:subscription_succeeded";
    public static final String PUSHER_SUBSCRIPTION_ERROR = "pusher_internal:subscription_error";

    // The pusher client
    public Pusher mPusher;

    // The connected pusher channel
    public Pusher.Channel mPresence;

    // The current guild chat channel
    public String mGuildChatChannel;

    // Keeps a list of events in correct chronological order
    public TreeSet<Event> mEvents;

    // Pusher listeners
    public ArrayList<WeakReference<PusherListener>> mPusherListeners;
    /**
     * Non-null only between onConnect and onDisconnect; addPusherListener replays a connect only
     * while it is set.
     */
    public String mPusherSocketID;

    // If the guild chat layout is required
    public boolean mLayoutRequired;

    // A list of people currently in the channel
    public ArrayList<String> mPresent;

    // A list of observers
    public ArrayList<WeakReference<GuildChatMessageObserver>> mObservers;

    // A list of profanities to filter
    public String[] mProfanities =
            {"4r5e", "5h1t", "5hit", "a55", "{anal}", "ar5e", "arrse", "arse", "ass-fucker",
                    "assfucker", "assfukka", "asshole", "asswhole", "b00bs", "ballbag", "balls",
                    "ballsack", "blowjob", "boiolas", "boobs", "booobs", "boooobs", "booooobs",
                    "booooooobs", "buceta", "fucker", "buttmuch", "c0ck", "c0cksucker", "cawk",
                    "chink", "{cipa}", "cl1t", "clit", "clit", "clits", "cnut", "cock", "cock-sucker",
                    "cockface", "cockhead", "cockmunch", "cockmuncher", "cocksucker", "cocksuka",
                    "cocksukka", "{cok}", "cokmuncher", "coksucka", "cox", "{cum}", "cunt", "cyalis",
                    "dickhead", "dirsa", "dlck", "dog-fucker", "dogging", "doosh", "fag", "faggitt",
                    "faggot", "annyfuckerfanyy", "fcuk", "fcuker", "fcuking", "feck", "fecker", "fook",
                    "fooker", "fuck", "fuck", "fucka", "fucker", "fuckhead", "fuckin", "fucking",
                    "fuckingshitmotherfucker", "fuckwhit", "fuckwit", "fuk", "fuker", "fukker",
                    "fukkin", "fukwhit", "fukwit", "fux", "fux0r", "gaylord", "heshe", "hoare",
                    "hoer", "hore", "jackoff", "jism", "kawk", "knobead", "knobed", "knobhead",
                    "knobjocky", "knobjokey", "m0f0", "m0fo", "m45terbate", "ma5terb8", "ma5terbate",
                    "master-bate", "masterb8", "masterbat*", "masterbat3", "masterbation",
                    "masterbations", "masturbate", "mo-fo", "mof0", "mofo", "motherfucker", "motherfuckka",
                    "muthafecker", "muthafuckker", "muther", "mutherfucker", "n1gga", "n1gger", "nazi",
                    "nigg3r", "nigg4h", "nigga", "niggah", "niggas", "niggaz", "nigger", "nlgger",
                    "nob jokey", "nobhead", "nobjocky", "nobjokey", "numbnuts", "nutsack", "penis",
                    "penisfucker", "phuck", "pigfucker", "pimpis", "piss", "pissflaps", "porn", "p0rn",
                    "prick", "pron", "pusse", "pussi", "pussy", "rimjaw", "rimming", "schlong", "scroat",
                    "scrote", "scrotum", "sh!+", "sh!t", "sh1t", "shag", "shagger", "shaggin",
                    "shagging", "shemale", "shi+", "shit", "shit", "shitdick", "shite", "shited",
                    "shitey", "shitfuck", "shithead", "shitter", "slut", "smut", "snatch", "t1tt1e5",
                    "t1tties", "teets", "teez", "testical", "testicle", "titfuck", "tits", "titt",
                    "tittie5", "tittiefucker", "titties", "tittyfuck", "tittywank", "titwank", "tw4t",
                    "twat", "twathead", "twatty", "twunt", "twunter", "wank", "wanker", "wanky",
                    "whoar", "whore", "willies", "willy",};

    /**
     * Construct a GuildChat object and register it as the pusher listener
     */
    public GuildChat(Context act) {
        super(act);

        // Initialize pusher
        mPusher = new Pusher(PUSHER_KEY);

        // A list of Events
        mEvents = new TreeSet<Event>(new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                // We want to compare based on the timestamp
                int result = lhs.mTimestamp.compareTo(rhs.mTimestamp);
                // Distinct events in the same second are kept; the same event loaded again with
                // the history (same time, type, sender and text) still matches its earlier copy.
                if (result == 0) {
                    result = compareText(lhs.mEvent, rhs.mEvent);
                }
                if (result == 0) {
                    result = compareText(lhs.getUserName(), rhs.getUserName());
                }
                if (result == 0) {
                    result = compareText(lhs.getMessage(), rhs.getMessage());
                }
                return result;
            }

            private int compareText(String lhs, String rhs) {
                if (lhs == null || rhs == null) {
                    return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
                }
                return lhs.compareTo(rhs);
            }
        });

        // Register this as a pusher listener
        mPusher.setPusherListener(this);
        // Listeners and observers are held through weak references, so registering here does not
        // keep them alive; dispatch skips cleared references.
        mPusherListeners = new ArrayList<WeakReference<PusherListener>>();
        mPusherSocketID = null;

        mPresent = new ArrayList<String>();

        // The observer list
        mObservers = new ArrayList<WeakReference<GuildChatMessageObserver>>();

        // Initially the layout is required
        mLayoutRequired = true;

        // Initially no presence channel
        mPresence = null;

        // The guild chat channel, update when it becomes available
        mGuildChatChannel = null;
    }

    /**
     * Resubscribes when the datalist channel differs from the current one, or when the current
     * channel is no longer subscribed.
     */
    public void checkChannelSubscription() {
        ValorApplication app = ValorApplication.getApplication();

        // Keep changing until the channel available is correct
        if ((mGuildChatChannel == null && app.getDatalist().get("guild_channel") != null)
                || (mGuildChatChannel != null && !mGuildChatChannel.equals(app.getDatalist().get(
                        "guild_channel")))
                || (mGuildChatChannel == null && app.getDatalist().get("guild_channel") != null)
                || (mGuildChatChannel != null && app.getDatalist().get("guild_channel") != null && !mPusher
                        .isSubscribed(mGuildChatChannel))) {

            // If we're subscribed, then make sure to unsubscribe first
            if ((mGuildChatChannel != null) && mPusher.isSubscribed(mGuildChatChannel)) {
                // Disconnect from the channel
                mPusher.unsubscribe(mGuildChatChannel);
                // The channel object belongs to the old subscription, so it is dropped together
                // with it.
                mPresence = null;
            }

            // If we still have a connection then attempt to use the new ID
            if (mPusher.isConnected()) {
                if (app.getDatalist().get("guild_channel") != null) {
                    mGuildChatChannel = (String) app.getDatalist().get("guild_channel");

                    // Check whether the new channel is valid
                    requestPresenceChannelAuthorizationToken(mPusherSocketID);
                    // Attempt to load chat history
                    requestChatHistory();
                }
            }
        }
    }

    /**
     * Connects only from the kNoInit or kError state, so a client that is already connecting or
     * connected is not connected twice.
     */
    public void checkConnection() {
        ValorApplication app = ValorApplication.getApplication();
        // If the guild chat is enabled, the datalist contains a chat channel and pusher isn't
        // connected, then connect to pusher in the background
        if (isChatEnabled() && app.getDatalist().containsKey("guild_channel")
                && (mPusher.getConnectionStatus() == Pusher.EConnectionStatus.kNoInit || mPusher
                        .getConnectionStatus() == Pusher.EConnectionStatus.kError)) {
            // connect() runs on an AsyncTask background thread instead of the calling thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mPusher.connect();
                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * A "history" response is replayed through handleNewMessage; a response with both "auth" and
     * "channel_data" completes the presence subscription.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateData(HashMap<String, Object> data, boolean addTo) {
        // Currently, this is only used when receiving the recent history
        if (data.containsKey("history")) {
            // Get the data as a list of messages
            ArrayList<HashMap<String, Object>> recents =
                    (ArrayList<HashMap<String, Object>>) data.get("history");

            // Counter to help with creating items, if we can't correctly create
            // timestamps
            int counter = 0;

            // Parse them and forward them to the normal 'new-message' handler
            for (HashMap<String, Object> msg : recents) {
                // Replicate a typical chat message from Pusher
                JSONObject data_wrapper = new JSONObject();
                // Each history entry is wrapped as {"data": {...}} to match a live Pusher message,
                // so the Event getters read both the same way.
                JSONObject internal_data = new JSONObject(msg);
                try {
                    data_wrapper.put("data", internal_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String timestamp = (String) msg.get("timestamp");
                Date t = PMTime.dateFromChatServer(timestamp);

                // If the timestamp can't be parsed then use the counter as milliseconds since
                // the epoch and increment the counter by one
                if (t == null) {
                    Log.e("GuildChat",
                            "Couldn't parse the given timestamp (" + timestamp
                                    + "), intentionally creating timestamps dating back to January 1, 1970");
                    // Unparseable timestamps become 0 ms, 1 ms, 2 ms and so on after the epoch.
                    // They stay distinct in mEvents and sort before every real message.
                    t = new Date(counter);
                    counter += 1;
                }

                // Add it to the list
                handleNewMessage(new Event(PUSHER_NEW_MESSAGE, mGuildChatChannel, t, data_wrapper));
            }

        } else if (data.containsKey("auth") && data.containsKey("channel_data")) {
            // Connect to the given channel
            handleAuthorization((String) data.get("auth"), (String) data.get("channel_data"));
        }
    }

    /**
     * Precondition: mGuildChatChannel is set. The callbacks are bound on the channel returned by
     * this subscribe.
     */
    public void handleAuthorization(String auth_token, String channel_data) {
        // Attempt to subscribe with the given auth token and information
        mPresence = mPusher.subscribe(mGuildChatChannel, auth_token, channel_data);

        // Bind all of the various channel callbacks
        mPresence.bind(PUSHER_MEMBER_ADDED, new ChannelListener() {
            @Override
            public void onMessage(JSONObject data) {
                handleMemberAdded(new Event(PUSHER_MEMBER_ADDED, mGuildChatChannel, PMTime
                        .currentTime(), data));
            }
        });
        mPresence.bind(PUSHER_MEMBER_REMOVED, new ChannelListener() {
            @Override
            public void onMessage(JSONObject data) {
                handleMemberRemoved(new Event(PUSHER_MEMBER_REMOVED, mGuildChatChannel, PMTime
                        .currentTime(), data));
            }
        });
        mPresence.bind(PUSHER_SUBSCRIPTION_SUCCEEDED, new ChannelListener() {
            @Override
            public void onMessage(JSONObject data) {
                handleSubscriptionSucceeded(new Event(PUSHER_SUBSCRIPTION_SUCCEEDED,
                        mGuildChatChannel, PMTime.currentTime(), data));
            }
        });
        mPresence.bind(PUSHER_SUBSCRIPTION_ERROR, new ChannelListener() {
            @Override
            public void onMessage(JSONObject data) {
                handleSubscriptionError(new Event(PUSHER_SUBSCRIPTION_ERROR, mGuildChatChannel,
                        PMTime.currentTime(), data));
            }
        });
        // Live messages carry "data" as a JSON string; it is parsed first so the timestamp can be
        // read and Event sees an object.
        mPresence.bind(PUSHER_NEW_MESSAGE, new ChannelListener() {
            @Override
            public void onMessage(JSONObject data) {
                Date m_date = PMTime.currentTime();
                // Convert the inner data
                try {
                    data.put("data", new JSONObject(data.getString("data")));
                    // Extract the date from the message
                    Date parsed =
                            PMTime.dateFromChatServer(data.getJSONObject("data").getString(
                                    "timestamp"));
                    if (parsed != null) {
                        m_date = parsed;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleNewMessage(new Event(PUSHER_NEW_MESSAGE, "messages", m_date, data));
            }
        });
    }

    /**
     * Registration is by identity and happens only once. If a socket ID is already known, the new
     * listener gets onConnect right away so it does not miss the earlier connect.
     */
    public void addPusherListener(PusherListener listener) {
        synchronized (mPusherListeners) {
            boolean registered = false;
            for (WeakReference<PusherListener> ref : mPusherListeners) {
                if (ref.get() == listener) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                mPusherListeners.add(new WeakReference<PusherListener>(listener));

                // If pusher is already initialized and currently connected then post a connect
                // event
                if (mPusherSocketID != null) {
                    listener.onConnect(mPusherSocketID);
                }
            }
        }
    }

    /**
     * Removes only the first entry whose referent equals the listener; at most one exists because
     * adding dedups. The listener must be non-null.
     */
    public void removePusherListener(PusherListener listener) {
        synchronized (mPusherListeners) {
            for (int i = 0; i < mPusherListeners.size(); i++) {
                if (listener.equals(mPusherListeners.get(i).get())) {
                    mPusherListeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Same identity-based deduplication as addPusherListener, but nothing is replayed.
     */
    public void addGuildChatMessageObserver(GuildChatMessageObserver obs) {
        synchronized (mObservers) {
            boolean registered = false;
            for (WeakReference<GuildChatMessageObserver> ref : mObservers) {
                if (ref.get() == obs) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                mObservers.add(new WeakReference<GuildChatMessageObserver>(obs));
            }
        }
    }

    public void removeGuildChatMessageObserver(GuildChatMessageObserver obs) {
        synchronized (mObservers) {
            for (int i = 0; i < mObservers.size(); i++) {
                if (obs.equals(mObservers.get(i).get())) {
                    mObservers.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * The lock protects the TreeSet, which Pusher callbacks and history loading can both fill.
     */
    public void addToEventQueue(Event ep) {
        // The TreeSet keeps the events sorted by timestamp
        synchronized (mEvents) {
            mEvents.add(ep);
        }
    }

    /**
     * "data" holds the member list as a JSON array of {"user_info": {"login": ...}}; each login is
     * added to mPresent once.
     */
    public void handleSubscriptionSucceeded(Event ep) {
        addToEventQueue(ep);

        // Get the members present in the channel
        JSONArray channel_data = null;
        try {
            // Get the data of the message as a string
            String data = ep.mData.getString("data");
            channel_data = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When the list cannot be read, mPresent stays unchanged but observers are still told the
        // guild was joined.
        if (channel_data != null) {
            for (int i = 0; i < channel_data.length(); i++) {
                try {
                    String user_name = channel_data.getJSONObject(i).getJSONObject("user_info").getString("login");
                    if (!mPresent.contains(user_name)) {
                        mPresent.add(user_name);
                    }
                } catch (JSONException e) {
                    Log.e("CHAT", e.getMessage());
                }
            }
        }

        // A copy, because an observer may unregister itself on joining (GuildActivity does).
        for (WeakReference<GuildChatMessageObserver> ref : new ArrayList<WeakReference<GuildChatMessageObserver>>(mObservers)) {
            GuildChatMessageObserver obs = ref.get();
            if (obs != null) {
                obs.OnGuildJoined(ep);
            }
        }
    }

    public void handleMemberAdded(Event ep) {
        addToEventQueue(ep);

        // Add the new person to the list
        String user_name = ep.getUserName();
        // mPresent holds each login at most once.
        if (!mPresent.contains(user_name)) {
            mPresent.add(user_name);
        }

        synchronized (mObservers) {
            for (WeakReference<GuildChatMessageObserver> ref : mObservers) {
                GuildChatMessageObserver obs = ref.get();
                if (obs != null) {
                    obs.OnGuildMemberAdded(ep);
                }
            }
        }
    }

    public void handleMemberRemoved(Event ep) {
        addToEventQueue(ep);

        String user_name = ep.getUserName();
        // Removes the first matching login, or does nothing if the login is absent.
        mPresent.remove(user_name);

        synchronized (mObservers) {
            for (WeakReference<GuildChatMessageObserver> ref : mObservers) {
                GuildChatMessageObserver obs = ref.get();
                if (obs != null) {
                    obs.OnGuildMemberRemoved(ep);
                }
            }
        }
    }

    public void handleNewMessage(Event ep) {
        addToEventQueue(ep);

        // Pass on this call to all of the observers
        synchronized (mObservers) {
            for (WeakReference<GuildChatMessageObserver> ref : mObservers) {
                GuildChatMessageObserver obs = ref.get();
                if (obs != null) {
                    obs.OnGuildMessageReceived(ep);
                }
            }
        }
    }

    public void handleSubscriptionError(Event ep) {
        Log.e("CHAT", "Could not subscribe to " + ep.mChannel + ":" + ep.mData.toString());
    }

    /**
     * Without a channel no request is made. The URL sends the saved serial as user_id along with
     * the WID, and both fall back to "" when unset.
     */
    public void requestPresenceChannelAuthorizationToken(String socket_id) {
        if (mGuildChatChannel == null) {
            Log.e("CHAT",
                    "Tried to request presence channel authorization token without a guild chat channel");
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        ValorApplication app = ValorApplication.getApplication();

        String worldId = app.getSavedWID();
        String serial =
                app.getSharedPreferences("Settings", 0)
                        .getString("serial", "");
        String url =
                String.format(
                        "%schat/auth?user_id=%s&wid=%s&game_name=%s&channel_name=%s&socket_id=%s",
                        app.getSharedPreferences("Settings", 0).getString("base_server", ""), serial,
                        worldId, "Valor", mGuildChatChannel, socket_id);
        // The response is delivered back to this object.
        Connection checkPresence = new Connection(this, "", url, data);
        checkPresence.execute();
    }

    /**
     * Does nothing unless the application holds a GuildChat. The reply goes to that instance and
     * reaches updateData's "history" branch.
     */
    public void requestChatHistory() {
        ValorApplication app = ValorApplication.getApplication();
        if (app.getGuildChat() == null) {
            return;
        }

        // Request the history of the current guild channel
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The channel is read from the datalist here, not from mGuildChatChannel.
        data.put("channel_name", (String) app.getDatalist().get("guild_channel"));

        Connection chatHistory = new Connection(app.getGuildChat(), "base_server", "chat/history", data);
        // Queue up this load with background priority
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                ConnectionManager.BACKGROUND_PRIORITY, chatHistory);
    }

    /**
     * Unsubscribes before disconnecting, then drops the channel object, which is no longer usable.
     */
    public void shutdownChat() {
        // Disconnect from pusher
        mPusher.unsubscribe(mGuildChatChannel);
        mPusher.disconnect();
        mPresence = null;
    }

    /**
     * Chat is enabled only if all of these hold: GuildChatActivity is enabled, "chat_enabled" is
     * true, "char_gid" is above 0, and the guild model has a non-empty name.
     */
    public static boolean isChatEnabled() {
        ValorApplication app = ValorApplication.getApplication();

        // Build a component name for the guild chat activity
        ComponentName comp_name = new ComponentName(app, GuildChatActivity.class);

        // Try to get the guild chat activity information
        boolean disable_chat = true;
        try {
            ActivityInfo activityInfo = app.getPackageManager().getActivityInfo(comp_name, PackageManager.GET_META_DATA);
            disable_chat = !activityInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Chat stays disabled if the activity can't be found
        }

        // A missing "char_gid" counts as 0, and a missing "chat_enabled" counts as false; either
        // one disables chat.
        Integer char_gid = 0;
        if (app.getDatalist().containsKey("char_gid")) {
            char_gid = (Integer)app.getDatalist().get("char_gid");
        }
        boolean enabled = false;
        if (app.getDatalist().containsKey("chat_enabled")) {
            enabled = (Boolean)app.getDatalist().get("chat_enabled");
        }
        disable_chat = disable_chat || !enabled || char_gid <= 0;

        // Chat is disabled if disable_chat (chat explicitly turned off)
        // or if the guild name isn't set
        GuildModel guild_model = app.getUser_2().getGuildModel();
        disable_chat =
                disable_chat
                        || (guild_model == null || guild_model.getGuildName() == null || guild_model
                                .getGuildName().length() <= 0);

        return !disable_chat;
    }

    /**
     * The socket ID is stored before forwarding so that listeners added later get it replayed. The
     * subscription check runs last because the auth request needs this socket ID.
     */
    @Override
    public void onConnect(String socket_id) {
        mPusherSocketID = socket_id;

        // Pass on this event to all of the listeners
        for (WeakReference<PusherListener> ref : copyPusherListeners()) {
            PusherListener listener = ref.get();
            if (listener != null) {
                listener.onConnect(socket_id);
            }
        }

        // Check the channel subscription
        checkChannelSubscription();
    }

    /**
     * A copy taken under the lock that add and remove use, so the listeners can be called while
     * another thread changes the list.
     */
    private ArrayList<WeakReference<PusherListener>> copyPusherListeners() {
        synchronized (mPusherListeners) {
            return new ArrayList<WeakReference<PusherListener>>(mPusherListeners);
        }
    }

    @Override
    public void onMessage(JSONObject data) {
        for (WeakReference<PusherListener> ref : copyPusherListeners()) {
            PusherListener listener = ref.get();
            if (listener != null) {
                listener.onMessage(data);
            }
        }
    }

    /**
     * Clearing the socket ID stops addPusherListener from replaying a dead connection. Clearing
     * the channel forces a fresh subscription after reconnecting.
     */
    @Override
    public void onDisconnect() {
        mPusherSocketID = null;
        mPresence = null;

        // Pass on this event to all of the listeners
        for (WeakReference<PusherListener> ref : copyPusherListeners()) {
            PusherListener listener = ref.get();
            if (listener != null) {
                listener.onDisconnect();
            }
        }

        // Check the connection
        checkConnection();
    }
}
