package com.brimevio.valor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The game's text field. It is its own editor-action, key and text listener, so a subclass
 * changes the behaviour by overriding onEditorAction, onKey, beforeTextChanged or
 * afterTextChanged. By default a finishing editor action or Enter hides the keyboard; "next"
 * moves on to the next field.
 */
public class ValorEditText extends EditText implements TextView.OnEditorActionListener, View.OnKeyListener {
	/**
	 * Map coordinates have at most three digits.
	 */
	public static final int MAX_COORD_DIGITS = 3;
	/**
	 * Quantities typed into number fields have at most six digits.
	 */
	public static final int MAX_NUMBER_DIGITS = 6;

	private static final InputFilter sNumberFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Keeps only the digits of the typed or pasted text.
			StringBuilder digits = null;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (c >= '0' && c <= '9') {
					if (digits != null) {
						digits.append(c);
					}
				} else if (digits == null) {
					digits = new StringBuilder(source.subSequence(start, i));
				}
			}
			// null accepts the text as it is.
			return (digits == null) ? null : digits.toString();
		}
	};

	public ValorEditText(Context context) {
		super(context);
		setOnEditorActionListener(this);
		setOnKeyListener(this);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				ValorEditText.this.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				ValorEditText.this.afterTextChanged(s);
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return onEditorActionImpl(getContext(), v, actionId, event);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return onKeyImpl(getContext(), (TextView) v, keyCode, event);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
	}

	/**
	 * Gives a plain EditText (one from a layout, say) the behaviour of a ValorEditText. A
	 * ValorEditText already listens to itself and keeps its own overrides.
	 */
	public static void installBehaviorFor(EditText editText) {
		if (editText instanceof ValorEditText) {
			return;
		}
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return onEditorActionImpl(v.getContext(), v, actionId, event);
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return onKeyImpl(v.getContext(), (TextView) v, keyCode, event);
			}
		});
	}

	/**
	 * Lets only digits through.
	 */
	public static InputFilter getNumberFilter() {
		return sNumberFilter;
	}

	/**
	 * The filters of a quantity field, to which callers add getNumberFilter(): a length limit of
	 * MAX_NUMBER_DIGITS, so a parsed value always fits an int.
	 */
	public static ArrayList<InputFilter> createNumberInputFilters() {
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		filters.add(new InputFilter.LengthFilter(MAX_NUMBER_DIGITS));
		return filters;
	}

	/**
	 * "next" is left to the TextView, which moves focus to the next field, and returns false.
	 * Any other action (done, go, send, search, or Enter) ends the entry: the keyboard is hidden
	 * and true is returned.
	 */
	public static boolean onEditorActionImpl(Context context, TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			return false;
		}
		hideKeyboard(context, v);
		return true;
	}

	/**
	 * An Enter key-down hides the keyboard and is consumed. Every other key passes through.
	 */
	public static boolean onKeyImpl(Context context, TextView v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			hideKeyboard(context, v);
			return true;
		}
		return false;
	}

	private static void hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
