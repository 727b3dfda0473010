/*
 * Builds the store screen from the delegate's data list: a title bar, a gold header between
 * dividers, then cells for listed offers, speed-ups and two reveal items. onCreate creates an
 * Adapter and registers it as pmAdapter. onResume pushes the cached data list into it, and
 * refreshAction asks the server for store_subscriptions in the background with that adapter as
 * receiver. doLayout reads the data list directly and adds cells to mCellLayout before calling
 * setLayout. Tapping a store item opens StoreDetailActivity with the item's ID, and at tutorial
 * step 6 the offer with key "1" is wrapped with an arrow and scrolled into view.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreActivity extends PMActivity {
  
  /**
   * Stays null when onCreate returns early for the intro, which is why onResume makes the same
   * check before using it.
   */
  Adapter     mAdapter;
  
  protected void onCreate(Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);
    if (mStartingIntro) { return; }
    
    mAdapter = new Adapter(this);
    pmAdapter = mAdapter;
  }
  
  protected void onResume() {
    super.onResume();
    if (mStartingIntro) { return; }
    HashMap<String, Object> dataList = delegate.getDatalist();
    // Passes the delegate's current data list with the flag false on every resume.
    mAdapter.updateData(dataList, false);
  }
  
  public void refreshAction(HashMap<String, Object> dict) {
    // A null argument is replaced so "spin" can always be added; a non-null map from the caller is
    // modified in place.
    if (dict == null) {
      dict = new HashMap<String, Object>();
    }
    // Added before the base refresh, so that call also sees the flag.
    dict.put("spin", "1");
    
    super.refreshAction(dict);
    
    // only update our store_subscriptions data
    Connection connection = new Connection(mAdapter, "base_server", "village/store_subscriptions", dict);
    ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
  }
  
  // check our datalist and fill out the gui accordingly
  protected void doLayout() {
    // Called to rebuild the screen from the data list; every view below is created fresh and added
    // in display order.
    super.doLayout();
    
    mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
    
    String title = Translator.translate("Store");
    mTitleBar = new TitleBar(this, title, PMTime.timeDelta, canGoBack, true);
    mContentView.addView(mTitleBar);
    
    ImageView divider = new ImageView(this);
    divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
    mContentView.addView(divider);
    // Gold owned is read from the user object at layout time and shown in white.
    mContentView.addView(new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), 0xffffffff));
    divider = new ImageView(this);
    divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
    mContentView.addView(divider);
    
    StoreItemCell      cell;

    // Get our order
    ArrayList<String> order = new ArrayList<String>();
    // The display order is built only when "store_order" exists. Resource keys come first, then
    // keys from the top-level "subscriptions_order". For example, buy_resources ["clay_1000","5"]
    // and subscriptions_order ["1"] give ["clay_1000","5","1"].
    HashMap<String, Object> storeOrder = (HashMap<String, Object>) delegate.getDatalist().get("store_order");
    if (storeOrder != null) {
      ArrayList<Object> resourceOrder = (ArrayList<Object>) storeOrder.get("buy_resources");
      if (resourceOrder != null) { 
        for (Object object : resourceOrder) {
          order.add(object.toString());
        }
      }
      ArrayList<Object> subscriptionOrder = (ArrayList<Object>) delegate.getDatalist().get("subscriptions_order");
      if (subscriptionOrder != null) {
        for (Object object : subscriptionOrder) {
          order.add(object.toString());
        }
      }
    }
    
    // get our offers
    HashMap<String, Object> offers = new HashMap<String, Object>();
    // Both offer maps are merged into one lookup, and a subscription with the same key as a
    // resource offer replaces it.
    HashMap<String, Object> resourceOffers = (HashMap<String, Object>) delegate.getDatalist().get("buy_resources");
    if (resourceOffers != null) { offers.putAll(resourceOffers); }
    HashMap<String, Object> validOffers = (HashMap<String, Object>) delegate.getDatalist().get("subscriptions");
    if (validOffers != null) { offers.putAll(validOffers); }    
    
    // grab our active subscriptions
    ArrayList<String> activeSubscriptions = (ArrayList<String>) delegate.getDatalist().get("active_subscriptions");        
    
    // which ones are subscription items?
    ArrayList<String> subscriptionIDs = new ArrayList<String>();
    // Only keys in this list are rendered from the ordered offers; in the example above, "5" would
    // be skipped.
    subscriptionIDs.add("1");
    subscriptionIDs.add("2");
    subscriptionIDs.add("3");
    subscriptionIDs.add("4");
    subscriptionIDs.add("6");
    subscriptionIDs.add("9");
    subscriptionIDs.add("clay_1000");
    subscriptionIDs.add("iron_1000");
    subscriptionIDs.add("wood_1000");
    subscriptionIDs.add("all_1000");
    
    if (!offers.isEmpty()) {
      
      // Offers appear only if their key is in order, and in that order, so an offer missing from
      // the order lists is never shown.
      for (String key : order) { 
        
        // lets filter out PREMIUM items.
        if (!subscriptionIDs.contains(key.toString())) {
          continue;
        }
        
        // Each listed key is expected to have an entry in offers.
        HashMap<String, Object> offer = (HashMap<String, Object>) offers.get(key.toString());
        // Resource names are lowercase with no extension, e.g. "Wood_1000.PNG" becomes
        // "wood_1000".
        String imageName = offer.get("image").toString().toLowerCase();
        if (imageName.contains(".")) { 
          imageName = imageName.split("\\.")[0];
        }
        
        // subscriptions are an active state.  If we have an active subscription, lets show some stuff.
        boolean            active = false;
        String             type  = null;
        if (offer.get("type") != null) { type = offer.get("type").toString(); }
        // An offer is active when its type string appears in active_subscriptions; a missing type
        // or list leaves it inactive.
        if (type != null && activeSubscriptions != null && activeSubscriptions.contains(type)) { active = true; }
        
        boolean            hasFreeTrial = false;
        // free_trial is parsed as an int, so "0" gives no trial and "7" gives one; a non-numeric
        // value throws NumberFormatException.
        if (offer.containsKey("free_trial") && (Integer.parseInt(offer.get("free_trial").toString()) > 0)) { hasFreeTrial = true; }
        
        // this is how we distinguish between a gold package and a resource package
        boolean isPackage = resourceOffers != null && resourceOffers.containsKey(key);
        
        String itemName = offer.get("name").toString();
        
        // build some secondary text
        String secondaryText = "";
        // A resource amount is prefixed to the name, e.g. amount "1000" and name "Wood" become
        // "1000 Wood".
        if (offer.containsKey("resource_amt")) { itemName = offer.get("resource_amt").toString() + " " + itemName; }
        // The first match wins: a package description, then time left for an active offer, then
        // build-queue days, then the tag; if none matches, the text stays empty.
        if (isPackage && offer.containsKey("descr")) {
          // show descr instead of making names like "$0.99 Package"
          secondaryText = offer.get("descr").toString();

        } else if (active && offer.containsKey("expire_time")) { 
          secondaryText = PMTime.timeLeft(PMTime.dateFromServer(offer.get("expire_time").toString()));
        
        } else if (offer.containsKey("type") && offer.get("type").toString().equals("build_queue")) { 
          // For example, days "7" gives "Effective for 7 days".
          secondaryText = "Effective for " + offer.get("days").toString() + " days";
          
        } else if (offer.containsKey("tag")) {
          secondaryText = offer.get("tag").toString();
          
        }
        
        int price = Integer.parseInt(offer.get("cost").toString());
        Drawable imageDrawable = ImageManager.getImageDrawable(this, imageName);
        String storeItemID = key.toString();
        int color = 0xffffffff;
        // Active subscriptions use the subscription colour; all others stay white.
        if (active) { color = getResources().getColor(R.color.subscriptionOnColor); }
        
        cell = new StoreItemCell(this, itemName, price, imageDrawable, active, storeItemID, null, true, secondaryText, color, 0, hasFreeTrial, false);
        
        // Tutorial related code to point out the World subscription. This will only be for Step 6
        if ("1".equals(key.toString()) && (!Tutorial.isComplete() && Tutorial.getCurrentStep() == 6)) {
          // Create a FrameLayout and put the StoreItemCell within. This will give the TutorialArrow room to be placed over the cell.
          FrameLayout frame = new FrameLayout(this);
          // The wrapping frame lets the arrow be layered over the cell instead of placed after it
          // in the list.
          frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          frame.addView(cell);
          
          // Create a TutorialArrow
          TutorialArrow arrow = new TutorialArrow(this);
          arrow.rotateArrow(90);
          FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          // The arrow is rotated 90 degrees and pinned to the top centre of the cell's frame.
          arrowLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
          arrow.setLayoutParams(arrowLayoutParams);
          frame.addView(arrow);
          arrow.prepAnimation();
          
          mCellLayout.addView(frame);
          // Set as a side effect whenever the tutorial cell is shown.
          dontShowMenuPrompt = true;
          
          // Get index of frame layout and use it to scroll the the correct area
          final int index = mCellLayout.indexOfChild(frame);
          mScrollView.post(new Runnable() {

            @Override
            public void run() {
              mScrollView.scrollTo(0, mCellLayout.getChildAt(index).getTop());
            }
            
          });
          
        } else {
          mCellLayout.addView(cell);
        }
      }
    }
    
    // Each speed_up element maps item IDs to offers. Every entry becomes a cell, and its image
    // name is used exactly as given, without lowercasing or stripping the extension.
    ArrayList<HashMap<String, Object>> speedUps = (ArrayList<HashMap<String, Object>>) delegate.getDatalist().get("speed_up");
    if (speedUps != null) {
      for (HashMap<String, Object> speedUp : speedUps) {
        for (String key : speedUp.keySet()) {
          HashMap<String, Object> offer = (HashMap<String, Object>) speedUp.get(key);
          
          int price = Integer.parseInt(offer.get("cost").toString());
          String secondaryText = offer.get("descr").toString();
          String itemName = offer.get("name").toString();
          Drawable imageDrawable = ImageManager.getImageDrawable(this, offer.get("image").toString());
          
          cell = new StoreItemCell(this, itemName, price, imageDrawable, false, key, null, true, secondaryText, 0xFFFFFFFF, 0, false, false);
          mCellLayout.addView(cell);
        }
      }
    }
    
    HashMap<String, Object> premiumItems = (HashMap<String, Object>) delegate.getDatalist().get("premium_items");
    if (premiumItems != null) { 
      // Exactly these two keys are shown, in this order, and each is expected to exist whenever
      // premium_items is present.
      for (String key : new String[]{"reveal_city", "reveal_incoming_troops"}) {
        HashMap<String, Object> offer = (HashMap<String, Object>) premiumItems.get(key);
        
        int price = Integer.parseInt(offer.get("cost").toString());
        String secondaryText = offer.get("descr").toString();
        String itemName = offer.get("name").toString();
        
        // strip the file extension from the image name
        String filename = (String) offer.get("image");
        if (filename != null) {
          filename = filename.toLowerCase();
          if (filename.contains(".")) { filename = filename.split("\\.")[0]; }
        }

        Drawable imageDrawable = ImageManager.getImageDrawable(this, filename);
        
        cell = new StoreItemCell(this, itemName, price, imageDrawable, false, key, null, true, secondaryText, 0xFFFFFFFF, 0, false, false);
        mCellLayout.addView(cell);
      }
    }
    
    // Runs once after all cells have been added to mCellLayout.
    setLayout();
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    
    // The base handler runs first, including for a null view.
    if (v == null) { return; }
    
    Object tag = v.getTag();
    if ("get_more_gold".equals(tag)) { 
      goToGoldPage();
    
    } else if ("store_item".equals(tag)) {
      // Go to a store detail activity for this item
      String storeItemID = v.getTag(R.id.storeItemID).toString();
      Intent intent = new Intent(this, StoreDetailActivity.class);
      intent.putExtra("store_item_id", storeItemID);
      startActivity(intent);
    }
  }
}
