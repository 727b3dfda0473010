/*
 * Shows a horizontally paged picker of game worlds. From it the player can enter a visited world
 * or start in a new one, and a server announcement may be laid over it. onResume calls
 * setupLayout, which rebuilds every view from the delegate's datalist into mFrame and fills
 * availableWorlds in pager order. It then posts mRunnable, which scrolls to the saved world and
 * calls setLayout. currentWorldData is only refreshed by setLayout, so onClick and enterNewWorld
 * act on whichever world setLayout last read. Entering a world saves its id to the "Settings"
 * preferences and sends a Connection through mAdapter; when a reply carries ENTER_VILLAGE,
 * requestAction opens the village or portal screen and finishes this one.
 */
package com.brimevio.valor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldsActivity extends PMActivity
{
	
	
	/**
	 * One pager entry: the world id, whether the player has yet to join the world, the detail
	 * records shown in the header and passed to WorldInfoActivity, and its display name. Entries
	 * sit in availableWorlds at the same index as their pager page.
	 */
	private class WorldData
	{
		/**
		 * True for worlds from worlds_not_in_v2. It switches the bottom button to its enter
		 * graphics, shows the location chooser, and makes return_button start a new world instead
		 * of loading a village.
		 */
		public boolean isNewWorld;
		public String whichWorld;	
		/**
		 * Records searched by setLayout for a Population key; this stays null for new worlds, and
		 * then the population reads "-".
		 */
		public ArrayList<HashMap<String, Object>> worldData;
		/**
		 * Starts empty so setLayout has text to show when no world_names map was provided.
		 */
		public String worldName = "";
	}
	
	/**
	 * Adapter given to every Connection sent from this screen; it is also installed as pmAdapter
	 * in onCreate and again before the return_button request.
	 */
	Adapter mAdapter;
	
	/**
	 * Built in setupLayout; index i matches pager screen i, with visited worlds first and new ones
	 * after them.
	 */
	ArrayList<WorldData> availableWorlds;
	/**
	 * Values sent as the direction argument of enterNewWorld's request; the compass buttons map
	 * nw, ne, sw, se and random onto them.
	 */
	protected static final int DIRECTION_NW = 0;
	protected static final int DIRECTION_NE = 1;
	protected static final int DIRECTION_SW = 2;
	protected static final int DIRECTION_SE = 3;	
	protected static final int DIRECTION_RANDOM = 4;
	/**
	 * Set by onResume when the datalist carries start_over_wid. It makes setupLayout open the
	 * compass and makes enterNewWorld send api/start_over instead of api/init_world. It is cleared
	 * after that one request or on back.
	 */
	private boolean mDoCompassLayoutForStartOver = false;
	
	/**
	 * Pager holding one page per world. It is recreated by every setupLayout call, so the compass
	 * touch blocker lives only on the instance it was set on.
	 */
	private DragableSpace worlds;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private FrameLayout enterButtonLayout;
	private ImageView enterButton;
	private ImageView enterText;
	private ImageView chooseLocation;
	private ImageView gears;
	private TextView worldName;
	private TextView worldNumber;
	private TextView popNumber;
	private ImageView infoButton;
	/**
	 * True while the compass overlay is up; it keeps setLayout from re-showing the arrows and
	 * makes setupLayout reopen the compass after a rebuild.
	 */
	private boolean inCompassLayout;
	/**
	 * Entry for the pager's current screen as of the last setLayout; null until setLayout first
	 * finds a screen inside availableWorlds.
	 */
	private WorldData currentWorldData;
	/**
	 * Current frame, 0 to 7, of the gear strip that scrolledBy steps by hand.
	 */
	private int gearFrame;
	
	/**
	 * Container of the announcement overlay, kept so a rebuilt announcement replaces the old one
	 * and x_button can hide it.
	 */
	private FrameLayout announcementFrame;
	private ImageView border;
	
	/**
	 * Posted on worlds by setupLayout and kept so onDestroy can take it off the queue if it has
	 * not run yet.
	 */
	private Runnable mRunnable;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// When mStartingIntro is set nothing below runs, and onResume and onDestroy return early
		// on the same test.
		super.onCreate(savedInstanceState);			
		
		if(mStartingIntro) return;

		// pmAdapter is pointed at this screen's adapter so the base class works with the same
		// instance.
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		
		// mFrame is created only here; setupLayout clears and refills it on each resume and makes
		// it the content view.
		mFrame = new FrameLayout(this);
		mFrame.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		
	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(mStartingIntro) return;
		
		
		// A pending start over is noticed on each resume; the flag stays set until enterNewWorld
		// sends it or back cancels it.
		if (delegate.getDatalist().containsKey("start_over_wid"))
		{
			mDoCompassLayoutForStartOver = true;
		}
		
		// Rebuilding on every resume picks up datalist changes made while another screen was in
		// front.
		setupLayout();
	}
	
	@Override
	public void doLayout()
	{
		// A layout request only refreshes the announcement and header through setLayout; it does
		// not rebuild the pager.
		setLayout();
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(mStartingIntro) return;
		
		if (mFrame != null)
		{
			// Clearing drawable callbacks before the views are dropped keeps backgrounds from
			// holding references back to those views.
			unbindDrawables(mFrame);
		}
		// Removes mRunnable if it is still queued, so setToScreen and setLayout do not run for a
		// destroyed screen.
		worlds.removeCallbacks(mRunnable);
		
		System.gc();
	}	
	
	/**
	 * Walks the tree depth first. Each view's background loses its callback, and each group's
	 * children are handled before the group empties itself, so the child count read in the loop
	 * stays valid until removeAllViews.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}	
	
	@Override
	protected void setLayout()
	{
		// Only the first prompt is examined, and only one whose preset is announcement builds the
		// overlay; other prompts leave the screen as it is.
		if (delegate.getDatalist().get("prompts") != null)
		{
			@SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)delegate.getDatalist().get("prompts");
			if (list.size() > 0)
			{
				HashMap<String, Object> temp = list.get(0);
				
				if (temp.containsKey("preset") && "announcement".equals(temp.get("preset").toString())){
				
					// An announcement prompt must hold title, text and image, because toString is
					// called on each; url and button_text are optional.
					String titleText = temp.get("title").toString();
					String storyText = temp.get("text").toString();
					String pictureName = temp.get("image").toString();
					String button_text = "Ok";
					
					if (temp.get("url") !=null)
					{
						// mUrl is not reset when url is absent; below, it decides whether the
						// button opens a link or only closes the overlay.
						mUrl = temp.get("url").toString();
					}
					
					if (temp.get("button_text") !=null)
					{
						button_text = temp.get("button_text").toString();
					}	
					
					// On large screens the high-resolution art is tried first. If that fails, the
					// standard image is tried, and then a bundled placeholder, so pictureDrawable
					// ends up set either way.
					boolean doHd = (ImageManager.image_sizer >= ImageManager.large);
					
					Drawable pictureDrawable = null;
					
					if (doHd)
					{
						pictureDrawable = ImageManager.createDrawableFromUrl("http://cdn.realm-host.example/images_hd/"+pictureName);
					}
					else
					{
						pictureDrawable = ImageManager.createDrawableFromUrl("http://cdn.realm-host.example/images/"+pictureName);
					}
					
					if (pictureDrawable == null)
					{
						if (doHd)
						{
							pictureDrawable = ImageManager.createDrawableFromUrl("http://cdn.realm-host.example/images/"+pictureName);	
						}
					}		
					
					if (pictureDrawable == null)
					{
						pictureDrawable = ImageManager.getImageDrawable(this, "npc_transparent_img");
					}
					
					Drawable borderDrawable = ImageManager.getImageDrawable(this, "announcement_border_bg");
					float bw = borderDrawable.getIntrinsicWidth();
					float bh = borderDrawable.getIntrinsicHeight();
					
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float pw = metrics.widthPixels;

                    // The border decides the overlay size. If it is wider than the screen, it is
                    // scaled to the screen width keeping its aspect ratio, then trimmed by scaled
                    // insets. For example, an 800x600 border on a 480-pixel screen scales by 0.6
                    // to 480x360, and with a ratio of 1 ends at 390x250.
                    if (bw > pw)
                    {
                    	float newPerc = pw/bw;
                    	bh = bh*newPerc;
                    	bw = pw;
                    }
                    
                    bw = bw - (int) (90 * CompatibilityTester.compatibilityRatio);
                    bh = bh - (int) (110 * CompatibilityTester.compatibilityRatio);
										
	    			// Removing the previous overlay first keeps repeated setLayout calls from
	    			// stacking announcements.
	    			if (announcementFrame != null)
	    			{
	    				mFrame.removeView(announcementFrame);
	    			}
	    			announcementFrame = new FrameLayout(this);
					LayoutParams announcementFrameLayoutParams = new LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					
					announcementFrameLayoutParams.gravity = Gravity.CENTER;
	    			announcementFrame.setLayoutParams(announcementFrameLayoutParams);
	    			// The overlay is added on top of whatever mFrame already holds, including the
	    			// world screen built by setupLayout.
	    			mFrame.addView(announcementFrame);
	    			
					// Draw the border
					border = new ImageView(this);
					border.setImageDrawable(borderDrawable);
					
					FrameLayout.LayoutParams borderLayout	= new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					borderLayout.gravity = Gravity.CENTER;
					border.setLayoutParams(borderLayout);
					
	    			// Draw the background
	    			ImageView background = new ImageView(this);
	    			background.setImageDrawable(ImageManager.getImageDrawable(this, "announcement_bg"));
	    			
	    			FrameLayout.LayoutParams backgroundFrameLayoutParams = new FrameLayout.LayoutParams((int) bw, (int) bh);
	    			backgroundFrameLayoutParams.gravity = Gravity.CENTER;
	    			background.setLayoutParams(backgroundFrameLayoutParams);
	    			
	    			// Draw the X Button
	    			ImageView xButton = new ImageView(this);
	    			xButton.setImageDrawable(ImageManager.getImageDrawable(this, "prompt_x_btn"));
	    			
	    			FrameLayout.LayoutParams xButtonFrameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    			xButtonFrameLayoutParams.gravity = Gravity.TOP;
	    			xButtonFrameLayoutParams.topMargin = (int) (75 * CompatibilityTester.compatibilityRatio);
	    			xButtonFrameLayoutParams.leftMargin = (int) (25 * CompatibilityTester.compatibilityRatio);
	    			
	    			xButton.setLayoutParams(xButtonFrameLayoutParams);
	    			xButton.setTag("x_button");
	    			xButton.setOnClickListener(this);
	    			
	    			// Children stack in add order: background, then border, then the close button,
	    			// with the content column added last so it draws on top.
	    			announcementFrame.addView(background);
	    			announcementFrame.addView(border);
	    			announcementFrame.addView(xButton);
					
					LinearLayout contentLayout = new LinearLayout(this);
					
					// The column uses the trimmed border size so its text and button sit inside
					// the frame art.
					FrameLayout.LayoutParams contentLayoutParams	= new FrameLayout.LayoutParams((int) bw, (int) bh);
					contentLayoutParams.gravity = Gravity.CENTER;
					contentLayout.setLayoutParams(contentLayoutParams);
					contentLayout.setOrientation(LinearLayout.VERTICAL);
					
					TextView title = new TextView(this);
					title.setText(titleText);
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
					title.setTextColor(Color.BLACK);
					title.setGravity(Gravity.CENTER);
					title.setTypeface(ValorTypeface.getTrajan());
								
                    // All spacing in the column is in multiples of pad.
                    title.setPadding(0, pad * 4, 0, pad * 2);
					
					LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					title.setLayoutParams(titleParams);		
					
					contentLayout.addView(title);
					
					ImageView divider = new ImageView(this);
					divider.setImageDrawable(ImageManager.getButtonDrawable(this, "q_gray_div"));
					divider.setPadding(pad * 4, 0, pad * 4, pad * 2);
					
					LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					divider.setLayoutParams(dividerParams);		
					
					contentLayout.addView(divider);
					
					ImageView image = new ImageView(this);
					image.setImageDrawable(pictureDrawable);
										
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageParams.gravity = Gravity.CENTER;
					imageParams.bottomMargin = pad * 2;
					imageParams.topMargin = pad * 2;
					image.setLayoutParams(imageParams);	
					
					contentLayout.addView(image);		
					
					TextView story = new TextView(this);
					story.setText(storyText);
					story.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
					story.setTextColor(Color.BLACK);
					story.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					story.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
					
					story.setTypeface(ValorTypeface.getTrajan());
					
					// Weight 1 lets the story take whatever height the title, divider, image and
					// button leave inside the fixed column height.
					LinearLayout.LayoutParams storyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					
					story.setLayoutParams(storyParams);		
					
					contentLayout.addView(story);
					
					Button button = new Button(this);
					button.setText(button_text);
			
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
					button.setTextColor(Color.WHITE);	
					button.setTypeface(ValorTypeface.getTrajan());
					
					button.setBackgroundDrawable(ImageManager.getImageDrawable(this, "announcement_btn"));			
					
					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonParams.bottomMargin = pad*5;
					buttonParams.leftMargin = pad*8;
					buttonParams.rightMargin = pad*8;		
					
					buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
					button.setLayoutParams(buttonParams);					
					
					button.setOnClickListener(this);
					
					// Without a url the button behaves like the close button; with one, onClick
					// opens the link and leaves the overlay up.
					if (mUrl == null)
					{
						button.setTag("x_button");
					}
					else
					{
						button.setTag("announcement_button");
					}
					
					
					contentLayout.addView(button);					
					
	    			
	    			
	    			announcementFrame.addView(contentLayout);
	    			
				}
			}
    	}
    	
		// The bound check skips the header update when the pager reports a screen past the end of
		// the list, for example when no worlds were listed.
		if (availableWorlds != null)
		{
	        if (worlds.getCurrentScreen() < availableWorlds.size())
	        {
	            currentWorldData = availableWorlds.get(worlds.getCurrentScreen());
	            worldName.setText(currentWorldData.worldName);
	
	            // The delegate's world name follows the page being viewed, not the world last
	            // entered.
	            delegate.getWorld().name = currentWorldData.worldName;
	            
	            worldNumber.setText(String.format("World %s", currentWorldData.whichWorld));
	            
	            String myPopStr = "-";
	    
	            if (currentWorldData.worldData != null)
	            {            
	            
		            // The first record holding Population supplies the number; the text stays "-"
		            // when no record has it or the world has no details.
		            for (HashMap<String, Object> hash : currentWorldData.worldData)
		            {
		                if (hash.containsKey("Population"))
		                {
		                	myPopStr = hash.get("Population").toString();
		                    break;
		                }
		            } 
				}
	
	            popNumber.setText("Population: "+myPopStr);
	            
				// A fresh StateListDrawable is built each time. The pressed state is added before
				// the wildcard because the first matching state is used, and the wildcard matches
				// every state.
				StateListDrawable drawable = new StateListDrawable();
                if(currentWorldData.isNewWorld)
                {
    				drawable.addState(new int[] { android.R.attr.state_pressed }, ImageManager.getImageDrawable(this, "portal_enter_btn_d"));
    				drawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "portal_enter_btn"));
    				
    				enterText.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_enter_anim_0"));
    				
    				// The location chooser shows only for new worlds; its compass leads to
    				// enterNewWorld with a direction.
    				chooseLocation.setVisibility(View.VISIBLE);
                }
                else
                {
    				drawable.addState(new int[] { android.R.attr.state_pressed }, ImageManager.getImageDrawable(this, "portal_return_btn_d"));
    				drawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "portal_return_btn"));
    				
    				enterText.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_return_anim_0"));
    				
    				chooseLocation.setVisibility(View.GONE);
                }
                
                enterButton.setBackgroundDrawable(drawable);
                
                // In compass mode the arrows stay hidden.
                if (!inCompassLayout)
                {
                	updateArrows();
                }
			}
		}
		
	}
	
    /**
     * Uses INVISIBLE rather than GONE so the arrows keep their space. For example, with three
     * worlds, screen 0 shows only the right arrow and screen 2 only the left.
     */
    private void updateArrows()
    {
        int currentScreen = this.worlds.getCurrentScreen();
        this.leftArrow.setVisibility(currentScreen > 0 ? View.VISIBLE : View.INVISIBLE);
        this.rightArrow.setVisibility(currentScreen < (this.numberOfWorlds - 1) ? View.VISIBLE : View.INVISIBLE);
    }

	public void onClick(View v)
	{   		
		// The base handler runs first for every click, before the tag dispatch below.
		super.onClick(v);
		
		if (v == null) return;
		
		Object tag = v.getTag();
		
		if ("right_arrow".equals(tag))
		{
			// Compared by reference with the last list entry, which works because currentWorldData
			// is taken from availableWorlds. On the last world the click falls through and matches
			// no later branch.
			if (currentWorldData != availableWorlds.get(availableWorlds.size() - 1))
			{
				worlds.turnPage(1);
				gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, "gear_animation_right"));
				// The cast expects the gear image to be an AnimationDrawable; stop() before
				// start() makes a tap that lands mid-animation play it again.
				AnimationDrawable gearAnimation = (AnimationDrawable) gears.getBackground();
				if (gearAnimation != null)
				{
					gearAnimation.stop();
					gearAnimation.start();
				}
				return;
			} 
		}

		// A left tap on the first world does nothing, as no later branch matches left_arrow.
		if ("left_arrow".equals(tag) && currentWorldData != availableWorlds.get(0))
		{
			worlds.turnPage(-1);
			gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, "gear_animation_left"));
			AnimationDrawable gearAnimation = (AnimationDrawable) gears.getBackground();
			if (gearAnimation != null)
			{
				gearAnimation.stop();
				gearAnimation.start();
			}
		} 
		else if ("choose_button".equals(tag))
		{
			doCompassLayout();
		} 
		else if ("random".equals(tag))
		{
			enterNewWorld(DIRECTION_RANDOM);
		} 
		else if ("nw".equals(tag))
		{
			enterNewWorld(DIRECTION_NW);
		} 
		else if ("ne".equals(tag))
		{
			enterNewWorld(DIRECTION_NE);
		} 
		else if ("se".equals(tag))
		{
			enterNewWorld(DIRECTION_SE);
		} 
		else if ("sw".equals(tag))
		{
			enterNewWorld(DIRECTION_SW);
		}
		else if (("info_button".equals(tag) || "galaxy_button".equals(tag)))
		{
			// WorldInfoActivity gets one map holding the selected world's records under data, null
			// for a new world, and its id under worldID.
			Intent myIntent = new Intent(this, WorldInfoActivity.class);
			HashMap<String, Object> passHash = new HashMap<String, Object>();
			
			passHash.put("data", currentWorldData.worldData);
			passHash.put("worldID", currentWorldData.whichWorld);
			myIntent.putExtra("extra", passHash);
											
			startActivity(myIntent);
		}
		else if ("player_button".equals(tag))
		{
			// The alias editor is opened with every bar and the system menu hidden, under request
			// code 1.
			Intent i = new Intent(this, EditAliasActivity.class);
			i.putExtra("hide_top_bar", true);
			i.putExtra("hide_bottom_bar", true);
			i.putExtra("hide_chat_bar", true);
			i.putExtra("hide_system_menu", true);
			
			startActivityForResult(i, 1);
		}
		else if ("return_button".equals(tag))
		{
			// pmAdapter is set again before the request so both it and the Connection use this
			// screen's adapter.
			pmAdapter = mAdapter;
			
			// commit() writes synchronously, so the saved wid is stored before this screen can
			// finish below.
			SharedPreferences savedWorld = getSharedPreferences("Settings", MODE_PRIVATE);
			SharedPreferences.Editor ed = savedWorld.edit();
			ed.putString("wid", currentWorldData.whichWorld);
			ed.commit();
			
			HashMap<String, Object> passArgs = new HashMap<String, Object>();
			passArgs.put("ENTER_VILLAGE", 1);
			
			// Going back to the world the delegate was last in, unless lastWorld is "0", skips the
			// server and goes straight to GCOActivity. CLEAR_TOP closes any activities above an
			// existing instance of it in the task.
			if (!delegate.lastWorld.equals("0") && (delegate.lastWorld.equals(currentWorldData.whichWorld)))
			{		            	
				Intent intent;
				intent = new Intent(this, GCOActivity.class);

		    	intent.putExtra("in_animation", android.R.anim.fade_in);
		    	intent.putExtra("out_animation", android.R.anim.fade_out);		    	
		    	
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	
		    	startActivity(intent);
		    	delegate.inWorld = true;
		        finish();
			}
			else
			{
				// Any other world first makes the delegate leave the current one. A new world is
				// joined at a random spot, and a visited one is loaded through village/get, whose
				// reply requestAction turns into the next screen.
				delegate.onLeaveWorld();
				
				if (currentWorldData.isNewWorld)
				{
					enterNewWorld(DIRECTION_RANDOM);				
				}
				else
				{
					
					passArgs.put("overviews_page", 0);
					passArgs.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Connection conn = new Connection(mAdapter, "base_server", "village/get", passArgs);				
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,conn);	
					delegate.onEnterWorld();				
				}
			}
		}
		else if ("announcement_button".equals(tag))
		{
			try
			{
				// A link that no installed app can open is ignored and the overlay stays up.
				startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(mUrl)));
			}
			catch (ActivityNotFoundException e)
			{
				// No installed app handles this link; the announcement stays open.
			}
		}			
		else if ("x_button".equals(tag))
		{
			// The overlay is hidden and prompts is removed from delegate.datalist before doLayout
			// re-runs setLayout.
			if (announcementFrame != null)
			{
				announcementFrame.setVisibility(View.GONE);
				delegate.datalist.remove("prompts");
				
				doLayout();
			}
		}
	}
	
	/**
	 * Link for the announcement button; read by the announcement_button branch of onClick.
	 */
	private String mUrl;
	
	/**
	 * Saves the selected world id like return_button does. It then sends an IMMEDIATE_PRIORITY
	 * request with direction set to one of the DIRECTION_ constants and ENTER_VILLAGE set to 1,
	 * which requestAction looks for in a reply body.
	 */
	private void enterNewWorld(int direction)
	{
		SharedPreferences savedWorld = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor ed = savedWorld.edit();
		ed.putString("wid", currentWorldData.whichWorld);
		ed.commit();
		
		HashMap<String, Object> passArgs = new HashMap<String, Object>();
		passArgs.put("ENTER_VILLAGE", 1);
		String request = "api/init_world";
        passArgs.put("direction", direction);	
        passArgs.put("wid", currentWorldData.whichWorld);
        passArgs.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // In start-over mode the wid sent is start_over_wid from the datalist, replacing the
        // selected world's id. Removing the key and clearing the flag make this a single request.
        if (mDoCompassLayoutForStartOver)
        {
        	request = "api/start_over";
        	passArgs.put("wid", delegate.getDatalist().get("start_over_wid"));
        	delegate.getDatalist().remove("start_over_wid");
        	mDoCompassLayoutForStartOver = false;
        }
        
		
		Connection conn = new Connection(mAdapter, "base_server", request, passArgs);				
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,conn);	
		delegate.onEnterWorld();		
	} 
	
	/**
	 * Switches to direction picking. It hides the enter, info, chooser and arrow controls, blocks
	 * paging, and lays five buttons over everything in mFrame. It also sets canGoBack and
	 * inCompassLayout, which onBackPressed later clears before rebuilding.
	 */
	private void doCompassLayout() {
		enterButtonLayout.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);
		chooseLocation.setVisibility(View.GONE);
		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
		inCompassLayout = true;
		canGoBack = true;

		// Setup a blocking ontouch listener so user can't change worlds when
		// picking a direction in the compass
		worlds.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		// Offset of the four corner buttons from the compass centre; for example, at a ratio of
		// 1.5 it is 105 pixels.
		int dimDiff = (int) (70 * CompatibilityTester.compatibilityRatio);

		ImageView compassBackground = new ImageView(this);
		compassBackground.setImageDrawable(ImageManager.getImageDrawable(this, "portal_location_compass_img"));
		FrameLayout.LayoutParams compassBackgroundParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		compassBackgroundParams.gravity = Gravity.CENTER;
		compassBackground.setLayoutParams(compassBackgroundParams);

		ImageView random = new ImageView(this);
		random.setImageDrawable(ImageManager.getImageDrawable(this, "portal_random_btn"));
		FrameLayout.LayoutParams randomParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		randomParams.gravity = Gravity.CENTER;
		randomParams.setMargins(0, (int) (2 * CompatibilityTester.compatibilityRatio), 0, 0);
		random.setLayoutParams(randomParams);
		random.setTag("random");

		random.setOnClickListener(this);

		// Under Gravity.CENTER a FrameLayout shifts a child by its left minus right margin and top
		// minus bottom margin. At a ratio of 1 that puts nw at (-70,-69), ne at (+72,-69), sw at
		// (-71,+68), se at (+70,+69), and random 2 pixels below centre.
		ImageView nw = new ImageView(this);
		nw.setImageDrawable(ImageManager.getImageDrawable(this, "portal_nw_btn"));
		FrameLayout.LayoutParams nwParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nwParams.gravity = Gravity.CENTER;
		nwParams.setMargins(0, (int) (1 * CompatibilityTester.compatibilityRatio), dimDiff, dimDiff);
		nw.setLayoutParams(nwParams);
		nw.setTag("nw");

		nw.setOnClickListener(this);

		ImageView sw = new ImageView(this);
		sw.setImageDrawable(ImageManager.getImageDrawable(this, "portal_sw_btn"));
		FrameLayout.LayoutParams swParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		swParams.gravity = Gravity.CENTER;
		swParams.setMargins(0, dimDiff, (int) (1 * CompatibilityTester.compatibilityRatio)
				+ dimDiff, (int) (2 * CompatibilityTester.compatibilityRatio));
		sw.setLayoutParams(swParams);
		sw.setTag("sw");

		sw.setOnClickListener(this);

		ImageView ne = new ImageView(this);
		ne.setImageDrawable(ImageManager.getImageDrawable(this, "portal_ne_btn"));
		FrameLayout.LayoutParams neParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		neParams.gravity = Gravity.CENTER;
		neParams.setMargins(
				(int) (2 * CompatibilityTester.compatibilityRatio) + dimDiff,
				(int) (1 * CompatibilityTester.compatibilityRatio), 0, dimDiff);
		ne.setLayoutParams(neParams);
		ne.setTag("ne");

		ne.setOnClickListener(this);

		ImageView se = new ImageView(this);
		se.setImageDrawable(ImageManager.getImageDrawable(this, "portal_se_btn"));
		FrameLayout.LayoutParams seParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		seParams.gravity = Gravity.CENTER;
		seParams.setMargins(dimDiff, dimDiff, 0, (int) (1 * CompatibilityTester.compatibilityRatio));
		se.setLayoutParams(seParams);
		se.setTag("se");

		se.setOnClickListener(this);

		// Added straight to mFrame, above the whole world screen; setupLayout's removeAllViews is
		// what takes them away again.
		mFrame.addView(compassBackground);
		mFrame.addView(random);
		mFrame.addView(nw);
		mFrame.addView(ne);
		mFrame.addView(sw);
		mFrame.addView(se);

		leftArrow.setVisibility(View.GONE);
		rightArrow.setVisibility(View.GONE);
	}
	
	/**
	 * Page count set by setupLayout; updateArrows uses it to decide whether a right arrow is
	 * needed.
	 */
	int numberOfWorlds;
	
	@Override
	public void requestAction(HashMap<String, Object> result) 
	{
		super.requestAction(result);
		
		// body may be null here. A reply moves on only if it has no error or Error key, its body
		// carries ENTER_VILLAGE, and it has no process_id or is_rimmed at the top level.
		HashMap<String, Object> hash = (HashMap<String, Object>) result.get("body");

		boolean isError = ((result.get("error") != null) || (result.get("Error") != null));
				
		if (!isError)
		{
		
			if ((hash != null)
					&& (hash.get("ENTER_VILLAGE") != null)
					&& (result.get("process_id") == null)
					&& (result.get("is_rimmed") == null))
			{
				
				boolean goToPortal = false;
				
				// More than one entry in villages sends the player to PortalActivity; one entry,
				// none, or no villages key goes to GCOActivity.
				if (result.containsKey("villages"))
				{
					if (((ArrayList<String>)result.get("villages")).size() > 1)
					{
						goToPortal = true;
					}
				}
				
				Intent intent;
				intent = new Intent(this, (goToPortal) ? PortalActivity.class : GCOActivity.class);
		    	
		    	intent.putExtra("in_animation", android.R.anim.fade_in);
		    	// update_gco is set on this path but not on the direct return to GCOActivity in
		    	// onClick.
		    	intent.putExtra("update_gco", 1);
		    	intent.putExtra("out_animation", android.R.anim.fade_out);		    	
		    	
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		    	startActivity(intent);
		    	delegate.inWorld = true;
		        // inWorld is set and this screen finishes once the next one has been started.
		        finish();
			}
		}
	}

	/**
	 * Only the sign of amount matters: each call moves one frame, backwards for positive amounts.
	 * For example, frame 0 with amount 12 becomes -1 and wraps to 7, and frame 7 with amount -3
	 * becomes 8 and wraps to 0.
	 */
	public void scrolledBy(int amount) 
	{
		if (amount == 0) return;
		gearFrame = gearFrame + (amount > 0 ? -1 : 1);
		
		if (gearFrame < 0)
		{
            gearFrame = 8  + gearFrame;
		}
		else
		{
			gearFrame = gearFrame % 8;
		}
		
        gears.setBackgroundDrawable(ImageManager.getImageDrawable(this, String.format("portal_gears_anim_%d", gearFrame)));	
	}

	/**
	 * Builds the world selection screen and scrolls to the saved world.
	 */
	private void setupLayout() {
		// Everything, including any compass or announcement, is dropped, so after each call the
		// view fields below point at newly built views.
		mFrame.removeAllViews();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		contentWidth = metrics.widthPixels;
		boolean borderVisible = false;
		addSystemMenu = false;
		
		
		// Screens wider than 640 or 480 pixels are marked as bordered, and the spare width split
		// between the two sides becomes borderLimit.
		if (contentWidth > 640)
		{
			borderVisible = true;
	        borderLimit = (metrics.widthPixels - 640) / 2;
	        contentWidth = 640;
		}
		else if (contentWidth > 480)
		{
			borderVisible = true;
	        borderLimit = (metrics.widthPixels - 480) / 2;
	        contentWidth = 480;
		}
		
		// contentWidth and borderLimit end up as the full screen width and 0; these values size
		// the pager pages and feed the corner-frame test below.
		contentWidth = metrics.widthPixels;
		borderLimit = 0;
		
        // The side margin as a fraction of screen height; the four corner frames are added only
        // when the screen is bordered and this fraction passes the threshold.
        float borderLimitPercent = (float)borderLimit/metrics.heightPixels;
        										
		if (borderVisible && borderLimitPercent > .04694836f)
		{		
			FrameLayout.LayoutParams botLeftBorderParams = new FrameLayout.LayoutParams(borderLimit, LayoutParams.WRAP_CONTENT);
			botLeftBorderParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			FrameLayout.LayoutParams botRightBorderParams = new FrameLayout.LayoutParams(borderLimit, LayoutParams.WRAP_CONTENT);
			botRightBorderParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			FrameLayout.LayoutParams topLeftBorderParams = new FrameLayout.LayoutParams(borderLimit, LayoutParams.WRAP_CONTENT);
			topLeftBorderParams.gravity = Gravity.TOP | Gravity.LEFT;
			FrameLayout.LayoutParams topRightBorderParams = new FrameLayout.LayoutParams(borderLimit, LayoutParams.WRAP_CONTENT);
			topRightBorderParams.gravity = Gravity.TOP | Gravity.RIGHT;
			
			ImageView botLeftBorder = new ImageView(this);
			botLeftBorder.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_left"));
			botLeftBorder.setScaleType(ScaleType.FIT_END);
			botLeftBorder.setLayoutParams(botLeftBorderParams);
			mFrame.addView(botLeftBorder);
			
			ImageView botRightBorder = new ImageView(this);
			botRightBorder.setImageDrawable(ImageManager.getImageDrawable(this, "frame_bot_right"));
			botRightBorder.setScaleType(ScaleType.FIT_END);
			botRightBorder.setLayoutParams(botRightBorderParams);
			mFrame.addView(botRightBorder);

			ImageView topLeftBorder = new ImageView(this);
			topLeftBorder.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_left"));
			topLeftBorder.setScaleType(ScaleType.FIT_START);
			topLeftBorder.setLayoutParams(topLeftBorderParams);
			mFrame.addView(topLeftBorder);
			
			ImageView topRightBorder = new ImageView(this);
			topRightBorder.setImageDrawable(ImageManager.getImageDrawable(this, "frame_top_right"));
			topRightBorder.setScaleType(ScaleType.FIT_START);
			topRightBorder.setLayoutParams(topRightBorderParams);
			mFrame.addView(topRightBorder);			
		}
		
		// Common padding around header buttons, arrows and bottom buttons, for example 6 pixels at
		// a ratio of 1.5.
		int p = (int) (4 * CompatibilityTester.compatibilityRatio);		
		
		FrameLayout flayout = new FrameLayout(this);
		// When bordered, the world screen is held to contentWidth and centred; otherwise it fills
		// the frame.
		FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(borderVisible ? contentWidth : LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		flayoutParams.gravity = Gravity.CENTER;
		flayout.setLayoutParams(flayoutParams);		
				
		FrameLayout.LayoutParams topHeaderParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		topHeaderParams.gravity = Gravity.TOP;
		
		LinearLayout topHeader = new LinearLayout(this);
		topHeader.setOrientation(LinearLayout.VERTICAL);
		topHeader.setLayoutParams(topHeaderParams);
		
		FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		nameLayoutParams.gravity = Gravity.CENTER;
		nameLayoutParams.setMargins(0, p, 0, p);		
		
		FrameLayout topBar = new FrameLayout(this);
		topBar.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_header_bg"));
		topBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		FrameLayout.LayoutParams galaxyLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		galaxyLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		galaxyLayoutParams.setMargins(p, p, p, p);
		
		ImageView galaxy = new ImageView(this);
		galaxy.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_galaxy_btn"));
		galaxy.setTag("galaxy_button");
		galaxy.setOnClickListener(this);
		
		galaxy.setLayoutParams(galaxyLayoutParams);
		
		topBar.addView(galaxy);

		FrameLayout.LayoutParams playerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playerLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		playerLayoutParams.setMargins(p, p, p, p);
		
		ImageView player = new ImageView(this);
		player.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_player_btn"));
		player.setTag("player_button");
		player.setOnClickListener(this);
		player.setLayoutParams(playerLayoutParams);
		
		topBar.addView(player);		
		
		topHeader.addView(topBar);
		
		FrameLayout nameLayout = new FrameLayout(this);
		nameLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));		

		worldName = new TextView(this);
		worldName.setLayoutParams(nameLayoutParams);
		worldName.setTextColor(Color.WHITE);
		// Text sizes are pixels scaled by compatibilityRatio; for example, 24 becomes 36 at a
		// ratio of 1.5.
		worldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * CompatibilityTester.compatibilityRatio);
		worldName.setGravity(Gravity.CENTER);
		worldName.setTypeface(ValorTypeface.getTrajan());
		nameLayout.addView(worldName); 
		topHeader.addView(nameLayout);
		
		// Setup world number view (the WORLD #)
		ViewGroup.LayoutParams worldNumberParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		worldNumber = new TextView(this);
		worldNumber.setLayoutParams(worldNumberParams);
		worldNumber.setTextColor(Color.WHITE);
		worldNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
		worldNumber.setGravity(Gravity.CENTER);
		worldNumber.setTypeface(ValorTypeface.getTrajan());
		topHeader.addView(worldNumber);
		
		// Setup population number view
		ViewGroup.LayoutParams popNumberParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		popNumber = new TextView(this);
		popNumber.setLayoutParams(popNumberParams);
		popNumber.setTextColor(Color.WHITE);
		popNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
		popNumber.setGravity(Gravity.CENTER);
		popNumber.setTypeface(ValorTypeface.getTrajan());
		topHeader.addView(popNumber);
		

		worlds = new DragableSpace(this);
		worlds.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_bg"));

		// Set the page width
		worlds.pageWidth = contentWidth;

		FrameLayout.LayoutParams networkCenter = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		networkCenter.gravity = Gravity.CENTER;

		String currentWorld = "";
        int currentIndex = 0;
        String newWorld;

		HashMap<String, Object> configs = (HashMap<String, Object>)delegate.getDatalist().get("config");

		HashMap<String, Object> worldNamesDict = null;

		if (configs != null) {
			worldNamesDict = (HashMap<String, Object>) configs.get("world_names");
		}

		// Saved world id that decides which page is shown first.
		currentWorld = delegate.getSavedWID();

		ArrayList<Object> worldsExistList = null;
		// Make array of all world data
		availableWorlds = new ArrayList<WorldData>();

		int toSet = 0;
		HashMap<String, Object> worldsOverview = (HashMap<String, Object>) delegate.getDatalist().get("world");
		// Visited worlds come from worlds_in_v2 and new ones from worlds_not_in_v2, both under
		// std; visited ones are added first, so their pages come before the new ones.
		if (worldsOverview != null && worldsOverview.get("worlds_in_v2") != null) {
			HashMap<String, Object> fullWorldsDict = (HashMap<String, Object>) worldsOverview.get("all_worlds_details");
			HashMap<String, Object> worldsInV2 = ((HashMap<String, Object>) worldsOverview.get("worlds_in_v2"));
			if (worldsInV2 != null && worldsInV2.get("std") != null)
			{
				worldsExistList = (ArrayList<Object>) worldsInV2.get("std");

				for (Object o_newWorld : worldsExistList) {
					WorldData worldEntry = new WorldData();
					worldEntry.isNewWorld = false;
					newWorld = o_newWorld.toString();
					worldEntry.whichWorld = newWorld;
					if (fullWorldsDict != null) {
						// Detail records are looked up in all_worlds_details by world id; a
						// missing id leaves worldData null.
						worldEntry.worldData = (ArrayList) fullWorldsDict.get(newWorld);
					}

					// toSet ends as the index of the last entry whose id equals the saved one, or
					// 0 if none does. For example, saved id 7 with visited [3,7] and new [9] gives
					// 1.
					if (currentWorld.equals(worldEntry.whichWorld)) {
						toSet = currentIndex;
					}

					if (worldNamesDict != null) {
						// When world_names is present, every listed id needs an entry there, since
						// toString is called on the lookup.
						worldEntry.worldName = worldNamesDict.get(newWorld).toString();
					}

					availableWorlds.add(worldEntry);
					currentIndex++;
				}
			}

            ArrayList<Object> worldsNotInV2List = null;
			HashMap<String, Object> worldsNotInV2 = ((HashMap<String, Object>) worldsOverview.get("worlds_not_in_v2"));
            if (worldsNotInV2.get("std") != null) {
                worldsNotInV2List = (ArrayList<Object>) worldsNotInV2.get("std");

				for (Object o_newWorld : worldsNotInV2List) {
					WorldData worldEntry = new WorldData();
					// New worlds carry no detail records, so their header population shows "-".
					worldEntry.isNewWorld = true;
					newWorld = o_newWorld.toString();
					worldEntry.whichWorld = newWorld;

					if (currentWorld.equals(worldEntry.whichWorld)) {
						toSet = currentIndex;
					}

					if (worldNamesDict != null) {
						worldEntry.worldName = worldNamesDict.get(newWorld).toString();
					}

					availableWorlds.add(worldEntry);
					currentIndex++;
				}
			}
		}

		// Loop through world info and add views
		numberOfWorlds = currentIndex;

		// One explored-world drawable is shared by every page's button; each page is contentWidth
		// wide, matching the pager's page width.
		Drawable visitedWorld = ImageManager.getImageDrawable(this, "portal_world_explored_img");

		for (currentIndex = 0; currentIndex < numberOfWorlds; ++currentIndex)
		{
			ViewGroup.LayoutParams wrapContentLayout = new ViewGroup.LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT);

			FrameLayout layout = new FrameLayout(this);

			layout.setLayoutParams(wrapContentLayout);

			ImageView networkCenterButton = new ImageView(this);

			networkCenterButton.setBackgroundDrawable(visitedWorld);

			networkCenterButton.setLayoutParams(networkCenter);

			// Tapping the world image does the same as the enter button.
			networkCenterButton.setTag("return_button");

			networkCenterButton.setOnClickListener(this);

			layout.addView(networkCenterButton);

			worlds.addView(layout);
		}

		// Stacking order in flayout: the pager at the back, then the header, the arrows and the
		// bottom tabs on top.
		flayout.addView(worlds);

        flayout.addView(topHeader);

        // Set up left arrow
        leftArrow = new ImageView(this);
        leftArrow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_arrow_btn_left"));

        FrameLayout.LayoutParams leftArrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        leftArrowParams.setMargins(p, 0, 0, 0);
        leftArrow.setLayoutParams(leftArrowParams);
        leftArrow.setTag("left_arrow");
        leftArrow.setOnClickListener(this);

        flayout.addView(leftArrow);

        // Set up right arrow
        rightArrow = new ImageView(this);
        rightArrow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_arrow_btn"));

        FrameLayout.LayoutParams rightArrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightArrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        rightArrowParams.setMargins(0, 0, p, 0);
        rightArrow.setLayoutParams(rightArrowParams);
        rightArrow.setTag("right_arrow");
        rightArrow.setOnClickListener(this);

        flayout.addView(rightArrow);

        LinearLayout bottomTabLayout = new LinearLayout(this);
        bottomTabLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams bottomTabLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        bottomTabLayoutParams.gravity = Gravity.BOTTOM;
        bottomTabLayout.setLayoutParams(bottomTabLayoutParams);

        // Enter button
        enterButtonLayout = new FrameLayout(this);

        LinearLayout.LayoutParams enterButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // A fixed 10 pixels, not scaled by compatibilityRatio.
        enterButtonLayoutParams.bottomMargin = 10;
        enterButtonLayout.setLayoutParams(enterButtonLayoutParams);

        FrameLayout.LayoutParams enterButtonSparklingLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        enterButtonSparklingLayoutParams.gravity = Gravity.CENTER;
        ImageView enterButtonSparkling = new ImageView(this);
        enterButtonSparkling.setBackgroundDrawable(ImageManager.getImageDrawable(this, "portal_enter_btn_bg"));
        enterButtonSparkling.setTag("return_button");
        enterButtonSparkling.setOnClickListener(this);
        enterButtonSparkling.setLayoutParams(enterButtonSparklingLayoutParams);
        enterButtonLayout.addView(enterButtonSparkling);

        FrameLayout.LayoutParams enterButtonLayoutLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        enterButtonLayoutLayoutParams.gravity = Gravity.CENTER;
        // enterButton gets its pressed and normal images later from setLayout, which picks enter
        // or return art for the selected world.
        enterButton = new ImageView(this);
        enterButton.setLayoutParams(enterButtonLayoutLayoutParams);
        enterButton.setTag("return_button");
        enterButton.setOnClickListener(this);
        enterButtonLayout.addView(enterButton);

        FrameLayout.LayoutParams enterTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        enterTextParams.gravity = Gravity.CENTER;
        enterText = new ImageView(this);
        enterText.setLayoutParams(enterTextParams);
        enterButtonLayout.addView(enterText);
        // enterText carries the return_button tag but has no click listener.
        enterText.setTag("return_button");

        bottomTabLayout.addView(enterButtonLayout);

        // Info/choose layout.
        LinearLayout infoChooseLayout = new LinearLayout(this);
        infoChooseLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        infoChooseLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        infoChooseLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Info button
        infoButton = new ImageView(this);
        infoButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_info_btn"));
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoLayoutParams.setMargins(p, p, p, p);
        infoButton.setLayoutParams(infoLayoutParams);
        infoButton.setOnClickListener(this);
        infoButton.setTag("info_button");
        infoChooseLayout.addView(infoButton);

        // Choose button
        chooseLocation = new ImageView(this);
        chooseLocation.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "portal_location_btn"));
        LinearLayout.LayoutParams chooseLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chooseLayoutParams.setMargins(p, p, p, p);
        chooseLocation.setLayoutParams(chooseLayoutParams);
        chooseLocation.setOnClickListener(this);
        chooseLocation.setTag("choose_button");
        infoChooseLayout.addView(chooseLocation);

        bottomTabLayout.addView(infoChooseLayout);

        // Gear animation
        gearFrame = 0;
        gears = new ImageView(this);

        Drawable image = ImageManager.getImageDrawable(this, "gear_animation_right");
        gears.setBackgroundDrawable(image);
        int height = image.getIntrinsicHeight();

        // The gear strip is drawn at double height only on x_large screens with upscaling allowed
        // and no low-density default; for example, a 40-pixel image gets 80.
        int gearsHeight = (ImageManager.image_sizer == ImageManager.x_large && !ImageManager.doNotUpscale && !ImageManager.defaultToLD) ? (int)(height*2.0f) : height;
        gears.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, gearsHeight));

        bottomTabLayout.addView(gears);

        flayout.addView(bottomTabLayout);
        mFrame.addView(flayout);

        // Actually put the whole thing on the screen and scroll to
        // the current world.
        setContentView(mFrame);

        // toSet is copied into a final local so the runnable can read it.
        final int defWorld = toSet;
		mRunnable = new Runnable() {
			@Override
			public void run() {
				worlds.setToScreen(defWorld);
				setLayout();
			}
		};

        // post queues the runnable on the UI thread, so it runs after this method returns with the
        // new content view in place; setLayout then reads the screen that setToScreen chose.
        worlds.post(mRunnable);

        // The rating prompt check runs once per countStart, which is cleared here.
        if (delegate.countStart)
		{
			delegate.countStart = false;
			AppRater.app_launched(this);
		}

        // The compass is rebuilt on top of the fresh views when a start over is pending or it was
        // open before the rebuild.
        if (mDoCompassLayoutForStartOver || inCompassLayout)
        {
        	doCompassLayout();
        }
	}

	/**
	 * Returns true for every key, so no key event reaches the base handling; back plays a click
	 * sound and goes through onBackPressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SoundManager.playSound(R.raw.button_generic);
			onBackPressed();
		}
		return true;
	}

	/**
	 * Does not call the base implementation, so back does not close this screen. Instead it hides
	 * the announcement border, leaves compass and start-over modes, drops start_over_wid, and
	 * rebuilds the screen.
	 */
	public void onBackPressed() {
		if (border != null)
		{
			border.setVisibility(View.GONE);
		}			
				
		if (inCompassLayout)
		{
			inCompassLayout = false;
		}
		if (mDoCompassLayoutForStartOver) {
			mDoCompassLayoutForStartOver = false;
			delegate.getDatalist().remove("start_over_wid");
		}
		// setLayout runs here at once and again from the posted runnable after the new pager has
		// been scrolled.
		setupLayout();
		setLayout();
	}
}
