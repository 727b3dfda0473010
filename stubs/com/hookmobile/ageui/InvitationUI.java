// Stand-in for the Hook Mobile AGE SDK's invitation screen (com.hookmobile.ageui.InvitationUI), an
// ad / invitation service, not rebuilt: there is no service here, so it shows nothing.
package com.hookmobile.ageui;

import android.app.Activity;

public class InvitationUI {
	public InvitationUI(Activity activity, String appId, String title, boolean useVirtualNumber, String tracking) {
	}

	public void showView() {
	}

	public void cleanup() {
	}
}
