/*
 * Runs the gold store screen. onCreate builds a GoldStoreAdapter, replays stored purchases the
 * server has not yet confirmed, connects a purchase observer and a BillingService, then asks for
 * fresh store data and logs a page impression. doLayout draws the title bar and one cell per offer
 * from the adapter, plus a sale countdown while a sale is running and an offer-wall link when
 * enabled. A buy tap starts a billing request for that offer's SKU, and the observer forwards each
 * purchased or cancelled order to api/android_iap with the adapter as receiver. onCreate,
 * onResume, onStop and onDestroy return early when the inherited mStartingIntro flag is set, since
 * onCreate then creates none of the billing objects.
 */
package com.brimevio.dungeons;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class DungeonsOld extends OfferWallActivity implements View.OnClickListener {	
	private static final String TAG = "DUNGEONS";
    
	private static final int DIALOG_CANNOT_CONNECT_ID = 2;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    /**
     * Preference key stored as true in this activity's private preferences once a
     * restore-transactions request succeeds.
     */
    private static final String DB_INITIALIZED = "db_initialized";
	private BillingService mBillingService;
    private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    private Handler mHandler;
    /**
     * Sent as the developer payload with each purchase request; nothing in this class assigns it,
     * so it stays null.
     */
    private String mPayloadContents = null;
    
    /**
     * Created in getGoldLayout only while a sale is running.
     */
    CountdownRunnable mSaleCountdownTimer;

	private PurchaseDatabase mPurchaseDatabase;
	private GoldStoreAdapter mAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked after the superclass has done its setup; when set, no adapter, handler, billing
        // service or database is created here.
        if (mStartingIntro) {
        	return;
        }
        
        mAdapter = new GoldStoreAdapter(this);
        // The inherited pmAdapter points at the same adapter, so refreshGold in onActivityResult
        // works on the store's data.
        pmAdapter = mAdapter;
        // Replays purchase rows not yet confirmed by the server before new billing events arrive:
        // PURCHASED rows are sent for verification, CANCELED rows for cancellation, and REFUNDED
        // rows are only marked verified.
        mAdapter.ensureAllRequestsVerified();

        mHandler = new Handler();
        // The Handler is created on the activity's thread and handed to the observer.
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        // The context is set before any billing call, since checkBillingSupported follows right
        // after.
        mBillingService.setContext(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        
        ResponseHandler.register(mDungeonsPurchaseObserver);

        // Check if billing is supported.
        if (!mBillingService.checkBillingSupported()) {
        	Bundle args = new Bundle();
        	args.putString("title", "Cannot Connect");
        	args.putString("body", "Billing service unavailable.");
        	args.putString("image", "sad");
        	args.putString("button", "Ok");
        	
        	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID, args);
        }

        // This map is reused: after refreshAction gets it, "page" is added, so the impression
        // request sends both spin=1 and page=gold_store.
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("spin", "1");
        super.refreshAction(args);
        
	    // page impression 
        args.put("page", "gold_store");
        Connection impression = new Connection(mAdapter, "base_server", "api/page_impression", args);
        // Background priority, unlike the purchase verification calls, which launch at immediate
        // priority.
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, impression);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only request code 1000 refreshes the gold balance; other results are left to the
    	// superclass.
    	if (requestCode == 1000) {
    		// Refresh the gold balance
    		refreshGold(pmAdapter);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (mStartingIntro) {
        	return;
        }
    	
    	// Feeds the delegate's current datalist back in as a non-local update, which rebuilds the
    	// sale dates and the offer list from it.
    	mAdapter.updateData(delegate.getDatalist(), false);
    }
    
    
    @Override
    protected void doLayout() {
    	super.doLayout();
    	
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		// Title Bar
        mTitleBar = new TitleBar(this, Translator.translate("instant_resources_get_more_gold"), PMTime.timeDelta, canGoBack, true);
        mContentView.addView(mTitleBar);
		
        // base div
    	ImageView img = new ImageView(this);
		img.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(img);

		// The cell list is rebuilt on every doLayout from the adapter's current offers and sale
		// dates.
		mCellLayout = getGoldLayout();
		
		setLayout();
    }
    
    /**
     * Builds a vertical list in this order: an optional sale countdown cell, an optional
     * offer-wall link, then one GoldCellView per adapter offer, in the server's order.
     */
    private LinearLayout getGoldLayout() {
    	LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
    	PackageItemInfo ai = null;
        try {
            // Reads the app's manifest meta-data, which is where the enable_ad_wall flag below
            // comes from.
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        final Date now = new Date();
        // Shows the banner only when both dates are known and now lies strictly between them. For
        // example, with a start of 10:00 and an end of 12:00 it shows at 11:00, but not at exactly
        // 12:00, because before() and after() are strict.
        if(mAdapter.getSaleEndDate() != null && mAdapter.getSaleStartDate() != null && now.before(mAdapter.getSaleEndDate()) && now.after(mAdapter.getSaleStartDate())) {        
	        LinearCellView gsales = new LinearCellView(this);
	    	gsales.setOrientation(LinearLayout.VERTICAL);
	    	gsales.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	gsales.setGravity(Gravity.CENTER);
	    	
			final TextView timeLeft = new TextView(this);
			timeLeft.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
																   ViewGroup.LayoutParams.FILL_PARENT, 
																   1.0f));

			timeLeft.setPadding(pad, pad*2, pad, pad*2);
			timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			timeLeft.setTextColor(Color.BLACK);
			timeLeft.setTypeface(ValorTypeface.getTrebuchet());		
			timeLeft.setGravity(Gravity.CENTER);
			
			// Converted to milliseconds for the formatter and the countdown. For example, 3600
			// seconds becomes 3,600,000 ms.
			long secondsLeft = PMTime.secondsLeft(mAdapter.getSaleEndDate());
			
			timeLeft.setText(Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime(secondsLeft * 1000));
			gsales.addView(timeLeft);
			
			// Each tick rewrites the label from the remaining milliseconds. On finish the label
			// reads 00:00:00 and a refresh with spin=1 is requested, so the store reloads once the
			// sale ends.
			mSaleCountdownTimer = new CountdownRunnable(this, secondsLeft * 1000) {
				@Override
				public void onTick() {
					super.onTick();
					timeLeft.setText(Translator.translate("Sale ends in: ") + PMTime.daysAndDigitalFromTime(mMillisecondsLeft));
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					timeLeft.setText("00:00:00");
					
					HashMap<String, Object> datalist = new HashMap<String, Object>();
			        datalist.put("spin", "1");
			        refreshAction(datalist);
				}
			};
			
			mPerSecondTimerTask.addTicker(mSaleCountdownTimer);
	        layout.addView(gsales);
        }
		
		// Bundle.getBoolean falls back to true, so the offer wall is on unless the manifest sets
		// the flag to false. It is shown only when a provider other than kNone is also selected.
		boolean enableOfferWall = ai.metaData.getBoolean("enable_ad_wall", true);
		ValorApplication valorApplication = ValorApplication.getApplication();
		EOfferWallProvider provider = valorApplication.getCurrentProvider();
		
		// Are we enabling the offer wall?
		if (enableOfferWall && provider != EOfferWallProvider.kNone) {
			 ValorOfferWallLinkCell offerWall = new ValorOfferWallLinkCell(this);
			
	        layout.addView(offerWall);
		}
		
		
		for (final GoldOffer goldOffer : mAdapter.getGoldOffers()) {
			GoldCellView g3d = new GoldCellView(this, 
					goldOffer.getProductName(), // Product Name
					goldOffer.getSubtitle(), 	// Subtitle. For extra information
					goldOffer.getPrice(), 		// Price
					goldOffer.getQuantity(), 	// Quantity
					goldOffer.isCoinsImage());	// Coins image instead of the chest
			
	        // Each listener holds its own offer's SKU, so every cell buys its own product.
	        BuyButtonListener listener = new BuyButtonListener(goldOffer.getSku());
	        
	        g3d.setOnClickListener(listener);
	        
	        
	        layout.addView(g3d);
		}
        
        return layout;
    }
   
  /**
   * Sends an order to api/android_iap for server-side checking. mToVerifyAgainst must hold the
   * signed data and the signature joined by ":::". For example, "abc:::xyz" sends signed_data abc
   * and signature xyz, and anything after a second ":::" is dropped. The observer passes
   * bShowStatus true, while the stored-row replay passes false.
   */
  protected void verifyPurchase(String id, String mToVerifyAgainst, boolean bShowStatus)
  {		
		String[] tok = mToVerifyAgainst.split(":::");
		String signedData = tok[0];
		String signature = tok[1];
		
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("id", id);
		args.put("signed_data", signedData);
		args.put("signature", signature);
		// Sent as 1 or 0 rather than a boolean.
		args.put("close_on_success", bShowStatus ? 1 : 0);

		Connection gc = new Connection(mAdapter /* DATA RECIEVER */, 
									   "base_server", /* HOST */ 
									   "api/android_iap", /* API */ 
									   args /* ARGS */
									   );
		
		// Immediate priority, so a verification is not queued behind background traffic such as
		// the page impression.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, gc);
  }
  
  /**
   * Same request as verifyPurchase, with the same ":::" split, plus cancelled=1 so the server
   * treats the order as cancelled.
   */
  protected void cancelPurchase(String id, String mToCancelAgainst, boolean bShowStatus)
  {					
		String[] tok = mToCancelAgainst.split(":::");
		String signedData = tok[0];
		String signature = tok[1];
		
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("id", id);
		args.put("cancelled", "1");
		args.put("signed_data", signedData);
		args.put("signature", signature);
		args.put("close_on_success", bShowStatus ? 1 : 0);

		Connection gc = new Connection(mAdapter /* DATA RECIEVER */, 
									   "base_server", /* HOST */ 
									   "api/android_iap", /* API */ 
									   args /* ARGS */
									   );
		
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, gc);  
  }
    
	@Override
	protected void onStart() {
        super.onStart();
        // Registered on every start to pair with the unregister in onStop, so the observer gets no
        // billing callbacks while the activity is stopped.
        ResponseHandler.register(mDungeonsPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mStartingIntro) {
        	return;
        }
        
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mStartingIntro) {
        	return;
        }
        
        // Releases the database and the billing service binding opened in onCreate.
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    /**
     * Click handler for one offer's buy button.
     */
    private class BuyButtonListener implements View.OnClickListener {
    	private String mSku;
    	
    	public BuyButtonListener(String sku) {
    		this.mSku = sku;
    	}
    	
    	@Override
    	public void onClick(View v) {
    		// A false result only means the request could not be sent; the purchase outcome itself
    		// arrives later through DungeonsPurchaseObserver.
    		boolean requestPurchase = mBillingService.requestPurchase(mSku, mPayloadContents);
    		if (!requestPurchase) {
    			Bundle args = new Bundle();
                args.putString("title", "Cannot Connect");
                args.putString("body", "Billing service unavailable.");
                args.putString("image", "sad");
                args.putString("button", "Ok");
                
                showDialog(DIALOG_CANNOT_CONNECT_ID, args);
        	}
    	}
    }
    
    /**
     * Receives billing callbacks through ResponseHandler while registered and turns purchase-state
     * changes into server requests.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(DungeonsOld.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // Shows the same "Cannot Connect" dialog as a failed buy request.
            if (!supported) {
                Bundle args = new Bundle();
                args.putString("title", "Cannot Connect");
                args.putString("body", "Billing service unavailable.");
                args.putString("image", "sad");
                args.putString("button", "Ok");
                
                showDialog(DIALOG_CANNOT_CONNECT_ID, args);
        	}
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                String orderId, long purchaseTime, String signedData) {
            if (signedData == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else  {
            	String message = purchaseState + "\n\t" + signedData;
                logProductActivity(itemId, message);  
            }
            
          // verify the purchase
          if (purchaseState == Consts.PurchaseState.PURCHASED)
          {
  			verifyPurchase(orderId,
  					signedData,
  					true
  					);  
          }
          
          // CANCELED orders get the same treatment through cancelPurchase. Other states, such as
          // REFUNDED, are only logged here.
          if (purchaseState == Consts.PurchaseState.CANCELED)
          {
  			cancelPurchase(orderId,
  					signedData,
  					true
  					);  
          }     
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // Purchase request responses are only logged; they send nothing to the server.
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
            // Only RESULT_OK records the flag; any other response code leaves it unset.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } 
        }
    }

	public void onNothingSelected(AdapterView<?> arg0) {

	}
	
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        s.append(Html.fromHtml("<b>" + product + "</b>: "));
        s.append(activity);
    }
    private enum Managed {
        MANAGED, UNMANAGED
    }
}
