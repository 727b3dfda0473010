package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

/**
 * Shows another player's market offer and lets the user choose how many of its lots to accept,
 * from 1 up to the number on offer.
 */
public class MarketOtherOfferDetailsActivity extends PMActivity
{
	MarketOtherOfferDetailsAdapter mAdapter;
	
	HashMap<String,Object> mOfferToInspect;
	
	int mOfferAmount;
	int mForAmount;
	
	String mDurationStr;
	
	int mNumOffers;
	int mTradeRadius;
	String mOfferType;
	
	String mForType;
	String mOfferCoords;
	
	ValorEditText mAcceptOffersQuantity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mAdapter = new MarketOtherOfferDetailsAdapter(this);
		pmAdapter = mAdapter;
		
		// The intent extra under "extra" seeds the adapter as if it were a server reply. The map
		// must be present, or getExtras() or the cast fails before any layout runs.
		mAdapter.updateData((HashMap<String,Object>)getIntent().getExtras().getSerializable("extra"), false);
	}
	
	/********************************************************************************************************************
	 * refreshAction
	 * Overridden to add in the extra parameters needed for refreshing this activity.
	 ********************************************************************************************************************/
	@Override
	public void refreshAction(HashMap<String, Object> extra_params)
	{
		// A null map is replaced so that the "coords" put below has a map to write into.
		if (extra_params == null) {
			extra_params = new HashMap<String, Object>();
		}
		
		// The base class gets the map before "coords" is added to it. "coords" only appears in
		// what the base class sees if that code keeps the same map object.
		super.refreshAction(extra_params);
		
		extra_params.put("coords", mAdapter.mCityCoords);
		
		// The adapter, not the activity, is handed to the connection.
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", extra_params);
		ConnectionManager.getConnectionManager()
		.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Builds a table row with the label in column 0 (weight 1, left) and the value in column 1
	 * (right). Any params the value already had are replaced here.
	 */
	TableRow doLabeledLayout(String label, View value)
	{
		// Padding is the ratio truncated to an int, e.g. a ratio of 1.5 gives 1 px.
		final int pad = (int) (CompatibilityTester.compatibilityRatio);        // TODO: better way to define this?
		
		TableCellRow l = new TableCellRow(this);
		l.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		TextView text = new TextView(this);
		
		TableRow.LayoutParams param = new TableRow.LayoutParams
                (
                	TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.FILL_PARENT,
                    1.0f
                );
        param.column = 0;
        text.setPadding(0, pad, 0, pad);
		text.setLayoutParams(param);
        text.setText(label);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
        text.setTypeface(ValorTypeface.getTrebuchet());
        l.addView(text);
        
		param = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT);
        param.column = 1;
        param.gravity = Gravity.RIGHT;
        value.setLayoutParams(param);
        l.addView(value);
        return l;
	}
	
	/**
	 * Builds an icon and amount pair for one resource. Any type code other than r_w, r_c or r_i,
	 * including null, shows any_icon. The amount must be non-null because it is converted with
	 * toString().
	 */
	View doResourceView(String resourceType, Integer amount)
	{
		// For example, a ratio of 1.5 gives (int) 6.0 = 6 px on each side of the icon.
		final int pad = (int)(CompatibilityTester.compatibilityRatio * 4.0f);        // TODO: better way to define this?
		
        LinearLayout ll = new LinearLayout(this);
        TableRow.LayoutParams p = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
        p.gravity = Gravity.RIGHT;
        ll.setLayoutParams(p);
        
        // Icon for the resource type:
        ImageView icon = new ImageView(this);
        icon.setPadding(pad, 0, pad, 0);
        icon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                0.0f));
        icon.setScaleType(ScaleType.CENTER_INSIDE);
        if ("r_w".equals(resourceType)) {
            icon.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
        } else if ("r_c".equals(resourceType)) {
            icon.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
        } else if ("r_i".equals(resourceType)) {
            icon.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
        } else {
        	icon.setImageDrawable(ImageManager.getImageDrawable(this, "any_icon"));
        }
        ll.addView(icon);
        
        TextView amountStr = new TextView(this);
        amountStr.setLayoutParams
                (
                    new LinearLayout.LayoutParams
                    (
                    	ViewGroup.LayoutParams.WRAP_CONTENT,
                    	ViewGroup.LayoutParams.FILL_PARENT,
                    	0.0f
                    )
                );
        amountStr.setText(TextFormatting.addCommaForThousands(amount.toString()));
        amountStr.setTextColor(Color.WHITE);
        amountStr.setTypeface(ValorTypeface.getTrebuchet());
        amountStr.setGravity(Gravity.CENTER);
        amountStr.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
        ll.addView(amountStr);
        
        return ll;
	}
	
	/**
	 * The LinearLayout params set here only last until doLabeledLayout replaces them with TableRow
	 * params.
	 */
	View doTextView(String text)
	{
		TextView loc = new TextView(this);
		loc.setLayoutParams
            (
         		new LinearLayout.LayoutParams
         		(
         			ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT,
                    1.0f
                )
            );
		loc.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		loc.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		loc.setText(text);
		loc.setTextColor(Color.WHITE);
	    loc.setTypeface(ValorTypeface.getTrebuchet());
	    return loc;
	}
	
	/**
	 * A zero-width third cell, so rows without the drill arrow have the same column count as rows
	 * with one.
	 */
	View doSpacer()
	{
		View spacer = new View(this);
		spacer.setLayoutParams
                (
                    new TableRow.LayoutParams
                    (
                         0,
                         TableRow.LayoutParams.FILL_PARENT
                    )
                );
		return spacer;
	}
	
	/**
	 * Right-hand arrow that marks a row as tappable. It is padded on the left only, to keep it off
	 * the value text.
	 */
	View doDrillableView()
    {
		final int pad = (int)(CompatibilityTester.compatibilityRatio * 4.0f);        // TODO: better way to define this?
            
	    ImageView arrow = new ImageView(this);
	    arrow.setPadding(pad, 0, 0, 0);
	    arrow.setLayoutParams
	                    (
                            new TableRow.LayoutParams
                            (
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.FILL_PARENT,
                                0.0f
                            )
	                    );
	    arrow.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
	    arrow.setScaleType(ScaleType.CENTER_INSIDE);
	    return arrow;
    }

	/**
	 * Lays out minus button, quantity field and plus button. Two zero-width views with weight 1 on
	 * either side keep the trio centred.
	 */
	private View doOffersToAcceptView()
	{
		final int pad = (int)(CompatibilityTester.compatibilityRatio * 4.0f);        // TODO: better way to define this?
		
		LinearCellView entire = new LinearCellView(this);
		entire.setPadding(0, pad, 0, pad);
		entire.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		View padLeft = new View(this);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
		entire.addView(padLeft, l);
		
		ImageView minusBtn = new ImageView(this);
		minusBtn.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
		l = new LinearLayout.LayoutParams
		      (
		    	 LayoutParams.WRAP_CONTENT,
		      	 LayoutParams.WRAP_CONTENT,
		      	 0.0f
		      );
		l.gravity = Gravity.RIGHT;
		minusBtn.setPadding(pad, pad, pad, pad);
		minusBtn.setScaleType(ScaleType.CENTER);
		minusBtn.setLayoutParams(l);
		minusBtn.setTag("Market_Offer_Details_AcceptLessOffers");
		minusBtn.setOnClickListener(this);
		entire.addView(minusBtn);		
		
		// Clamps the entered quantity once editing is done.
		mAcceptOffersQuantity = new ValorEditText(this)
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				super.onEditorAction(v, actionId, event);
				MarketOtherOfferDetailsActivity.this.handleAcceptOffersQuantityChanged();
				// Returning true consumes the editor action after clamping, whatever actionId was.
				return true;
			}
		};
		
		mAcceptOffersQuantity.setTag("Market_Offer_Details_AcceptOffersQuantity");
		l = new LinearLayout.LayoutParams
		     (
		    	 LayoutParams.WRAP_CONTENT,
		     	 LayoutParams.WRAP_CONTENT,
		     	 0.0f
		     );
		l.gravity = Gravity.CENTER;
		// At most three digits, so the parse in the handlers stays within 0..999 and cannot
		// overflow an int.
		mAcceptOffersQuantity.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(3),
            ValorEditText.getNumberFilter()
    	});
		l.setMargins(0, pad, 0, pad);
		mAcceptOffersQuantity.setLayoutParams(l);
		mAcceptOffersQuantity.setMinEms(4);
		mAcceptOffersQuantity.setMaxEms(4);
		// Starts at 1, the lowest value the clamp and the minus button allow.
		mAcceptOffersQuantity.setText(Integer.toString(1));
	    mAcceptOffersQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	    mAcceptOffersQuantity.setGravity(Gravity.CENTER);
	    mAcceptOffersQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	    mAcceptOffersQuantity.setImeOptions(EditorInfo.IME_ACTION_GO);
		entire.addView(mAcceptOffersQuantity);
		
		ImageView plusBtn = new ImageView(this);
		plusBtn.setImageDrawable
		          (
		        	 ImageManager.getButtonDrawable
		        	 (
		        	    this,
		        		"store_plus_btn"
		        	 )
		          );
		l = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		l.gravity = Gravity.LEFT;
		plusBtn.setScaleType(ScaleType.CENTER);
		plusBtn.setPadding(pad, pad, pad, pad);
		plusBtn.setLayoutParams(l);
		plusBtn.setTag("Market_Offer_Details_AcceptMoreOffers");
		plusBtn.setOnClickListener(this);
		entire.addView(plusBtn);
		
		View padRight = new View(this);
		l = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
		entire.addView(padRight, l);
		
		return entire;
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, Translator.translate("b_m"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		TextView offerToOrFromLabel = new TextView(this);
		offerToOrFromLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textViewLayout = 
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT
				);
		offerToOrFromLabel.setPadding(pad, pad * 2, pad, pad * 2);
		offerToOrFromLabel.setLayoutParams(textViewLayout);
		offerToOrFromLabel.setText(Translator.translate("market_other_offer_details_trade_with") + mAdapter.mCityName);
		offerToOrFromLabel.setTextColor(Color.WHITE);
		offerToOrFromLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		offerToOrFromLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    offerToOrFromLabel.setTypeface(ValorTypeface.getTrebuchet());
		mCellLayout.addView(offerToOrFromLabel);
		
		ImageView divider = new ImageView(this);
		// TODO: Replace divider graphic with a more suitable one.
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);
		
		TableLayout offerTable = new TableLayout(this)
		   {
				// Having all rows listed in offerTable be of the same height looks clean; this
				// ends up being the easiest way to both make that happen, and keep the heights
				// the same even if they're touched.
				@Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
                {
					// Children must be measured first, or getMeasuredHeight() would return values
					// from an earlier pass.
					measureChildren(widthMeasureSpec, heightMeasureSpec);
					
					// Starts at -1, so with no rows the second loop does nothing.
					int height = -1;
					
					for (int i = 0; i < getChildCount(); i++)
					{
						int cur = getChildAt(i).getMeasuredHeight(); 
						height = Math.max(cur, height);
					}
					
					for (int i = 0; i < getChildCount(); i++)
					{
						// For example, rows measuring 40, 52 and 48 px all get a minimum of 52.
						// The super call then measures again with those minimums.
						getChildAt(i).setMinimumHeight(height);
					}

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
		// Column 0 (the labels) takes up spare width and gives way first when the values are wide.
		offerTable.setColumnShrinkable(0, true);
		offerTable.setColumnStretchable(0, true);
		offerTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The player row appears only when the reply carried target_char. The city row below is
		// always added.
		if (mAdapter.mPlayerName != null) {
			// Insert a row for the player's name.
			TableRow row = doLabeledLayout(Translator.translate("market_other_offer_details_player"), doTextView(mAdapter.mPlayerName));
			row.addView(doDrillableView());
			row.setPadding(pad, pad, pad, pad);
			row.setTag("Market_Offer_Details_Inspect_Player");
			row.setOnClickListener(this);
			row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			offerTable.addView(row);
		}
		
		// For example, name N, coords C and world 3 give "N (C) R3". mWorldNumber is an int, so it
		// reads R0 until city details arrive.
		String cityDesc =
			String.format
			(
				"%s (%s) R%d",
				mAdapter.mCityName, mAdapter.mCityCoords, mAdapter.mWorldNumber
			);
		
		TableRow row = 
			doLabeledLayout
			(
				Translator.translate("market_other_offer_details_city"),
				doTextView(cityDesc)
			);
		row.addView(doDrillableView());
		row.setTag("Market_Offer_Details_Inspect_City");
		row.setOnClickListener(this);
		row.setPadding(pad, pad, pad, pad);
		row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		offerTable.addView(row);
		
		View resourceView = doResourceView(mAdapter.mOfferResource, mAdapter.mOfferAmount);
		row = doLabeledLayout(Translator.translate("market_other_offer_details_offering"), resourceView);
		row.addView(doSpacer());
		row.setPadding(pad, pad, pad, pad);
		row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		offerTable.addView(row);
		
		resourceView = doResourceView(mAdapter.mForResource, mAdapter.mForAmount);
		row = doLabeledLayout(Translator.translate("market_other_offer_details_for"), resourceView);
		row.addView(doSpacer());
		row.setPadding(pad, pad, pad, pad);
		row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		offerTable.addView(row);
		
		row = doLabeledLayout(Translator.translate("market_other_offer_details_transport_time"), doTextView(mAdapter.mTimeToTransport));
		row.addView(doSpacer());
		row.setPadding(pad, pad, pad, pad);
		row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		offerTable.addView(row);
		
		// mNumOffers is unboxed here and by the quantity handlers, so the offer body must have
		// been received before layout.
		row = doLabeledLayout(Translator.translate("market_other_offer_details_number_of_offers"), doTextView(mAdapter.mNumOffers.toString()));
		row.setPadding(pad, pad, pad, pad);
		row.addView(doSpacer());
		row.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		offerTable.addView(row);
		
		mCellLayout.addView(offerTable);
		
		// Stacking order: details table, quantity picker, then the accept button.
		View offersToAccept = doOffersToAcceptView();
		mCellLayout.addView(offersToAccept);
		
		LinearCellView tableContainer = new LinearCellView(this);
		tableContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		tableContainer.setPadding(0, pad, 0, pad);
		tableContainer.shouldDrawBot = false;
		
		Button accept = new Button(this);
		String acceptButtonText = Translator.translate("market_other_offer_details_accept_offer");
		accept.setTag("Market_Accept_Offer");
		accept.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
		// Alpha 77 of 255 is about 30% white, drawn 1 px below the text.
		accept.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		accept.setText(acceptButtonText);
		accept.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		accept.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		LinearLayout.LayoutParams.WRAP_CONTENT,
    		1.0f
    	);
        l.gravity = Gravity.CENTER;
        accept.setLayoutParams(l);
		accept.setOnClickListener(this);
		tableContainer.addView(accept);
		
		mCellLayout.addView(tableContainer);
		
		setLayout();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// The base class sees the view before this null check.
		if (v == null) return;
		
		Object tag = v.getTag();
		// These tag strings must match the ones set when the views were built, or the tap falls
		// through silently.
		if ("Market_Offer_Details_AcceptLessOffers".equals(tag))
		{
			handleDecrementOffersAccepted();
		}
		else if ("Market_Offer_Details_AcceptMoreOffers".equals(tag))
		{
			handleIncrementOffersAccepted();
		}
		else if ("Market_Accept_Offer".equals(tag))
		{
			handleAcceptOffer();
		}
		else if ("Market_Offer_Details_Inspect_Player".equals(tag))
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The activity class to open is sent along with the request under "new_intent". The
			// activity itself, not the adapter, handles the reply.
			params.put("new_intent", PlayerDetailsActivity.class);
			params.put("target_uid", mAdapter.mPlayerUID);
			Connection conn = new Connection(this, "base_server", "maps/user", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
		else if ("Market_Offer_Details_Inspect_City".equals(tag))
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("new_intent", CityDetailsActivity.class);
			params.put("coords", mAdapter.mCityCoords);
			params.put("target_vid", mAdapter.mVillageID);
			Connection conn = new Connection(this, "base_server", "maps/village", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		}
	}

	/**
	 * Sends the field's current value. Clamping is not repeated here, so the value is whatever the
	 * field holds at the time of the tap. An empty field sends nothing.
	 */
	private void handleAcceptOffer()
	{
		if (mAcceptOffersQuantity.getText().length() == 0) return;
		HashMap<String, Object> setUnits = new HashMap<String, Object>();
		setUnits.put("offer_id", mAdapter.mOfferID);
		setUnits.put("num_offers", Integer.parseInt(mAcceptOffersQuantity.getText().toString()));
		setUnits.put("close_on_success", 1);
		setUnits.put("menu_selection", 3);
		
		
		Connection conn = new Connection(mAdapter, "base_server", "api/accept_offer", setUnits);

		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
	
	/**
	 * Clamps to 1..mNumOffers, e.g. 0 becomes 1, and 250 with 12 offers becomes 12. The low bound
	 * is checked first, so when mNumOffers is 0 any positive entry becomes 0.
	 */
	void handleAcceptOffersQuantityChanged()
	{
		int n = readAcceptOffersQuantity();
		
		if (n <= 0) {
			n = 1;
		} else if (n > mAdapter.mNumOffers) {
			n = mAdapter.mNumOffers;
		}
		
		mAcceptOffersQuantity.setText(Integer.toString(n));
	}
	
	/**
	 * Reads the quantity field, treating an empty field as 0.
	 */
	private int readAcceptOffersQuantity()
	{
		String s = mAcceptOffersQuantity.getText().toString();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}
	
	/**
	 * Never steps below 1. A value already below 1 is written back unchanged.
	 */
	void handleDecrementOffersAccepted()
	{
		int n = readAcceptOffersQuantity();
		
		if (n > 1) {
			--n;
		}
		mAcceptOffersQuantity.setText(Integer.toString(n));
	}
	
	/**
	 * Stops at mNumOffers, e.g. 12 stays 12 when 12 lots are offered.
	 */
	void handleIncrementOffersAccepted()
	{
		int n = readAcceptOffersQuantity();
		
		if (n < mAdapter.mNumOffers) {
			++n;
		}
		mAcceptOffersQuantity.setText(Integer.toString(n));
	}
}
