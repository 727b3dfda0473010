package com.brimevio.valor;

/**
 * The offer walls that can earn the player gold. The server names the current one in
 * "offerwall" by its code, and village/get reports it back the same way.
 */
public enum EOfferWallProvider {
	kNone("none"),
	kAarki("aarki"),
	kAdColony("adcolony"),
	kHookMobile("hookmobile"),
	kTrialPay("trialpay");

	/**
	 * Raised when the player may have earned gold on an offer wall. The next village/get then
	 * sends the current provider's code and lowers it.
	 */
	public static boolean sNeedsNewOfferWall = false;

	public final String mCode;

	EOfferWallProvider(String code) {
		mCode = code;
	}
}
