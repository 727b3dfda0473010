/*
 * Parses server data into the gold offer list and the sale window, and tracks Amazon purchases
 * through AmazonPurchaseDatabase. AmazonActivity saves each new purchase here and asks the server
 * to verify it. The server's reply comes back to updateData, which marks the row verified. Every
 * database helper opens its own connection and closes it in a finally block.
 */
package com.brimevio.amazoniap;

import android.content.Context;
import android.database.Cursor;

import com.brimevio.dungeons.GoldOffer;
import com.brimevio.dungeons.GoldStoreAdapter;
import com.brimevio.valor.Adapter;
import com.brimevio.valor.PMTime;
import com.brimevio.valor.ValorApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AmazonAdapter extends Adapter {

	private ArrayList<GoldOffer> mGoldOffers;

	private Context mCtx;
	private Date mSaleStart;
	private Date mSaleEnd;

	public AmazonAdapter(Context ctx) {
		super(ctx);
		this.mCtx = ctx;
	}

	private void setPurchaseVerified(String orderId) {
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(this.mCtx);

		try {
			db.setPurchaseVerified(orderId);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the new history row id, which serves as the order id in verification requests, or -1
	 * if the insert fails.
	 */
	protected long savePurchase(String purchaseToken, String productId,
			String userId) {
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(this.mCtx);

		try {
			return db.insertOrder(purchaseToken, productId, userId);
		} finally {
			db.close();
		}
	}

	/**
	 * Walks every history row and resends verification for each row whose serverVerified is 0,
	 * using the row id as the order id. The call goes through mCtx cast to AmazonActivity, so this
	 * adapter must have been built with that activity.
	 */
	protected void ensureAllOrdersVerified() {
		AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(this.mCtx);
		Cursor cursor = db.queryAllItemsFromHistoryForVerify();

		try {
			while (cursor.moveToNext()) {
				int serverVerified = cursor
						.getInt(cursor
								.getColumnIndex(AmazonPurchaseDatabase.HISTORY_PURCHASE_SERVER_VERIFIED_COL));
				if (serverVerified == 0) {
					int rowIdColumnIndex = cursor.getColumnIndex("_id");
					int orderTokenColumnIndex = cursor
							.getColumnIndex(AmazonPurchaseDatabase.HISTORY_ORDER_TOKEN_COL);
					int userIdColumnIndex = cursor
							.getColumnIndex(AmazonPurchaseDatabase.HISTORY_USER_ID_COL);

					String orderToken = cursor
							.getString(orderTokenColumnIndex);
					String paymentId = cursor.getString(rowIdColumnIndex);
					String userId = cursor.getString(userIdColumnIndex);

					((AmazonActivity) this.mCtx).verifyPurchase(
							Long.parseLong(paymentId), orderToken, userId,
							false);
				}

			}
		} finally {
			db.close();
		}
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean isREST) {

		// A verification reply carries is_processed, with the order id in body.id. The row is
		// marked verified when the server has processed it and either reported Success on a REST
		// reply or reported Error on any reply, so failed orders are not resent either.
		if (data.containsKey("is_processed")) {
			boolean isProcessed = Boolean.parseBoolean(data
					.get("is_processed").toString());
			String orderId = ((HashMap<String, Object>) data.get("body")).get(
					"id").toString();

			if ((data.get("Success") != null) && (isProcessed) && isREST) {

				this.setPurchaseVerified(orderId);
			}

			if ((data.get("Error") != null) && (isProcessed)) {
				this.setPurchaseVerified(orderId);
			}
		}

		// Store data arrives with isREST false. Sale dates are reset to null and set again only
		// from string values, which are also copied into the application data list.
		if ((data.containsKey("android_gold")) && (isREST == false)) {

			HashMap<String, Object> android_gold = (HashMap<String, Object>) data
					.get("android_gold");

			HashMap<String, Object> datalist = ValorApplication
					.getApplication().datalist;

			mSaleStart = null;

			Object saleStartObj = android_gold.get("sale_start");
			if ((saleStartObj != null) && (saleStartObj instanceof String)) {
				mSaleStart = PMTime.dateFromServer((String) saleStartObj);
				datalist.put("sale_start", saleStartObj);
			}

			mSaleEnd = null;

			Object saleEndObj = android_gold.get("sale_end");
			if ((saleEndObj != null) && (saleEndObj instanceof String)) {
				mSaleEnd = PMTime.dateFromServer((String) saleEndObj);
				datalist.put("sale_end", saleEndObj);

			}

			ArrayList<String> orderIndex = (ArrayList<String>) android_gold
					.get("order");
			HashMap<String, Object> productsData = (HashMap<String, Object>) android_gold
					.get("data");

			// The new list is published before it is filled. Offers follow the sequence in
			// "order", each built from data[productId] with USD currency, and products whose offer
			// comes back null are skipped.
			ArrayList<GoldOffer> goldOffers = new ArrayList<GoldOffer>();

			mGoldOffers = goldOffers;

			for (String productId : orderIndex) {

				HashMap<String, Object> offerData = (HashMap<String, Object>) productsData
						.get(productId);

				GoldOffer offer = GoldStoreAdapter.getGoldOfferFromOfferData(
						offerData, "USD", productId);

				if (offer != null) {
					goldOffers.add(offer);
				}

			}

		}

		// The superclass receives every update after this class has handled it.
		super.updateData(data, isREST);

	}

	protected ArrayList<GoldOffer> getGoldOffers() {
		return mGoldOffers;
	}

	protected Date getSaleStartDate() {
		return this.mSaleStart;
	}

	protected Date getSaleEndDate() {
		return this.mSaleEnd;
	}

}
