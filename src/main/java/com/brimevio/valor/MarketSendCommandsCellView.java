/*
 * A horizontal row for choosing how much of one resource to send. On the left is an icon with the
 * available count below it, in the middle a slider, and on the right a numeric text field. init
 * builds these children once. setAvailable sets the slider's maximum and the count label, and
 * setListeners links both the slider and the field to the pending amount that a MarketResources
 * holds for one resource index. Moving the slider copies its value into the field and into
 * pending. An editor action in the field clamps the typed value, stores it and moves the slider to
 * match.
 */
package com.brimevio.valor;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class MarketSendCommandsCellView extends LinearCellView {

	private ValorEditText mSendQuantity;
	/**
	 * Used as the quantity field's view tag, so code holding this cell can find the field by tag.
	 */
	public static final String SEND_QUANTITY_TEXTEDIT = "send_quantity";
	private Context mCtx;
	private ValorSlider mSlider;
	private TextView mCurrentQuantity;
	private ImageView mIcon;
	
	/**
	 * attrs is not used; like the other constructor, this stores the context and then builds the
	 * children.
	 */
	public MarketSendCommandsCellView(Context context, AttributeSet attrs)
	{
		super(context);
		mCtx = context;
		init();
	}
	
	public MarketSendCommandsCellView(Context context) {
		super(context);
		mCtx = context;
		init();
	}
	
	protected void init()
	{
		LinearLayout.LayoutParams params;
		// The padding scales with the compatibility ratio, so a ratio of 1.5 gives 6 px.
		int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		this.setPadding(0, pad, 0, pad);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout icon_layout = new LinearLayout(this.getContext());
		icon_layout.setPadding(pad, pad, pad, pad);
		// Weight 0 keeps the icon column at its natural width, while the slider's weight of 1
		// takes all the width that is left.
		icon_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,0f));
		icon_layout.setOrientation(LinearLayout.VERTICAL);
		
		mIcon = new ImageView(this.getContext());
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,0f);
		params.gravity = Gravity.CENTER;
		mIcon.setLayoutParams(params);
		// The icon starts at index 0 until setIcon picks another.
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, MarketActivity.mIcons[0]));
		icon_layout.addView(mIcon);
		
		mCurrentQuantity = new TextView(this.getContext());
		mCurrentQuantity.setTypeface(ValorTypeface.getTrebuchet());
		mCurrentQuantity.setText("0");
		mCurrentQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
		mCurrentQuantity.setTextColor(0xFFFFFFFF);
		mCurrentQuantity.setGravity(Gravity.CENTER);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,0f);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		mCurrentQuantity.setLayoutParams(params);
		icon_layout.addView(mCurrentQuantity);
		
		
		
		this.addView(icon_layout);
		
		mSlider = new ValorSlider(this.getContext());
		// A maximum of 0 keeps the slider fixed at 0 until setAvailable supplies the real count.
		mSlider.setMax(0);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
											   ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		params.setMargins(pad, 0, pad, 0);
		params.gravity = Gravity.CENTER;
		mSlider.setLayoutParams(params);
		this.addView(mSlider);

		mSendQuantity = new ValorEditText(this.getContext())
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return false;
			}
		};
		mSendQuantity.setTag(SEND_QUANTITY_TEXTEDIT);
		mSendQuantity.setMinEms(4);
		mSendQuantity.setMaxEms(4);
		// The raw input type brings up a number keyboard; the two filters below limit what the
		// field accepts.
		mSendQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filters = new InputFilter[2];
		// The length cap and the number filter together keep the text to what the parse in
		// setListeners expects.
		filters[0] = new InputFilter.LengthFilter(ValorEditText.MAX_NUMBER_DIGITS);
		filters[1] = ValorEditText.getNumberFilter();
		mSendQuantity.setFilters(filters);
		// With an empty text and a hint of "0", the field shows 0 but getEditText returns an empty
		// string.
		mSendQuantity.setHint("0");
		mSendQuantity.setText("");
		mSendQuantity.setGravity(Gravity.CENTER);
		mSendQuantity.setPadding(0, mSendQuantity.getPaddingTop(), 0, mSendQuantity.getPaddingBottom());
		// The Next action is what fires the editor action listener set in setListeners.
		mSendQuantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mSendQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				   ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(pad, pad, pad, pad);
		params.gravity = Gravity.CENTER;
		mSendQuantity.setLayoutParams(params);
		this.addView(mSendQuantity);
		
		
		
	}
	
	protected void setListeners(final int resourceIndex, final MarketResources marketResources)
	{
		// This amount is read once, when the listener is installed, so a later setAvailable call
		// does not change the limit used by the clamp below.
		final int currentQuantity = marketResources.getCurrentResources(resourceIndex);
		mSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekbar) 
			{
				int progress;
				progress = seekbar.getProgress();
				// onProgressChanged has already stored this value, so on release the same amount
				// is written again.
				marketResources.setPendingResources(resourceIndex, progress);
			}
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
			{
				// This also runs for programmatic setProgress calls from selectAll and the editor
				// listener, so the field and pending always follow the slider.
				mSendQuantity.setText(Integer.toString(seekbar.getProgress()));
				marketResources.setPendingResources(resourceIndex, seekbar.getProgress());
			}
			public void onStartTrackingTouch(SeekBar seekbar) {}
		});
			
		mSendQuantity.setOnEditorActionListener(new OnEditorActionListener() 
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					int val = 0;
					// Empty text leaves both the pending amount and the slider as they were.
					if(v.getText().length() > 0)
					{
						val = Integer.parseInt(v.getText().toString());
						// For example, typing 750 when 500 is available stores 500, shows 500 and
						// moves the slider to 500.
						if (val > currentQuantity)
							val = currentQuantity;
						marketResources.setPendingResources(resourceIndex, val);
						mSendQuantity.setText(Integer.toString(val));
						// setProgress fires onProgressChanged, which writes the same value to the
						// field and to pending once more.
						mSlider.setProgress(val);
					}
					// The keyboard is hidden only for index 2 and above; for indices 0 and 1 it
					// stays open, so the Next action can move focus on.
					if (resourceIndex >= 2)
					{
						InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSendQuantity.getWindowToken(), 0);
					}
					
					// Returning false lets the default handling of the action go ahead.
					return false;
				}
			});
	}
	
	protected void setIcon(int index)
	{
		// index selects an entry in MarketActivity.mIcons, so an index outside that array throws.
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx, MarketActivity.mIcons[index]));
	}
	
	protected void setAvailable(MarketResources marketResources, int index)
	{
		// Calling setMax below the current progress makes the SeekBar lower the progress to the
		// new maximum.
		mSlider.setMax(marketResources.getCurrentResources(index));
		
	    mSendQuantity.setHint("0");
		mCurrentQuantity.setText(Integer.toString(marketResources.getCurrentResources(index)));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	
	
	/**
	 * Sets the slider first; if listeners are installed, the field text and pending are then set
	 * by onProgressChanged before the explicit setText.
	 */
	protected void selectAll(int quantity)
	{
		mSlider.setProgress(quantity);
		mSendQuantity.setText(Integer.toString(quantity));
	}
	
	/**
	 * Returns what the user typed; it never includes the hint.
	 */
	protected String getEditText()
	{
		return mSendQuantity.getText().toString();
	}
	
	protected EditText getSendQuantity()
	{
		return mSendQuantity;
	}
}
