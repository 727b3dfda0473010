/*
 * Builds the market screen as four tabs: a form for sending resources to map coordinates, the
 * player's own offers, other players' offers and the list of merchant movements. A MarketAdapter
 * created in onCreate holds the server data the layouts read (offers, transfers, merchant counts,
 * target coordinates) and is the handler for every Connection this class launches. doLayout
 * rebuilds the whole view for the tab in mMenuSelection, and refreshAction picks the request tag
 * and priority from that same field. onClick routes taps by view tag: it validates and posts the
 * send form, opens detail screens for movements, or requests data for another player's offer. Each
 * movement row adds a countdown to the shared per-second timer task, and a countdown that ends
 * triggers a new refresh.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor.MarketTradeDetailsView.EState;
import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MarketActivity extends PMActivity
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brimevio.valor.PMActivity#refreshAction(java.util.HashMap)
	 */
	@Override
	public void refreshAction(HashMap<String, Object> iPacket)
	{
		// A null packet is replaced with an empty map, so timers and other callers can pass null
		// and the keys below always have somewhere to go.
		if (iPacket == null)
		{
			iPacket = new HashMap<String, Object>();
		}
		// Request tag and priority depend on the current tab. The other-offers tab asks
		// "village/market_other" for the adapter's current search page at immediate priority.
		// Every other tab asks "village/market" with spin=1 at background priority.
		int priority = ConnectionManager.BACKGROUND_PRIORITY;
		String tag = "";
		if (mMenuSelection == MarketActivity.MENU_SELECTION_OTHER_OFFERS)
		{
			tag = "village/market_other";
			iPacket.put("page", Integer.toString(mAdapter.mCurSearchPage));
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
		} else
		{
			iPacket.put("spin", "1");
			tag = "village/market";
		}
		// The superclass receives the packet after the tab-specific keys have been added, so it
		// sees the same map that is then sent with the Connection.
		super.refreshAction(iPacket);
		// mAdapter is the Connection's handler, so the reply goes to the same adapter the layout
		// methods read from.
		Connection conn = new Connection(mAdapter, "base_server", tag, iPacket);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(priority, conn);

	}

	/**
	 * Tab indices. They match the button order built in doLayout and the cases of its switch: 0
	 * Send, 1 Your Offers, 2 Other Offers, 3 Movement.
	 */
	public static final int MENU_SELECTION_SEND_RESOURCES = 0;
	public static final int MENU_SELECTION_YOUR_OFFERS = 1;
	public static final int MENU_SELECTION_OTHER_OFFERS = 2;
	public static final int MENU_SELECTION_MOVEMENT = 3;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brimevio.valor.PMActivity#menuButtonAction(int)
	 */
	public void menuButtonAction(int button)
	{
		// Only the other-offers tab is handled here. It stores the selection and fetches the
		// current search page at once, before the superclass handles the button. Any other tab is
		// left entirely to the superclass call.
		if (button == MENU_SELECTION_OTHER_OFFERS)
		{
			mMenuSelection = button;
			this.refreshAction(null);
		}
		super.menuButtonAction(button);
	}

	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// While the intro is running, setup stops here and mAdapter stays unset; onResume checks
		// the same flag before it touches the adapter.
		if (mStartingIntro)
			return;
		mAdapter = new MarketAdapter(this);
		// The same adapter is also stored in the base class's pmAdapter field, so code in
		// PMActivity works with the market's adapter.
		this.pmAdapter = mAdapter;

		// Initialize
		if (this.getIntent().hasExtra("coords"))
		{
			// A "coords" extra pre-fills the send tab. doSendLayout reads the target through
			// getTargetCoords and splits it on a comma, so "12,34" gives X "12" and Y "34".
			String coords = this.getIntent().getStringExtra("coords");
			mAdapter.mTargetCoords = coords;
		}
	}

	/**
	 * This method is called every time the user views the screen (even the first
	 * time)
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (mStartingIntro)
			return;
		// Each time the screen is shown, the adapter is handed the delegate's current data list,
		// so the layout can reflect changes made while another screen was in front.
		mAdapter.updateData(this.delegate.getDatalist(), false);
	}

	protected void doAvailableMerchantsLayout()
	{
		// Base padding scaled by the device compatibility ratio. With a ratio of 1.5 this gives 6
		// pixels.
		int pad = (int) (CompatibilityTester.compatibilityRatio * 4);

		int numMerchants = 0;
		int merchantCount = 0;
		// Both counts stay 0 when "market_info" is missing, so the header then reads "0/0".
		HashMap<String, Object> marketInfo = (HashMap<String, Object>) this.delegate.getDatalist().get("market_info");
		// Get the total and available merchants of the market
		if (marketInfo != null)
		{
			// The values are cast straight to Integer, so "total_merchants" and
			// "available_merchants" must be boxed integers in the data list.
			numMerchants = (Integer) (marketInfo.get("total_merchants"));
			merchantCount = (Integer) (marketInfo.get("available_merchants"));
		}

		final Drawable imgBG = ImageManager.getImageDrawable(this, "market_available_bg");

		LinearLayout.LayoutParams availableHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearCellView availableHeader = new LinearCellView(this);
		availableHeader.shouldDrawTop = false;
		availableHeader.setBackgroundDrawable(imgBG);
		availableHeader.setPadding(pad, pad, pad, pad);
		availableHeader.setLayoutParams(availableHeaderParams);
		TextView tvAvailableIntro = new TextView(this);
		LinearLayout.LayoutParams tvAvailableIntroLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1f);
		tvAvailableIntroLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		tvAvailableIntro.setLayoutParams(tvAvailableIntroLayoutParams);
		tvAvailableIntro.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tvAvailableIntro.setText(Translator.translate("market_available_merchants_text"));
		tvAvailableIntro.setTextColor(Color.WHITE);
		tvAvailableIntro.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		Typeface font = ValorTypeface.getTrebuchet();
		tvAvailableIntro.setTypeface(font);
		availableHeader.addView(tvAvailableIntro);

		TextView tvAvailableMerchants = new TextView(this);
		LinearLayout.LayoutParams tvAvailableMerchantsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		tvAvailableMerchantsLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		tvAvailableMerchants.setLayoutParams(tvAvailableMerchantsLayoutParams);
		tvAvailableMerchants.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// Shows available over total. For example, 3 free merchants out of 5 reads "3/5".
		tvAvailableMerchants.setText(String.format("%d/%d", merchantCount, numMerchants));
		tvAvailableMerchants.setTextColor(Color.WHITE);
		tvAvailableMerchants.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		font = ValorTypeface.getTrebuchet();
		tvAvailableMerchants.setTypeface(font);
		availableHeader.addView(tvAvailableMerchants);

		// The header is added to mCellLayout before the tab content, so it appears above every tab
		// when the market is built.
		this.mCellLayout.addView(availableHeader);
	}

	protected void doSendLayout()
	{
		// Holds the parsed X and Y values that the key listeners below write into. It is a final
		// array so the anonymous classes can change its elements; -1 marks a value that has not
		// been parsed yet.
		final int[] SC = new int[2];
		SC[0] = -1;
		SC[1] = -1;
		LinearCellView targetCoordsLay = new LinearCellView(this);
		targetCoordsLay.setPadding(0, pad, 0, pad);

		TextView targetText = new TextView(this);
		LinearLayout.LayoutParams targetTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		targetTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		targetText.setLayoutParams(targetTextParams);
		targetText.setPadding(pad, pad, pad, pad);
		targetText.setText(Translator.translate("market_target_coordinates_text"));
		targetText.setTextColor(Color.WHITE);
		targetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		Typeface font = ValorTypeface.getTrebuchet();
		targetText.setTypeface(font);
		targetCoordsLay.addView(targetText);

		// Both fields start empty when the adapter has no target coordinates.
		String[] coords = { "", "" };
		if (mAdapter.getTargetCoords() != null)
		{
			coords = mAdapter.getTargetCoords().split(",");
		}

		// On Enter key-down the X field parses its text into SC[0] and consumes the event. An
		// empty field leaves SC[0] unchanged. Other keys return false so normal handling
		// continues.
		ValorEditText editCoordsX = new ValorEditText(this) {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				super.onKey(v, keyCode, event);
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					String newTroops = this.getText().toString();
					if (newTroops.length() == 0)
					{

					} else
					{
						SC[0] = (Integer.parseInt(newTroops.toString()));
					}
					return true;
				}
				return false;
			}

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false;
			}
		};
		// onClick finds this field through this exact tag when the send button is pressed, so the
		// tag and the lookup string must stay the same.
		editCoordsX.setTag("Market_Send_Resources_Target_Coords_X");
		editCoordsX.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		editCoordsX.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Fixed ids let the focus chaining set up after both fields exist move from X to Y.
		editCoordsX.setId(SEND_COMMAND_XCOORD_ID);
		LinearLayout.LayoutParams editCoordsXParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		editCoordsXParams.setMargins(pad, pad, 0, pad);
		editCoordsX.setLayoutParams(editCoordsXParams);
		// Input is capped at MAX_COORD_DIGITS characters, which is 3, and passed through the
		// number filter. Coordinates therefore range from 0 to 999 as typed, and the
		// Integer.valueOf calls in onClick receive short numeric strings.
		editCoordsX.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COORD_DIGITS), ValorEditText.getNumberFilter() });
		editCoordsX.setText(coords[0]);
		// The pre-filled X value is parsed into SC[0] at once, so a coordinate that came from the
		// intent counts without an Enter press.
		if (coords[0].length() > 0)
		{
			SC[0] = Integer.parseInt(coords[0]);
		}
		editCoordsX.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		editCoordsX.setMinEms(4);
		editCoordsX.setMaxEms(4);

		targetCoordsLay.addView(editCoordsX);

		TextView mapDivider = new TextView(this);
		LinearLayout.LayoutParams mapDividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		mapDividerParams.gravity = Gravity.CENTER;
		mapDividerParams.setMargins(pad, 0, pad, 0);
		mapDivider.setLayoutParams(mapDividerParams);
		mapDivider.setText(",");
		mapDivider.setTextColor(Color.WHITE);
		mapDivider.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mapDivider.setTypeface(font);
		targetCoordsLay.addView(mapDivider);

		// The Y field handles Enter the same way as X but writes SC[1]. Unlike X, it does not call
		// super.onKey first.
		ValorEditText editCoordsY = new ValorEditText(this) {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					String newY = this.getText().toString();
					if (newY.length() == 0)
					{

					} else
					{
						SC[1] = (Integer.parseInt(newY.toString()));
					}
					return true;
				}
				return false;
			}

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false;
			}
		};
		// onClick also finds this field by its tag, so the two strings must match.
		editCoordsY.setTag("Market_Send_Resources_Target_Coords_Y");
		editCoordsY.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_COORD_DIGITS), ValorEditText.getNumberFilter() });
		editCoordsY.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		editCoordsY.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams editCoordsYParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		editCoordsYParams.setMargins(0, pad, pad, pad);
		editCoordsY.setLayoutParams(editCoordsYParams);
		editCoordsY.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		editCoordsY.setMinEms(4);
		editCoordsY.setMaxEms(4);
		editCoordsY.setText(coords[1]);
		editCoordsY.setId(SEND_COMMAND_Y_COORD_ID);
		targetCoordsLay.addView(editCoordsY);

		this.mCellLayout.addView(targetCoordsLay);

		// Both down and right focus moves from X go to the Y field.
		editCoordsX.setNextFocusDownId(SEND_COMMAND_Y_COORD_ID);
		editCoordsX.setNextFocusRightId(SEND_COMMAND_Y_COORD_ID);

		LinearCellView sendCommandsCell = new LinearCellView(this);
		LinearLayout.LayoutParams sendCommandsCellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sendCommandsCell.setLayoutParams(sendCommandsCellParams);
		sendCommandsCell.setOrientation(LinearLayout.VERTICAL);

		// One send row is built for each entry in mIcons, three in all. Each row's position equals
		// its resource index, which is why onClick can address the wood, clay and iron rows with
		// the SEND_COMMAND_* constants.
		mSendCommandsCells = new MarketSendCommandsCellView[mIcons.length];
		int i = 0;
		for (i = 0; i < mIcons.length; i++)
		{
			MarketSendCommandsCellView cmdCell = new MarketSendCommandsCellView(this);
			// Each row receives the adapter's market resources and its own index, so it can show
			// and handle the stock of its resource.
			cmdCell.setAvailable(mAdapter.getMarketResources(), i);
			cmdCell.setIcon(i);
			cmdCell.setListeners(i, mAdapter.getMarketResources());
			sendCommandsCell.addView(cmdCell);
			mSendCommandsCells[i] = cmdCell;
		}

		this.mCellLayout.addView(sendCommandsCell);
		LinearCellView sendResourcesCell = new LinearCellView(this);
		sendResourcesCell.shouldDrawBot = false;

		Button sendResourcesButton = new Button(this);
		String tmpButtonTxt = Translator.translate("market_send_resources_text");
		// The tag is what onClick matches to run validation and send the request. The listener is
		// the activity itself.
		sendResourcesButton.setTag("MARKET_SEND_RESOURCES");
		final Drawable imgBGBtn = ImageManager.getButtonDrawable(this, "long_brown_btn");
		sendResourcesButton.setBackgroundDrawable(imgBGBtn);
		sendResourcesButton.setText(tmpButtonTxt);
		sendResourcesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		sendResourcesButton.setShadowLayer((float) .1, 0, 1, Color.argb(77, 255, 255, 255));
		font = ValorTypeface.getTrajan();
		sendResourcesButton.setTypeface(font);
		LinearLayout.LayoutParams sendResourcesButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sendResourcesButtonParams.setMargins(0, pad, 0, pad);
		sendResourcesButton.setLayoutParams(sendResourcesButtonParams);
		sendResourcesButton.setOnClickListener(this);
		sendResourcesCell.addView(sendResourcesButton);
		this.mCellLayout.addView(sendResourcesCell);
	}

	protected void doYourOffersLayout()
	{
		// The create-offer form appears only when at least one merchant is available. With zero
		// merchants a notice is shown in its place.
		if (this.mAdapter.mAvailableMerchants > 0)
		{
			MarketCreateOfferView createOfferTitleCell = new MarketCreateOfferView(this, mAdapter);
			createOfferTitleCell.shouldDrawBot = true;
			this.mCellLayout.addView(createOfferTitleCell);
		} else
		{
			TextView noMerchants = new TextView(this);
			LinearLayout.LayoutParams noMerchantsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			noMerchantsLayoutParams.setMargins(pad, pad, pad, pad);
			noMerchantsLayoutParams.weight = 1.0f;
			noMerchantsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			noMerchants.setLayoutParams(noMerchantsLayoutParams);
			noMerchants.setText(Translator.translate("market_create_new_offer_not_enough_merchants"));
			noMerchants.setTextColor(Color.WHITE);
			Typeface font = ValorTypeface.getTrebuchet();
			noMerchants.setTypeface(font);
			this.mCellLayout.addView(noMerchants);

		}

		// A null or empty offer list falls through to the "no offers created" message rather than
		// an empty table.
		if (mAdapter.mPlayerOffers != null && mAdapter.mPlayerOffers.size() > 0)
		{

			LinearCellView youroffersCell = new LinearCellView(this);
			LinearLayout.LayoutParams youroffersCellLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			youroffersCell.setLayoutParams(youroffersCellLayout);

			TableLayout movementTbl = new TableLayout(this);
			movementTbl.setPadding(0, pad, 0, pad);
			// Column 0 holds the cancel button, 1 the offered amount, 2 the requested amount, 3
			// the offer count and 4 the time. Only columns 1, 2 and 4 stretch and shrink, so the
			// button and count keep their natural width.
			movementTbl.setColumnStretchable(1, true);
			movementTbl.setColumnShrinkable(1, true);
			movementTbl.setColumnStretchable(2, true);
			movementTbl.setColumnShrinkable(2, true);
			movementTbl.setColumnShrinkable(4, true);
			movementTbl.setColumnStretchable(4, true);
			movementTbl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			movementTbl.addView(doOfferHeader());
			// One row per own offer, with cancelling enabled and inspection disabled.
			for (HashMap<String, Object> curMovement : mAdapter.mPlayerOffers)
			{
				movementTbl.addView(this.doAlreadyCreatedOfferView(curMovement, true, false));
			}
			this.mCellLayout.addView(movementTbl);

		} else
		{
			LinearCellView youroffersCell = new LinearCellView(this);
			youroffersCell.shouldDrawBot = false;
			TextView noOffersView = new TextView(this);
			noOffersView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams noOffersViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			noOffersViewLayoutParams.setMargins(pad, pad * 2, pad, pad * 2);
			noOffersView.setLayoutParams(noOffersViewLayoutParams);
			noOffersView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			noOffersView.setText(Translator.translate("market_create_new_offer_no_offers_created"));
			noOffersView.setTextColor(Color.WHITE);
			Typeface font = ValorTypeface.getTrebuchet();
			noOffersView.setTypeface(font);
			youroffersCell.addView(noOffersView);
			this.mCellLayout.addView(youroffersCell);
		}
	}

	/**
	 * Builds the header row shared by both offer tables. Its titles sit over the offer, for, count
	 * and time columns.
	 */
	private TableRow doOfferHeader()
	{
		TableRow retVal = new TableCellRow(this);
		retVal.setPadding(0, pad, 0, pad);

		TextView headerOffer = new TextView(this);
		TableRow.LayoutParams headerOfferParams = new TableRow.LayoutParams();
		// The first header cell is placed in column 1, which leaves column 0 empty above the
		// cancel-button column of the data rows so the titles line up.
		headerOfferParams.column = 1;
		headerOffer.setLayoutParams(headerOfferParams);
		headerOffer.setPadding(pad, pad, pad, pad);
		headerOffer.setGravity(Gravity.TOP | Gravity.LEFT);
		headerOffer.setText(Translator.translate("market_create_offer_created_offers_offer"));
		headerOffer.setTextColor(getResources().getColor(R.color.newScrollColor));
		headerOffer.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		Typeface font = ValorTypeface.getTrebuchet();
		headerOffer.setTypeface(font);
		retVal.addView(headerOffer);

		TextView headerFor = new TextView(this);
		headerFor.setGravity(Gravity.TOP | Gravity.LEFT);
		headerFor.setPadding(pad, pad, pad, pad);
		headerFor.setText(Translator.translate("market_create_offer_created_offers_for"));
		headerFor.setTextColor(getResources().getColor(R.color.newScrollColor));
		headerFor.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		font = ValorTypeface.getTrebuchet();
		headerFor.setTypeface(font);
		retVal.addView(headerFor);

		TextView headerOffers = new TextView(this);
		headerOffers.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		headerOffers.setPadding(pad, pad, pad, pad);
		headerOffers.setText(Translator.translate("market_create_offer_created_offers_num_offers"));
		headerOffers.setTextColor(getResources().getColor(R.color.newScrollColor));
		headerOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		font = ValorTypeface.getTrebuchet();
		headerOffers.setTypeface(font);
		retVal.addView(headerOffers);

		TextView headerTransportTime = new TextView(this);
		headerTransportTime.setPadding(pad, pad, pad, pad);
		headerTransportTime.setGravity(Gravity.TOP | Gravity.RIGHT);
		headerTransportTime.setText(Translator.translate("market_create_offer_created_offers_transport_time"));
		headerTransportTime.setTextColor(getResources().getColor(R.color.newScrollColor));
		headerTransportTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		font = ValorTypeface.getTrebuchet();
		headerTransportTime.setTypeface(font);
		retVal.addView(headerTransportTime);

		return retVal;
	}

	/**
	 * Sends the offer id to "api/cancel_offer" at immediate priority, with mAdapter handling the
	 * reply. The shown list is not changed here.
	 */
	private void cancelOrder(String id)
	{
		HashMap<String, Object> ip = new HashMap<String, Object>();
		ip.put("offer_id", id);
		Connection conn = new Connection(mAdapter, "base_server", "api/cancel_offer", ip);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}

	/**
	 * Builds one table row for an offer map. The map must hold "id", "offer_amount", "for_amount"
	 * and "num_offers", plus either "duration_string" or "trade_radius", since each is read with
	 * toString(). enableCancel wires the cancel button. enableInspection adds an arrow and makes
	 * the whole row clickable.
	 */
	private TableRow doAlreadyCreatedOfferView(final HashMap<String, Object> curOffer, boolean enableCancel, boolean enableInspection)
	{
		int buttonPadding = (int) (CompatibilityTester.compatibilityRatio * 4);
		TableRow retVal = new TableCellRow(this);
		// The row tag embeds the offer id. onClick cuts it out after the 21-character prefix:
		// "MARKET_INSPECT_OFFER_42" gives 42.
		retVal.setTag("MARKET_INSPECT_OFFER_" + curOffer.get("id").toString());
		TableLayout.LayoutParams offeredCellLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		retVal.setLayoutParams(offeredCellLayoutParams);
		retVal.setPadding(0, buttonPadding, 0, buttonPadding);

		// The button is always added, so column 0 exists in every row even when cancelling is off.
		ImageButton cancelButton = new ImageButton(this);
		cancelButton.setTag("cancel_button");
		cancelButton.setImageDrawable(ImageManager.getImageDrawable(this, "cancel_x_light"));
		cancelButton.setBackgroundDrawable(null);
		cancelButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		TableRow.LayoutParams cancelButtonParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		offeredCellLayoutParams.gravity = Gravity.CENTER;
		cancelButton.setLayoutParams(cancelButtonParams);

		if (enableCancel)
		{
			// The listener keeps the offer map and reads its id at click time to request
			// cancellation.
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v)
				{
					cancelOrder(curOffer.get("id").toString());
				}

			});
			// Once cancelling is enabled the tag changes from "cancel_button". A lookup for
			// "cancel_button" therefore finds the button only in rows built with enableCancel
			// false.
			cancelButton.setTag("Market_Create_Offer_CancelOffer");
		} else
		{
			// INVISIBLE keeps the button's space in the row, so the columns stay aligned.
			cancelButton.setVisibility(View.INVISIBLE);
		}
		retVal.addView(cancelButton);

		LinearLayout cellItem = new LinearLayout(this);
		TableRow.LayoutParams cellItemParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cellItemParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		cellItem.setLayoutParams(cellItemParams);
		cellItem.setOrientation(LinearLayout.HORIZONTAL);

		ImageView createdOfferIcon = new ImageView(this);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		imageParams.setMargins(buttonPadding / 2, buttonPadding, buttonPadding, buttonPadding);
		imageParams.gravity = Gravity.CENTER;

		createdOfferIcon.setLayoutParams(imageParams);

		// The offered resource type picks one of the three mIcons: "r_w" index 0, "r_c" 1, "r_i"
		// 2. Any other value leaves the icon without a drawable.
		Object t = curOffer.get("offer_type");

		if ("r_w".equals(t))
		{
			createdOfferIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, mIcons[0]));
		} else if ("r_c".equals(t))
		{
			createdOfferIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, mIcons[1]));
		} else if ("r_i".equals(t))
		{
			createdOfferIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, mIcons[2]));
		}

		createdOfferIcon.setAdjustViewBounds(true);
		createdOfferIcon.setScaleType(ImageView.ScaleType.CENTER);
		cellItem.addView(createdOfferIcon);

		TextView createdOfferText = new TextView(this);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		textParams.gravity = Gravity.CENTER;
		createdOfferText.setPadding(0, buttonPadding, 0, buttonPadding);
		createdOfferText.setLayoutParams(textParams);
		// Amounts get thousands separators, for example 12500 becomes "12,500".
		createdOfferText.setText(TextFormatting.addCommaForThousands(curOffer.get("offer_amount").toString()));
		createdOfferText.setTextColor(getResources().getColor(R.color.newScrollColor));
		createdOfferText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		Typeface font = ValorTypeface.getTrebuchet();
		createdOfferText.setTypeface(font);
		createdOfferText.setGravity(Gravity.CENTER);
		cellItem.addView(createdOfferText);

		retVal.addView(cellItem);

		LinearLayout cellItem2 = new LinearLayout(this);
		TableRow.LayoutParams cellItem2Params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cellItem2Params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		cellItem2.setLayoutParams(cellItem2Params);
		cellItem2.setOrientation(LinearLayout.HORIZONTAL);
		ImageView createdOfferIcon2 = new ImageView(this);
		LinearLayout.LayoutParams imageParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		imageParams2.setMargins(0, buttonPadding, buttonPadding, buttonPadding);
		imageParams2.gravity = Gravity.CENTER;
		createdOfferIcon2.setLayoutParams(imageParams2);

		// The requested type picks its icon from the same mapping, but it is set as the image,
		// whereas the offered icon is set as the background.
		t = curOffer.get("for_type");
		if ("r_w".equals(t))
		{
			createdOfferIcon2.setImageDrawable(ImageManager.getImageDrawable(this, mIcons[0]));
		} else if ("r_c".equals(t))
		{
			createdOfferIcon2.setImageDrawable(ImageManager.getImageDrawable(this, mIcons[1]));
		} else if ("r_i".equals(t))
		{
			createdOfferIcon2.setImageDrawable(ImageManager.getImageDrawable(this, mIcons[2]));
		}

		cellItem2.addView(createdOfferIcon2);

		TextView createdOfferText2 = new TextView(this);
		LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT, 0f);

		createdOfferText2.setPadding(0, buttonPadding, 0, buttonPadding);
		createdOfferText2.setLayoutParams(textParams2);
		createdOfferText2.setText(TextFormatting.addCommaForThousands(curOffer.get("for_amount").toString()));
		createdOfferText2.setTextColor(getResources().getColor(R.color.newScrollColor));
		createdOfferText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		font = ValorTypeface.getTrebuchet();
		createdOfferText2.setTypeface(font);
		createdOfferText2.setGravity(Gravity.CENTER);
		cellItem2.addView(createdOfferText2);

		retVal.addView(cellItem2);

		TextView createdOfferTotalOffers = new TextView(this);
		createdOfferTotalOffers.setPadding(0, buttonPadding, 0, buttonPadding);
		TableRow.LayoutParams createdOfferTotalOffersParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		createdOfferTotalOffersParams.gravity = Gravity.CENTER;
		createdOfferTotalOffers.setLayoutParams(createdOfferTotalOffersParams);
		createdOfferTotalOffers.setText(curOffer.get("num_offers").toString());
		createdOfferTotalOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		createdOfferTotalOffers.setTextColor(getResources().getColor(R.color.newScrollColor));
		font = ValorTypeface.getTrebuchet();
		createdOfferTotalOffers.setTypeface(font);
		createdOfferTotalOffers.setGravity(Gravity.CENTER);
		retVal.addView(createdOfferTotalOffers);

		TextView createdOfferTime = new TextView(this);

		createdOfferTime.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		TableRow.LayoutParams createdOfferTimeParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		createdOfferTimeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		// This padding replaces the one set a few lines above, so the time cell ends up with no
		// left padding.
		createdOfferTime.setPadding(0, buttonPadding, buttonPadding, buttonPadding);
		createdOfferTime.setGravity(Gravity.RIGHT);
		createdOfferTime.setLayoutParams(createdOfferTimeParams);
		// Own offers carry a duration string. When it is missing, the trade radius fills this
		// column instead.
		if(curOffer.containsKey("duration_string")) {
			createdOfferTime.setText(curOffer.get("duration_string").toString());
		}
		else {
			createdOfferTime.setText(curOffer.get("trade_radius").toString());
		}
		createdOfferTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		createdOfferTime.setTextColor(getResources().getColor(R.color.newScrollColor));
		font = ValorTypeface.getTrebuchet();
		createdOfferTime.setTypeface(font);
		retVal.addView(createdOfferTime);

		if (enableInspection)
		{
			ImageView arrowView = new ImageView(this);
			TableRow.LayoutParams arrowViewParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			arrowViewParams.gravity = Gravity.CENTER;

			arrowView.setLayoutParams(arrowViewParams);
			arrowView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

			arrowView.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
			arrowView.setScaleType(ScaleType.CENTER_INSIDE);

			retVal.addView(arrowView);
			// The click goes to this activity's onClick, which matches the row's
			// MARKET_INSPECT_OFFER_ tag.
			retVal.setOnClickListener(this);
		}
		return retVal;

	}

	protected void doOtherOffersLayout()
	{
		// The search view is always shown first, whether or not any offers match.
		MarketOtherOffersView otherOffersView = new MarketOtherOffersView(this, mAdapter);
		mCellLayout.addView(otherOffersView);

		if (mAdapter.mOtherOffers != null && mAdapter.mOtherOffers.size() > 0)
		{
			// List all other offers that match the users conditions.
			TableLayout movementTbl = new TableLayout(this);

			movementTbl.setColumnStretchable(1, true);
			movementTbl.setColumnShrinkable(1, true);
			movementTbl.setColumnStretchable(2, true);
			movementTbl.setColumnShrinkable(2, true);
			movementTbl.setColumnShrinkable(4, true);
			movementTbl.setColumnStretchable(4, true);

			movementTbl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			movementTbl.addView(doOfferHeader());
			for (HashMap<String, Object> curOffer : mAdapter.mOtherOffers)
			{
				// Other players' rows are built without cancelling and with inspection. The button
				// keeps its "cancel_button" tag, which is what lets the lookup below find it. GONE
				// then removes it from layout rather than only hiding it.
				TableRow tmpRow = this.doAlreadyCreatedOfferView(curOffer, false, true);
				tmpRow.findViewWithTag("cancel_button").setVisibility(View.GONE);
				movementTbl.addView(tmpRow);
			}

			this.mCellLayout.addView(movementTbl);
			LinearCellView div = new LinearCellView(this);
			// A 2-pixel-high cell that draws only its top edge acts as a divider below the table.
			div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2, 0f));
			div.shouldDrawTop = true;
			div.shouldDrawBot = false;
			this.mCellLayout.addView(div);
		} else
		{
			// No offers match the users search conditions
			TextView noOffersView = new TextView(this);
			LinearLayout.LayoutParams noOffersViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			noOffersViewLayoutParams.setMargins(pad, pad, pad, pad);
			noOffersViewLayoutParams.weight = 1.0f;
			noOffersViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			noOffersView.setLayoutParams(noOffersViewLayoutParams);
			noOffersView.setText(Translator.translate("market_other_offers_no_offers_available"));
			noOffersView.setTextColor(Color.WHITE);
			Typeface font = ValorTypeface.getTrebuchet();
			noOffersView.setTypeface(font);
			noOffersView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			this.mCellLayout.addView(noOffersView);
		}
	}

	protected void doMovementsLayout()
	{
		// How many trades/movements of resources
		// Set up of what merchants are doing this accounts for arriving, going
		// out and returning home merchants.
		if (mAdapter.mTransfers != null && mAdapter.mTransfers.size() > 0)
		{
			// List all merchants that are moving in and out of a city
			doListMovementsLayout();
		} else
		{
			LinearCellView noTransfersCell = new LinearCellView(this);
			noTransfersCell.shouldDrawBot = false;
			TextView noTransfersText = new TextView(this);
			noTransfersText.setPadding(pad, pad, pad, pad);
			noTransfersText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			noTransfersText.setText(Translator.translate("market_track_movement_no_movements"));
			noTransfersText.setTextColor(Color.WHITE);
			Typeface font = ValorTypeface.getTrebuchet();
			noTransfersText.setTypeface(font);
			noTransfersText.setGravity(Gravity.CENTER);
			noTransfersText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			noTransfersCell.addView(noTransfersText);
			this.mCellLayout.addView(noTransfersCell);
		}
	}

	/**
	 * Lists each transfer as a clickable row with a type icon, a description, a live countdown and
	 * an arrow. The header has matching columns and finishes with a final divider.
	 */
	protected void doListMovementsLayout()
	{
		final int iconPadding = (int) (CompatibilityTester.compatibilityRatio * 4);
		Typeface font;

		int textColor = getResources().getColor(R.color.newScrollColor);

		// Draw the Titles for the list
		LinearCellView createdListHeader = new LinearCellView(this);
		createdListHeader.setPadding(0, iconPadding, 0, iconPadding);
		createdListHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView headerText = new TextView(this);
		LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		headerTextParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
		headerTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		headerText.setLayoutParams(headerTextParams);
		headerText.setText(Translator.translate("market_track_movement_transports"));
		headerText.setTextColor(textColor);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		font = ValorTypeface.getTrebuchet();
		headerText.setTypeface(font);
		createdListHeader.addView(headerText);

		TextView secondaryText = new TextView(this);
		LinearLayout.LayoutParams secondaryTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
		secondaryTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		secondaryText.setLayoutParams(secondaryTextParams);
		secondaryText.setText(Translator.translate("market_track_movement_arrivals"));
		secondaryText.setTextColor(textColor);
		secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		font = ValorTypeface.getTrebuchet();
		secondaryText.setTypeface(font);
		secondaryText.setTextColor(textColor);
		secondaryText.setTypeface(font);
		createdListHeader.addView(secondaryText);

		ImageView createdListHeaderArrow = new ImageView(this);
		createdListHeaderArrow.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		LinearLayout.LayoutParams createdListHeaderArrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT, 0f);
		createdListHeaderArrowParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
		createdListHeaderArrow.setLayoutParams(createdListHeaderArrowParams);
		// The header arrow is INVISIBLE, not GONE, so it keeps the same width as the arrows in the
		// rows and the "arrivals" title lines up over the timers.
		createdListHeaderArrow.setVisibility(View.INVISIBLE);
		createdListHeader.addView(createdListHeaderArrow);

		this.mCellLayout.addView(createdListHeader);

		Iterator<HashMap<String, Object>> it = mAdapter.mTransfers.iterator();
		// Populate the cells

		HashMap<String, Object> cur;
		while (it.hasNext())
		{
			cur = it.next();
			// The resource maps and the id are cast directly. "id" must be an Integer, because
			// onClick compares it with Integer.valueOf of the tag suffix.
			HashMap<String, Integer> in_resources = (HashMap<String, Integer>) cur.get("in_resources");
			HashMap<String, Integer> out_resources = (HashMap<String, Integer>) cur.get("out_resources");
			Integer id = (Integer) (cur.get("id"));
			Integer qty = 0;
			String type = null;
			Integer qtyin = 0;
			String typein = null;
			// Only the first key of each map is shown. With several resources, which one comes
			// first depends on HashMap iteration order. A missing or empty map leaves the type
			// null and the quantity 0.
			if (out_resources != null && !out_resources.isEmpty())
			{
				type = out_resources.keySet().iterator().next();
				qty = out_resources.get(type);
			}
			if (in_resources != null && !in_resources.isEmpty())
			{
				typein = in_resources.keySet().iterator().next();
				qtyin = in_resources.get(typein);
			}
			final String duration = (String) (cur.get("duration"));
			final String stringEndTime = (String) (cur.get("end_time"));
			final String stringPrimaryType = (String) (cur.get("primary_type"));
			// Cast to Integer and later unboxed in the "s" branch, so send rows need
			// "out_merchants" present.
			final Integer outMerchants = (Integer) (cur.get("out_merchants"));
			LinearCellView curTransferCell = new LinearCellView(this);
			curTransferCell.setBackgroundColor(Color.argb(30, 205, 195, 156));
			// Every row is clickable, but onClick returns early for a null tag. Rows whose primary
			// type is not "t", "r" or "s" get no tag, so tapping them does nothing.
			curTransferCell.setOnClickListener(this);
			curTransferCell.setPadding(0, iconPadding, 0, iconPadding);
			curTransferCell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView mapIcon = new ImageView(this);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
			iconParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
			iconParams.gravity = Gravity.CENTER;
			mapIcon.setLayoutParams(iconParams);
			mapIcon.setScaleType(ImageView.ScaleType.CENTER);
			curTransferCell.addView(mapIcon);

			// A "t" row shows the incoming resource icon and quantity, then the outgoing icon and
			// quantity. A null incoming type shows no icon, while an unrecognised outgoing type
			// falls back to "any_icon".
			if ("t".equals(stringPrimaryType))
			{
				// This is a Trading movement
				curTransferCell.setTag("MARKET_INSPECT_TRADE_" + id.toString());
				mapIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_trade_img"));
				LinearLayout tradeContainer = new LinearLayout(this);
				tradeContainer.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams tradeContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				tradeContainerParams.gravity = Gravity.CENTER;
				tradeContainer.setLayoutParams(tradeContainerParams);

				TextView tvGoing = new TextView(this);
				LinearLayout.LayoutParams goingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
				goingParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
				goingParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				tvGoing.setLayoutParams(goingParams);
				tvGoing.setText(Translator.translate("market_track_movement_receiving"));
				tvGoing.setTextColor(textColor);
				tvGoing.setTypeface(font);
				tvGoing.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tradeContainer.addView(tvGoing);

				ImageView incomingIcon = new ImageView(this);
				LinearLayout.LayoutParams incomingIconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
				incomingIcon.setScaleType(ScaleType.CENTER);
				incomingIconLayoutParams.setMargins(0, iconPadding, 0, iconPadding);
				incomingIcon.setAdjustViewBounds(true);
				incomingIcon.setLayoutParams(incomingIconLayoutParams);
				incomingIcon.setImageDrawable("r_w".equals(typein) ? ImageManager.getImageDrawable(this, "wood_prod_icon")
						: ("r_c".equals(typein) ? ImageManager.getImageDrawable(this, "clay_prod_icon")
								: ("r_i".equals(typein) ? ImageManager.getImageDrawable(this, "ore_prod_icon") : null)));
				tradeContainer.addView(incomingIcon);

				TextView tvFor = new TextView(this);
				LinearLayout.LayoutParams forParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
				forParams.gravity = Gravity.CENTER;
				forParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
				tvFor.setLayoutParams(forParams);
				// The translated text is used as a format string with one argument, the formatted
				// incoming quantity.
				tvFor.setText(String.format(Translator.translate("market_track_movement_for"), TextFormatting.addCommaForThousands(qtyin.toString())));
				tvFor.setTextColor(textColor);
				tvFor.setTypeface(font);
				tvFor.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tradeContainer.addView(tvFor);

				ImageView outgoingIcon = new ImageView(this);
				LinearLayout.LayoutParams outgoingIconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
				outgoingIcon.setScaleType(ScaleType.CENTER);
				outgoingIconLayoutParams.setMargins(0, iconPadding, 0, iconPadding);
				outgoingIcon.setAdjustViewBounds(true);
				outgoingIcon.setLayoutParams(outgoingIconLayoutParams);

				outgoingIcon.setImageDrawable("r_w".equals(type) ? ImageManager.getImageDrawable(this, "wood_prod_icon")
						: ("r_c".equals(type) ? ImageManager.getImageDrawable(this, "clay_prod_icon")
								: ("r_i".equals(type) ? ImageManager.getImageDrawable(this, "ore_prod_icon") : ImageManager
										.getImageDrawable(this, "any_icon"))));
				tradeContainer.addView(outgoingIcon);

				TextView inResourcesText = new TextView(this);
				LinearLayout.LayoutParams inResourcesTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				inResourcesTextParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
				inResourcesTextParams.gravity = Gravity.RIGHT;
				inResourcesText.setLayoutParams(inResourcesTextParams);
				inResourcesText.setText(TextFormatting.addCommaForThousands(qty.toString()));
				inResourcesText.setTextColor(textColor);
				inResourcesText.setTypeface(font);
				inResourcesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				tradeContainer.addView(inResourcesText);

				curTransferCell.addView(tradeContainer);

			} else if ("r".equals(stringPrimaryType))
			{
				// Merchants are coming home
				mapIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_receive_img"));
				curTransferCell.setTag("MARKET_INSPECT_RETURNING_" + id.toString());
				TextView fromText = new TextView(this);
				LinearLayout.LayoutParams fromTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				fromTextParams.setMargins(iconPadding, 0, iconPadding, 0);
				fromTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				fromText.setLayoutParams(fromTextParams);
				// The format string receives the number of merchants from "out_merchants".
				fromText.setText(String.format(Translator.translate("market_track_movement_merchants_returning"), outMerchants));
				fromText.setTextColor(textColor);
				fromText.setTypeface(font);
				fromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				curTransferCell.addView(fromText);
			} else if ("s".equals(stringPrimaryType))
			{
				// A send whose target coordinates equal the city's own "mCoords" is treated as an
				// incoming delivery. Any other send is outgoing. The tag prefix chosen here
				// decides which onClick branch opens its details.
				if (this.delegate.getCityModel().getProperty("mCoords").equals(cur.get("target_coords")))
				{
					// This is the received transport
					curTransferCell.setTag("MARKET_INSPECT_RECEIVING_" + id.toString());

					mapIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_receive_img"));

				} else
				{
					// This is the sent transport
					curTransferCell.setTag("MARKET_INSPECT_SENDING_" + id.toString());
					mapIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_send_img"));
				}
				TextView fromText = new TextView(this);
				LinearLayout.LayoutParams fromTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				fromTextParams.setMargins(iconPadding, 0, iconPadding, 0);
				fromTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				fromText.setLayoutParams(fromTextParams);
				// A positive merchant count shows "sending to" with the target name. Zero or fewer
				// shows "receiving from" with the origin name.
				if(outMerchants > 0)
				{
					fromText.setText(String.format(Translator.translate("market_track_movement_sending_to"), cur.get("target_name")));
				}
				else
				{
					fromText.setText(String.format(Translator.translate("market_track_movement_receiving_from"), cur.get("origin_name")));
				}
				
				fromText.setTextColor(textColor);
				fromText.setTypeface(font);
				fromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
				curTransferCell.addView(fromText);
			}


			final TextView timerCell = new TextView(this);
			LinearLayout.LayoutParams timerCellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
			timerCellParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			timerCell.setLayoutParams(timerCellParams);
			// The server's duration text is shown until the first tick replaces it with the live
			// countdown.
			timerCell.setText(duration);
			timerCell.setTextColor(textColor);
			timerCell.setTypeface(font);
			timerCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());

			String badTimeString = stringEndTime;
			// The server end time is turned into seconds remaining, then into milliseconds for the
			// countdown. For example, 90 seconds left gives 90000.
			Date endTime = PMTime.dateFromServer(badTimeString);
			long diff = PMTime.secondsLeft(endTime);
			// Each row gets its own countdown that writes into that row's timerCell. When any one
			// finishes, it shows zeros and calls refreshAction(null), which reloads data for the
			// current tab. mMovementTimer holds only the last row's countdown.
			mMovementTimer = new CountdownRunnable(this, diff * 1000) {
				@Override
				public void onTick() {
	                super.onTick();
	                
	                timerCell.setText(PMTime.digitalFromTime(mMillisecondsLeft));
	            }

	            @Override
	            public void onFinish() {
	                super.onFinish();
	                
	                timerCell.setText("00:00:00");
	                MarketActivity.this.refreshAction(null);
	            }
			};
			
			// The countdown runs only because it is added to the shared per-second task, and every
			// row adds its own.
			this.mPerSecondTimerTask.addTicker(mMovementTimer);
			
			curTransferCell.addView(timerCell);

			ImageView arrowView = new ImageView(this);
			LinearLayout.LayoutParams arrowViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.FILL_PARENT, 0f);
			arrowViewParams.setMargins(iconPadding, iconPadding, iconPadding, iconPadding);
			arrowView.setLayoutParams(arrowViewParams);
			arrowView.setScaleType(ImageView.ScaleType.CENTER);
			arrowView.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
			curTransferCell.addView(arrowView);

			this.mCellLayout.addView(curTransferCell);

		}

		ImageView finalDivider = new ImageView(this);
		finalDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		finalDivider.setScaleType(ScaleType.FIT_XY);
		finalDivider.setImageDrawable(ImageManager.getImageDrawable(this, "base_div"));
		this.mCellLayout.addView(finalDivider);
	}

	/**
	 * Cancels and clears the CountDownTimer field, if it is set, after the base class is torn
	 * down.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if (mArrivalTimer != null)
		{
			mArrivalTimer.cancel();
			mArrivalTimer = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brimevio.valor.PMActivity#doLayout()
	 */
	protected void doLayout()
	{
		// The base class prepares the containers first. mContentView gets the title bar and menu,
		// and mCellLayout gets the tab content.
		super.doLayout();

		mTitleBar = new TitleBar(this, Translator.translate("b_m"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(this.getDefaultBackgroundDrawable());

		// Get the current level of the market building
		HashMap<String, Object> buildingLevels = (HashMap<String, Object>) this.delegate.getDatalist().get("building_levels");

		// The level defaults to 0 when "building_levels" is missing, which shows the not-built
		// branch. The value is cast to Integer and unboxed in the comparison, so a present map
		// needs a "b_m" entry.
		Integer buildingLevel = 0;
		if (buildingLevels != null)
		{
			buildingLevel = (Integer) buildingLevels.get("b_m");
		}

		if (buildingLevel > 0)
		{
			// The menu is given the current selection so it highlights the active tab. The labels
			// are fixed English strings, while the rest of the screen uses Translator.
			MenuButtons menu = new MenuButtons(this, 4, mMenuSelection);
			menu.setTextSize(ValorFontSize.kSmallText.mSize);
			String[] buttonNames = new String[4];
			buttonNames[0] = "Send";
			buttonNames[1] = "Your Offers";
			buttonNames[2] = "Other Offers";
			buttonNames[3] = "Movement";
			menu.setTexts(buttonNames);
			mContentView.addView(menu);

			this.doAvailableMerchantsLayout();

			// Each case adds its tab below the merchants header. A selection outside 0 to 3 shows
			// the header only.
			switch (mMenuSelection)
			{
			case 0:
				doSendLayout();
				break;
			case 1:
				doYourOffersLayout();
				break;
			case 2:
				doOtherOffersLayout();
				break;
			case 3:
				this.doMovementsLayout();
				break;
			default:
				break;
			}
		} else
		{
			/*
			 * Create a TextView to tell the user that their market place is not
			 * built yet, then render a button that will send them straight back
			 * to city hall to get them to build it.
			 */
			final int padding = (int) (CompatibilityTester.compatibilityRatio * 4);

			ImageView imageDivider = new ImageView(this);
			final Drawable imgDiv = ImageManager.getImageDrawable(this, "base_div");
			imageDivider.setBackgroundDrawable(imgDiv);
			mContentView.addView(imageDivider);

			String text = Translator.translate("market_summary_text");
			TextView descriptionTV = new TextView(this);
			LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tvLayoutParams.setMargins(padding, padding, padding, padding);
			descriptionTV.setLayoutParams(tvLayoutParams);
			descriptionTV.setText(text);
			descriptionTV.setTextColor(Color.WHITE);
			Typeface font = ValorTypeface.getTrebuchet();
			descriptionTV.setTypeface(font);
			descriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			mCellLayout.addView(descriptionTV);

			Button button = new Button(this);
			tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final String buttonText = Translator.translate("goto_city_hall");
			button.setTag("GO_TO_CITY_HALL");
			final Drawable imgBG = ImageManager.getImageDrawable(this, "long_brown_btn");
			button.setBackgroundDrawable(imgBG);
			button.setText(buttonText);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			button.setShadowLayer((float) .1, 0, 1, Color.argb(77, 255, 255, 255));
			font = ValorTypeface.getTrajan();
			button.setTypeface(font);
			tvLayoutParams.setMargins(0, padding, 0, padding);
			button.setLayoutParams(tvLayoutParams);
			// The button's click goes to onClick, which matches its GO_TO_CITY_HALL tag and opens
			// CityHallActivity.
			button.setOnClickListener(this);
			mCellLayout.addView(button);
		}

		// Called last, after every branch has added its views.
		this.setLayout();
	}

	/**
	 * Indices into mSendCommandsCells. They follow the order of mIcons used when the send rows are
	 * built: wood, clay, iron.
	 */
	private static final int SEND_COMMAND_WOOD = 0;
	private static final int SEND_COMMAND_CLAY = 1;
	private static final int SEND_COMMAND_IRON = 2;
	/**
	 * View ids for the two coordinate fields, used for focus chaining from X to Y.
	 */
	private static final int SEND_COMMAND_XCOORD_ID = 3;
	private static final int SEND_COMMAND_Y_COORD_ID = 4;

	/**
	 * Icon names in resource order. The index is shared by the send rows, the offer-row icons
	 * ("r_w" 0, "r_c" 1, "r_i" 2) and the number of send rows created.
	 */
	public static String[] mIcons = new String[] { "wood_prod_icon", "clay_prod_icon", "ore_prod_icon" };

	MarketAdapter mAdapter;

	/**
	 * Holds the countdown most recently created in doListMovementsLayout. Each countdown is also
	 * registered with the per-second task.
	 */
	private CountdownRunnable mMovementTimer;
	private CountDownTimer mArrivalTimer;

	private MarketSendCommandsCellView[] mSendCommandsCells;

	/**
	 * Longest coordinate accepted by the coordinate fields' LengthFilter, so at most three digits.
	 */
	private static final int MAX_COORD_DIGITS = 3;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brimevio.valor.PMActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// The superclass sees every click first. Views without a tag stop here.
		super.onClick(v);
		String tag = null;
		if (v == null || v.getTag() == null)
		{
			return;
		}
		tag = v.getTag().toString();
		if ("GO_TO_CITY_HALL".equals(tag))
		{
			startActivity(new Intent(this, CityHallActivity.class));
		} else if ("MARKET_SEND_RESOURCES".equals(tag))
		{
			// The fields are found by tag. The three quantity fields come from the send rows in
			// wood, clay and iron order, so this branch needs doSendLayout to have run.
			ValorEditText edtXCoords = (ValorEditText) mCellLayout.findViewWithTag("Market_Send_Resources_Target_Coords_X");
			ValorEditText edtYCoords = (ValorEditText) mCellLayout.findViewWithTag("Market_Send_Resources_Target_Coords_Y");
			ValorEditText edtWood = (ValorEditText) mSendCommandsCells[SEND_COMMAND_WOOD].findViewWithTag("send_quantity");
			ValorEditText edtClay = (ValorEditText) mSendCommandsCells[SEND_COMMAND_CLAY].findViewWithTag("send_quantity");
			ValorEditText edtIron = (ValorEditText) mSendCommandsCells[SEND_COMMAND_IRON].findViewWithTag("send_quantity");

			// Sending needs at least one resource amount and both coordinates. If any is missing,
			// an error dialog is shown and nothing is sent.
			if ((edtWood.getText().length() <= 0 && edtClay.getText().length() <= 0 && edtIron.getText().length() <= 0)
					|| edtXCoords.getText().length() <= 0 || edtYCoords.getText().length() <= 0)
			{

				Bundle b = new Bundle();
				b.putString("image", "sad");

				b.putString("button", "OK");
				// The message about missing resources takes precedence. The coordinates message is
				// used only when some amount is filled in.
				if (edtWood.getText().length() == 0 && edtClay.getText().length() == 0 && edtIron.getText().length() == 0)
				{
					b.putString("title", Translator.translate("market_send_resources_error_no_resources_set_title"));
					// No resources have been set to send
					b.putString("body", Translator.translate("market_send_resources_error_no_resources_set_body"));
				} else if (edtXCoords.getText().length() == 0 || edtYCoords.getText().length() == 0)
				{
					b.putString("title", Translator.translate("market_send_resources_error_no_coords_set_title"));
					// Target coords were not set
					b.putString("body", Translator.translate("market_send_resources_error_no_coords_set_body"));
				}

				// The dialog is removed before it is shown, so Android builds it again with the
				// new bundle rather than reusing the cached dialog with an older message.
				this.removeDialog(2);
				showDialog(2, b);
				return;
			}

			// Only filled resource fields are sent. For example, wood 100 with clay and iron empty
			// sends r_w=100 plus target_x and target_y.
			HashMap<String, Object> args = new HashMap<String, Object>();
			if (edtWood.getText().length() > 0)
			{
				args.put("r_w", Integer.valueOf(edtWood.getText().toString()));
			}
			if (edtClay.getText().length() > 0)
			{
				args.put("r_c", Integer.valueOf(edtClay.getText().toString()));
			}
			if (edtIron.getText().length() > 0)
			{
				args.put("r_i", Integer.valueOf(edtIron.getText().toString()));
			}

			args.put("target_x", Integer.valueOf(edtXCoords.getText().toString()));
			args.put("target_y", Integer.valueOf(edtYCoords.getText().toString()));

			// The tab switches to Movement before the request goes out, so the next layout shows
			// the movement list.
			mMenuSelection = MENU_SELECTION_MOVEMENT;

			Connection conn = new Connection(mAdapter, "base_server", "api/send_resources", args);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);

		} else if (tag.startsWith("MARKET_INSPECT_TRADE_"))
		{
			// Inspect a trading movement
			Integer transfer_id = Integer.valueOf(tag.substring(21));
			Iterator<HashMap<String, Object>> it = mAdapter.mTransfers.iterator();
			HashMap<String, Object> movement = null;
			HashMap<String, Object> cur;
			while (it.hasNext())
			{
				cur = it.next();
				if (cur.get("id").equals(transfer_id))
				{
					movement = cur;
					break;
				}
			}
			// The matched entry is copied before the display keys are added, so the adapter's
			// transfer list is not changed. The copy then travels in the intent as "trade_data".
			movement = new HashMap<String, Object>(movement);
			movement.put("titleText", Translator.translate("market_trade_details"));
			movement.put("headerText", String.format(Translator.translate("market_track_movement_trading_with"), movement.get("origin_name")));
			movement.put("state", EState.kTrade);
			movement.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
			Intent i = new Intent(this, MarketTradeDetailsView.class);
			i.putExtra("trade_data", movement);
			startActivity(i);
		} else if (tag.startsWith("MARKET_INSPECT_RETURNING_"))
		{
			// Inspect merchants returning home
			Integer transfer_id = Integer.valueOf(tag.substring(25));
			Iterator<HashMap<String, Object>> it = mAdapter.mTransfers.iterator();
			HashMap<String, Object> movement = null;
			HashMap<String, Object> cur;
			while (it.hasNext())
			{
				cur = it.next();
				if (cur.get("id").equals(transfer_id))
				{
					movement = cur;
					break;
				}
			}
			movement = new HashMap<String, Object>(movement);
			movement.put("titleText", Translator.translate("market_trade_details_sending_details"));
			movement.put("headerText", String.format(Translator.translate("market_track_movement_returning_from"), movement.get("target_name")));
			movement.put("state", EState.kSend);
			movement.put("timeHeaderText", Translator.translate("market_trade_details_time_until_return"));
			Intent i = new Intent(this, MarketTradeDetailsView.class);
			i.putExtra("trade_data", movement);
			startActivity(i);
		} else if (tag.startsWith("MARKET_INSPECT_RECEIVING_"))
		{
			// Inspect an incoming transport
			Integer transfer_id = Integer.valueOf(tag.substring(25));
			Iterator<HashMap<String, Object>> it = mAdapter.mTransfers.iterator();
			HashMap<String, Object> movement = null;
			HashMap<String, Object> cur;
			while (it.hasNext())
			{
				cur = it.next();
				if (cur.get("id").equals(transfer_id))
				{
					movement = cur;
					break;
				}
			}
			movement = new HashMap<String, Object>(movement);
			movement.put("titleText", Translator.translate("market_trade_details_receiving_details"));
			movement.put("headerText", String.format(Translator.translate("market_track_movement_receiving_from"), movement.get("origin_name")));
			movement.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
			movement.put("state", EState.kReceive);
			Intent i = new Intent(this, MarketTradeDetailsView.class);
			i.putExtra("trade_data", movement);
			startActivity(i);
		} else if (tag.startsWith("MARKET_INSPECT_SENDING_"))
		{
			// Inspect an outgoing transport
			Integer transfer_id = Integer.valueOf(tag.substring(23));
			Iterator<HashMap<String, Object>> it = mAdapter.mTransfers.iterator();
			HashMap<String, Object> movement = null;
			HashMap<String, Object> cur;
			while (it.hasNext())
			{
				cur = it.next();
				if (cur.get("id").equals(transfer_id))
				{
					movement = cur;
					break;
				}
			}
			movement = new HashMap<String, Object>(movement);
			movement.put("titleText", Translator.translate("market_trade_details_sending_details"));
			movement.put("headerText", String.format(Translator.translate("market_track_movement_sending_to"), movement.get("target_name")));
			movement.put("state", EState.kSend);
			movement.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
			Intent i = new Intent(this, MarketTradeDetailsView.class);
			i.putExtra("trade_data", movement);
			startActivity(i);
		} else if (tag.startsWith("MARKET_INSPECT_OFFER_"))
		{
			// Inspect another player's offer
			Integer offer_id = Integer.valueOf(tag.substring(21));
			Iterator<HashMap<String, Object>> it = mAdapter.mOtherOffers.iterator();
			HashMap<String, Object> movement = null;
			HashMap<String, Object> cur;
			while (it.hasNext())
			{
				cur = it.next();
				if (cur.get("id").equals(offer_id))
				{
					movement = cur;
					break;
				}
			}
			doOtherOffersInspection("market_track_movement_trade_details", "market_trade_details_trade_with", offer_id, movement);
		}
	}

	/**
	 * Builds a "maps/village" request for an offer at immediate priority. The caller's activity
	 * class goes into the packet under "new_intent", alongside the offer's id, coordinates,
	 * amounts, types, duration and count. The reply goes to mAdapter.
	 */
	public void doInspection(Class<PMActivity> activity, Integer id, HashMap<String, Object> selectedOffer)
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("new_intent", activity);
		args.put("id", id);
		args.put("coords", (String) selectedOffer.get("coords"));
		args.put("for_amount", selectedOffer.get("for_amount"));
		args.put("offer_amount", selectedOffer.get("offer_amount"));
		args.put("for_type", selectedOffer.get("for_type"));
		args.put("offer_type", selectedOffer.get("offer_type"));
		args.put("duration_string", selectedOffer.get("duration_string"));
		args.put("num_offers", selectedOffer.get("num_offers"));

		Connection conn = new Connection(this.mAdapter, "base_server", "maps/village", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}

	/**
	 * Builds the same "maps/village" request as doInspection but always puts
	 * MarketOtherOfferDetailsActivity under "new_intent". The fields are read straight from
	 * selectedOffer, so the map must be non-null.
	 */
	public void doOtherOffersInspection(String table, String state, Integer id, HashMap<String, Object> selectedOffer)
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("new_intent", MarketOtherOfferDetailsActivity.class);
		args.put("id", id);
		args.put("coords", (String) selectedOffer.get("coords"));
		args.put("for_amount", selectedOffer.get("for_amount"));
		args.put("offer_amount", selectedOffer.get("offer_amount"));
		args.put("for_type", selectedOffer.get("for_type"));
		args.put("offer_type", selectedOffer.get("offer_type"));
		args.put("duration_string", selectedOffer.get("duration_string"));
		args.put("num_offers", selectedOffer.get("num_offers"));

		Connection conn = new Connection(this.mAdapter, "base_server", "maps/village", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
}
