/*
 * Shows one world's details as label and value rows, and for a world passed in by intent offers
 * Abandon and Start Over buttons. A button press opens a confirmation dialog. dialogReceiver then
 * reads the confirmed button title and sends village/start_over or api/delete_world through a new
 * WorldInfoAdapter. That adapter stores "start_over_wid" in the datalist or calls
 * displayPopupWithError, and onResume finishes the screen once that key exists.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WorldInfoActivity extends PMActivity implements OnClickListener
{
  private static final String ABANDON_TAG = "BUTTON_ABANDON";

  private static final String START_OVER_TAG = "BUTTON_START_OVER";

  public WorldInfoAdapter mAdapter ;
  
  /**
   * The default that is shown and sent when no intent extras supply a world id.
   */
  protected String worldId = "1" ;
  
  ArrayList<HashMap<String,Object>> worldData ;
  /**
   * True when the details came from the cached world model rather than the intent; this hides the
   * action buttons.
   */
  private boolean newWorld = false ;


  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // While the intro is starting, the screen skips its own setup.
    if ( mStartingIntro )
    {
      return;
    }

    // Get the intent and the data.
    
    if ( getIntent().getExtras() != null )
    {
    	// Extras carry one serializable map under "extra"; it must hold "worldID", since calling
    	// toString on a missing id throws.
    	HashMap<String, Object> hashmap = (HashMap<String, Object>)getIntent().getExtras().getSerializable("extra") ;
    	
    	worldData = (ArrayList<HashMap<String,Object>>) hashmap.get("data") ;
    	worldId = hashmap.get("worldID").toString() ;
    	
    }
    
    // Turns off the shared bars and menu before doLayout builds the screen.
    addSystemMenu = false ;
    addTopBar = false ;
    addChatBar = false ;
    addBottomBar = false ;
    showTutorialOkay = false ;

    
    doLayout();
  }

  @Override
  public void showSettings()
  {
    Intent settingsActivity = new Intent( this , SettingsActivity.class );
    // Settings receive the inverse of each add flag, so a bar hidden here is also hidden there.
    settingsActivity.putExtra( "hide_bottom_bar" , !addBottomBar );
    settingsActivity.putExtra( "hide_top_bar" , !addTopBar );
    settingsActivity.putExtra( "hide_chat_bar" , !addChatBar );
    settingsActivity.putExtra( "hide_system_menu" , !addSystemMenu );
    startActivity( settingsActivity );
  }

  @Override
  protected void doLayout()
  {
    super.doLayout();
    
    /* Setup titlebar */
    mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));

    mTitleBar = new TitleBar( this , "World " + worldId , PMTime.timeDelta );

    mContentView.addView( mTitleBar );
   
    ImageView div = new ImageView(this);
    div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
    mContentView.addView(div);

    // Check whether the data wasn't passed to us.
    if( worldData  == null )
    {
    	HashMap<String, Object> worldModel = ((HashMap<String, Object>)delegate.getDatalist().get("world")) ;
    	
    	if( worldModel != null )
    	{
    		HashMap<String, Object> detailsModel = (HashMap<String, Object>) worldModel.get("all_worlds_details") ;

    		// Looks up this world's rows in the cached all-worlds details by id; an absent id
    		// leaves worldData null, so no rows are shown.
    		worldData = (ArrayList<HashMap<String,Object>>) detailsModel.get(worldId) ;
    		
    		newWorld = true ;
    	}
    	
    }
    
    if ( worldData != null ){
 	   for(HashMap<String, Object> elemWorldData : worldData){
    		Iterator<String> keyIterator = elemWorldData.keySet().iterator();
    		
    	    while (keyIterator.hasNext()) {
    	    	String key = keyIterator.next();
    	      	TextCell cell = new TextCell(this, false, null, false, -1);
    	      	// An empty key marks a row with no label, and the value goes alone on the left.
    	      	if (key.equals("")) {
    	      		cell.setLeftText(elemWorldData.get(key).toString()) ;	
    	      	} else {
    	      		cell.setLeftText(key);
    	      		cell.setRightText(elemWorldData.get(key).toString()) ;
    	      	}
				cell.setArrowVisibility(View.GONE);
				cell.setTextColor(Color.BLACK);
				mCellLayout.addView(cell);
    	    }
    	    
    	   }
    }
     
    if( worldData != null && newWorld == false ){
        // Create the buttons.
    	 LinearLayout buttonHolderLayout3 = new LinearLayout(this);
    	 buttonHolderLayout3.setOrientation(LinearLayout.HORIZONTAL);
    	 buttonHolderLayout3.setPadding(0, pad, 0, pad);	
    	
    	 // Weight-1 empty views before, between and after the two columns share the spare width
    	 // equally, which centres the columns.
    	 buttonHolderLayout3.addView(new View(this),
					new LinearLayout.LayoutParams(0, 0, 1.0f));
    	buttonHolderLayout3.addView(createButtonColumn("Abandon",ABANDON_TAG,"Committing this action will delete this world from your world selection screen and you will no longer be able to enter it."));
    	 
    	 
    	 buttonHolderLayout3.addView(new View(this),
					new LinearLayout.LayoutParams(0, 0, 1.0f));

        
    	buttonHolderLayout3.addView(createButtonColumn("Start Over",START_OVER_TAG,"You will begin anew in this worlds as a primitive city under beginner's protection."));
             
         buttonHolderLayout3.addView(new View(this),
     			new LinearLayout.LayoutParams(0, 0, 1.0f));
    	 mCellLayout.addView(buttonHolderLayout3);
    }

    setLayout();
  }
  
  private View createButtonColumn(String title, String tag, String desc) {
	  LinearLayout buttonLayout = new LinearLayout(this);
	  buttonLayout.setOrientation(LinearLayout.VERTICAL);
	  buttonLayout.setPadding(0, pad, 0, pad);
	  
	  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	  Button button = new Button(this);
	  
	  StateListDrawable drawable = new StateListDrawable();
	  // StateListDrawable uses the first matching state, so the pressed image must come before the
	  // wild card, which matches every state.
	  drawable.addState(new int[] { android.R.attr.state_pressed },ImageManager.getImageDrawable(this, "start_over_btn_d"));
	  drawable.addState(StateSet.WILD_CARD, ImageManager.getImageDrawable(this, "start_over_btn"));
	  button.setBackgroundDrawable(drawable);
	  button.setText(title);
	  button.setTextColor(Color.BLACK);
	  // onClick compares this tag to choose the confirmation text.
	  button.setTag(tag);
	  button.setOnClickListener(this);
	  button.setTypeface(ValorTypeface.getTrajan());
	  button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	 
	  LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);

		buttonParams.setMargins(pad, pad, pad, pad);
		button.setLayoutParams(buttonParams);
	 
	  buttonLayout.addView(button);
	  
	   TextView abandonDescriptionLabel = new TextView(this);
	   abandonDescriptionLabel.setText(desc);
	   abandonDescriptionLabel.setTextColor(Color.BLACK);
	   abandonDescriptionLabel.setTypeface(ValorTypeface.getTrebuchet());
	   abandonDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		buttonParams2.setMargins(pad, pad, pad, pad);
		abandonDescriptionLabel.setLayoutParams(buttonParams2);
		// A fixed five lines gives both descriptions the same height, whatever the text length.
		abandonDescriptionLabel.setLines(5);
		
		buttonLayout.addView(abandonDescriptionLabel) ;
		
		return buttonLayout ;
  }


  @Override
  public void requestAction( HashMap<String , Object> requestData )
  {
    super.requestAction(requestData);



  }

  public void onClick( View v )
  {
    if ( v == null )
    {
      return;
    }

    // Only the two action buttons register this listener, so each click carries one of the two
    // tags.
    String actionType = v.getTag().toString();

    if ( actionType.equals( ABANDON_TAG ) )
    {
      Bundle bundle = new Bundle();
      bundle.putString( "title" , "WARNING" );
      bundle.putString( "body" , "You will lose this World forever if you Abandon it!" );
      bundle.putString( "image" , "sad" );
      bundle.putString( "button" , "Abandon" );
      // Both actions open dialog 2; the "button" entry is what dialogReceiver later uses to tell
      // them apart.
      showDialog( 2 , bundle );
    }
    else if (actionType.equals(START_OVER_TAG))
    {
    	Bundle bundle = new Bundle();
    	bundle.putString( "title" , "WARNING" );
    	bundle.putString( "body" , "You must have exactly one city and you may not restart again for 14 days." );
    	bundle.putString( "image" , "sad" );
    	bundle.putString( "button" , "Start Over" );
    	showDialog( 2 , bundle );
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if ( mStartingIntro )
    {
      return;
    }

    //check if start over world id is in the datalist from API call, if so, close this screen;
    
    if( delegate.datalist.containsKey("start_over_wid") )
    {
    	// WorldInfoAdapter writes "start_over_wid" when the server allows a start over, so
    	// returning here afterwards closes the screen.
    	finish() ;
    }
    
  }
  
  @Override
  public void dialogReceiver( Bundle receivedBundle )
  {
    super.dialogReceiver( receivedBundle );

    // A cancelled dialog sends no request.
    if ( mDialogCancelled )
    {
      return;
    }
    
    // A fresh adapter for each confirmation; its responses update the datalist and call back into
    // this activity.
    mAdapter = new WorldInfoAdapter( WorldInfoActivity.this );
    
    	// Matches the "button" title set in onClick; the "Ok" title from displayPopupWithError
    	// matches neither branch, so confirming an error popup sends nothing.
    	if( receivedBundle.getCharSequence("button").equals("Start Over") )
    	{
    	    HashMap<String, Object> hashmap = new HashMap<String, Object>();

    	    hashmap.put("wid", worldId) ;
			hashmap.put( "close_on_success", 1 );
			
    	    Connection connection1 = new Connection( mAdapter , "base_server" , "village/start_over" , hashmap ) ;
    	    ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY , connection1 ) ;
    	}
    	else if( receivedBundle.getCharSequence("button").equals("Abandon") )
    	{
    		HashMap<String, Object> hashmap = new HashMap<String, Object>();
    		
    		hashmap.put("close_on_success","1") ;
    		hashmap.put("wid",worldId) ;
    		
    		Connection connection5 = new Connection( mAdapter , "base_server", "api/delete_world" , hashmap ) ;
    		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY , connection5 ) ;
    	}

  }
    
  /**
   * Sends api/start_over for this world with a fixed direction of 4, through mAdapter, which is
   * set only in dialogReceiver.
   */
  protected void callSecondStartOverApi() {
    	HashMap<String, Object> hashmap = new HashMap<String, Object>();
    	
    	hashmap.put("wid",worldId);
    	hashmap.put("close_on_success","1");
    	hashmap.put("direction", 4);
    	
    	Connection connection2 = new Connection( mAdapter , "base_server", "api/start_over" , hashmap ) ;
    	ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY , connection2 ) ;
  }
  
  /**
   * WorldInfoAdapter calls this with the server's misc_text when a start over is refused; the
   * popup's "Ok" button triggers no request.
   */
  protected void displayPopupWithError( String messageToDisplay ) {
	  	Bundle bundle = new Bundle() ;
	  	bundle.putString( "title" , "WARNING"  );
		bundle.putString( "body" , messageToDisplay );
		bundle.putString( "image" , "sad");
		bundle.putString( "button" , "Ok");
		showDialog(2, bundle);
  }
  
}
