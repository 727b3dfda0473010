/*
 * Shows one quest in a popup where Aurora speaks its text, and lets the player collect the reward,
 * set a login, or open another screen. onCreate fills the fields from the intent extras, from
 * either a lone tutorial string or a full quest description. doLayout later builds one of two
 * views from those fields: a progress view for type aurora_objective, or the normal view with
 * rewards and a button. Clicks come back through onClick, which routes by view tag; collecting
 * first checks the warehouse and may detour through a warning dialog, whose confirmation reaches
 * dialogReceiver before callCollectQuest sends the request. When the login flag is set, clicks not
 * tagged GO_TO_LINK open the alias editor, and a RESULT_OK reply closes this screen.
 */
package com.brimevio.valor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class QuestCollectActivity extends PMActivity
{
	/**
	 * View tag for the collect button; onClick compares the clicked view's tag against it to
	 * recognise that button.
	 */
	private final static String COLLECT_BUTTON = "COLLECT_REWARD";
	
	Adapter mAdapter;
	
	private String mName;
	/**
	 * Award amounts, index-aligned with mKeys: mAward[i] is the amount for key mKeys[i]. onClick
	 * reads one entry for every key, so this array must be at least as long as mKeys.
	 */
	private int[] mAward;
	private String mDescription;
	private String mType;
	/**
	 * Null on the tutorial path, which then shows no reward layout.
	 */
	private String[] mKeys;
	private String mObjective;
	/**
	 * Read only by doAuroraObjectiveLayout for an unfinished quest: an is_progress key turns on
	 * the progress box, and numerator and denominator must then be Integer values.
	 */
	private HashMap<String, Object> mRequirements;
	
	private String mGotoReference;
	/**
	 * Target screen and label for the go-to button, both set by interpretGotoReference. Both stay
	 * null when the reference is missing or has no mapping, and the button is built only when all
	 * three go-to fields are non-null.
	 */
	private Class<? extends PMActivity> mGotoClass;
	private String mGotoButtonText;
	
	/**
	 * True for a completed quest and always true on the tutorial path; it selects the
	 * congratulation content and the green collect button.
	 */
	private boolean mDone;
	/**
	 * Set on the tutorial path and for quests of type login. When true, the collect button reads
	 * Set Login and clicks open the alias editor instead of collecting.
	 */
	private boolean login;

	/**
	 * Maps the go-to reference to a destination screen and a translated button label, working from
	 * the mGotoReference field, so that field must be set before the call. Any reference starting
	 * with b_ goes to the city hall. Barracks, stable and workshop share RecruitActivity and
	 * differ only in label. Cities, research, wheel and any unknown value leave both outputs
	 * untouched, which means no button.
	 */
	void interpretGotoReference(String gotoreference)
	{
        if (mGotoReference == null)
        	return;
        
        if (mGotoReference.startsWith("b_"))
        {
        	mGotoClass = CityHallActivity.class;
        	mGotoButtonText = Translator.translate("goto_city_hall");
        }
        else if ("guild".equals(mGotoReference))
        {
        	mGotoClass = GuildActivity.class;
        	mGotoButtonText = Translator.translate("goto_guild");
        }
        else if ("barracks".equals(mGotoReference))
        {
        	mGotoClass = RecruitActivity.class;
            mGotoButtonText = Translator.translate("goto_recruit");
        }
        else if ("stable".equals(mGotoReference))
        {
        	mGotoClass = RecruitActivity.class;
            mGotoButtonText = Translator.translate("goto_stable");
        }
        else if ("workshop".equals(mGotoReference))
        {
        	mGotoClass = RecruitActivity.class;
            mGotoButtonText = Translator.translate("goto_workshop");
        }
        else if ("academy".equals(mGotoReference))
        {
        	mGotoClass = AcademyActivity.class;
            mGotoButtonText = Translator.translate("goto_academy");
        }
        else if ("cities".equals(mGotoReference))
        {
        	// no go-to button for this reference
        }
        else if ("player_details".equals(mGotoReference))
        {
        	mGotoClass = PlayerDetailsActivity.class;
            mGotoButtonText = Translator.translate("goto_player_details");
        }
        else if ("settings".equals(mGotoReference))
        {
        	mGotoClass = SettingsActivity.class;
            mGotoButtonText = Translator.translate("goto_settings");
        }
        else if ("name".equals(mGotoReference))
        {
        	mGotoClass = CityHallActivity.class;
            mGotoButtonText = Translator.translate("goto_change_city_name");
        }
        else if ("login".equals(mGotoReference))
        {
        	mGotoClass = EditAliasActivity.class;
            mGotoButtonText = Translator.translate("Set Login");
        }
        else if ("map".equals(mGotoReference))
        {
        	mGotoClass = MapGLGame.class;
        	mGotoButtonText = Translator.translate("goto_map");
        }
        else if ("quests".equals(mGotoReference))
        {
        	mGotoClass = QuestsActivity.class;
            mGotoButtonText = Translator.translate("goto_quests");
        }
        else if ("market".equals(mGotoReference))
        {
        	mGotoClass = MarketActivity.class;
            mGotoButtonText = Translator.translate("goto_market");
        }
        else if ("mail".equals(mGotoReference))
        {
        	mGotoClass = MailReportsActivity.class;
            mGotoButtonText = Translator.translate("goto_mail");
        }
        else if ("research".equals(mGotoReference))
        {
        	// no go-to button for this reference
        }
        else if ("wheel".equals(mGotoReference))
        {
        	// no go-to button for this reference
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);            
        // When mStartingIntro is set, setup stops right after the base call, so no extras are read
        // and mAdapter stays unset.
        if (mStartingIntro)
        {
        	return;
        }
        
        showTutorialOkay = false;
        
        Bundle extras = getIntent().getExtras();  
        // A tutorial_string extra is the hand-off from QuestsActivity and carries only the text.
        // The quest is therefore treated as done with the login flag set, while name, keys, award
        // and type stay null.
        if (extras.containsKey("tutorial_string"))
        {
        	mDescription = extras.getString("tutorial_string");
        	mDone = true;
        	login = true;
        }
        else
        {
	        mDone = extras.getBoolean("isDone");
	        mName = extras.getString("name");
			mAward = extras.getIntArray("award");
	        mDescription = extras.getString("description");
	        mType = extras.getString("type");
	        // A quest of type login gets the same login handling as the tutorial text.
	        this.login = "login".equals(this.mType);
	        mKeys = extras.getStringArray("keys");
	        mObjective = extras.getString("objective");
	        // Unchecked cast of the serialized extra; it is null when the sender put no
	        // requirements in the intent.
	        mRequirements = (HashMap<String, Object>) extras.getSerializable("requirements");
	        mGotoReference = extras.getString("gotoReference");
	        interpretGotoReference(this.mGotoReference);
        }
		// The adapter is created on both paths, also stored as the base class's pmAdapter, and
		// filled once from the delegate's cached data list.
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
		mAdapter.updateData(delegate.getDatalist(), false);
    }
    
    /**
     * Builds the objective view: a title bar with the quest name, a divider, then a frame holding
     * the Aurora image at the left and, pinned to the bottom, a speech bubble. The bubble shows
     * the objective text. After it comes either the completion picture and text, or, for an
     * unfinished quest with progress data, a progress box and an optional go-to button.
     */
    private void doAuroraObjectiveLayout()
    {
    	mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,
                "quest_popup_bg"));
    	
        mTitleBar = new TitleBar(this, mName,
                PMTime.timeDelta);
        mContentView.addView(mTitleBar);
        
        //  Make div
        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(div);
        
        //  Layout div's relate on a bottom linear layout
        //  Content container layout
        FrameLayout contentContainer = new FrameLayout(this);
        // Weight 1 with fill height lets the frame take the space left below the title bar and
        // divider.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        
        //	Make aurora image
        
        ImageView auroraImgView = new ImageView(this);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lparams.setMargins(0, pad, 0, 0);
        auroraImgView.setLayoutParams(lparams);
        
        auroraImgView.setImageDrawable(ImageManager.getImageDrawable(this, 
                        "share_aurora"));
        
        contentContainer.addView(auroraImgView);
        
        //  Goes inside the content container
        //  Aurora speech layout
        
        LinearLayout speechLayout = new LinearLayout(this);
        speechLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams speechLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Bottom gravity keeps the bubble at the foot of the frame; because it is added after the
        // image, the frame draws it over the image where they overlap.
        speechLayoutParams.gravity = Gravity.BOTTOM;
        speechLayout.setLayoutParams(speechLayoutParams);
        
        //  Make aurora speech bubble top
        
        ImageView auroraSpeechBubbleTop = new ImageView(this);
        auroraSpeechBubbleTop.setBackgroundDrawable(ImageManager.getImageDrawable(this, 
                        "speech_top"));
        speechLayout.addView(auroraSpeechBubbleTop);
        
         // Make aurora speech bubble bottom
        
        LinearLayout auroraSpeechBubbleBottom = new LinearLayout(this);
        auroraSpeechBubbleBottom.setOrientation(LinearLayout.VERTICAL);
        auroraSpeechBubbleBottom.setBackgroundDrawable(ImageManager.getImageDrawable(this, 
                        "speech_bottom"));
        
        //  Aurora label
        TextView speech = new TextView(this);      
        speech.setText("Aurora:");
        speech.setTextColor(Color.BLACK);
        speech.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ValorFontSize.kSubHeader.size());
        //Padding
        speech.setPadding(pad, -pad, pad, pad);
        speech.setTypeface(ValorTypeface.getTrebuchetBold());
        auroraSpeechBubbleBottom.addView(speech);
        
        TextView objective = new TextView(this);
        objective.setText(mObjective);
        objective.setTextColor(Color.BLACK);
        objective.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ValorFontSize.kBodyText.size());
        //Padding
        objective.setPadding(pad, pad, pad, pad);
        objective.setTypeface(ValorTypeface.getTrebuchet());
        auroraSpeechBubbleBottom.addView(objective);
        
        // A completed objective shows the centred congratulation image and a fixed completion
        // message in place of any progress.
        if( mDone )
        {
        	ImageView img = new ImageView(this);
            img.setImageDrawable(ImageManager.getImageDrawable(this, "quests_congratulations_img"));
            img.setScaleType(ImageView.ScaleType.CENTER);
            //Fill out to parent, but we're going to use the img's source size as the height:
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //center the picture even if the textview isn't center aligned
            params.gravity = Gravity.CENTER;
            img.setLayoutParams(params);
            auroraSpeechBubbleBottom.addView(img);
            
            //Objective completed text view
            TextView doneText = new TextView(this);
            doneText.setTextColor(Color.BLACK);
            doneText.setPadding(pad, pad, pad, pad);
            doneText.setTypeface(ValorTypeface.getTrebuchet());
            doneText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ValorFontSize.kBodyText.size());
            doneText.setText(Translator.translate("quest_aurora_objective_completed"));
            
            auroraSpeechBubbleBottom.addView(doneText);
            
        }
        else
        {
        	// Without an is_progress key, nothing follows the objective text for an unfinished
        	// quest, not even the go-to button.
        	if( mRequirements.containsKey("is_progress") )
        	{
	        	//Progress bar
	        	final int denominator = (Integer)mRequirements.get("denominator");
	        	final int numerator = (Integer)mRequirements.get("numerator");
	        	
	        	//Container
	        	LinearLayout linearLayout = new LinearLayout(this);
	        	linearLayout.setOrientation(LinearLayout.VERTICAL);
	        	linearLayout.setBackgroundResource(R.drawable.reward_bg);
	        	LinearLayout.LayoutParams linearLayoutParms = new LinearLayout.LayoutParams(
	        					android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT
	        	);
	        	linearLayoutParms.setMargins(pad, pad, pad, 0 );
	        	linearLayout.setLayoutParams(linearLayoutParms);
	        	
	        	
	        	TextView rewardPopupText = new TextView(this);
	        	rewardPopupText.setTextColor(Color.BLACK);
	        	rewardPopupText.setPadding(pad, pad, pad, pad);
	        	rewardPopupText.setTypeface(ValorTypeface.getTrebuchet());
	        	rewardPopupText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
	        	        ValorFontSize.kBodyText.size());
	        	// The translated pattern receives the numerator first and the denominator second.
	        	rewardPopupText.setText( String.format(Translator.translate("quest_aurora_objective_progress"), numerator, denominator) );
	        	linearLayout.addView(rewardPopupText);
	        	
	        	
	        	ProgressBar mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
	        	// The bar maximum is the denominator and the progress is the numerator, so 3 of 10
	        	// fills 30 percent. setIndeterminate(false) makes it show that fraction rather
	        	// than a running animation.
	        	mProgress.setMax( denominator );
	        	mProgress.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
	        	mProgress.setProgress( numerator );
	        	mProgress.setPadding(0, pad, 0, 0);
	        	mProgress.setIndeterminate(false);
	        	
	        	linearLayout.addView(mProgress);
	        	
	        	
	        	auroraSpeechBubbleBottom.addView(linearLayout);
	        	
	        	
	        	
	        	// The button needs a known destination, and interpretGotoReference leaves the
	        	// class and label null for references without one.
	        	if( mGotoReference != null && mGotoButtonText != null && mGotoClass != null )
	        	{
		        	Button mGoToButton = new Button(this);
		            // onClick recognises this button by the GO_TO_LINK tag.
		            mGoToButton.setTag("GO_TO_LINK");
		            mGoToButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this,
		                    "long_brown_btn"));
		            mGoToButton.setText(mGotoButtonText);
		            mGoToButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
		                    ValorFontSize.kSubHeader.size());
		            mGoToButton.setTypeface(ValorTypeface.getTrajan());
		            LinearLayout.LayoutParams mGoToButtonParams = new LinearLayout.LayoutParams(
		                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            mGoToButtonParams.setMargins(0, pad, 0, pad);
		            mGoToButton.setLayoutParams(mGoToButtonParams);
		            mGoToButton.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255,
		                    255, 255));
		            mGoToButton.setOnClickListener(this);
		            
		            
		            auroraSpeechBubbleBottom.addView(mGoToButton);
	        	}
        	}
        }

        // The bubble body is handed to the base class through guildChatSpacerViewGroup, in both
        // layouts, before it is attached to the speech layout.
        guildChatSpacerViewGroup = auroraSpeechBubbleBottom;
        speechLayout.addView(auroraSpeechBubbleBottom);
        
        contentContainer.addView(speechLayout);
        
        // Add to content
        mContentView.addView(contentContainer);
    }
    
    /**
     * Builds the standard quest view with the same frame, image and bubble as the objective view.
     * The title becomes the translated Congratulations once the quest is done. The bubble shows
     * the description, the rewards when keys exist, and the collect button.
     */
    private void doNormalQuestLayout()
    {
    	mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this,
                "quest_popup_bg"));

        mTitleBar = new TitleBar(this, (mDone ? Translator.translate("Congratulations") : mName),
                PMTime.timeDelta);
        mContentView.addView(mTitleBar);
        
        //  Make div
        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(div);
        
        //  Layout div's relate on a bottom linear layout
        //  Content container layout
        FrameLayout contentContainer = new FrameLayout(this);
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        
        //	Make aurora image
        
        ImageView auroraImgView = new ImageView(this);
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lparams.setMargins(0, pad, 0, 0);
        auroraImgView.setLayoutParams(lparams);
        
        auroraImgView.setImageDrawable(ImageManager.getImageDrawable(this, 
                        "share_aurora"));
        
        contentContainer.addView(auroraImgView);
        
        //  Goes inside the content container
        //  Aurora speech layout
        
        LinearLayout speechLayout = new LinearLayout(this);
        speechLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams speechLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        speechLayoutParams.gravity = Gravity.BOTTOM;
        speechLayout.setLayoutParams(speechLayoutParams);
        
        //  Make aurora speech bubble top
        
        ImageView auroraSpeechBubbleTop = new ImageView(this);
        auroraSpeechBubbleTop.setBackgroundDrawable(ImageManager.getImageDrawable(this, 
                        "speech_top"));
        auroraSpeechBubbleTop.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        speechLayout.addView(auroraSpeechBubbleTop);
        
         // Make aurora speech bubble bottom
        
        LinearLayout auroraSpeechBubbleBottom = new LinearLayout(this);
        auroraSpeechBubbleBottom.setOrientation(LinearLayout.VERTICAL);
        auroraSpeechBubbleBottom.setBackgroundDrawable(ImageManager.getImageDrawable(this, 
                        "speech_bottom"));
        
        //  Aurora label
        TextView speech = new TextView(this);      
        speech.setText("Aurora:");
        speech.setTextColor(Color.BLACK);
        speech.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ValorFontSize.kSubHeader.size());
        //Padding
        speech.setPadding(pad, -pad, pad, pad);
        speech.setTypeface(ValorTypeface.getTrebuchetBold());
        auroraSpeechBubbleBottom.addView(speech);
        
        //  Speech text 
        
        TextView description = new TextView(this);
        description.setText(mDescription);
        description.setTextColor(Color.BLACK);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ValorFontSize.kBodyText.size());
        //Padding
        description.setPadding(pad, pad, pad, pad);
        description.setTypeface(ValorTypeface.getTrebuchet());
        auroraSpeechBubbleBottom.addView(description);
        
        //	Include the reward layout
        if( mKeys != null )
        {
        	// RewardLayout pairs each key with the same index in mAward.
        	auroraSpeechBubbleBottom.addView(new RewardLayout(this, mKeys, mAward));
        }
        
        //  Collect Reward button
        
        Button collectReward = new Button(this);
        // Tagged so onClick can tell it apart from the go-to button.
        collectReward.setTag(COLLECT_BUTTON);
        collectReward.setPadding(0, pad, 0, pad);
        
        // The login case wins over the done state: the tutorial path is both done and login, and
        // it gets the brown Set Login button.
        if( login )
        {
        	collectReward.setText(Translator.translate("Set Login"));
        	collectReward.setBackgroundDrawable(ImageManager.getButtonDrawable(
                    this, "long_brown_btn"));
        	collectReward.setOnClickListener(this);
        }
        else
        {
	        if (mDone)
	        {
	        	collectReward.setText(Translator.translate("Collect Reward"));
	            collectReward.setBackgroundDrawable(
	                    ImageManager.getButtonDrawable(
	                            this, "popup_green_btn"));
	            collectReward.setOnClickListener(this);
	        }
	        else
	        {
	        	// An unfinished quest still adds the button, but GONE hides it and takes it out of
	        	// the layout, and it has no click listener.
	        	collectReward.setVisibility(View.GONE);
	        }
        }
        
        collectReward.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize
                .kSubHeader.size());
        collectReward.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
        collectReward.setTypeface(ValorTypeface.getTrajan());
        auroraSpeechBubbleBottom.addView(collectReward);
       
        guildChatSpacerViewGroup = auroraSpeechBubbleBottom;
        speechLayout.addView(auroraSpeechBubbleBottom);
        
        contentContainer.addView(speechLayout);
        
        // Add to content
        mContentView.addView(contentContainer);
    }

    /**
     * Chooses the layout by the quest type that onCreate read from the extras. The tutorial path
     * has no type and so always gets the normal view. setLayout runs only after the content views
     * are added.
     */
    @Override
    protected void doLayout()
    {
        
        super.doLayout();
        
        if( "aurora_objective".equals(mType) )
        {
        	doAuroraObjectiveLayout();
        }
        else
        {
        	doNormalQuestLayout();
        }
        
        setLayout();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        
        if (v == null)
        {
            return;
        }

        Object t = v.getTag();

        // Go-to clicks are checked before the login and collect cases.
        if ("GO_TO_LINK".equals(t))
        {
        	// Mail is not opened with an Intent. A request to r/get_mail is launched instead, with
        	// the mail screen class and a menu_selection of 1 in its options.
        	if (MailReportsActivity.class.equals(mGotoClass))
			{
        		HashMap<String, Object> options = new HashMap<String, Object>();
        		options.put("new_intent", MailReportsActivity.class);
        		options.put("menu_selection", 1);
        	    Connection connection = new Connection(this, "base_server", "r/get_mail", options);
        	    ConnectionManager.getConnectionManager().addConnectionAndLaunch(
        	            ConnectionManager.IMMEDIATE_PRIORITY, connection);

			}
			else
			{
				startActivity(new Intent(this, mGotoClass));
			}
        }
        else if( login )
        {
        	// The login test comes before the tag test, so the Set Login button, whose tag is
        	// COLLECT_BUTTON, lands here. onActivityResult checks only the result code, not
        	// request code 1.
        	startActivityForResult(new Intent(this, EditAliasActivity.class), 1);
        }
        else if (COLLECT_BUTTON.equals(t))
        {
        	//Check to see if we'll overflow the warehouse
        	
        	//construct the required resources
        	int[] displayItem = new int[3];
            // Slots 0, 1 and 2 take the amounts for keys r_w, r_c and r_i. Other keys are ignored,
            // a missing key leaves 0, and a repeated key keeps its last amount. For keys {r_w, x,
            // r_i} with awards {100, 5, 40}, the array becomes {100, 0, 40}.
            displayItem[0] = 0;
            displayItem[1] = 0;
            displayItem[2] = 0;
            
            // mKeys must be non-null here, and the loop reads mAward with the same index.
            for (int i = 0; i < mKeys.length; i++)
            {
            	String key = mKeys[i];
            	if (key.equals("r_w"))
            	{
            		displayItem[0] = mAward[i];
            	}
            	else if (key.equals("r_c"))
            	{
            		displayItem[1] = mAward[i];
            	}
            	else if (key.equals("r_i"))
            	{
            		displayItem[2] = mAward[i];
            	}
            }
            
            // On a predicted overflow the collect is put off: dialog 2 warns the player, and this
            // handler returns. dialogReceiver sends the collect once the dialog closes without
            // being cancelled.
            if (delegate.getCityModel().willOverflowWarehouse(displayItem))
            {
            	Bundle b = new Bundle();
            	b.putString("title", Translator.translate("gen_warning"));
            	b.putString("body", Translator.translate("prompt_quest_resources"));
            	b.putString("button", Translator.translate("ok"));
            	b.putString("image", "happy");
            	showDialog(2, b);
            	return;
            }
        	
            callCollectQuest();
        }
    }
        
    /**
     * Runs when a dialog closes; a cancelled dialog does nothing. The warehouse warning is
     * recognised by comparing its body with a fresh translation of prompt_quest_resources, so both
     * places must use that same key. A match sets dialogSkipFixer and sends the collect anyway.
     */
    @Override
    public void dialogReceiver(Bundle b)
    {
    	super.dialogReceiver(b);
    	if( mDialogCancelled )
			return;
		if (b.getString("body").equals(Translator.translate("prompt_quest_resources")))
		{
			dialogSkipFixer = true;
			callCollectQuest();
		}
		return;
    	
    }
    
    /**
     * Sends the collect request for this quest type at immediate priority. The connection is built
     * with mAdapter rather than the activity, and close_on_success is 1 in its options.
     */
    protected void callCollectQuest()
    {
    	HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("quest_type", mType);
        options.put("close_on_success", 1);
        Connection connection = new Connection(mAdapter, "base_server",
                "api/quest_collect", options);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(
                ConnectionManager.IMMEDIATE_PRIORITY, connection);
    }
    
    /**
     * Only the result code is checked. On RESULT_OK a login quest calls finish, so a successful
     * return from the alias editor ends this screen; other codes and non-login quests leave it
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (resultCode)
        {
	        case (Activity.RESULT_OK):
	        {
	        	if( this.login )
	        	{
	        		finish();
	        	}
	        }
        }
    }
}
