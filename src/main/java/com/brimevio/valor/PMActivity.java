/*
 * Base activity for the game's portrait, fullscreen screens, shared by the subclasses that build
 * on it. It starts a once-per-second timer task, reads layout and animation flags from the
 * launching Intent, and routes to IntroActivity when the shared datalist is empty. Screens are
 * built by doLayout and then setLayout: a full-screen frame holds a centred persistence frame with
 * the top menu, a scrolling cell list, the bottom menu, a tutorial overlay and a guild chat bar.
 * Server replies arrive in connectionAction, which handles redirects, launching new activities,
 * close-on-success and error dialogs, then requestAction, which runs the init/village bootstrap,
 * clears connectionLock and rebuilds the layout. Most lifecycle callbacks do nothing while
 * mStartingIntro is set in a non-intro activity; otherwise they toggle the timer's silence, music
 * and guild chat observers.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.justinschultz.pusherclient.PusherListener;
import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.valor_utils.Translator;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as click and key listener for its own views, and as guild chat observer and Pusher listener
 * while resumed; the Pusher callbacks themselves do nothing.
 */
public class PMActivity extends Activity implements View.OnClickListener, View.OnKeyListener, GuildChatMessageObserver, PusherListener {
	public static final boolean SHOW_SYSTEM_MENU = false;
	
	/**
	 * Opened in ValorWebActivity when the forum options item is chosen.
	 */
	public static final String FORUM_URL = "http://board.sample.example";
	
	/**
	 * Assigned in onCreate and read by nearly every method, so it is null only before onCreate
	 * runs; it holds the datalist, music and guild chat state.
	 */
	protected ValorApplication delegate;
	protected TitleBar mTitleBar;
	protected TopMenu topMenu;
	protected BottomMenu bottomMenu;
	/**
	 * Set from the "menu_selection" Intent extra, from an activity result, or by menuButtonAction
	 * before it re-runs doLayout.
	 */
	protected int mMenuSelection = 0;
	/**
	 * Width handed to the persistence frame and the chat bar; doLayout sets it to the display's
	 * pixel width.
	 */
	protected int contentWidth;
	/**
	 * Four pixels scaled by the ratio in effect when this class is initialised; for example a
	 * ratio of 1.5 gives 6 px. The margin is used around the tutorial prompt arrows.
	 */
	protected static final int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
	/**
	 * Set by an immediate callRequest. While it is true, every callRequest returns without
	 * sending. It is cleared by requestAction, by the rim redirect and when a new intent is
	 * launched.
	 */
	private boolean connectionLock;
	/**
	 * Set by a dialog's cancel listener so that the dismiss which follows skips dialogReceiver;
	 * the dismiss listener resets it to false.
	 */
	protected boolean mDialogCancelled = false;
	/**
	 * Set when a reply carries both close_on_success and Success. It keeps requestAction from
	 * re-running doLayout and makes onActivityResult finish this activity for request code 0.
	 */
	private boolean finishRequested = false;
	protected Adapter pmAdapter;
	protected PerSecondTimerTask mPerSecondTimerTask;
	private ScheduledExecutorService mPerSecondTimer;
	/**
	 * Cleared when connectionAction launches a new intent, so the next requestAction skips
	 * doLayout once and then sets it back to true.
	 */
	protected boolean shouldPostConnectDoLayout = true;
	protected boolean addSystemMenu = true;
	/**
	 * Cleared when the top or bottom bar is hidden; addTutorialLayout then builds no tutorial.
	 */
	protected boolean showTutorialOkay = true;
	/**
	 * When true, the "Please tap" prompt stays invisible even on tutorial steps 4 to 7.
	 */
	protected boolean dontShowMenuPrompt = false;
	protected boolean forceFullScreen = false;
	protected boolean addTopBar = true;
	protected boolean addBottomBar = true;
	protected boolean addChatBar = true;
	/**
	 * Cleared when the intro is started; while false, gaining focus does not resume background
	 * music.
	 */
	protected boolean resumeMusic = true;
	/**
	 * Set in onCreate when the datalist is missing. Non-intro activities then skip the onPause,
	 * onResume and onStop work and most of onDestroy.
	 */
	public boolean mStartingIntro = false;
	/**
	 * Set once the tutorial skip is confirmed; the next focus gain consumes it instead of resuming
	 * music.
	 */
	protected boolean dialogSkipFixer = false;
	/**
	 * False for activities opened with "top_stack"; onKeyDown then returns false for every key,
	 * not only back.
	 */
	protected boolean canGoBack = true;
	/**
	 * When true, requestAction does not call finishActivity(0) at the end of a reply.
	 */
	protected boolean keepSpinner = false;
	
	protected LinearLayout mContentView;
	/**
	 * Vertical LinearLayout inside mScrollView that holds the content cells, plus the invisible
	 * tutorial placeholder and the chat bar spacer.
	 */
	protected ViewGroup mCellLayout;
	protected ViewGroup mScrollView;
	protected TutorialLayout tutorialLayout;
	protected FrameLayout mFrame;
	protected LinearLayout mChatBar;
	private FrameLayout menuButtonPrompt;
	/**
	 * Empty view placed in the scrolling content and sized to the chat bar's height, so the last
	 * cells can scroll clear of the bar that overlays them.
	 */
	protected View mChatBarCellSpacer;
	/**
	 * When non-null, the chat spacer is added here instead of to mCellLayout.
	 */
	protected ViewGroup guildChatSpacerViewGroup;
	/**
	 * Centred frame of width contentWidth that stacks the menus and content, the tutorial overlay
	 * and the chat bar; views added later draw on top.
	 */
	protected FrameLayout mPersistenceFrame;
	protected TutorialArrow tutorialArrow;
	
	// chat bar events
	protected static final String GUILD_CHAT_BAR = "guild_chat_bar";
	protected static final String GUILD_CHAT_BAR_FIRST = "guild_chat_bar_first";
	protected static final String GUILD_CHAT_BAR_SECOND = "guild_chat_bar_second";
	// -----
	
	protected int borderLimit = 0;
	
	/**
	 * Static, so it is shared by all instances; each onResume appends one entry and nothing in
	 * this class clears it.
	 */
	protected static StringBuilder sActivityFlow = new StringBuilder(1024 * 20);
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Appends a tab, the class name, a comma and a newline, for example
	 * "\tcom.brimevio.valor.MapGLGame,\n".
	 */
	protected void logActivityFlow() {
		sActivityFlow.append("\t" + this.getClass().getName() + ",\n");
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window setup below runs before any content view is set. Requesting FEATURE_NO_TITLE
		// after setContentView is not allowed, so subclasses must set their content after this
		// method returns.
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(	WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
										| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The cast assumes the manifest's application class is ValorApplication.
		delegate = (ValorApplication) getApplication();
		
		/** Setup the per/second timer task **/
		mPerSecondTimerTask = new PerSecondTimerTask(this);
		// The task starts silent and onResume unsilences it. It runs at once and then every 1000
		// ms on its own single-thread executor, which onDestroy shuts down.
		mPerSecondTimerTask.setSilent(true);
		mPerSecondTimer = new ScheduledThreadPoolExecutor(1);
		mPerSecondTimer.scheduleAtFixedRate(mPerSecondTimerTask, 0, 1000, TimeUnit.MILLISECONDS);
		
		// Extras are read only when the Intent carries any; without them the defaults above stand
		// and no pending transition is overridden here.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean("hide_system_menu")) {
				addSystemMenu = false;
			}
			// Hiding either bar also turns the tutorial off for this screen.
			if (extras.getBoolean("hide_top_bar")) {
				addTopBar = false;
				showTutorialOkay = false;
			}
			if (extras.getBoolean("hide_bottom_bar")) {
				addBottomBar = false;
				showTutorialOkay = false;
			}
			// Screens opened as the top of a stack cannot be left with the back key.
			if (extras.getBoolean("top_stack")) {
				canGoBack = false;
			}
			if (extras.getBoolean("hide_chat_bar")) {
				addChatBar = false;
			}
			if (extras.containsKey("menu_selection")) {
				mMenuSelection = extras.getInt("menu_selection");
			}
			
			// Precedence is no_animation first, then an explicit in/out pair, then the default
			// slide to the left. The out animation is read with getInt, so it is 0 when only
			// in_animation was given.
			if (extras.getBoolean("no_animation")) {
				overridePendingTransition(0, 0);
			} else if (extras.containsKey("in_animation")) {
				overridePendingTransition(extras.getInt("in_animation"), extras.getInt("out_animation"));
			} else {
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
		
		// Without loaded data every activity except the intro starts the intro first
		if (! getClass().equals(IntroActivity.class)) {
			if (delegate.getDatalist() == null || delegate.getDatalist().isEmpty()) {
				resumeMusic = false;
				mStartingIntro = true;
				startActivity(new Intent(this, IntroActivity.class));
			}	
		}
		
		// The factory has to be installed before any layout is inflated. Android lets a
		// LayoutInflater have only one factory, so a second setFactory on the same inflater
		// throws.
		getLayoutInflater().setFactory(new Inflater());
	}
	
	private class Inflater implements LayoutInflater.Factory {
		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			// The name match ignores case. Returning null for any other tag lets the inflater
			// create the view in its usual way.
			if (name.equalsIgnoreCase("com.brimevio.protos.LinearCellView")) {
				LinearCellView view = new LinearCellView(context, attrs);
				return view;
			}
			
			return null;
		}
		
	}
	
	/**
	 * Returns null on any exception, for example when the Wi-Fi service cannot be reached.
	 */
	public String getMacAddress() {
		try {
			WifiManager manager = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			return info.getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Immediate requests take the lock and IMMEDIATE_PRIORITY. Background requests leave the lock
	 * alone, so they never block later calls.
	 */
	protected void callRequest(Adapter callback, String action, HashMap<String, Object> params, boolean immediate) {
		if (connectionLock) {
			return;
		}
		
		int priority = ConnectionManager.BACKGROUND_PRIORITY;
		Connection request = new Connection(callback, "", action, params);
		if (immediate) {
			connectionLock = true;
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
		}
		
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(priority, request);
	}
	
	/**
	 * Same behaviour as the other callRequest, with the callback passed last.
	 */
	protected void callRequest(String action, HashMap<String, Object> params, boolean immediate, Adapter callback) {
		if (this.connectionLock) {
			return;
		}
		
		int priority = ConnectionManager.BACKGROUND_PRIORITY;
		Connection request = new Connection(callback, "", action, params);
		if (immediate) {
			this.connectionLock = true;
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
		}
		
	 	ConnectionManager cm = ConnectionManager.getConnectionManager();
		cm.addConnectionAndLaunch(priority, request);
	}
	
	/**
	 * requestAction recognises the reply by NULL_INIT in the result's body. skip_error keeps
	 * connectionAction from opening an error dialog for it.
	 */
	private void callApiInit() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("NULL_INIT", 1);
		params.put("skip_error", 1);
		Connection request = new Connection(new Adapter(this), "base_server", "api/init", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
	}
	
	/**
	 * Requests the first overview page; requestAction sends it again whenever the reply carries an
	 * error.
	 */
	private void callGetVillage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("NULL_GET_VILLAGE", 1);
		params.put("skip_error", 1);
		params.put("overviews_page", 0);
		Connection request = new Connection(new Adapter(this), "base_server", "village/get", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
	}
	
	/**
	 * Pausing silences the timer task, pauses music and detaches the guild chat hooks, unless the
	 * intro is being started from a non-intro activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (!getClass().equals(IntroActivity.class)) {
			if (mStartingIntro) {
				return;
			}
		}
		mPerSecondTimerTask.setSilent(true);
		delegate.pauseBackgroundMusic();
		
		onPauseGuildChat();
	}
	
	/**
	 * Detaches this activity as observer and listener so a paused screen no longer refreshes its
	 * chat bar. Background chat is paused even when no chat object exists.
	 */
	protected void onPauseGuildChat() {	
		if (delegate.getGuildChat() != null) {
			delegate.getGuildChat().removeGuildChatMessageObserver(this);
			delegate.getGuildChat().removePusherListener(this);
		}
		
		delegate.pauseBackgroundGuildChat();
	}
	
	/**
	 * Resumes background chat before attaching, then refreshes the bar to show events that arrived
	 * while this screen was away; nothing is attached when there is no chat object.
	 */
	protected void onResumeGuildChat() {
		delegate.resumeBackgroundGuildChat();
		
		if (delegate.getGuildChat() != null) {
			delegate.getGuildChat().addGuildChatMessageObserver(this);
			delegate.getGuildChat().addPusherListener(this);
			refreshChatBar();
		}
	}
	
	/**
	 * Records this instance as the application's current activity on every resume.
	 */
	protected void onResumeUpdateDelegate() {
		ValorApplication app = ValorApplication.getApplication();
		app.currentActivity = this;
	}
	
	/**
	 * Order: unsilence the timer, log the flow, mark as current, refresh menus, then the tutorial
	 * state and chat. The menu prompt shows only for tutorial steps 4 to 7 inclusive; step 6 shows
	 * it, step 8 hides it. menuButtonPrompt is built in the same addTutorialLayout call as
	 * tutorialLayout, so it exists whenever tutorialLayout does.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!getClass().equals(IntroActivity.class)) {
			if (mStartingIntro) {
				return;
			}
		}
		
		mPerSecondTimerTask.setSilent(false);
		
		logActivityFlow();
		onResumeUpdateDelegate();
		
		updateMenus(delegate.getDatalist());
		if (tutorialLayout != null) {
			checkTutorialEdges();
			tutorialLayout.refreshText();
			int tutorialStep = Tutorial.getCurrentStep();
			boolean showPrompt = false;
			if (!dontShowMenuPrompt) {
				if (tutorialStep >= 4 && tutorialStep <= 7) {
					showPrompt = true;
				}
			}
			menuButtonPrompt.setVisibility((showPrompt) ? View.VISIBLE : View.INVISIBLE);
		}
		
		onResumeGuildChat();
	}
	
	/**
	 * On any focus gain the hibernate time is reset to -1. Music resumes unless resumeMusic is
	 * false or one pending skip is consumed through dialogSkipFixer.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (dialogSkipFixer) {
				dialogSkipFixer = false;
			} else {
				if (resumeMusic) {
					delegate.resumeBackgroundMusic();
				}
			}
			delegate.hibernateTime = -1;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Stops the tutorial arrow animation, unless the intro is being started from a non-intro
	 * activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		if (!getClass().equals(IntroActivity.class)) {
			if (mStartingIntro) {
				return;
			}
		}
		stopAnimation();
	}
	
	/**
	 * These four overrides clear the delegate's hibernate flags before navigating or finishing, so
	 * those flags are false after any switch this activity starts.
	 */
	@Override
	public void startActivity(Intent intent) {
		setBackgroundHibernate(false);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		setBackgroundHibernate(false);
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish() {
		setBackgroundHibernate(false);
		super.finish();
	}
	
	@Override
	public void finishActivity(int requestCode) {
		setBackgroundHibernate(false);
		super.finishActivity(requestCode);
	}
	
	/**
	 * delegate is null until onCreate assigns it, and these overrides can run before that.
	 */
	private void setBackgroundHibernate(boolean hibernate) {
		if (delegate != null) {
			delegate.shouldHibernateBackgroundMusic = hibernate;
			delegate.shouldHibernateBackgroundGuildChat = hibernate;
		}
	}
	
	/**
	 * Rebuilds the whole view tree on each call. It runs after each server reply and menu
	 * selection, and the previous frame's drawables are unbound and its children removed first.
	 * Subclasses rely on the fields it creates (mFrame, mPersistenceFrame, mContentView,
	 * mCellLayout) before setLayout.
	 */
	protected void doLayout() {
		if (mFrame != null) {
			unbindDrawables(mFrame);
		}

		mFrame = new FrameLayout(this);
		mFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// The frame can take focus in touch mode, which lets focus leave a text field once the
		// keyboard is dismissed.
		mFrame.setDrawingCacheEnabled(false);
		mFrame.setFocusable(true);
		mFrame.setFocusableInTouchMode(true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		contentWidth = metrics.widthPixels;
		boolean scaling = false;
		if (contentWidth > 640) {
			scaling = true;
			borderLimit = (contentWidth - 640) / 2;
			contentWidth = 640;
		} else if (contentWidth > 480) {
			scaling = true;
			borderLimit = (contentWidth - 480) / 2;
			contentWidth = 480;
		}
		
		contentWidth = metrics.widthPixels;
		borderLimit = 0;
		float ratio = (float)borderLimit / (float)metrics.heightPixels;
		if (scaling && ratio > 0.04694836f) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(borderLimit, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			
			FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(borderLimit, ViewGroup.LayoutParams.WRAP_CONTENT);
			params4.gravity = Gravity.LEFT | Gravity.BOTTOM;
			
			FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(borderLimit, ViewGroup.LayoutParams.WRAP_CONTENT);
			params5.gravity = Gravity.RIGHT | Gravity.TOP;
			
			FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(borderLimit, ViewGroup.LayoutParams.WRAP_CONTENT);
			params6.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			
			ImageView left = new ImageView(this);
			left.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_left"));
			left.setScaleType(ImageView.ScaleType.FIT_END);			
			left.setLayoutParams(params4);
			mFrame.addView(left);
			
			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(borderLimit, ViewGroup.LayoutParams.FILL_PARENT);
			params3.gravity = Gravity.RIGHT | Gravity.TOP;
	
			ImageView right = new ImageView(this);
			right.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_right"));
			right.setScaleType(ImageView.ScaleType.FIT_END);			
			right.setLayoutParams(params6);
			mFrame.addView(right);
			
			ImageView topLeft = new ImageView(this);
			topLeft.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_left"));
			topLeft.setScaleType(ImageView.ScaleType.FIT_START);			
			topLeft.setLayoutParams(params);
			mFrame.addView(topLeft);
			
			ImageView topRight = new ImageView(this);
			topRight.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_right"));
			topRight.setScaleType(ImageView.ScaleType.FIT_START);			
			topRight.setLayoutParams(params5);
			mFrame.addView(topRight);
		}

		// The persistence frame is contentWidth wide and centred in mFrame.
		mPersistenceFrame = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		mPersistenceFrame.setLayoutParams(layoutParams);

		mContentView = new LinearLayout(this);
		// Zero height with weight 1 makes the content area fill the space left between the top and
		// bottom menus.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f);
		mContentView.setLayoutParams(contentParams);
		mContentView.setOrientation(LinearLayout.VERTICAL);

		mScrollView = new ScrollView(this);
		mScrollView.setVerticalScrollBarEnabled(true);

		mCellLayout = new LinearLayout(this);
		mCellLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((LinearLayout)mCellLayout).setOrientation(LinearLayout.VERTICAL);
			
		if (addTopBar) {
			topMenu = new TopMenu(this);
			
			// the refresh button is only active for activities declaring a refreshAction method
			boolean activate = false;
			// getDeclaredMethods lists only methods declared by the concrete subclass. The refresh
			// button is therefore active only when the subclass declares a method whose name
			// contains "refreshAction"; the inherited one here does not count.
			try {
				Method[] methods = this.getClass().getDeclaredMethods();
	
				if (methods != null) {
					for (int i = 0, length = methods.length; i < length; ++i) {
						if (methods[i].getName().contains("refreshAction")) {
							activate = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			topMenu.activateRefresh(activate);
		}

		if (addBottomBar) {
			bottomMenu = new BottomMenu(this);
		}
		
		// Fills the newly built menus with the current datalist.
		updateMenus(delegate.getDatalist());
	}
	
	/**
	 * Builds the chat bar: two single-line, end-ellipsised text lines tagged for lookup in
	 * refreshChatBar, and a falcon icon. It is anchored at the bottom above the bottom menu and
	 * starts GONE until refreshChatBar shows it. The spacer starts at height 0 and GONE.
	 */
	public void createChatBarInterface() {
		int linePadding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		mChatBar = new LinearLayout(this);
		mChatBar.setTag(GUILD_CHAT_BAR);
		mChatBar.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout verticalLayout = new LinearLayout(this);
		verticalLayout.setPadding(linePadding, linePadding, linePadding, linePadding);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		Typeface font = ValorTypeface.getTrebuchet();
		float textSize = CompatibilityTester.compatibilityRatio * 12.0f;
		
		// first line
		TextView firstLine = new TextView(this);
		firstLine.setTag(GUILD_CHAT_BAR_FIRST);
		firstLine.setText(" ");
		firstLine.setSingleLine();
		firstLine.setEllipsize(TextUtils.TruncateAt.END);
		firstLine.setTypeface(font);
		firstLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		firstLine.setPadding(linePadding, linePadding, 0, linePadding / 2);
		firstLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		verticalLayout.addView(firstLine);
		// -----
		
		// second line
		TextView secondLine = new TextView(this);
		secondLine.setTag(GUILD_CHAT_BAR_SECOND);
		secondLine.setText(" ");
		secondLine.setSingleLine();
		secondLine.setEllipsize(TextUtils.TruncateAt.END);
		secondLine.setTypeface(font);
		secondLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		secondLine.setPadding(linePadding, linePadding / 2, 0, linePadding);
		secondLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		verticalLayout.addView(secondLine);
		// -----
		
		mChatBar.addView(verticalLayout);
		mChatBarCellSpacer = new LinearLayout(this);
		mChatBarCellSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0));
		mChatBarCellSpacer.setVisibility(View.GONE);
		
		// falcon icon
		ImageView falcon = new ImageView(this);
		falcon.setImageDrawable(ImageManager.getImageDrawable(this, "guild_falcon_white_img"));
		falcon.setScaleType(ImageView.ScaleType.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		falcon.setLayoutParams(params);
		mChatBar.addView(falcon);
		// -----
		
		mChatBar.setOnClickListener(this);
		mChatBar.setTag(GUILD_CHAT_BAR);
		
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		
		if(bottomMenu != null) {
			// Uses the bottom menu's declared layout height, not its measured height, so the bar
			// sits just above it.
			frameParams.bottomMargin = bottomMenu.getLayoutParams().height;
		}
		
		// Alpha 153 of 255 gives the black background 60% opacity.
		mChatBar.setBackgroundColor(Color.BLACK);
		mChatBar.getBackground().setAlpha(153);
		
		mChatBar.setLayoutParams(frameParams);
		mChatBar.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only on tutorial step 3 and needs a non-null datalist. The step completes on the first
	 * match: building_levels b_c above 0, an empty queue_hq, or zero speed-ups owned in total. For
	 * example, speed_up entries owning 0 and 2 sum to 2 and leave the step open. With no speed_up
	 * list the step also stays open.
	 */
	private void checkTutorialEdges() {			
		if (Tutorial.getCurrentStep() == 3) {
			HashMap<String, Object> hq = (HashMap<String, Object>)delegate.getDatalist().get("building_levels");
			if (hq != null) {
				if (Integer.parseInt(hq.get("b_c").toString()) > 0) {
					Tutorial.stepComplete(3);
					return;
				}
			}
			
			// An empty queue completes the step; a missing queue moves on to the speed-up check.
			ArrayList<HashMap<String, Object>> queue = (ArrayList<HashMap<String, Object>>)delegate.getDatalist().get("queue_hq");
			if (queue != null) {
				if (queue.size() == 0) {
					Tutorial.stepComplete(3);
					return;
				}
			}
			
			//Check the number of SU's
			ArrayList<HashMap<String, HashMap<String, Object>>> su_list = (ArrayList<HashMap<String, HashMap<String, Object>>>)delegate.getDatalist().get("speed_up");
			// num_owned is summed over every key of every map in the list, converted through
			// toString.
			if (su_list != null) {
				int num_su = 0;
				for (HashMap<String, HashMap<String, Object>> map: su_list) {
					for (String key : map.keySet()) {
						num_su += Integer.parseInt(map.get(key).get("num_owned").toString());
					}
				}
				
				if (num_su > 0) {
					return;
				} else {
					Tutorial.stepComplete(3);
					return;
				}
			}
		}
	}
	
	/**
	 * The spacer goes into the scrolling content (or guildChatSpacerViewGroup when set) and the
	 * bar goes into the persistence frame on top of it. mCellLayout and mPersistenceFrame must
	 * already exist.
	 */
	protected void addChatBarLayout() {
		createChatBarInterface();
		
		if(guildChatSpacerViewGroup == null) {
			mCellLayout.addView(mChatBarCellSpacer);
		} else {
			guildChatSpacerViewGroup.addView(mChatBarCellSpacer);
		}
		
		mPersistenceFrame.addView(mChatBar);
	}
	
	
	/**
	 * Builds nothing once the tutorial is complete or when a bar is hidden. Otherwise it stacks
	 * the menu prompt and the tutorial panel at the bottom, above the bottom menu, then adds the
	 * pointing arrow.
	 */
	protected void addTutorialLayout() {
		if (Tutorial.isComplete() || !showTutorialOkay) {
			return;
		}
		
		// The invisible copy reserves the tutorial panel's height inside the scrolling list, so
		// content can scroll out from under the visible overlay.
		addFakeTutorialLayout();

		LinearLayout tutorialCellLayout = new LinearLayout(this);
		tutorialCellLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams tutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		if(bottomMenu != null) {
			tutParams.bottomMargin = bottomMenu.getLayoutParams().height;
		}
		tutorialCellLayout.setLayoutParams(tutParams);
		
		// Step 6 prompts for Store and step 7 for Quest; every other step, including 4 and 5,
		// prompts for Map.
		int currentTut = Tutorial.getCurrentStep();
		menuButtonPrompt = new FrameLayout(this);
		menuButtonPrompt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				   ViewGroup.LayoutParams.WRAP_CONTENT));
		menuButtonPrompt.setBackgroundColor(Color.argb(180, 0, 0, 0));
		TextView promptText = new TextView(this);
		String target = "Map";
		switch(currentTut) {
			case 6:
				target = "Store";
				break;
			case 7:
				target = "Quest";
				break;
		}
		
		promptText.setText(String.format("Please tap %s.", target));
		promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		promptText.setTextColor(Color.WHITE);
		promptText.setGravity(Gravity.CENTER);
		promptText.setTypeface(ValorTypeface.getTrebuchet());
		FrameLayout.LayoutParams promptParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		promptParams.gravity = Gravity.CENTER;
		promptText.setLayoutParams(promptParams);
		menuButtonPrompt.addView(promptText);
		
		
		// Both arrows get the same 180-degree rotation and sit at the left and right edges of the
		// prompt.
		TutorialArrow leftArrow = new TutorialArrow(this);
		leftArrow.rotateArrow(180.0f);
		FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		leftParams.setMargins(pad, pad, pad, pad);
		leftArrow.setLayoutParams(leftParams);
		menuButtonPrompt.addView(leftArrow);
		leftArrow.prepAnimation();
		
		TutorialArrow rightArrow = new TutorialArrow(this);
		rightArrow.rotateArrow(180.0f);
		FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		rightParams.setMargins(pad, pad, pad, pad);
		rightArrow.setLayoutParams(rightParams);
		menuButtonPrompt.addView(rightArrow);
		rightArrow.prepAnimation();
		
		// The visibility rule is the same as in onResume: steps 4 to 7 unless dontShowMenuPrompt
		// is set.
		boolean showPrompt = false;
		if (!dontShowMenuPrompt) {
			if (currentTut >= 4 && currentTut <= 7) {
				showPrompt = true;
			}
		}
		
		menuButtonPrompt.setVisibility((showPrompt) ? View.VISIBLE : View.INVISIBLE);
		tutorialCellLayout.addView(menuButtonPrompt);
		// The panel is sized by its own width and height fields and centred in its column.
		tutorialLayout = new TutorialLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tutorialLayout.width, tutorialLayout.height);
		layoutParams.gravity = Gravity.CENTER;
		tutorialLayout.setLayoutParams(layoutParams);
		tutorialCellLayout.addView(tutorialLayout);
		mPersistenceFrame.addView(tutorialCellLayout);
		
		// The pointing arrow is added to mFrame rather than the persistence frame, so it can be
		// placed anywhere on the screen.
		createTutorialArrow();
		
		// Runs the step 3 completion checks against the current datalist once the overlay exists.
		checkTutorialEdges();
	}
	
	/**
	 * Tutorial.adjustArrow positions the arrow for the current step using borderLimit. mFrame must
	 * already exist.
	 */
	protected void createTutorialArrow() {
		tutorialArrow = new TutorialArrow(this);
		Tutorial.adjustArrow(tutorialArrow, this, borderLimit);
		mFrame.addView(tutorialArrow);
		tutorialArrow.prepAnimation();		
	}
	
	/**
	 * Fills the parent's width with the panel's height and stays invisible, acting only as a
	 * placeholder.
	 */
	protected void addFakeTutorialLayout() {
		TutorialLayout tl = new TutorialLayout(this);
		tl.setVisibility(View.INVISIBLE);
		tl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, tl.height));
		mCellLayout.addView(tl);
	}
	
	/**
	 * Stacks the top menu, content and bottom menu vertically inside the persistence frame. Views
	 * can have only one parent, so this must run once per doLayout; a second call would re-add
	 * mCellLayout and throw.
	 */
	protected void arrangeMainContainers() {
		LinearLayout menuLayout = new LinearLayout(this);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		//Layout container for menus, title bar, and content
		
		if (topMenu != null) {
			menuLayout.addView(topMenu);
		}

		// The scroll view wraps the cell list, and the content area holds the scroll view.
		mScrollView.addView(mCellLayout);
		mContentView.addView(mScrollView);
		//Add system container
		menuLayout.addView(mContentView);
		
		if (bottomMenu != null) {
			menuLayout.addView(bottomMenu);
		}
		
		//Store main content in the persistence frame
		mPersistenceFrame.addView(menuLayout);
		mFrame.addView(mPersistenceFrame);
	}
	
	/**
	 * Order matters: the containers must exist before the tutorial and chat bar are added to them.
	 * The chat bar is added after the tutorial, so it draws on top of it. setContentView comes
	 * last so its pass reaches every view.
	 */
	protected void setLayout() {
		arrangeMainContainers();
		addTutorialLayout();
		addChatBarLayout();
		refreshChatBar();
		addBottomMenuBadges();
		
		setContentView(mFrame);
	}
	
	protected void addBottomMenuBadges() {
		if(bottomMenu != null) {
			bottomMenu.addBadgesToPersistenceFrame();
		}
	}
	
	/**
	 * When a finger lifts outside the focused view, the keyboard is hidden and a focused TextView
	 * receives IME_ACTION_DONE, as if Done had been pressed. The event is always passed on. Raw
	 * screen coordinates are used to match getLocationOnScreen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP && v != null) {
			if(!isPointInsideView(ev.getRawX(), ev.getRawY(), v)) {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
	
				if (v instanceof TextView) {
					((TextView) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
				}
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Disables sound effects on every view of the hierarchy before setting it as the content view.
	 */
	@Override
	public void setContentView(View view) {
		// Only this View overload does this; the layout-resource overloads of setContentView are
		// not overridden.
		applyOpToViewHierarchy(view,  new ViewOp() {

			@Override
			public void doViewOp(View v) {
				v.setSoundEffectsEnabled(false);
				
			}
			
		});
		super.setContentView(view);
	}
	
	/**
	 * The timer is shut down before the intro check so its thread stops in every case. The
	 * remaining cleanup runs only when the intro was not started from here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPerSecondTimer.shutdownNow();

		if (!getClass().equals(IntroActivity.class)) {
			if (mStartingIntro) {
				return;
			}
		}
		
		if (mTitleBar != null) {
			mTitleBar.cleanUp();
			mTitleBar = null;
		}

		if (mFrame != null) {
			unbindDrawables(mFrame);
		}

		if (topMenu != null) {
			unbindDrawables(topMenu);
		}
		
		topMenu = null;
		// Only a hint to the runtime to collect the views and drawables released above.
		System.gc();
	}

	/**
	 * Depth first: clears each background drawable's callback, recurses into the children, then
	 * removes them. Only backgrounds are detached; ImageView images are left as they are.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {
			for (int i = 0, len = ((ViewGroup) view).getChildCount(); i < len; ++i) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * The cast assumes "bg_tile" loads as a bitmap; it is tiled in both directions.
	 */
	protected Drawable getDefaultBackgroundDrawable() {
		BitmapDrawable image = (BitmapDrawable)ImageManager.getImageDrawable(this, "bg_tile");
		image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return (Drawable)image;
	}

	/**
	 * The cast assumes the arrow's background is an AnimationDrawable.
	 */
	private void stopAnimation() {
		if (tutorialArrow != null) {
			AnimationDrawable arrowAnimation = (AnimationDrawable)tutorialArrow.getBackground();
			if (arrowAnimation != null) {
				arrowAnimation.stop();
			}
		}
	}

	/**
	 * The base version only marks the map and starts the spinner when "spin" is present; it sends
	 * no request itself. REFRESH_ACTION is read back from the reply to stop the spinner, and with
	 * "spin" it keeps requestAction from calling finishActivity(0). A null map is replaced by a
	 * new one.
	 */
	public void refreshAction(HashMap<String, Object> callback) {
		if (callback == null) {
			callback = new HashMap<String, Object>();
		}

		callback.put("REFRESH_ACTION", 1);
		callback.put("skip_error", 1);
		if (topMenu != null) {
			if (callback.containsKey("spin")) {
				topMenu.animateRefresh(true);
			}
		}
	}

	/**
	 * With a null result nothing happens. With unlockConnections false the reply goes straight to
	 * requestAction. Otherwise: a rim flag redirects to RimActivity and stops; a body's new_intent
	 * is launched only when there is no Error; close_on_success with Success marks the finish;
	 * then a Success toast or an error dialog is shown; requestAction always follows.
	 */
	public void connectionAction(HashMap<String, Object> result, boolean unlockConnections) {
		HashMap<String, Object> callback = null;
		if (result != null) {
			if (unlockConnections) {
				// Redirects without calling requestAction, so the reply goes no further here.
				if (result.get("is_rimmed") != null) {
					finishActivity(0);
					connectionLock = false;
					Intent intent = new Intent(this, RimActivity.class);
					intent.putExtra("in_animation", android.R.anim.fade_in);
					intent.putExtra("out_animation", android.R.anim.fade_out);
					startActivity(intent);
					return;
				}

				// The body map holds the flags the request was sent with, such as REFRESH_ACTION,
				// new_intent and skip_error.
				callback = (HashMap<String, Object>) result.get("body");
				if (callback != null) {
					if (callback.get("REFRESH_ACTION") != null) {
						if (topMenu != null) {
							topMenu.animateRefresh(false);
						}
					}

					// The stored value must be a Class. It is launched only when the result
					// carries no "Error".
					Class<?> target = (Class<?>) callback.get("new_intent");
					if (target != null) {
						if (result.get("Error") == null) {
							Intent intent = new Intent(this, target);
							if (callback.containsKey("intent_flag")) {
								intent.addFlags(Integer.parseInt(callback.get("intent_flag").toString()));
							}

							// A missing intent_with_result gives request code 1. Code 1 passes the
							// result through the static ValorApplication.initData with an
							// isLargeObject flag instead of putting the map in the Intent; any
							// other value, for example "0", puts the map in the "extra" extra.
							// intent_flag is parsed through toString, so an Integer or a String
							// both work.
							int result_id;
							Object temp = callback.get("intent_with_result");
							if (temp == null) {
								result_id = 1;
							} else {
								result_id = Integer.parseInt(callback.get("intent_with_result").toString());
							}
							
							if (result_id == 1) {
								ValorApplication.initData = result;
								intent.putExtra("isLargeObject", true);
							} else {
								intent.putExtra("extra", result);
							}

							if (callback.containsKey("no_animation")) {
								intent.putExtra("no_animation", true);
							} else if (callback.containsKey("in_animation")) {
								intent.putExtra("in_animation", (Integer) callback.get("in_animation"));
								intent.putExtra("out_animation", (Integer) callback.get("out_animation"));
							}

							if (callback.containsKey("top_stack")) {
								intent.putExtra("top_stack", true);
							}

							// Unlocks and skips the next post-connect doLayout, since this screen
							// is being left.
							connectionLock = false;
							shouldPostConnectDoLayout = false;
							Log.d("RESULT_ID", "Result id is: " + result_id + " and activity is: " + target.getName());
							startActivityForResult(intent, result_id);
						}
					}

					// Success also sets RESULT_OK with the menu selection for the caller;
					// finishing happens later, in onActivityResult for request code 0.
					if (callback.get("close_on_success") != null) {
						if (result.get("Success") != null) {
							finishRequested = true;
							Intent i = new Intent();
							Integer j = (Integer) callback.get("menu_selection");
							if (j != null) {
								i.putExtra("menu_selection", j);
							}
							setResult(RESULT_OK, i);
						}
					}
				}

				// An empty Success string shows no toast. A Success key of any length suppresses
				// the error dialog.
				if (result.get("Success") != null) {
					if (result.get("Success").toString().length() > 0) {
						Toast.makeText(this, result.get("Success").toString(), Toast.LENGTH_LONG).show();
					}
				} else if (callback == null || !callback.containsKey("skip_error")) {
					// showDialog can throw when the activity is no longer showing, in which case
					// the error is only logged.
					if (result.get("Error") != null) {
						Bundle args = new Bundle();
						int dialogId = buildErrorDialog(result, args);
						try {
							showDialog(dialogId, args);
						} catch (Exception e) {
							Log.e("DEBUG", "Offscreen Error: " + result.get("Error").toString());
						}
					}
				}
			}

			requestAction(result);
		}
	}

	/**
	 * The message is chosen in this order: recommended_names gives the translated name_taken text,
	 * an empty Error gives default_error, otherwise the raw Error text. The dialog id is always 1.
	 * The result must contain "Error".
	 */
	protected int buildErrorDialog(HashMap<String, Object> result, Bundle outArgs) {
		byte dialogType;
		String message;
                
		Log.e("DEBUG", "Error occurred: " + result.get("Error").toString());
		if (result.containsKey("recommended_names")) {
			message = Translator.translate("name_taken");
		} else if(result.get("Error").toString().length() == 0) {
			message = Translator.translate("default_error");
		} else {
			message = result.get("Error").toString();
		}

		dialogType = 1;
		outArgs.putString("body", message);
		
		return dialogType;
	}

	/**
	 * Null-safe: only the menus and title bar that exist are updated.
	 */
	protected void updateMenus(HashMap<String, Object> result) {
		if (topMenu != null) {
			topMenu.update(result);
		}
		if (mTitleBar != null) {
			mTitleBar.update();
		}
		if (bottomMenu != null) {
			bottomMenu.update(result);
		}
	}
	
	/**
	 * Without an adapter, the whole datalist is treated as a reply. A datalist without a "body"
	 * then only finishes request-code-0 activities, unlocks and re-runs doLayout.
	 */
	public void update() {
		if(pmAdapter != null) {
			pmAdapter.updateData(ValorApplication.getApplication().datalist, false);
		} else {
			requestAction(ValorApplication.getApplication().datalist);
		}
	}

	/**
	 * Runs after every reply. It handles the NULL_INIT and NULL_GET_VILLAGE bootstrap replies,
	 * decides whether to finish the activity started with request code 0, clears the lock and
	 * re-runs doLayout unless a finish or a new intent is pending. It ends by refreshing the chat
	 * bar.
	 */
	public void requestAction(HashMap<String, Object> result) {
		HashMap<String, Object> callback = (HashMap<String, Object>)result.get("body");
		boolean finish = true;
		if (callback != null) {
			boolean error = false;
                        
			// Both lower-case and capitalised error keys count as an error.
			if (result.get("error") != null || result.get("Error") != null) {
				error = true;
			}
                        
			// On success the world list comes from worlds_in_v2's std, falling back to
			// worlds_not_in_v2's std when that is missing or empty. The last entry is saved as
			// "wid", so a list of 3, 7, 12 stores "12", and the village is fetched next. Otherwise
			// api/init is sent again after one second.
			if (callback.get("NULL_INIT") != null) {
				boolean startIntro = true;
				if (!error) {
					HashMap<String, Object> world = (HashMap<String, Object>) result.get("world");
					if (world != null) {
						// These casts assume the world map has a worlds_in_v2 map.
						ArrayList<Object> world_data = (ArrayList<Object>)((HashMap<String, Object>)world.get("worlds_in_v2")).get("std");
						if (world_data == null || world_data.size() <= 0) {
							world_data = (ArrayList<Object>)((HashMap<String, Object>)world.get("worlds_not_in_v2")).get("std");
						}

						if (world_data != null && world_data.size() > 0) {
							SharedPreferences.Editor edit = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
							edit.putString("wid", world_data.get(world_data.size()-1).toString());
							edit.commit();

							startIntro = false;
						}
					}
				}

				// The retry is posted on mContentView, so doLayout must have run; the one-second
				// delay spaces out repeated attempts.
				if (startIntro) {
					mContentView.postDelayed(new Runnable() {
						public void run() {
							callApiInit();
						}
					}, 1000);
				} else {
					callGetVillage();
				}
			} else if (callback.get("NULL_GET_VILLAGE") != null) {
				// Errors resend the village request at once. A successful reply without process_id
				// is handed to the delegate.
				if (error) {
					callGetVillage();
				} else {
					if (result.get("process_id") == null) {
						delegate.connectionAction(result);
					}
				}
			}
			
			// A spinning refresh leaves the activity started with request code 0 open.
			if (callback.get("REFRESH_ACTION") != null && callback.get("spin") != null) {
				finish = false;
			}
			
			if (callback.containsKey("char_gid")) {
				((Integer)callback.get("char_gid")).intValue();
			}

		}
		
		// finishActivity(0) closes any activity this one started with request code 0.
		if (!keepSpinner && finish) {
			finishActivity(0);
		}
		
		connectionLock = false;
		// The skip set by a launched intent lasts for one reply only.
		if (shouldPostConnectDoLayout) {
			if (!finishRequested) {
				doLayout();
			}
		} else {
			shouldPostConnectDoLayout = true;
		}
		
		refreshChatBar();
	}

	/**
	 * Stores the new selection and rebuilds the screen with it.
	 */
	public void menuButtonAction(int menuSelection) {
		mMenuSelection = menuSelection;
		SoundManager.playSound(R.raw.button_generic);
		doLayout();
	}

	/**
	 * Finishes with the reverse slide, right to left.
	 */
	public void backAction() {
		SoundManager.playSound(R.raw.button_generic);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * When canGoBack is false, every key returns false and never reaches super. The back key plays
	 * the click sound and clears both hibernate flags before the default handling.
	 */
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
		
		// Returning false here means no default key handling, including back navigation, happens
		// on top-stack screens.
		if(!canGoBack) {
			return false;
		}
		
		// Clears the same flags as setBackgroundHibernate(false) before the default back handling
		// runs.
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			SoundManager.playSound(R.raw.button_generic);
			delegate.shouldHibernateBackgroundMusic = false;
			delegate.shouldHibernateBackgroundGuildChat = false;
		}
		return super.onKeyDown(aKeyCode, aEvent);

	}

	/**
	 * Dispatches by the view's tag. Most targets open directly as the top of a fresh stack, while
	 * rankings and mail first fetch data with this activity as callback, and connectionAction
	 * opens their screen from the reply. Returns true only when a screen was started, or the mail
	 * request was sent.
	 */
	public boolean onTopMenuClick(View view) {
		boolean result = false;
		SoundManager.playSound(R.raw.button_generic);
		
		if (view != null) {
			Object view_tag = view.getTag();
			if ("city_overview_page".equals(view_tag)) {
				result = startTopActivity(GCOActivity.class);
			} else if ("incoming_attacks_page".equals(view_tag) || "portal_page".equals(view_tag)) {
				result = startTopActivity(PortalActivity.class);
			} else if ("quest_page".equals(view_tag)) {
				result = startTopActivity(QuestsActivity.class);
			} else if ("notification_page".equals(view_tag)) {
				result = startNextActivity(NotificationActivity.class);
			} else if ("guild_page".equals(view_tag)) {
				result = startTopActivity(GuildActivity.class);
			} else if ("map_page".equals(view_tag)) {
				result = startTopActivity(MapGLGame.class);
			} else if ("store_page".equals(view_tag)) {
				result = startTopActivity(StoreActivity.class);
			} else if ("rankings_page".equals(view_tag)) {
				// Nothing happens when already on the rankings screen. The map's new_intent,
				// intent_flag, no_animation and top_stack entries tell connectionAction how to
				// open it after the reply.
				if (!getClass().equals(RankingActivity.class)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("page_num", 0);
					map.put("lb_type", "global");
					map.put("lb_class", "user");
					map.put("lb_info", "score");
					map.put("new_intent", RankingActivity.class);
					map.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
					map.put("no_animation", 1);
					map.put("top_stack", 1);
	
					// This activity is the callback, so the reply comes back through
					// connectionAction and opens RankingActivity.
					Connection request = new Connection(this, "base_server", "rankings/show", map);
					ConnectionManager cm = ConnectionManager.getConnectionManager();
					cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
				}
			} else if ("mail_page".equals(view_tag)) {
				if (!getClass().equals(MailReportsActivity.class)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("new_intent", MailReportsActivity.class);
					map.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
					map.put("no_animation", 1);
					map.put("top_stack", 1);
					map.put("report_id", 0);
	
					Connection request = new Connection(this, "base_server", "r/get_all_reports", map);
					ConnectionManager cm = ConnectionManager.getConnectionManager();
					cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
					result = true;
				}
			} else if ("gold_page".equals(view_tag)) {
				result = goToGoldPage();
			} else if ("refresh_screen".equals(view_tag)) {
				refreshAction(new HashMap<String, Object>());
			}
		}

		return result;
	}
	
	/**
	 * The market build picks the store activity. The current top and bottom bar settings are
	 * passed on so the gold page keeps the same chrome. Returns false when already on that page.
	 */
	protected boolean goToGoldPage() {
		Class<?> goldPageActivity = null;
		if(delegate.getMarketRelease() == ValorApplication.MarketType.AMAZON) {
			goldPageActivity = AmazonActivity.class;
		} else if(delegate.getMarketRelease() == ValorApplication.MarketType.GOOGLEPLAY) {
			goldPageActivity = Dungeons.class;
		}
		
		// The Intent is built before the check below, with whichever class the market type
		// selected.
		Intent i = new Intent(this, goldPageActivity);
		// Starts the gold page only when this activity is not already that page.
		if(!getClass().equals(goldPageActivity)) {
				
			i.putExtra("animate", true);
			if(!addTopBar) {
				i.putExtra("hide_top_bar", true);
			}
			
			if(!addBottomBar) {
				i.putExtra("hide_bottom_bar", true);
			}
			
			startActivity(i);
			return true;
		}
		
		return false;
	}

	/**
	 * A null view only plays the click sound, which is how onOptionsItemSelected and
	 * dialogReceiver use it.
	 */
	@Override
	public void onClick(View view) {
		SoundManager.playSound(R.raw.button_generic);
		if (view != null) {
			Object vtag = view.getTag();
			if ("tutorial_skip_button".equals(vtag)) {
				Bundle args = new Bundle();
				args.putString("image", "happy");
				args.putString("button", "OK");
				args.putString("title", Translator.translate("Skip"));
				args.putString("body", Translator.translate("Are you sure you want to skip the Tutorial?"));
				// Android reuses a dialog created for an id until it is removed, so removal makes
				// onCreateDialog rebuild it with these args.
				removeDialog(2);
				showDialog(2, args);
			} else if("gold_page".equals(vtag)) {
				goToGoldPage();
			} else if ("title_back_button".equals(vtag)) {
				finish();
			} else if (GUILD_CHAT_BAR.equals(vtag)) {
				// The chat screen is opened without its own chat bar.
				Intent guild = new Intent(this, GuildChatActivity.class);
				guild.putExtra("hide_chat_bar", true);
				startActivity(guild);
			}
		}
	}

	/**
	 * With args, the dialog comes from ValorDialog. Cancelling fires the cancel listener before
	 * dismiss, so mDialogCancelled is true when dialogReceiver runs and the action is skipped;
	 * dismiss then resets it.
	 */
	@Override
	public Dialog onCreateDialog(final int aDialogID, final Bundle aArgs) {
		ValorDialog dialogFactory = new ValorDialog(this);

		if(aArgs == null) {
			super.showDialog(aDialogID);
			return null;
		}
		
		// The dialog's content comes from the id and the args bundle.
		Dialog dialog = dialogFactory.getDialog(aDialogID, aArgs);
		// On dismiss, dialogReceiver runs first, then the dialog is removed so the next showDialog
		// with this id rebuilds it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dilog) {
				dialogReceiver(aArgs);
				removeDialog(aDialogID);
				mDialogCancelled = false;
			}
		});
		// Cancelling only sets the flag; the dismiss that follows does the rest.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dilog) {
				mDialogCancelled = true;
			}
		});

		return dialog;
	}
	
	/**
	 * Does nothing and returns false when already on the target. Otherwise it brings the target to
	 * the top with CLEAR_TOP and SINGLE_TOP, marks it top_stack so back is disabled there,
	 * requests no animation and copies the given pairs as extras.
	 */
	protected boolean startTopActivity(Class<? extends PMActivity> targetActivity, Map.Entry<String,Serializable>... variadicItems) { 
		if(!getClass().equals(targetActivity)) {
			Intent intent = new Intent(this, targetActivity);
			// CLEAR_TOP removes activities above an existing instance of the target; SINGLE_TOP
			// reuses that instance when it is already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("top_stack", true);
			intent.putExtra("no_animation", true);
			for(Map.Entry<String, Serializable> entry : variadicItems) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
			return true;	
		}
		
		return false;
	}
	
	/**
	 * Same as startTopActivity, except the target keeps back navigation and, since both flags are
	 * false, its onCreate uses the default slide.
	 */
	protected boolean startNextActivity(Class<? extends PMActivity> targetActivity, Map.Entry<String,Serializable>... variadicItems) { 
		if(!getClass().equals(targetActivity)) {
			Intent intent = new Intent(this, targetActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Both flags are false, so the target's onCreate keeps canGoBack and falls through to
			// the default slide animation.
			intent.putExtra("top_stack", false);
			intent.putExtra("no_animation", false);
			for(Map.Entry<String, Serializable> entry : variadicItems) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
			return true;	
		}
		
		return false;
	}

	/**
	 * Plays the click sound through onClick(null), then opens the chosen screen; rankings go
	 * through a server request as in onTopMenuClick. Always returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// onClick with a null view only plays the sound.
		onClick(null);
		HashMap<String, Object> map;
		Connection request;
		ConnectionManager cm;
		
		switch (item.getItemId()) {
		case R.id.forumItem:
			startTopActivity(ValorWebActivity.class,
					new IntentPair("url", FORUM_URL));
			break;

		case R.id.mapitem:
			startTopActivity(MapGLGame.class);
			break;

		case R.id.portalitem:
			startTopActivity(PortalActivity.class);
			break;
			
		case R.id.storeitem:
			startTopActivity(StoreActivity.class);
			break;
			
		case R.id.rankingItem:
			if (!getClass().equals(RankingActivity.class)) {
				map = new HashMap<String, Object>();
				map.put("page_num", 0);
				map.put("lb_type", "global");
				map.put("lb_class", "user");
				map.put("lb_info", "score");
				map.put("new_intent", RankingActivity.class);
				map.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
				map.put("no_animation", 1);
				map.put("top_stack", 1);

				request = new Connection(this, "base_server", "rankings/show", map);
				cm = ConnectionManager.getConnectionManager();
				cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
			}
			break;
		}

		return true;
	}
	
	/**
	 * Minimal mutable key/value entry used to pass Serializable extras to startTopActivity and
	 * startNextActivity.
	 */
	protected static class IntentPair implements Map.Entry<String, Serializable> {
		public IntentPair(String aKey, Serializable aValue) {
			mKey = aKey;
			mValue = aValue;
		}
		
		String mKey;
		Serializable mValue;
		
		@Override
		public String getKey() {
			return mKey;
		}

		@Override
		public Serializable getValue() {
			return mValue;
		}

		@Override
		public Serializable setValue(Serializable object) {
			mValue = object;
			return mValue;
		}
		
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Copies a returned menu_selection. For request code 0 with a finish already requested, it
	 * clears the hibernate flags and leaves with the reverse slide.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (data.hasExtra("menu_selection")) {
				mMenuSelection = data.getIntExtra("menu_selection", 0);
			}
		}

		// Request code 0 is the code connectionAction uses when intent_with_result is 0.
		if (requestCode == 0) {
			if (finishRequested) {
				delegate.shouldHibernateBackgroundMusic = false;
				delegate.shouldHibernateBackgroundGuildChat = false;
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		}
	}

	/**
	 * Does nothing after a cancel. Otherwise it plays the click sound, and for the skip dialog it
	 * sets dialogSkipFixer, tells the server the tutorial is done and marks it complete locally.
	 */
	public void dialogReceiver(Bundle args) {
		if (mDialogCancelled) {
			return;
		}
		
		onClick(null);
		
		// This compares the title with the literal "Skip".
		if (args.getString("title").equals("Skip")) {
			dialogSkipFixer = true;
			Connection request = new Connection(this, "base_server", "api/tutorial_client_complete", null);
			ConnectionManager cm = ConnectionManager.getConnectionManager();
			cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, request);
			Tutorial.setComplete(true);
		}
	}
	
	/**
	 * Without a "village" entry in the datalist, settings opens without the top bar and the chat
	 * bar.
	 */
	public void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("animation", true);
		// A datalist with no "village" entry opens settings without the top bar and the chat bar.
		if (this.delegate.getDatalist().get("village") == null) {
			intent.putExtra("hide_top_bar", true);
			intent.putExtra("hide_chat_bar", true);
		}
		startActivity(intent);
	}

	/**
	 * Only an Enter key-down is consumed, after hiding the keyboard; key-up events and other keys
	 * return false so normal handling continues.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Applies the operation to the current mFrame tree, so doLayout must have run.
	 */
	protected void applyOpToViewHierarchy(ViewOp comboViewOp) {
		applyOpToViewHierarchy(mFrame, comboViewOp);
	}
	
	/**
	 * Calls the operation once for each view that ViewHierarchyEnumerator returns from srcView.
	 */
	protected void applyOpToViewHierarchy(View srcView, ViewOp comboViewOp) {
		ViewHierarchyEnumerator viewHierarchyEnumerator = new ViewHierarchyEnumerator(srcView);
		while (viewHierarchyEnumerator.hasMoreElements()) {
			View v = viewHierarchyEnumerator.nextElement();
			comboViewOp.doViewOp(v);
		}
	}
	
	/**
	 * Handles the onClick events for flipper buttons.
	 */
	public void flipperButtonAction(FlipperButtons fButton) {
		
	}

	/**
	 * Handles a scroll event; subclasses override it as needed.
	 */
	public void scrolledBy(int location) {

	}
	
	/**
	 * Turns a chat event into bar text: joining and member changes use translated format strings
	 * with the user name, messages read "name: text", and any other event name gives an empty
	 * string.
	 */
	private String getChatBarText(GuildChat.Event chatEvent) {
		String text = "";
		if (chatEvent.mEvent.equals("pusher_internal:subscription_succeeded")) {
			text = Translator.translate("guild_chat_you_joined");
		} else if (chatEvent.mEvent.equals("pusher_internal:member_added")) {
			text = String.format(Translator.translate("guild_chat_member_joined"), chatEvent.getUserName());
		} else if (chatEvent.mEvent.equals("pusher_internal:member_removed")) {
			text = String.format(Translator.translate("guild_chat_member_left"), chatEvent.getUserName());
		} else if (chatEvent.mEvent.equals("new-message")) {
			text = String.format("%s: %s", chatEvent.getUserName(), chatEvent.getMessage());
		}
		
		return text;
	}
	
	/**
	 * Does nothing unless both views exist. GONE on the spacer gives its space back to the content
	 * list.
	 */
	protected void hideChatBar() {
		if(mChatBar == null || mChatBarCellSpacer == null) {
			return;
		}
		
		mChatBar.setVisibility(View.GONE);
		mChatBarCellSpacer.setVisibility(View.GONE);
		if(mPersistenceFrame != null) {
			mPersistenceFrame.requestLayout();
		}
	}
	
	/**
	 * Acts only when the bar is not already visible. The spacer becomes INVISIBLE, so it keeps its
	 * space without drawing.
	 */
	protected void showChatBar() {
		if(mChatBar != null && mChatBar.getVisibility() != View.VISIBLE) {
			mChatBar.setVisibility(View.VISIBLE);
			// INVISIBLE still takes up space, unlike GONE, so the list keeps room below its last
			// cell.
			mChatBarCellSpacer.setVisibility(View.INVISIBLE);
			if(mPersistenceFrame != null) {
				mPersistenceFrame.requestLayout();
			}
		}
	}
	
	/**
	 * This method refreshes the interface of the Guild Chat Bar (at the bottom of the device)
	 */
	protected void refreshChatBar() {
		// Returns early until createChatBarInterface has built the bar.
		if(mChatBar == null) {
			return;
		}
		
		// The bar is hidden when this screen opts out or when guild chat is disabled.
		if (!addChatBar || !GuildChat.isChatEnabled()) {
			hideChatBar();
			return;
		}
		
		showChatBar();

		// populate messages!
		GuildChat chat = delegate.getGuildChat();
		// Shows the last two events: for events A, B, C the first line gets B and the second gets
		// C. With a single event the first line is hidden. The set is locked while it is read,
		// because the chat side shares it.
		if (chat != null && chat.mEvents != null) {
			// Locks on the set itself while reading it.
			synchronized (chat.mEvents) {
				if (!chat.mEvents.isEmpty()) {
					// last() gives the newest entry; the loop below walks to the entry just before
					// it.
					GuildChat.Event last = chat.mEvents.last();
					GuildChat.Event beforeLast = null;
					for (GuildChat.Event event : chat.mEvents) {
						if (event == last) {
							break;
						}
						
						beforeLast = event;
					}
					
					// The lines are found by the tags set in createChatBarInterface.
					TextView firstLine = (TextView) mChatBar.findViewWithTag(GUILD_CHAT_BAR_FIRST);
					TextView secondLine = (TextView) mChatBar.findViewWithTag(GUILD_CHAT_BAR_SECOND);
					// Linkifier supplies the displayed text and then makes its links clickable on
					// the same TextView.
					if (beforeLast != null) {
						String chatText = getChatBarText(beforeLast);
						Linkifier linkifier = new Linkifier(chatText);
						firstLine.setText(linkifier.getRegexedText());
						linkifier.linkify(firstLine);
						firstLine.setVisibility(View.VISIBLE);
					} else {
						firstLine.setVisibility(View.GONE);
					}
					
					if (last != null) {
						String chatText = getChatBarText(last);
						Linkifier linkifier = new Linkifier(chatText);
						secondLine.setText(linkifier.getRegexedText());
						linkifier.linkify(secondLine);
						secondLine.setVisibility(View.VISIBLE);
					} else {
						secondLine.setVisibility(View.GONE);
					}
				}
			}
		}
		// -----
		
		// the post is needed to make sure the layout requests
		// the mChatBar height *after* it is laid out
		mChatBar.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams = mChatBarCellSpacer.getLayoutParams();
				layoutParams.height = mChatBar.getHeight();
				mChatBarCellSpacer.requestLayout();
			}
		});
	}

	// GuildChatMessageObserver
	@Override
	public void OnGuildMemberAdded(final GuildChat.Event event) {
		// Views may only be changed on the UI thread, so each observer callback posts
		// refreshChatBar there. The event argument is not used, since refreshChatBar reads the
		// chat's event set.
		runOnUiThread(new Runnable() {
			public void run() {
				refreshChatBar();
			}
		});
	}

	@Override
	public void OnGuildMemberRemoved(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			public void run() {
				refreshChatBar();
			}
		});
	}

	@Override
	public void OnGuildJoined(final GuildChat.Event event) {
		runOnUiThread(new Runnable() {
			public void run() {
				refreshChatBar();
			}
		});
	}

	@Override
	public void OnGuildMessageReceived(final GuildChat.Event event) {
		runOnUiThread(new Runnable(){
			public void run() {
				refreshChatBar();
			}
		});
	}

	// PusherListener
	@Override
	public void onConnect(String socket_id) {}

	/**
	 * The Pusher connection callbacks do nothing in this class.
	 */
	@Override
	public void onDisconnect() {}

	@Override
	public void onMessage(JSONObject message) {}
	
	/**
	 * Back does nothing on GCOActivity. Every other screen finishes with the reverse slide.
	 */
	@Override
	public void onBackPressed() {
		if(getClass().equals(GCOActivity.class)) {
			return;
		}
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	
		return;
	}
	
	/**
	 * Returns standard value for button press color filters
	 * @return
	 */
	public static ColorFilter getStandardButtonPressColorFilter() {
		// The filter returned below halves red, green and blue and keeps alpha.
		ColorMatrix cM = new ColorMatrix();
		cM.setSaturation(0.50f);
		// setScale sets the matrix to a pure scale, so a pixel (200, 100, 50) becomes (100, 50,
		// 25).
		cM.setScale(0.50f, 0.50f, 0.50f, 1.0f);
		return new ColorMatrixColorFilter(cM);
	}
	
	/**
	 * Compares raw screen coordinates with the view's on-screen bounds.
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];
		
		// The bounds are strict, so edges count as outside. For a view at (100, 200) sized 50 by
		// 40, x = 100 or 150 is outside and x = 120 is inside.
		return (x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight()));
	}
	
}
