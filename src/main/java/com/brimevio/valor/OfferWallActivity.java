/*
 * Screen that sends the user to an offer provider to earn gold. It builds an invitation view on
 * create and releases it on pause. A tap on the earn_more_gold cell runs offerAction for the
 * application's current provider, which either opens a web page in ValorWebActivity or shows the
 * invitation view. After a tap, the static flag sNeedsNewOfferWall marks that a fresh offer wall
 * is needed, and refreshGold queues a background server request for the user's output.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.hookmobile.ageui.InvitationUI;
import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class OfferWallActivity extends PMActivity {

    private boolean useVirtualNumber = false;
	private InvitationUI invitationUI;

    /**
     * Matches the code against each provider's mCode in turn; a null or unknown code yields kNone.
     */
    public static EOfferWallProvider getProvider(String providerCode) {
        EOfferWallProvider p = EOfferWallProvider.kNone;
        if (EOfferWallProvider.kTrialPay.mCode.equals(providerCode)) {
            p = EOfferWallProvider.kTrialPay;
        } else if (EOfferWallProvider.kAdColony.mCode.equals(providerCode)) {
            p = EOfferWallProvider.kAdColony;
        } else if (EOfferWallProvider.kAarki.mCode.equals(providerCode)) {
            p = EOfferWallProvider.kAarki;
        } else if (EOfferWallProvider.kHookMobile.mCode.equals(providerCode)) {
            p = EOfferWallProvider.kHookMobile;
        }
        return p;
    }

	@Override protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	    // The user's UID serves as the tracking id for the invitation view and as sid in the web
	    // offer URL.
	    String tracking = delegate.getUser_2().getUID();

		invitationUI = new InvitationUI(this, "YOUR_HOOKMOBILE_APP_ID", Translator.translate("Earn More Gold!"), useVirtualNumber, tracking);
	}

	@Override protected void onPause() {
		super.onPause();

		if (invitationUI != null) invitationUI.cleanup();
	}

	public void onCellClick(Object key) {
	    // Any key other than earn_more_gold still sets the flag; for that key the flag is set only
	    // when offerAction handled the provider.
	    boolean refreshGold = true;
		if ("earn_more_gold".equals(key)) {
		    refreshGold = offerAction(ValorApplication.getApplication().getCurrentProvider());
		}

		if (refreshGold) EOfferWallProvider.sNeedsNewOfferWall = true;
	}

	public boolean offerAction(EOfferWallProvider provider) {
        boolean processed = false;
        switch(provider) {
            case kTrialPay:
                // use ValorWebActivity pushed onto stack
                Intent intent = new Intent(this, ValorWebActivity.class);
                String androidId = null;
                // android_id is read from the private "Settings" preferences and appended to the
                // URL only when present.
                SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
                androidId = prefs.getString("android_id", null);
                String url = "https://www.trialpay.com/dispatch/YOUR_TRIALPAY_DISPATCH_ID?sid=" + delegate.getUser_2().getUID();
                if (androidId != null) {
                    url += "&androidid=" + androidId;
                }
                intent.putExtra("url", url);
                intent.putExtra("use_navbar", false);
                intent.putExtra("use_titlebar", true);
                intent.putExtra("title", "Earn More Gold!");
                intent.putExtra("hide_titlebar_settings", true);
                intent.putExtra("hide_top_bar", true);
                intent.putExtra("hide_bottom_bar", true);
                intent.putExtra("hide_system_menu", true);
                // Request code 1000 identifies this launch in any result callback.
                startActivityForResult(intent, 1000);
                processed = true;
                break;
            case kHookMobile:
                if (invitationUI != null) invitationUI.showView();
                processed = true;
                break;
            // Providers other than these two are not handled and return false, so no flag is set
            // for them.
            default: break;
        }
        return processed;
	}

	public static void refreshGold(Adapter caller) {
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("spin", 1);
		params.put("REFRESH_ACTION", 1);
		params.put("skip_error", 1);
		// The refresh animation starts only when the caller, its activity and that activity's top
		// menu all exist.
		if (caller != null && caller.mCallingActivity != null && caller.mCallingActivity.topMenu != null) caller.mCallingActivity.topMenu.animateRefresh(true);
		final Connection c = new Connection(caller, "base_server", "api/user_output",params);
		// Queued at background priority, with the caller adapter handed to the connection.
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, c);
	}
}
