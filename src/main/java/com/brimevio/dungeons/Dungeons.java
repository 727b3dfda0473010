/*
 * Shows a gold store screen where players buy in-app gold packs, and ties an IabHelper billing
 * flow to server-side checking. onCreate builds the store adapter and starts billing setup, which
 * runs asynchronously. When setup succeeds, it registers a purchase broadcast receiver and queries
 * inventory so that any gold already owned is consumed. Tapping a gold cell launches the purchase
 * flow; the finished listener posts the order id and developer payload to the api/android_iap
 * endpoint through ConnectionManager, then consumes the purchase. A second path, a
 * PurchaseObserver registered with ResponseHandler, forwards purchased and canceled states to the
 * same endpoint. onDestroy disposes the helper and nulls the field, and each pending listener
 * checks for that null before doing anything.
 */
package com.brimevio.dungeons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iap.util.IabBroadcastReceiver;
import com.iap.util.IabHelper;
import com.iap.util.IabResult;
import com.iap.util.Inventory;
import com.iap.util.Purchase;
import com.brimevio.valor.Connection;
import com.brimevio.valor.ConnectionManager;
import com.brimevio.valor.CountdownRunnable;
import com.brimevio.valor.EOfferWallProvider;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.LinearCellView;
import com.brimevio.valor.OfferWallActivity;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.TitleBar;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorOfferWallLinkCell;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

/**
 * Relies on inherited state such as mStartingIntro, pmAdapter, delegate, mContentView, mCellLayout
 * and mPerSecondTimerTask; doLayout fills mCellLayout with the store cells.
 */
public class Dungeons extends OfferWallActivity implements View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {
    // Debug tag, for logging
    private static final String TAG = "DUNGEONS";
    
    // SKUs for our products: the gold
    // gold types
    private String[] goldList = {"gold_01","gold_02","gold_03","gold_04","gold_05", "gold_06"};

    /**
     * Dialog id used when the observer reports that billing is unsupported; the title, body, image
     * and button text come from the Bundle, not from the id.
     */
    private final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * Dialog id used by complain for every billing error shown to the user.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 2;
    
    private enum Managed { MANAGED, UNMANAGED }

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * Supplies the gold offers and sale dates to the layout, and is handed to each Connection
     * built in this class.
     */
    private GoldStoreAdapter mAdapter;

 // The helper object
 private IabHelper mBillingService;
 
 // Provides purchase notification while this app is running
 private IabBroadcastReceiver mBroadcastReceiver;
 
 /**
  * Created in onCreate on the activity's thread and handed to the purchase observer.
  */
 private Handler mHandler;
 // A {@link PurchaseObserver} is used to get callbacks when Android Market sends
 // messages to this application so that we can update the UI.
 private DungeonsPurchaseObserver mDungeonsPurchaseObserver;

 /**
  * Opened in onCreate and closed in onDestroy; nothing else in this class uses it.
  */
 private PurchaseDatabase mPurchaseDatabase;

    /**
     * SharedPreferences key that is set to true once a restore-transactions request returns
     * RESULT_OK.
     */
    private static final String DB_INITIALIZED = "db_initialized";
    
    /**
     * Public key given to IabHelper for checking purchase signatures.
     */
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Exists only while a sale is active; getGoldLayout creates it and registers it with the
	 * per-second ticker.
	 */
	CountdownRunnable mSaleCountdownTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        // Returns before any billing setup while the intro is showing; onResume, onStop and
        // onDestroy test the same flag, so they skip the fields left unset here.
        if( mStartingIntro )
        {
        	return;
        }
        
    	mAdapter = new GoldStoreAdapter( this );
    	// Also stored in the inherited pmAdapter, which onActivityResult passes to refreshGold.
    	pmAdapter = mAdapter;
    	mAdapter.ensureAllRequestsVerified();
    	
        mHandler = new Handler();

        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        // Create the helper, passing it our context and the public key to verify signatures with
        mBillingService = new IabHelper(this, base64EncodedPublicKey);
        mBillingService.enableDebugLogging(true);
        mPurchaseDatabase = new PurchaseDatabase(this);

        // Register the observer to handle response codes from Google Play
        ResponseHandler.register(mDungeonsPurchaseObserver);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting billing setup.");
        // The listener runs later, after setup finishes, so it can fire after onDestroy; that is
        // why it rechecks mBillingService before going on.
        mBillingService.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
        	   Log.d(TAG, "Setup finished.");

        	   if (!result.isSuccess()) {
        		   // There was a problem.
        		   complain("Problem setting up in-app billing: " + result.getMessage());
        		   return;
        	   }

        	   // Have we been disposed of in the meantime? If so, quit.
        	   if (mBillingService == null) return;

        	   // Dynamically register for broadcast messages about updated purchases.
        	   // The receiver must be registered after IabHelper is set up,
        	   // but before the first inventory query.
    	mBroadcastReceiver = new IabBroadcastReceiver(Dungeons.this);
    	// Listens for the purchases-updated broadcast; the callback is receivedBroadcast, which
    	// does nothing.
    	IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
    	registerReceiver(mBroadcastReceiver, broadcastFilter);

    	// IAB is fully set up. Now, let's get an inventory of stuff we own.
    	Log.d(TAG, "Setup successful. Querying inventory.");
    	try {
    		// IabHelper allows only one async operation at a time; a second one throws
    		// IabAsyncInProgressException, which is reported through complain.
    		mBillingService.queryInventoryAsync(mGotInventoryListener);
    	} catch (IabHelper.IabAsyncInProgressException e) {
    		complain("Error querying inventory. Another async operation in progress.");
    	}
           }
        });
        // The same map is reused below, so the page-impression call carries both entries: after
        // the second put it holds spin=1 and page=gold_store.
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("spin", "1");
        super.refreshAction(headers);
        
        headers.put("page", "gold_store");
        Connection c = new Connection(mAdapter, "base_server", "api/page_impression", headers);
        // Launched at BACKGROUND_PRIORITY, while purchase reports use IMMEDIATE_PRIORITY.
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1000 triggers a gold refresh through pmAdapter; results for RC_REQUEST
		// (10001) go only to the superclass.
		if (requestCode == 1000)
		{
			OfferWallActivity.refreshGold( pmAdapter );
		}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( mStartingIntro )
        {
        	return;
        }
        
        // Reloads the adapter from the delegate's data list each time the screen returns to the
        // foreground.
        mAdapter.updateData(delegate.getDatalist(), false);
    }

	/**
	 * Shows the same fixed Cannot Connect dialog whatever the cause; the message argument only
	 * reaches the error log.
	 */
	void complain(String message) {
        Bundle d = new Bundle();
        d.putString("title", "Cannot Connect");
        d.putString("body", "Billing service unavailable.");
        d.putString("image", "sad");
        d.putString("button", "Ok");
        showDialog(DIALOG_CANNOT_CONNECT_ID, d);
        Log.e(TAG, message);
	}


    /**
     * Callbacks for the ResponseHandler-based billing path; onCreate and onStart register it and
     * onStop unregisters it.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super( Dungeons.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
                Bundle d = new Bundle();
                d.putString("title", "Cannot Connect");
                d.putString("body", "Billing service unavailable.");
                d.putString("image", "sad");
                d.putString("button", "Ok");
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID, d);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                String orderId, long purchaseTime, String developerPayload) {
            // When a payload is present, it is logged on a second, tab-indented line after the
            // state.
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

			// PURCHASED and CANCELED each send the order to the server, and any other state is
			// only logged; both calls expect developerPayload to hold the signed data and the
			// signature joined by ":::".
			if ( purchaseState == Consts.PurchaseState.PURCHASED )
			{
                // add gold to the user
				verifyPurchase(orderId, developerPayload, true);
			}
            
            if ( purchaseState == Consts.PurchaseState.CANCELED )
            {
            	cancelPurchase(orderId, developerPayload, true);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            	logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
            	logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only RESULT_OK sets the flag; any other code leaves the stored value as it was.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }

    /**
     * Splits token at ":::" and posts the signed data, the signature and the transaction id to
     * api/android_iap. For example, token "abc:::xyz" sends signed_data "abc" and signature "xyz",
     * and any pieces after a second ":::" are dropped. A token with no ":::" yields one piece, so
     * reading index 1 throws ArrayIndexOutOfBoundsException. runImmediately becomes
     * close_on_success 1 or 0.
     */
    protected void verifyPurchase( String transactionId, String token, boolean runImmediately )
    {
    	String signedData = token.split(":::")[0];
    	String signature = token.split(":::")[1];

        HashMap<String,Object> valueDict = new HashMap<String,Object>();
        valueDict.put( "id", transactionId );
        valueDict.put( "signed_data", signedData );
        valueDict.put( "signature", signature );
        valueDict.put( "close_on_success", runImmediately==true?1:0 );
        

        Connection connection = new Connection(mAdapter, "base_server",
        		"api/android_iap", valueDict);

        ConnectionManager cm = ConnectionManager.getConnectionManager();
        // IMMEDIATE_PRIORITY here, unlike the BACKGROUND_PRIORITY used for the page impression in
        // onCreate.
        cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);	
        
    	return;

    }

    /**
     * Sends the same request as verifyPurchase plus cancelled="1", so one endpoint can tell a
     * purchase from a cancellation; the token must follow the same ":::" split rule.
     */
    protected void cancelPurchase( String transactionId, String token, boolean runImmediately )
    {
    	String signedData = token.split(":::")[0];
    	String signature = token.split(":::")[1];

        HashMap<String,Object> valueDict = new HashMap<String,Object>();
        valueDict.put( "id", transactionId );
        valueDict.put( "cancelled", "1" );
        valueDict.put( "signed_data", signedData );
        valueDict.put( "signature", signature );
        valueDict.put( "close_on_success", runImmediately==true?1:0 );
        

        Connection connection = new Connection(mAdapter, "base_server",
        		"api/android_iap", valueDict);

        ConnectionManager cm = ConnectionManager.getConnectionManager();
        cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);	
        
    	return;

    }
    
    protected void onStart()
    {
        super.onStart();
        // Registers again on every start because onStop unregisters; onCreate has already
        // registered it once before the first onStart.
        ResponseHandler.register(mDungeonsPurchaseObserver);
    }
    
    protected void onStop()
    {
        super.onStop();
        if( mStartingIntro )
        {
        	return;
        }
        
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        if( mStartingIntro )
        {
        	return;
        }
        
        // Closes the database first, then releases the broadcast receiver and the billing helper.
        mPurchaseDatabase.close();
        
        // very important:
        if( mBroadcastReceiver != null )
        {
        	// The receiver is created only on the setup success path, so it is still null if setup
        	// failed or had not finished.
        	unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mBillingService != null) {
            // disposeWhenFinished lets a running async operation complete; setting the field to
            // null is the signal that makes pending listeners return early.
            mBillingService.disposeWhenFinished();
            mBillingService = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * One instance per gold cell, holding that cell's SKU; it is used only as that cell's click
     * listener.
     */
    private class BuyButtonListener extends Activity implements View.OnClickListener {
        private String mSku;

        public BuyButtonListener(String sku) {
            mSku = sku;
        }

        public void onClick(View v) {
            Log.d(TAG, "Purchasing "+mSku+"...");
            try{
                // Passes an empty developer payload; RC_REQUEST tags the activity result, and the
                // outcome arrives in mPurchaseFinishedListener.
                mBillingService.launchPurchaseFlow(Dungeons.this, mSku, RC_REQUEST,
                        mPurchaseFinishedListener, "");}
            catch (IabHelper.IabAsyncInProgressException e) {
               complain(e.getMessage());
            }
            
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
        }
    }
    
    
	// Called when the inventory of items has changed; nothing to do here.
	@Override
	public void receivedBroadcast() {
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	   Log.d(TAG, "Query inventory finished.");

	   // Have we been disposed of in the meantime? If so, quit.
	   if (mBillingService == null) return;

	   // Is it a failure?
	   if (result.isFailure()) {
	       complain("Failed to query inventory: " + result);
	       return;
	   }

	   Log.d(TAG, "Query inventory was successful.");
	   // Walks the SKUs in goldList order and consumes only the first one owned, then returns,
	   // because a second consumeAsync would clash with the one still running. For example, if
	   // gold_02 and gold_05 are both owned, only gold_02 is consumed in this pass.
	   for( String gold : goldList ){
		   // If we own gold, consume it immediately
		   Purchase goldSup = inventory.getPurchase(gold);
		   if (goldSup != null && verifyDeveloperPayload(goldSup)) {
		       Log.d(TAG, "Player has gold. Consuming it.");
		       try {
		    	   mBillingService.consumeAsync(inventory.getPurchase(gold), mConsumeFinishedListener);
		       } catch (IabHelper.IabAsyncInProgressException e) {
		    	   complain("Error consuming gold. Another async operation in progress.");
		       }
		       return;
		   }
	   }

	   Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	}
	};


	boolean verifyDeveloperPayload(Purchase p) {
	String payload = p.getDeveloperPayload();

	   // The payload is not checked; every purchase is accepted
	   return true;
	}
	   
	   
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	   public void onConsumeFinished(Purchase purchase, IabResult result) {
	       Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	       // if we were disposed of in the meantime, quit.
	       if (mBillingService == null) return;

	       // Success changes no local state; the server call for the purchase was already made by
	       // verifyPurchase.
	       if (result.isSuccess()) {
	           Log.d(TAG, "Gold consumption successful.");
	           
	       }
	       else {
	           complain("Error while consuming: " + result);
	       }
	       Log.d(TAG, "End consumption flow.");
	   }
	};   

	// Called when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	       Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	       // if we were disposed of in the meantime, quit.
	       if (mBillingService == null) return;

	       if (result.isFailure()) {
	           complain("Error purchasing: " + result.getMessage());
	           return;
	       }
	       if (!verifyDeveloperPayload(purchase)) {
	           complain("Error purchasing. Authenticity verification failed.");
	           return;
	       }

	       // send the purchase to the server for verification
	       String orderId = purchase.getOrderId();
	       // The developer payload is passed as the token, so verifyPurchase splits it at ":::".
	       // The purchase is consumed after this call so that the same SKU can be bought again.
	       verifyPurchase(orderId, purchase.getDeveloperPayload(), true);
	       Log.d(TAG, "Purchase successful.");
	       try {
	           mBillingService.consumeAsync(purchase, mConsumeFinishedListener);
	       } catch (IabHelper.IabAsyncInProgressException e) {
	           complain("Error consuming gold. Another async operation in progress.");
	       }
	       logProductActivity(purchase.getSku(), "sending purchase request");
	   }
	};
    
	 public void onNothingSelected(AdapterView<?> parent) {
		  // Do nothing.
	}

	/**
	 * Rebuilds the screen in order: background, title bar, divider, then the gold list from
	 * getGoldLayout, which is placed in mCellLayout before setLayout runs.
	 */
	@Override
	protected void doLayout()
	{
		super.doLayout();
        
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg")); 
		mTitleBar= new TitleBar( this, Translator.translate("instant_resources_get_more_gold"), PMTime.timeDelta, this.canGoBack, true );
		mContentView.addView( mTitleBar );
		
		ImageView dv = new ImageView(this);
		dv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(dv);
        
        mCellLayout = getGoldLayout();
        this.setLayout();
	}
	
	/**
	 * Builds a vertical list of an optional sale countdown cell, an optional offer-wall link, and
	 * then one GoldCellView for each offer in the adapter's order.
	 */
	private LinearLayout getGoldLayout()
	{
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        PackageItemInfo ai;
		try {
			// The application meta-data is read only for the enable_ad_wall flag further down.
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			ai = null;
		}
		
		
		Date today = new Date();
		// Shows the sale cell only while now is strictly after the start date and before the end
		// date; if either date is null, the cell is hidden.
		if (mAdapter.getSaleEndDate() != null && mAdapter.getSaleStartDate() != null && today.before(mAdapter.getSaleEndDate()) && today.after(mAdapter.getSaleStartDate()))
		{
			LinearCellView timeLeftCell = new LinearCellView(this);
			timeLeftCell.setOrientation(LinearLayout.VERTICAL);
			timeLeftCell.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			timeLeftCell.setGravity(Gravity.CENTER);
			
			final TextView timeLeft = new TextView(this);
			timeLeft.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1));
			timeLeft.setPadding(pad, pad*2, pad, pad*2);
			timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			timeLeft.setTextColor(Color.BLACK);
			timeLeft.setTypeface(ValorTypeface.getTrebuchet());
			timeLeft.setGravity(Gravity.CENTER);

			// Multiplies the value from PMTime.secondsLeft by 1000 to get milliseconds; for
			// example, 90 becomes 90000. That value both sets the first label text and starts the
			// countdown.
			long secondsLeft = PMTime.secondsLeft(mAdapter.getSaleEndDate()) * 1000;
			String text = Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime( secondsLeft );
			timeLeft.setText(text);
			timeLeftCell.addView(timeLeft);

			// onTick redraws the label from mMillisecondsLeft; onFinish shows zeros and sends
			// refreshAction with spin=1, the same request onCreate makes.
			mSaleCountdownTimer = new CountdownRunnable(this, secondsLeft)
			{
				public void onTick()
				{
					super.onTick();
					String text = Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime( mMillisecondsLeft );
					timeLeft.setText(text);
				}
				public void onFinish()
				{
					super.onFinish();
					timeLeft.setText( "00:00:00" );

					HashMap<String,Object> headers = new HashMap<String, Object>();
			        headers.put("spin", "1");
					Dungeons.this.refreshAction( headers );
				}
			};

	    	// Registered with the inherited per-second ticker task, alongside any other tickers it
	    	// holds.
	    	mPerSecondTimerTask.addTicker(mSaleCountdownTimer);

			linearLayout.addView(timeLeftCell);
			
		}
		
		// Defaults to true when the key is absent, so the link is hidden only when the flag is
		// false or the provider is kNone.
		boolean enableOfferWall = ai.metaData.getBoolean("enable_ad_wall", true);
		EOfferWallProvider provider = ValorApplication.getApplication().getCurrentProvider();
		if (enableOfferWall && provider != EOfferWallProvider.kNone)
		{
			ValorOfferWallLinkCell offerWallLinkCell = new ValorOfferWallLinkCell(this);
			linearLayout.addView(offerWallLinkCell);
		}
		
		// Each offer gets its own BuyButtonListener, bound to that offer's SKU.
		for( GoldOffer offer : mAdapter.getGoldOffers() )
		{
			String title = offer.getProductName();
			String price = offer.getPrice();
			int quantity = offer.getQuantity();
			boolean useIconImage = offer.isCoinsImage();
			String productId = offer.getSku();
			String subtitle = offer.getSubtitle();
			
		    GoldCellView goldView = new GoldCellView(Dungeons.this, title, subtitle, price, quantity, useIconImage);
	        goldView.setOnClickListener( new BuyButtonListener(productId) );
	        linearLayout.addView(goldView);
		}
		return linearLayout;
	}

    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append(Html.fromHtml("<b>" + product + "</b>: "));
        msg.append(activity);
    }
}
