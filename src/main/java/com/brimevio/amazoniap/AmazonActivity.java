/*
 * Shows a gold store screen backed by Amazon in-app purchasing: it lists AmazonAdapter's gold
 * offers as clickable cells, can show a sale countdown and an offer-wall link, and starts a
 * purchase request when a cell is tapped. A successful purchase is first saved to the local
 * purchase database through the adapter, which returns a row id. The purchase is then sent to the
 * server for verification under that id. The adapter is the connection's callback target, so
 * server replies return through its updateData. On each resume, the adapter reloads the cached
 * data list and resends every stored purchase still marked unverified.
 */
package com.brimevio.amazoniap;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.brimevio.dungeons.GoldCellView;
import com.brimevio.dungeons.GoldOffer;
import com.brimevio.valor.Connection;
import com.brimevio.valor.ConnectionManager;
import com.brimevio.valor.CountdownRunnable;
import com.brimevio.valor.EOfferWallProvider;
import com.brimevio.valor.ImageManager;
import com.brimevio.valor.OfferWallActivity;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.TitleBar;
import com.brimevio.valor.ValorApplication;
import com.brimevio.valor.ValorFontSize;
import com.brimevio.valor.ValorOfferWallLinkCell;
import com.brimevio.valor.ValorTypeface;
import com.brimevio.valor_utils.Translator;
import com.brimevio.valor.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AmazonActivity extends OfferWallActivity {

	private AmazonAdapter mAdapter;
	CountdownRunnable mSaleCountdownTimer;

	/**
	 * Sends the receipt token, the Amazon user id and the local order row id to "api/amazon_iap"
	 * at immediate priority; the reply goes to mAdapter, which marks the row verified.
	 * close_on_success is added only when requested, and both callers in this code pass false.
	 */
	protected void verifyPurchase(long orderId, String receiptId,
			String userId, boolean responseNeedsToClose) {
		HashMap<String, Object> headerData = new HashMap<String, Object>();
		headerData.put("purchase_token", receiptId);
		headerData.put("amazon_user_id", userId);
		headerData.put("id", orderId);
		if (responseNeedsToClose) {
			headerData.put("close_on_success", (Integer) 1);
		}

		Connection conn = new Connection(mAdapter, "base_server",
				"api/amazon_iap", headerData);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(
				ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the superclass is starting the intro, setup stops here, so no observer is
		// registered and mAdapter stays unset; onResume returns early in the same case.
		if (mStartingIntro) {
			return;
		}

		MyPurchaseObserver observer = new MyPurchaseObserver();

		observer.onSdkAvailable(false);

		PurchasingManager.registerObserver(observer);

		mAdapter = new AmazonAdapter(this);

		// pmAdapter is the superclass's adapter field, and sharing this instance lets inherited
		// code such as refreshGold work on the same data.
		pmAdapter = mAdapter;

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mStartingIntro) {
			return;
		}

		// Passes the delegate's cached data list through updateData with isREST false, which
		// rebuilds the gold offers and sale dates; it then retries verification of stored
		// purchases the server has not confirmed.
		this.mAdapter.updateData(this.delegate.getDatalist(), false);
		((AmazonAdapter) this.mAdapter).ensureAllOrdersVerified();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 1000 is the gold-reload case, and the balance is refreshed through the
		// shared adapter.
		if (requestCode == 1000) { // reload gold
			refreshGold(this.pmAdapter);
		}

	};

	@Override
	protected void doLayout() {
		super.doLayout();

		mTitleBar = new TitleBar(this,
				Translator.translate("instant_resources_get_more_gold"),
				PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);

		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this,
				"base_div"));
		mContentView.addView(divider);

		mContentView.setBackgroundResource(R.drawable.full_paper_bg);

		// The gold list becomes the cell layout that setLayout places under the title bar and
		// divider.
		mCellLayout = getGoldLayout();

		setLayout();
	}

	private LinearLayout getGoldLayout() {

		LinearLayout goldLayout = new LinearLayout(this);
		goldLayout.setOrientation(LinearLayout.VERTICAL);
		goldLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The application's meta-data supplies the enable_ad_wall flag; if the package lookup
		// fails, ai is left null.
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ai = null;
		}

		// The countdown row is shown only when both sale dates are set and the current time falls
		// strictly between start and end.
		Date now = new Date();
		if ((mAdapter.getSaleEndDate() != null)
				&& (mAdapter.getSaleStartDate() != null)
				&& (now.before(mAdapter.getSaleEndDate()))
				&& (now.after(mAdapter.getSaleStartDate()))) {
			LinearLayout timeLayout = new LinearLayout(this);
			timeLayout.setOrientation(LinearLayout.VERTICAL);
			timeLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			timeLayout.setGravity(Gravity.CENTER);

			final TextView timeLeft = new TextView(this);
			timeLeft.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
			timeLeft.setPadding(pad, pad * 2, pad, pad * 2);
			timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ValorFontSize.kSubHeader.size());
			timeLeft.setTextColor(Color.BLACK);
			timeLeft.setTypeface(ValorTypeface.getTrebuchet());
			timeLeft.setGravity(Gravity.CENTER);
			timeLayout.addView(timeLeft);

			// secondsLeft returns seconds, while the formatter and the countdown work in
			// milliseconds, so 90 seconds left becomes 90000 ms.
			long timeTill = PMTime.secondsLeft(this.mAdapter.getSaleEndDate());

			timeLeft.setText(Translator.translate("Sale ends in: ")
					+ PMTime.daysAndDigitalFromTime(timeTill * 1000));

			// The activity's per-second timer task drives this countdown. Each tick rewrites the
			// label from mMillisecondsLeft; on finish the label reads 00:00:00 and
			// refreshAction(null) is called.
			mSaleCountdownTimer = new CountdownRunnable(this, timeTill * 1000) {

				@Override
				public void onTick() {
					super.onTick();

					timeLeft.setText(Translator.translate("Sale ends in: ")
							+ PMTime.daysAndDigitalFromTime(this.mMillisecondsLeft));

				}

				@Override
				public void onFinish() {
					super.onFinish();

					timeLeft.setText("00:00:00");

					AmazonActivity.this.refreshAction(null);

				}

			};
			this.mPerSecondTimerTask.addTicker(mSaleCountdownTimer);

			goldLayout.addView(timeLayout);
		}

		// The offer-wall link appears unless the meta-data flag is false (it defaults to true) or
		// the current provider is kNone.
		boolean enable_ad_wall = ai.metaData.getBoolean("enable_ad_wall", true);
		EOfferWallProvider provider = ValorApplication.getApplication()
				.getCurrentProvider();

		if ((enable_ad_wall) && (provider != EOfferWallProvider.kNone)) {
			ValorOfferWallLinkCell offerWallLink = new ValorOfferWallLinkCell(
					this);
			goldLayout.addView(offerWallLink);

		}

		// Builds one cell per offer in the adapter's list order. The price string fills the
		// description slot, and each cell starts a purchase for its own SKU.
		ArrayList<GoldOffer> productList = mAdapter.getGoldOffers();

		for (GoldOffer offer : productList) {
			String offerName = offer.getProductName();
			String offerDescription = offer.getPrice();
			int numberOfCoins = offer.getQuantity();
			boolean isCoin = offer.isCoinsImage();
			final String productId = offer.getSku();
			final String subtitle = offer.getSubtitle();

			GoldCellView offerCell = new GoldCellView(this, offerName,
					subtitle, offerDescription, numberOfCoins, isCoin);

			BuyButtonListener listener = new BuyButtonListener(productId);

			offerCell.setOnClickListener(listener);

			goldLayout.addView(offerCell);
		}

		return goldLayout;
	}

	/**
	 * Holds one SKU; a tap starts the Amazon purchase flow, and the result arrives in
	 * MyPurchaseObserver.onPurchaseResponse.
	 */
	private class BuyButtonListener implements OnClickListener {

		private String mSku;

		public BuyButtonListener(String sku) {
			mSku = sku;
		}

		@Override
		public void onClick(View v) {
			PurchasingManager.initiatePurchaseRequest(this.mSku);
		}
	}

	/**
	 * PurchaseObserver is used to get callbacks when Amazon IAP requests are
	 * made.
	 */
	private class MyPurchaseObserver extends BasePurchasingObserver {

		public MyPurchaseObserver() {
			super(AmazonActivity.this);
		}

		/**
		 * This is the callback for {@link PurchasingManager#initiatePurchaseRequest(String)}.
		 * 
		 * @param response
		 *            {@link PurchaseResponse}
		 */
		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {
			// The receipt is stored as unverified before the server call, so if verification never
			// completes, ensureAllOrdersVerified resends it on a later resume.
			if (response
					.getPurchaseRequestStatus() == PurchaseRequestStatus.SUCCESSFUL) {
				Receipt rec = response.getReceipt();
				String receiptId = rec.getPurchaseToken();
				String userId = response.getUserId();
				long orderId = mAdapter.savePurchase(receiptId, rec.getSku(),
						userId);

				verifyPurchase(orderId, receiptId, userId, false);
			} else {

				// Any status other than SUCCESSFUL only shows a toast, and nothing is stored.
				Toast.makeText(AmazonActivity.this, "Purchase Unsuccessful", 1)
						.show();
			}
		}

		/**
		 * Item data responses are ignored, because offers are built from the server's android_gold
		 * data instead.
		 */
		@Override
		public void onItemDataResponse(ItemDataResponse response) {

		}
	}
}
