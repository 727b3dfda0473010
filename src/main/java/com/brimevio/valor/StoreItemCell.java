/*
 * Builds one store row: an icon column with an optional glow, and an info column with the title,
 * the price or owned count, an optional action button and an optional subtitle. Which parts appear
 * depends only on the constructor arguments. The action button and a tappable row send clicks to
 * the passed activity; the plain tag carries actionTag or "store_item" for its onClick to switch
 * on, and R.id.storeItemID carries actionItem.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class StoreItemCell extends LinearCellView
{

    /**
     * An owned count above 0 replaces the price with "N Owned" and changes the default button text
     * to Apply; a null actionTag or subtitle leaves that part out.
     */
    public StoreItemCell(PMActivity activity, String title, int price, Drawable icon, boolean highlighted, String actionItem,
            String actionTag, boolean tappable, String subtitle, int subtitleColor, int owned, boolean free_trial, boolean showArrow)
    {    
        super(activity);

        // Free trials use their own row background.
        Drawable rowBG = ImageManager.getImageDrawable(activity, free_trial ? "free_trial_bg" : "row_bg");
        setBackgroundDrawable(rowBG);
        
        FrameLayout iconView = new FrameLayout(activity);
        // The icon column takes weight 25 and the info column, added later, weight 7 within this
        // row.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 25);
        iconView.setLayoutParams(layoutParams);
        
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        // The glow is added before the icon so the icon draws over it; both are centred by the
        // same params.
        if (highlighted)
        {
            ImageView h = new ImageView(activity);
            Drawable hBG = ImageManager.getImageDrawable(activity, "glowing_outline");
            h.setBackgroundDrawable(hBG);
            h.setLayoutParams(iconParams);
            iconView.addView(h);
        }
        
        ImageView iconImage = new ImageView(activity);
        iconImage.setBackgroundDrawable(icon);            
        iconImage.setLayoutParams(iconParams);
            
        iconView.addView(iconImage);

        addView(iconView);
        
        LinearLayout topView = new LinearLayout(activity);
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 7);
        topView.setLayoutParams(layoutParams1);
        
        LinearLayout infoView = new LinearLayout(activity);
        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        infoView.setLayoutParams(layoutParams2);
        infoView.setOrientation(LinearLayout.VERTICAL);
        
        int imgPadding = (int)(4 * CompatibilityTester.compatibilityRatio);
        // Full width and wrap height, with margins on every side except the bottom.
        LayoutParams wrapWrap = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout ttv = new LinearLayout(activity);
        wrapWrap.setMargins(imgPadding, imgPadding, imgPadding, 0);
        ttv.setLayoutParams(wrapWrap);

        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams3.gravity = Gravity.CENTER_VERTICAL; 
        TextView titleField = new TextView(activity);
        titleField.setLayoutParams(layoutParams3);
        titleField.setText(title);
        titleField.setTextColor(Color.WHITE);
        titleField.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        titleField.setTypeface(ValorTypeface.getTrebuchet());
        titleField.setPadding(0, imgPadding, 0, imgPadding);
        ttv.addView(titleField);
        
        LayoutParams layoutParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams4.gravity = Gravity.CENTER_VERTICAL;
        // Strikes the price through for free trials.
        CrossoutTextView priceServerInfo = new CrossoutTextView(activity);
        priceServerInfo.strikeout = free_trial;	
        priceServerInfo.setLayoutParams(layoutParams4);
        priceServerInfo.setTextColor(Color.WHITE);
        priceServerInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        priceServerInfo.setTypeface(ValorTypeface.getTrebuchet());
        // A positive owned count replaces the price and drops the coin icon; otherwise the coin
        // icon is added before the price.
        if (owned > 0)
        	priceServerInfo.setText(Integer.toString(owned) + " Owned");
        else
        {        	
        	priceServerInfo.setText(Integer.toString(price));
            priceServerInfo.setPadding(imgPadding, 0, imgPadding, 0);
            
            //create a image icon
            ImageView coinIcon = new ImageView(activity);
            coinIcon.setBackgroundDrawable(ImageManager.getImageDrawable(activity, "gold_coins"));
            LayoutParams layoutParams5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams5.gravity = Gravity.CENTER_VERTICAL;    
            coinIcon.setLayoutParams(layoutParams5);
            
            ttv.addView(coinIcon);
        	
        }
        
        ttv.addView(priceServerInfo);
        
        if(free_trial){
           final TextView freeInfo = new TextView(activity);
           // The FREE label shares the layoutParams4 instance with the price view, so a change to
           // it affects both.
           freeInfo.setText(Translator.translate(" FREE"));
           freeInfo.setTextColor(Color.YELLOW);
           freeInfo.setTypeface(ValorTypeface.getTrebuchet());
           float FontRatio=CompatibilityTester.compatibilityRatio;
           float FontSize=(float)12;
           freeInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize*FontRatio);
        	freeInfo.setLayoutParams(layoutParams4);
        	ttv.addView(freeInfo);
        }
        
        infoView.addView(ttv);
        
        
        
        // The button row exists only when actionTag is given; an empty TextView with weight 1
        // fills the space to push the arrow and button to the right.
        if (actionTag != null)//this is a part for buttons:)
        {
            LinearLayout buttonCell = new LinearLayout(activity);
            LayoutParams wp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            wp.setMargins(0, 0, imgPadding, imgPadding);
            buttonCell.setLayoutParams(wp);
            
            
            TextView blank = new TextView(activity);
            LayoutParams ll = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
            blank.setLayoutParams(ll);
            
            buttonCell.addView(blank);
            
            //add image tutorial
            if(showArrow && owned > 0)
            {
            	TutorialArrow arrowView = new TutorialArrow(activity);
                LayoutParams wc = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                wc.gravity = Gravity.BOTTOM;
                arrowView.setLayoutParams(wc);
                arrowView.rotateAndScaleArrow(90, 0.825f);
                
                buttonCell.addView(arrowView);
                
                arrowView.prepAnimation();
            }
            
            
            boolean canBuy = true;
            
            Button purchaseButton = new Button(activity);
            // "cancel" gives Cancel, "cannot_apply" gives a disabled Cannot Apply button, and any
            // other tag gives Apply when owned, else Buy & Apply.
            if ("cancel".equals(actionTag))
            	purchaseButton.setText(Translator.translate("Cancel"));
            else if ("cannot_apply".equals(actionTag))
            {
            	purchaseButton.setText(Translator.translate("Cannot Apply"));
            	canBuy = false;
            }
            else
            	purchaseButton.setText(Translator.translate((owned > 0) ? "Apply" : "Buy & Apply"));
            
            purchaseButton.setTextColor(Color.WHITE);
            purchaseButton.setShadowLayer(0.1f, 0f, -1.0f, Color.argb(77, 0, 0, 0));
            purchaseButton.setTypeface(ValorTypeface.getTrebuchet());
            purchaseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ( 12*CompatibilityTester.compatibilityRatio));
            // The plain tag is the action the activity's onClick dispatches on; the keyed tag
            // carries the item id.
            purchaseButton.setTag(actionTag);
            purchaseButton.setTag(R.id.storeItemID, actionItem);
            
            if (canBuy)
            {
            	purchaseButton.setOnClickListener(activity);
            	purchaseButton.setBackgroundDrawable(ImageManager.getImageDrawable(activity, "apply_button"));
            }
            else
            {
            	// A disabled button has no listener, so taps on it do nothing.
            	purchaseButton.setOnClickListener(null);
        		purchaseButton.setBackgroundDrawable(ImageManager.getImageDrawable(activity, "cannot_apply_button"));
            }
            
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            purchaseButton.setLayoutParams(lp);
            
            buttonCell.addView(purchaseButton);
            
            infoView.addView(buttonCell);
        }
        
        // A null subtitle adds no view; its colour comes from the caller.
        if (subtitle != null)
        {
            TextView subtitleField = new TextView(activity);
            subtitleField.setText(subtitle);
            subtitleField.setTextColor(subtitleColor);
            subtitleField.setPadding(imgPadding, imgPadding, 0, imgPadding);
            subtitleField.setTypeface(ValorTypeface.getTrebuchet());
            subtitleField.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
            infoView.addView(subtitleField);
        }
        
        topView.addView(infoView);
        
        // A tappable row becomes clickable as a whole with tag store_item and shows an accessory
        // image at the right.
        if (tappable)
        {
            ImageView accessoryImage = new ImageView(activity);
            Drawable imgBG = ImageManager.getImageDrawable(activity, "accessory_img");
            accessoryImage.setBackgroundDrawable(imgBG);
            LayoutParams layoutParams6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams6.gravity = Gravity.CENTER;
            layoutParams6.setMargins(0, imgPadding, imgPadding, imgPadding);
            accessoryImage.setLayoutParams(layoutParams6);
            setOnClickListener(activity);
            setTag("store_item");
            setTag(R.id.storeItemID, actionItem);
            topView.addView(accessoryImage);
        }
        
        addView(topView);
        
        
    }

}
