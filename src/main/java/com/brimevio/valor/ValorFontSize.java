package com.brimevio.valor;

/**
 * The game's text sizes. mSize is the size at a compatibilityRatio of 1; size() gives it in
 * pixels for this device, for setTextSize(TypedValue.COMPLEX_UNIT_PX, ...).
 */
public enum ValorFontSize {
	kHeader(18.0f),
	kSubHeader(14.0f),
	kBodyText(12.0f),
	kSmallText(10.0f);

	public final float mSize;

	ValorFontSize(float size) {
		mSize = size;
	}

	/**
	 * Read on every call, so it follows CompatibilityTester.init.
	 */
	public float size() {
		return mSize * CompatibilityTester.compatibilityRatio;
	}
}
