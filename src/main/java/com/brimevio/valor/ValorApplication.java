/*
 * Process-wide application object that holds the game's shared client state: the city, user,
 * notifications and world models, plus one map that merges the data from every server reply.
 * onCreate sets up the image cache, sound, tutorial and crash-report preference, then builds the
 * models and restores notifications from the cache directory. Each server reply goes through
 * connectionAction, which merges it into datalist and hands its keys to the models, notification
 * scheduling, the guild model and the tutorial. Static helpers reach the instance through
 * sValorApplication, so they need onCreate to have run first. The pause and resume methods stop
 * and restart background music and guild chat around hibernation.
 */
package com.brimevio.valor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.hookmobile.age.Discoverer;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ValorApplication extends Application
{

	/**
	 * Set by onCreate or setApplication and read by getApplication and by static helpers such as
	 * showGCO.
	 */
	private static ValorApplication sValorApplication;
	public static void setApplication(ValorApplication application)
	{
		sValorApplication = application;
	}
	public static ValorApplication getApplication()
	{
		return sValorApplication;
	}
	
	/**
	 * Reads the "gco_on" setting, which defaults to true, only when CompatibilityTester has the
	 * feature on. Otherwise it returns false without touching preferences.
	 */
	public static boolean showGCO()
	{
		if(CompatibilityTester.showGCO)
		{
			SharedPreferences sp = ValorApplication.getApplication().getSharedPreferences("Settings", 0);
			return sp.getBoolean("gco_on", true);
		}
		return false;
	}
	
	private CityModel mCityModel;
	private User mUser;
	private NotificationsModel mNotificationsModel;
	private GuildChat mGuildChat;
	private World mWorld;
	/**
	 * The same list is passed to ValorNotification on every reply that carries queue_hq.
	 */
	private ArrayList<Runnable> mBuildingQueueRunnables = new ArrayList<Runnable>();
	private ArrayList<Runnable> mBeginnerProtectionRunnables = new ArrayList<Runnable>();
	
	enum MarketType
	{
		AMAZON,
		GOOGLEPLAY
	}
	/**
	 * Caches getMarketRelease. It stays null when the meta-data names neither market, so the
	 * lookup runs again on the next call.
	 */
	private MarketType mMarketType;
	
	/**
	 * The pause methods act only while these are true. The resume methods set them back to true,
	 * so clearing one skips a single pause.
	 */
	boolean shouldHibernateBackgroundMusic = true;
	boolean shouldHibernateBackgroundGuildChat = true;
	public boolean countStart = true;
	public boolean inWorld = false;
	public String lastWorld = "0";

	public PMActivity currentActivity = null;
	/**
	 * Wall-clock milliseconds of the last music pause, or -1 until the first pause.
	 */
	public long hibernateTime = -1;

	public static HashMap<String,Object> initData;
	/**
	 * Holds every key from the server replies. connectionAction merges into it and commit replaces
	 * it outright.
	 */
	public HashMap<String,Object> datalist;
	
	
	ServiceConnection mServerConn = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
        }
    };	
	
	@TargetApi(23)
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("####", "OnCREATE");

		ImageManager.initCache(this);

		// Set before the init calls below so that anything they reach through getApplication
		// already sees this instance.
		sValorApplication = this;

		SoundManager.init(this);
		Tutorial.init(this);

		SharedPreferences sp = getSharedPreferences("Settings", 0);
		// getIdentifier returns 0 when the package has no such bool resource. When the resource
		// exists, its value overwrites the stored acra.enable on every launch.
		int res = getResources().getIdentifier("enable_crash_reports", "bool", getPackageName());
		if (res > 0) //Record if crash reports are enabled or disabled, if a resource is present
		{
			boolean enabled = getResources().getBoolean(res);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("acra.enable", enabled);
			edit.commit();
		}
		else
		{
			if (!sp.contains("acra.enable")) //No stored setting yet: crash reporting defaults to enabled
			{
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("acra.enable", true);
				edit.commit();
			}
		}
		CompatibilityTester.init(this);
		CompatibilityTester.printDeviceInfo();

		datalist = new HashMap<String, Object>();
		mCityModel = new CityModel(this);
		mNotificationsModel = new NotificationsModel();
		mUser = new User();
		mWorld = new World();
	
		// The path is the cache directory's string with "notifications" appended directly. This is
		// the same path connectionAction passes to encode.
		mNotificationsModel.decode(getCacheDir() + "notifications");		
	
		com.brimevio.valor_utils.Translator.translationDefaults();

	}

	/**
	 * A positive music id stops the current track and loads the new one. Zero or less keeps the
	 * current track and only updates looping before playing. Nothing happens when the "music"
	 * setting is false; it defaults to true.
	 */
	public void playMusic(int music, boolean loop)
	{

		SharedPreferences sp = getSharedPreferences("Settings", 0);
		if (sp.getBoolean("music", true))
		{

			if (music > 0)
			{
				MusicManager.stop();
				MusicManager.init(this, music);
			}

			MusicManager.setLooping(loop);
			MusicManager.play();

		}
	}
	
	/**
	 * Maps the "market_type" application meta-data value: "Amazon" gives AMAZON, "GooglePlay"
	 * gives GOOGLEPLAY, and any other value gives null.
	 */
	public MarketType getMarketRelease()
	{
		if(mMarketType != null)
			return mMarketType;
		
		MarketType release = null;
		PackageItemInfo app = null;
		try
		{
			app = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
		}catch(PackageManager.NameNotFoundException e){e.printStackTrace();}
		Object marketName = app.metaData.get("market_type");
		String marketReleaseString = marketName.toString();
		if(marketReleaseString.equals("Amazon"))
			release = MarketType.AMAZON;
		else if(marketReleaseString.equals("GooglePlay"))
			release = MarketType.GOOGLEPLAY;
		mMarketType = release;
		return release;
	}

	public void pauseBackgroundMusic()
	{

		if (shouldHibernateBackgroundMusic)
		{

			MusicManager.pause();
			// Records when music stopped. The flag check above means a cleared flag pauses nothing
			// and leaves this time unchanged.
			hibernateTime = System.currentTimeMillis();

		}

	}

	public void resumeBackgroundMusic()
	{
		// Re-arms hibernation for the next pause before music restarts.
		shouldHibernateBackgroundMusic = true;

		SharedPreferences sp = getSharedPreferences("Settings", 0);
		if (sp.getBoolean("music", true))
		{
			MusicManager.play();
		}

	}

	public void pauseBackgroundGuildChat()
	{
		if(shouldHibernateBackgroundGuildChat)
		{
			if(mGuildChat != null) mGuildChat.shutdownChat();
		}		
	}
	public void resumeBackgroundGuildChat()
	{
		// Re-arms chat hibernation, then thawChat reconnects the chat or shuts it down, depending
		// on whether chat is enabled.
		shouldHibernateBackgroundGuildChat = true;
		thawChat();
	}
	
	@SuppressWarnings("unchecked")
	public void connectionAction(HashMap<String, Object> dat)
	{
		
		// A null reply changes nothing.
		if (dat == null) return;

		// Removed before the merge, so translations and help never enter datalist.
		dat.remove("translations");
		dat.remove("help");

		// Keys in this reply overwrite earlier values. Keys missing from the reply keep the values
		// from older replies.
		datalist.putAll(dat);
		
		// Taken before the reminders are set, which read this reply's times against it.
		Object serverDate = dat.get("current_server_time");
		if(serverDate != null)
		{
			Date d = PMTime.dateFromServer((String)serverDate);
			// The offset is server time minus local time. For example, server 10:00:05 against
			// local 10:00:00 gives +5000 ms.
			PMTime.timeDelta = d.getTime() - System.currentTimeMillis();
		}

		ArrayList<HashMap<String,Object>> hqQueue = (ArrayList<HashMap<String,Object>>) dat.get("queue_hq");
		if(hqQueue != null)
			ValorNotification.setupQueueNotification(this,mBuildingQueueRunnables,hqQueue);
		
		mCityModel.performUpdate(dat);
		mNotificationsModel.performUpdate(dat);
		// The notifications cache is rewritten only when the reply touches one of these three
		// keys.
		if(dat.get("notifications") != null || dat.get("notifications_delete") != null || dat.get("last_notification_poll")!=null)
			mNotificationsModel.encode(getCacheDir() + "notifications");
		
		if(dat.containsKey("beginners_protection_on"))
			ValorNotification.setupBeginnersNotification(this, mBeginnerProtectionRunnables, dat);
		
		if(mCityModel.getSubscriptionExpirationDate(CityModel.ESubscriptions.kTruce) > 0)
		{
			// Reads villages from datalist rather than from this reply, so villages from an
			// earlier reply are used when this one has none.
			Object villData = datalist.get("villages");
			mUser.buildTruceMap((ArrayList<Object>) villData);
		}

		HashMap<String, Object> goldMap = (HashMap<String, Object>)dat.get("gold");
		if(goldMap != null)
		{
			Object goldOwned = goldMap.get("amount_owned");
			// amount_owned wins and gold_owned is the fallback. Parsing via toString accepts both
			// "120" and the number 120.
			if(goldOwned == null) goldOwned = goldMap.get("gold_owned");
			if(goldOwned != null)
			{
				int goldOwnedInt = Integer.parseInt(goldOwned.toString());
				mUser.setGoldOwned(goldOwnedInt);
			}
		}

		MarketType marketRelease = getMarketRelease();
		// A null market counts as GOOGLEPLAY. Every case falls through to one branch that reads
		// android_google_gold.
		switch(marketRelease != null ? marketRelease : MarketType.GOOGLEPLAY)
		{
			case GOOGLEPLAY:
			case AMAZON:
			default:
				HashMap<String, Object> saleGold = (HashMap<String, Object>)dat.get("android_google_gold");
				if(saleGold != null)
				{
					Object saleStart = saleGold.get("sale_start");
					// A missing sale_start stores null and clears any earlier date. A non-String
					// value leaves the earlier date in place.
					if(saleStart == null || saleStart instanceof String)
						datalist.put("sale_start", saleStart);
					Object saleEnd = saleGold.get("sale_end");
					if(saleEnd == null || saleEnd instanceof String)
						datalist.put("sale_end", saleEnd);
				}
				break;
		}

		Object editedLoginObj = dat.get("has_edited_login");
		if(editedLoginObj != null)
		{
			int editedLoginInt = Integer.parseInt(editedLoginObj.toString());
			// Any positive number means the login has been edited.
			mUser.setHasEditedLogin((editedLoginInt > 0) ? true : false);	
		}
		
		HashMap<String, Object> userMap = (HashMap<String, Object>)dat.get("user");
		if(userMap != null)
		{
			Object login = userMap.get("login");
			if(login != null)
				mUser.setLogin(login.toString());
					
			Object userId = userMap.get("user_id");
			if(userId != null){
				mUser.setUID(userId.toString());	
				// Runs on every reply that carries user_id, using the UID just stored.
				Discoverer.activate(this, "YOUR_AGE_APP_KEY", this.getUser_2().getUID());
			}
				
			Object emailValidated = userMap.get("email_validated");
			if(emailValidated != null)
			{
				int emailValidatedInt = Integer.parseInt(emailValidated.toString());
				// The email is stored only when the validated flag is positive. Nothing here sets
				// validated back to false.
				if(emailValidatedInt > 0)
				{
					mUser.setValidatedEmail(true);
					
					Object email = userMap.get("email");
					if(email != null)
						mUser.setEmail(email.toString());
				}
			}
		}
		
		
		
		// When target_guild_info is also present, guild_info is ignored here and the user's guild
		// model stays as it was.
		if(dat.containsKey("guild_info") && !dat.containsKey("target_guild_info"))
		{
			HashMap<String,Object> g_info = (HashMap<String, Object>) dat.get("guild_info");
			
			// News or a body means the user belongs to a guild and a full model is built.
			// Otherwise invites, when present, build an invite-only model. Otherwise nothing
			// changes.
			if(g_info.get("news") != null || g_info.get("body") != null)
			{
				GuildModel g_model = new GuildModel();

				String guild_id = g_info.get("id").toString();
				String guild_name = g_info.get("name").toString();
				String guild_tag = g_info.get("tag").toString();
				String guild_info = g_info.get("description").toString();
				Object newsObj = g_info.get("news");
				String guild_news = newsObj != null ? newsObj.toString() : "";
				ArrayList<HashMap<String,Object> > guild_details = (ArrayList<HashMap<String,Object>>) g_info.get("guild_details");
				HashMap<String,Object > diplomacy = (HashMap<String, Object>) g_info.get("diplomacy");
				if(diplomacy != null)
				{
					g_model.setDiplomacy(diplomacy);
				}

				g_model.setGuildId(guild_id);
				g_model.setGuildName(guild_name);
				g_model.setGuildDescription(guild_info);
				g_model.setAnnouncement(guild_news);
				g_model.setGuildTag(guild_tag);
				g_model.setGuildDetails(guild_details);

				ArrayList<GuildMemberModel> members = new ArrayList<GuildMemberModel>();

				if(g_info.containsKey("members"))
				{
					ArrayList<HashMap<String,Object>> guild_members = (ArrayList<HashMap<String, Object>>) g_info.get("members");

					for(HashMap<String,Object> member : guild_members)
					{
						GuildMemberModel mem = new GuildMemberModel(member);
						members.add(mem);
						// The player's own entry sets the guild level, and level 0 marks admin.
						if(member.get("login").equals(mUser.getLogin()))
						{
							String level = member.get("level").toString();
							int level_int = Integer.parseInt(level);
							g_model.setLevel(level_int);
							if(level_int == 0) g_model.setIsAdmin(true);
						}
					}
				}

				g_model.setGuildMembers(members);
				Object isAdmin = g_info.get("admin");
				int isAdminInt = Integer.parseInt(isAdmin.toString());
				// Only an "admin" value of 1 gives true. This runs after the member loop, so it
				// overrides the level-0 rule.
				if(isAdminInt == 1)
					g_model.setIsAdmin(true);
				else
					g_model.setIsAdmin(false);

				mUser.setGuildModel(g_model);
				
				String wid = getSavedWID();
				SharedPreferences sp = getSharedPreferences("Settings", 0);
				String serial = sp.getString("serial", "");
				// The touched-map file key is the world id followed by the serial. For example,
				// wid "3" and serial "abc" give "3abc".
				mUser.getGuildModel().buildTouchedMapFromFile(this, wid + serial);
				
			}
			else if(g_info.get("invites") != null)
			{
				GuildModel guildModel = new GuildModel();
				ArrayList<HashMap<String,Object>> invites = (ArrayList<HashMap<String, Object>>) g_info.get("invites");
			
				if(invites.size() > 0) 
				{
					for(HashMap<String, Object> invGuild : invites)
					{
						String guildName = invGuild.get("gname").toString();
						String guildVGID = invGuild.get("vgid").toString();
						GuildInvite guildInvite = new GuildInvite(guildName,guildVGID);
						guildModel.addInvite(guildInvite);							
					}
				}

				mUser.setGuildModel(guildModel);				
			}
		}

		else if(dat.containsKey("char_gid") && ((Integer)dat.get("char_gid")).intValue() <= 0)
		{
			GuildModel emptyGuild = new GuildModel();
			mUser.setGuildModel(emptyGuild);
		}

		Object tutorialComplete = dat.get("tutorial_complete");
		if(tutorialComplete != null)
		{
			// Any value above zero marks the tutorial complete.
			Tutorial.setComplete(Integer.parseInt(tutorialComplete.toString()) <= 0 ? false : true);
		}

		HashMap<String,HashMap<String,Object>> tutorialClient = (HashMap<String,HashMap<String,Object>>) dat.get("tutorial_client");
		if(tutorialClient != null)
		{
			Tutorial.setStepsInfo(tutorialClient);
		}

		ArrayList<Object> tutorialOrder = (ArrayList<Object>) dat.get("tutorial_order");
		if(tutorialOrder != null)
			Tutorial.setOrder(tutorialOrder);
	}

	public EOfferWallProvider getCurrentProvider()
	{
		EOfferWallProvider provider = EOfferWallProvider.kNone;
		// The provider comes from the "offerwall" entry. kNone is kept only when datalist is null.
		if( datalist != null ) provider = OfferWallActivity.getProvider((String)datalist.get("offerwall"));
		
		return provider;
	}
	
	public GuildChat getGuildChat()
	{
		return mGuildChat;
	}
		
	public CityModel getCityModel()
	{
		return mCityModel;
	}
	
	public NotificationsModel getNotificationsModel()
	{
		return mNotificationsModel;
	}
	
	public User getUser_2()
	{
		return mUser;
	}
	
	public World getWorld()
	{
		return mWorld;
	}
	
	public HashMap<String,Object> getDatalist(){return datalist;}
	
	/**
	 * The game is in the background when its process is not the one in front. Since API 21
	 * getRunningTasks lists only the caller's own tasks, so another app on top does not show
	 * there; an empty task list counts as foreground.
	 */
	protected boolean isApplicationInBackground()
	{
	    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
	    // Fills importance for this process. Anything other than foreground counts as background
	    // straight away.
	    ActivityManager.getMyMemoryState(process);
	    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	    {
	        return true;
	    }
	    ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);  
	    if (!taskList.isEmpty())
	    {  
	        ComponentName topActivity = taskList.get(0).topActivity;  
	        // Background when the top task's activity belongs to another package.
	        if (!topActivity.getPackageName().equals(this.getPackageName())) 
	        {  
	            return true;  
	        }  
	    }  

	    return false;
	}

	public void onEnterWorld() 
	{
		
	}
	
	public void onLeaveWorld() 
	{
		// Drops the chat so that a later thawChat creates a fresh one.
		if(mGuildChat != null)
		{	
			mGuildChat.shutdownChat();
			mGuildChat = null;
		}
		
		datalist.remove("guild_channel");
	}
	
	public void commit(HashMap<String, Object> data)
	{
		// Stores the given map itself, so later merges in connectionAction write into the caller's
		// map.
		datalist = data;
	}
	
	public void thawChat()
	{
		// When chat is enabled, the chat is created if missing, then connects if the pusher is
		// down or re-checks its channel subscription if up. When chat is disabled, any existing
		// chat is shut down and dropped.
		if(GuildChat.isChatEnabled())
		{
			if(mGuildChat == null)
				mGuildChat = new GuildChat(null);

			if(mGuildChat.mPusher.isConnected() == false)
			{
				mGuildChat.checkConnection();
			}
			else
			{
				mGuildChat.checkChannelSubscription();
			}
		}
		else
		{
			if(mGuildChat != null)
			{	
				mGuildChat.shutdownChat();
				mGuildChat = null;
			}
		}
	}

	
	public String getSavedWID()
	{
		SharedPreferences sp = getSharedPreferences("Settings",0);
		String wid;
		try
		{
			// The wid may be stored as a String or an int. getString throws ClassCastException for
			// an int, and the fallback turns a stored 7 into "7".
			wid = sp.getString("wid",  "0");
		}catch(ClassCastException e)
		{
			wid = Integer.toString(sp.getInt("wid", 0));
		}
		return wid;
	}
	
}
