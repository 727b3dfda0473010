/*
 * Builds the detail screen for one store item and sends the buy, subscribe and cancel requests for
 * it. onCreate reads the item key and colour mode from the intent, doLayout looks the key up in
 * the delegate's data list and builds cells from the entry it finds, and onClick turns taps on
 * tagged buttons into server connections whose replies go to mAdapter. cost, max,
 * purchaseResources, quantityCell and subscriptionButton are set in doLayout and then read by
 * onClick and the quantity text listener. A cancel sets canceled, which the next layout reads.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class StoreDetailActivity extends PMActivity
{
    /**
     * Receives the replies of every connection this screen launches; it is also stored in
     * pmAdapter.
     */
    Adapter mAdapter;

    // Set in oncreate
    String key;
    /**
     * True unless the intent carries a light_mode extra; it picks the default background over the
     * paper one.
     */
    boolean darkMode;
    int textColor;
    
    // set in doLayout
    Button subscriptionButton;
    /**
     * Created only for consumable entries whose warehouse has room; it stays null otherwise, and
     * onClick checks for that before the quantity branch.
     */
    QuantitySelectorCellView quantityCell;
    /**
     * Gold price of one unit, parsed from the entry's cost; the button text multiplies it by
     * purchaseResources.
     */
    int cost;
    /**
     * Set by a cancel tap; while true, doLayout shows the subscription as inactive even if its
     * type is still listed as active.
     */
    boolean canceled = false;
    boolean isConsumable = false;
    boolean isSpeedUp = false;
    /**
     * Quantity sent as amount on purchase; starts at 1 and becomes 0 when max works out to 0.
     */
    int purchaseResources = 1;
    /**
     * Upper bound for the quantity selector: free warehouse room in thousands, capped by how many
     * units the owned gold pays for.
     */
    int max = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // While the intro is starting, setup stops here, so the key, colours and adapter stay
        // unset.
        if (mStartingIntro) return;
        
        // The key picks the entry doLayout shows and is sent as sub_id or item_key by onClick.
        key = getIntent().getExtras().getString("store_item_id");
        // Only the presence of light_mode matters, never its value; it gives black text instead of
        // white.
        darkMode = !getIntent().getExtras().containsKey("light_mode");
        textColor = getIntent().getExtras().containsKey("light_mode") ? Color.BLACK : Color.WHITE;
        
        // Keeps the soft keyboard hidden on entry, even though the quantity cell holds an edit
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mAdapter = new Adapter(this);
        // Also stored in pmAdapter, so code in PMActivity that uses pmAdapter reaches this same
        // adapter.
        pmAdapter = mAdapter;
        // Seeds the adapter with the data list the delegate already holds.
        mAdapter.updateData(delegate.getDatalist(), false);
    }
    
    @Override
    public void refreshAction(HashMap<String, Object> params)
    {
        // A null map is replaced so the spin flag can always be added.
        if (params == null) params = new HashMap<String, Object>();
        
        // Added before super.refreshAction, so the base class receives the same map with spin set.
        params.put("spin", "1");
        
        super.refreshAction(params);
        
        // Requests the store subscriptions at background priority; the reply goes to mAdapter.
        Connection conn = new Connection(mAdapter, "base_server", "village/store_subscriptions", params);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doLayout()
    {
        super.doLayout();
        
        mContentView.setBackgroundDrawable(darkMode ? getDefaultBackgroundDrawable() : ImageManager.getImageDrawable(this, "full_paper_bg"));
        
        String titleString = "Store Item";
        mTitleBar = new TitleBar(this, titleString, PMTime.timeDelta);
        mContentView.addView(mTitleBar);
        
        ImageView v = new ImageView(this);
        v.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(v);
        
        // Shows the gold the user owns, in the text colour chosen for the current mode.
        GoldHeaderCell goldCell = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), textColor);
        mContentView.addView(goldCell);
        
        v = new ImageView(this);
        v.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(v);
        
        // subEntry ends up as the value from the first of five lookups that finds the key:
        // subscriptions, buy_resources, speed_up, premium_items, then the top level of the data
        // list.
        HashMap<String, Object> subEntry = null;
        
        //This checks first to see if it is a subscription
        HashMap<String, Object> dl = (HashMap<String, Object>)delegate.getDatalist().get("subscriptions");
        if (dl != null)
            subEntry = (HashMap<String, Object>)dl.get(key);
        
        //if not a sub it should be a consumable
        if (subEntry == null)
        {
            // Set before this lookup and never reset, so an entry found in any later section also
            // takes the consumable path below; isSpeedUp likewise stays true for premium and
            // top-level entries.
            isConsumable = true;
            dl = (HashMap<String, Object>)delegate.getDatalist().get("buy_resources");
            if (dl != null)
                subEntry = (HashMap<String, Object>)dl.get(key);           
        }

        //if not a sub or a consumable it should be in speed Up
        if (subEntry == null)
        {
            isSpeedUp = true;
            // speed_up is a list of maps; each map is checked for the key, and the scan stops
            // after the first map that holds it.
            ArrayList<HashMap<String,Object>> speedUpArr = (ArrayList<HashMap<String,Object>>)delegate.getDatalist().get("speed_up");
            if (speedUpArr != null)
            {
                for (HashMap<String,Object> mapItem : speedUpArr)
                {
                    Set<String> keyset = mapItem.keySet();
                    for (String s : keyset)
                        if (s.equals(key))
                            subEntry = (HashMap<String,Object>)mapItem.get(key);
                    if (subEntry != null)
                        break;
                }
            }
        }
        
        if (subEntry == null)  //then check if premium sales
        {
            dl = (HashMap<String, Object>)delegate.getDatalist().get("premium_items");
            if (dl != null)
                if(dl.containsKey(key))
                    subEntry = (HashMap<String, Object>)dl.get(key);                         
        }
       
        if (subEntry == null)  // then check if it is a parent item
        {            
            // Last fallback: the key names an entry directly at the top level of the data list.
            if (delegate.getDatalist().containsKey(key))
                subEntry = (HashMap<String,Object>)delegate.getDatalist().get(key);
        }
        
        // Types of the user's running subscriptions; an entry counts as active when its type
        // appears here.
        ArrayList<String> arr = (ArrayList<String>)delegate.getDatalist().get("active_subscriptions");
        if (subEntry != null)
        {
            String name = subEntry.get("name").toString();
            String displayName;
            // An entry with resource_amt shows it before the name, e.g. resource_amt 5000 and name
            // Wood give "5000 Wood".
            if (!subEntry.containsKey("resource_amt"))
            {
                displayName = name;
            }
            else 
            {
                displayName = subEntry.get("resource_amt").toString() + " " + name;
            }
            
            Object obj = subEntry.get("type");
            boolean active = false;
            // A cancel tapped on this screen forces active to false regardless of the list.
            if (obj != null && arr != null)
                active = arr.contains(obj.toString()) && !canceled;
            
            Object s = subEntry.get("free_trial");
            boolean free_trial = false;
            
            // Parsed as an integer; any positive value marks a free trial, which changes the row
            // background and the button text.
            if (subEntry.containsKey("free_trial"))
                free_trial = Integer.parseInt(s.toString()) > 0;
                
            // cost must be present and numeric; it feeds the button text and the max calculation.
            cost = Integer.parseInt(subEntry.get("cost").toString());

            // Image names are lowercased and cut at the first dot, e.g. "Gold_Pack.png" becomes
            // "gold_pack".
            String image = subEntry.get("image").toString().toLowerCase();
            if (image.contains("."))
            {
                String[] split = image.split("\\.");
                image = split[0];
            }
            String itemKey = key.toString();
            
            // The cell gets a Cancel button only for an active entry that has can_cancel; a null
            // actionTag leaves the cell without a button.
            String canCancel = null;
            Object canCancelObj = subEntry.get("can_cancel");
            if (canCancelObj != null && active)
                canCancel = "cancel";
            
            int num_owned = 0;
            // When present, num_owned must be an Integer; only the speed-up subtitle shows it.
            if (subEntry.containsKey("num_owned"))
                num_owned = (Integer)subEntry.get("num_owned");
            
            // Subtitle choice, in this order: owned count for speed-ups, description for
            // consumables, time left until expire_time for active subscriptions, otherwise the
            // entry's tag.
            String tag = isSpeedUp ? String.format("%d Owned",num_owned) : isConsumable ? subEntry.get("descr").toString() : active ? PMTime.timeLeft((PMTime.dateFromServer(subEntry.get("expire_time").toString()))) : subEntry.get("tag").toString();
            // Active entries get the subscription colour and all others white, whichever mode is
            // on.
            int subtitleColor = active ? getResources().getColor(R.color.subscriptionOnColor) : Color.WHITE;
            
            // Passed as not tappable, zero owned and no arrow, so the row always shows the price
            // with a coin icon.
            StoreItemCell cell = new StoreItemCell(this, displayName, cost, ImageManager.getImageDrawable(this, image), active, itemKey, canCancel, false, tag, subtitleColor, 0, free_trial, false);
            mCellLayout.addView(cell);
            
            // Base padding of 4 scaled by the device ratio, reused by the cells below.
            int horiz = (int)(4 * CompatibilityTester.compatibilityRatio);
            
            if (isSpeedUp)
            {
                TextCell descr = new TextCell(this);
                descr.setTextColor(textColor);
                descr.setLeftText(subEntry.get("descr").toString());
                mCellLayout.addView(descr);
            }
            
            boolean warehouse_full = false;
                        
            //Buy Resources Parts
            if (isConsumable)
            {
                Object resource = subEntry.get("resource_key");
                // Index 0 holds the amount matched by r_w, 1 by r_c and 2 by r_i; r_all uses the
                // smallest of the three.
                int[] resources = (int[])delegate.getCityModel().getProperty("mResources");
                int resourceStore = 0;
                boolean include = false;
                if ("r_all".equals(resource)){
                    include = true;
                    resourceStore =
                            Math.min(Math.min(
                                    resources[1],
                                    resources[2]),
                                    resources[0]);
                } else if ("r_c".equals(resource)) {
                    include = true;
                    resourceStore = resources[1];
                } else if ("r_i".equals(resource)) {
                    include = true;
                    resourceStore = resources[2];
                } else if ("r_w".equals(resource)) {
                    include = true;
                    resourceStore = resources[0];
                }
                
                // Other resource keys skip the warehouse check and are bounded by gold alone.
                if (include) 
                {
                    // Free room in thousands, rounded up: capacity 10000 with 8500 stored gives
                    // 1500 / 1000 = 1.5, so max is 2. A stored amount at or above capacity gives 0
                    // or less and marks the warehouse full.
                    max = (int)Math.ceil(((Integer)(delegate.getCityModel().getProperty("mWarehouseCapacity")) - resourceStore) / (1000.0f));
                    if (max <= 0)
                    {
                        warehouse_full = true;
                    }
                    // Then capped by affordable units: 50 gold at cost 20 allows 2, since integer
                    // division rounds down. A cost of 0 throws ArithmeticException here.
                    max = Math.min(max, delegate.getUser_2().getGoldOwned() / cost);
                }
                else
                    max = delegate.getUser_2().getGoldOwned() / cost;
                
                // When nothing can be bought, the starting quantity drops to 0 so the button and
                // selector start at 0; otherwise it keeps its previous value.
                if (max == 0)
                    purchaseResources = max;
                
                // A full warehouse gets no quantity cell, so quantityCell stays null and the
                // button below shows the full state.
                if (!warehouse_full)
                {
                    quantityCell = new QuantitySelectorCellView(this);
                    quantityCell.setLeftTextColor(textColor);
                    // The text is set before the listener is attached, because afterTextChanged
                    // writes to subscriptionButton, which is only created further down.
                    quantityCell.editText.setText(Integer.toString(purchaseResources));
                    updateQuantityCell();
                    quantityCell.editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    ValorEditText.installBehaviorFor(quantityCell.editText);
                    
                    quantityCell.editText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {                            
                            String str = s.toString();
                            // An empty field is skipped so clearing the text does not reach
                            // parseInt; purchaseResources keeps its last value.
                            if (str.length() != 0)
                            {
                                purchaseResources = Integer.parseInt(str.toString());
                                // E.g. 3 units at cost 20 give "Buy For 60 Gold".
                                String btnText = String.format("Buy For %d Gold",purchaseResources * cost);
                                subscriptionButton.setText(btnText);
                            }
                        }
    
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }
    
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count)
                        {
                        }
    
                    });
                    mCellLayout.addView(quantityCell);
                }
            }
            
            
            subscriptionButton = new Button(this);
            FrameCellView buttonCell = new FrameCellView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            subscriptionButton.setLayoutParams(params);
            
            // The full-warehouse button gets no click listener and no tag, so tapping it sends
            // nothing.
            if (warehouse_full)
            {
                subscriptionButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
                
                subscriptionButton.setText("Warehouse is Full");

                subscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
                subscriptionButton.setTypeface(ValorTypeface.getTrebuchet());
                subscriptionButton.setTextColor(Color.WHITE);
                
                buttonCell.setPadding(horiz, horiz * 2, horiz, horiz * 2);
                buttonCell.addView(subscriptionButton);
            }
            else
            {
                // Active subscriptions are extended rather than bought; a free trial replaces the
                // text with "Accept " plus the display name.
                String buttonTag = (active) ? "Extend" : "Buy";
                String str = buttonTag + String.format(" For %d Gold", cost);
                if (free_trial)
                    str = String.format("Accept %s", displayName);
                
                int vert = (int)(4 * CompatibilityTester.compatibilityRatio);
                buttonCell.setPadding(0, vert, 0, vert / 2);
                subscriptionButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
                subscriptionButton.setText(str);
                subscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
                subscriptionButton.setTypeface(ValorTypeface.getTrajan());
                subscriptionButton.setOnClickListener(this);
                // The tag chooses the request in onClick: purchase goes to buy_consumable with a
                // quantity, subscribe to buy_subscription.
                if (isConsumable)
                    subscriptionButton.setTag("purchase");
                else
                    subscriptionButton.setTag("subscribe");    
                subscriptionButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
                buttonCell.addView(subscriptionButton);
                
                // At tutorial step 6 on item "1", an arrow points at the button; requestAction
                // completes that step when the subscribe reply arrives.
                if (("1".equals(key)) && !Tutorial.isComplete() && Tutorial.getCurrentStep() == 6)
                {
                    TutorialArrow arrowView = new TutorialArrow(this);
                    arrowView.rotateArrow(270);

                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    arrowView.setLayoutParams(frameParams);
                    
                    buttonCell.addView(arrowView);
                    
                    arrowView.prepAnimation();
                    // Set only while the tutorial arrow is shown and cleared on every other layout
                    // that reaches this branch.
                    dontShowMenuPrompt = true;
                }
                else
                    dontShowMenuPrompt = false;
            }
            
            mCellLayout.addView(buttonCell);
            
            LayoutParams matchWrap = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            
            LinearCellView textCell = new LinearCellView(this);
            TextView tv = new TextView(this);
            // Non-consumables get their description in its own cell first; a fresh cell and
            // TextView are then made so the footer below goes into a separate view.
            if (!isConsumable)
            {
                tv.setText(subEntry.get("descr").toString());
                tv.setTypeface(ValorTypeface.getTrebuchet());
                tv.setTextColor(textColor);
                tv.setPadding(horiz, horiz * 2, horiz, horiz * 2);
                tv.setLayoutParams(matchWrap);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (12 * CompatibilityTester.compatibilityRatio));            
                textCell.addView(tv);
                mCellLayout.addView(textCell);
                textCell = new LinearCellView(this);
                tv = new TextView(this);
            }
                
            tv.setText("(Items purchased can only be used in current world)");
            tv.setTypeface(ValorTypeface.getTrebuchet());
            tv.setTextColor(textColor);
            tv.setPadding(horiz, horiz * 2, horiz, horiz * 2);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(matchWrap);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (11 * CompatibilityTester.compatibilityRatio));            
            textCell.addView(tv);
            textCell.shouldDrawBot = false;
            mCellLayout.addView(textCell);
            
            // Only the first screenshot name is used, lowercased and cut at the dot like the icon;
            // a missing drawable adds no cell.
            ArrayList<String> ssList = (ArrayList<String>)subEntry.get("ss");
            if (ssList != null && ssList.size() > 0)
            {
                String sImg = ssList.get(0).toLowerCase();

                if (sImg.contains("."))
                {
                    String[] split = sImg.split("\\.");
                    sImg = split[0];
                }

                Drawable d = ImageManager.getImageDrawable(this, sImg);            
                if (d != null)
                {
                    RelativeCellView relView = new RelativeCellView(this);
                    relView.shouldDrawBot = false;
                    relView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    relView.setPadding(horiz, horiz * 2, horiz, horiz * 2);
                    
                    ImageView iv = new ImageView(this);
                    iv.setImageDrawable(d);
                    iv.setScaleType(ScaleType.CENTER_INSIDE);                        
                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    iv.setLayoutParams(relParams);
                    
                    relView.addView(iv);
        
                    mCellLayout.addView(relView);
                }
            }
        
        }

        // Runs even when no entry matched, in which case no item cells were added.
        setLayout();
        
       
    }

    @Override
    public void requestAction(HashMap<String, Object> result)
    {
        // Replies are only inspected while the tutorial is unfinished.
        if (result != null && !Tutorial.isComplete())
        {
            // For item "1", a reply with neither error key whose body holds SUBSCRIBING, the key
            // onClick's subscribe request sends, completes tutorial step 6.
            if (("1".equals(key)) && result.get("error") == null && result.get("Error") == null)
            {
                HashMap<String, Object> body = (HashMap<String, Object>)result.get("body");
                if (body != null)
                {
                    if (body.containsKey("SUBSCRIBING"))
                        Tutorial.stepComplete(6);
                }
            }
        }
        // The base class handles every reply, after the tutorial check.
        super.requestAction(result);
    }

    /**
     * Minus is disabled at 1 or below and plus at max or above; with max 2 and quantity 2 only
     * minus stays enabled.
     */
    private void updateQuantityCell()
    {
        quantityCell.setMinusEnabled(purchaseResources > 1);
        quantityCell.setPlusEnabled(purchaseResources < max);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        
        if (v == null) return;
        
        Object t = v.getTag();
        // Tags set on buttons pick the action; untagged or unknown ones fall through to the
        // quantity branch.
        if ("get_more_gold".equals(t))
        {
            goToGoldPage();
        }
        else if ("subscribe".equals(t))
        {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("sub_id", key);
            args.put("SUBSCRIBING", 1);

            // Store requests use immediate priority, unlike the background refresh.
            Connection conn = new Connection(mAdapter, "base_server", "api/buy_subscription", args);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
        }
        else if ("purchase".equals(t))
        {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("item_key", key);
            args.put("amount", purchaseResources);
            // Buying the amulet adds close_on_success to the request.
            if ("amulet".equals(key))
            	args.put("close_on_success", 1);

            Connection conn = new Connection(mAdapter, "base_server", "api/buy_consumable", args);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
        }
        else if ("cancel".equals(t))
        {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("sub_id", key);

            Connection conn = new Connection(mAdapter, "base_server", "api/cancel_subscription", args);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
            // Set right after launching, before any reply arrives, so the next layout already
            // shows the subscription as inactive.
            canceled = true;
        } else {
            // Any other non-null tag is handled as a quantity button, but only when the quantity
            // cell exists.
            if (quantityCell != null && quantityCell.editText != null && t != null)
            {
                // Decrement stops at 1 and increment at max; the max tag jumps straight to max,
                // which is 0 when nothing is affordable.
                if ("decrement".equals(t) && (purchaseResources > 1))
                    purchaseResources--;
                else if ("increment".equals(t) && (purchaseResources < max))
                    purchaseResources++;
                else if ("max".equals(t))
                    purchaseResources = max;
                // Setting the text also fires afterTextChanged, which reparses the same number and
                // sets the same button text.
                quantityCell.editText.setText(Integer.toString(purchaseResources));
                updateQuantityCell();
                String btnText = String.format("Buy For %d Gold",purchaseResources * cost);
                subscriptionButton.setText(btnText);
            }
         }
      }
   }
