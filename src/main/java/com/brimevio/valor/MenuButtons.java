/*
 * A vertical strip of two background bars whose lower bar holds a row of MenuButtons, one for each
 * index from 0 to number-1, with at most one of them selected. A click selects the clicked button
 * and passes its index to the owning PMActivity through menuButtonAction, so the hosting Context
 * must be a PMActivity. The setters restyle every button after construction.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuButtons extends LinearLayout implements View.OnClickListener
{
	private int number;
	private ArrayList<MenuButton> buttons;
	/**
	 * Index of the selected button, or -1 while none is selected.
	 */
	private int selected = -1;
	private PMActivity parent;
	
	public MenuButtons(final Context context, final int number, final int selected)
	{
		super(context);
		parent = (PMActivity)context;
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(VERTICAL);
		
		{
			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundDrawable(ImageManager.getImageDrawable(context, "subnav_top_bg"));
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(layout);
		}
		
		{
			final LinearLayout layout = new LinearLayout(context);			
			layout.setBackgroundDrawable(ImageManager.getImageDrawable(context, "subnav_bottom_bg"));
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			buttons = new ArrayList<MenuButton>();
			
			int i;
			
			this.number = number;
			
			for (i=0; i<this.number; i++)
			{
				// Only the final button gets last set: for number 3, the buttons at 0 and 1 draw a
				// divider and the button at 2 does not.
				final MenuButton button = new MenuButton(context,i, (i+1)==this.number);
				button.setOnClickListener(this);
				layout.addView(button);
				buttons.add(button);
			}		
			
			// A negative selected value leaves no button highlighted; a value at or above number
			// would fail on buttons.get.
			setSelected(selected);
			
			addView(layout);
		}
		
	}
	
	public void setTextSize(float size)
	{
		Iterator<MenuButton> iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			// Sizes are scaled by the compatibility ratio and set in pixels, so a ratio of 1.5 and
			// a size of 14 give 21 px.
			iterator.next().setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio*size);
		}
	}
	
	public void setTexts(String[] strings)
	{
		for (int i=0; i<strings.length && i<buttons.size(); i++)
		{
			buttons.get(i).setText(strings[i]);
		}
	}
	
	public void setButtonPadding(int left, int top, int right, int bottom)
	{
		Iterator<MenuButton> iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			iterator.next().setPadding(left, top, right, bottom);
		}
	}
	
	public void setButtonMargins(int left, int top, int right, int bottom)
	{
		Iterator<MenuButton> iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			LinearLayout.LayoutParams params = (LayoutParams) iterator.next().getLayoutParams();
			params.setMargins(left, top, right, bottom);
		}
	}
	
	private void setSelected(int index)
	{
		// Reselecting the current index, or passing a negative one, does nothing; otherwise the
		// old button is cleared before the new one is marked.
		if (index != selected && index >= 0)
		{
			if (selected >= 0)
			{
				buttons.get(selected).setSelected(false);
			}
			selected = index;
			buttons.get(selected).setSelected(true);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		MenuButton button = (MenuButton) view;
		// The button id is its position in buttons, as set in the constructor loop, so it serves
		// directly as the index.
		setSelected(button.id);
		parent.menuButtonAction(button.id);
	}
}
