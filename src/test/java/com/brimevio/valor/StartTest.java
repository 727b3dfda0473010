package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.State;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ArgsDialogs.class)
public class StartTest {
	@SuppressWarnings("unchecked")
	@Test
	public void entersWorldAndShowsCity() {
		PMActivity city = AppDriver.enterCity();
		String texts = AppDriver.texts(city);
		// The stand-in's city Camelot at (250,250), its resources and its buildings.
		assertTrue(texts, texts.contains("Camelot") && texts.contains("(250,250)"));
		// The data file's city is under beginner's protection for three days from the server's start.
		assertTrue(texts, texts.matches("(?s).*\nBeginner's Protection\n2 days [0-9]{2}:[0-9]{2}:[0-9]{2}\n.*"));
		CityModel model = ValorApplication.getApplication().getCityModel();
		assertTrue(((int[]) model.getProperty("mResources"))[0] >= 820);
		ArrayList<CityHallBuilding> buildings = (ArrayList<CityHallBuilding>) model.getProperty("mBuildings");
		assertTrue(buildings.size() >= 12);
	}

	@Test
	public void newInstallEntersAWorldIntoItsOwnNewCity() {
		// A serial the server has not seen: a new player, who has joined no world yet.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putString("serial", "new-device").commit();
		PMActivity city = AppDriver.enterCity();
		State state = AppDriver.server().getState();
		Map<String, Object> player = null;
		for (Object u : state.users().values()) {
			if ("new-device".equals(State.cast(u).get("serial"))) {
				player = State.cast(u);
			}
		}
		Map<String, Object> own = state.villagesOf(player.get("id"), "1").get(0);
		assertTrue(AppDriver.texts(city).contains(own.get("name") + "\n(" + own.get("x") + "," + own.get("y") + ")"));
		assertEquals(1, state.villagesOf(1, "1").size());
	}

	@Test
	public void phoneStateIsAskedAgainAfterADenialAndItsGrantGivesASerial() {
		Application app = RuntimeEnvironment.getApplication();
		String phone = Manifest.permission.READ_PHONE_STATE;
		ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class).setup();
		PermissionActivity permission = c.get();
		ShadowActivity.PermissionsRequest first = shadowOf(permission).getLastRequestedPermission();
		assertEquals(phone, first.requestedPermissions[0]);
		// Denied once, not for ever: the platform offers a rationale, and the next resume asks again.
		permission.onRequestPermissionsResult(first.requestCode, new String[] { phone }, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
		c.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotSame(first, shadowOf(permission).getLastRequestedPermission());

		// Granted on a platform that keeps the device id from apps: the serial is made without it.
		shadowOf(app).grantPermissions(phone);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		permission.onRequestPermissionsResult(first.requestCode, new String[] { phone }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(app.getSharedPreferences("Settings", 0).getString("serial", "").length() >= 40);
		c.pause().resume();
		assertEquals(IntroActivity.class.getName(), AppDriver.nextStarted(permission).getComponent().getClassName());
		// Back from the intro leaves the app rather than coming back here.
		assertTrue(permission.isFinishing());
	}

	@Test
	public void serverDownShowsConnectionError() {
		WorldsActivity worlds = AppDriver.toWorlds();
		// The server goes away: nothing listens on port 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
				.putString("base_server", "http://localhost:1/").commit();
		AppDriver.withTag(worlds, "return_button").performClick();
		AppDriver.settle(3000);
		String texts = AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(texts, texts.contains("Please Check Your Internet Connection"));
	}

	@Test
	public void selectOverridePicksServerAndUser() {
		Application app = RuntimeEnvironment.getApplication();
		Activity select = AppDriver.launch(new Intent(app, SelectOverrideActivity.class));
		((Spinner) AppDriver.withTag(select, "user_spinner")).setSelection(1);
		AppDriver.settle();
		AppDriver.withTag(select, "select_overrides").performClick();
		SharedPreferences settings = app.getSharedPreferences("Settings", 0);
		assertEquals("serial-1", settings.getString("serial", null));
		assertEquals(app.getString(R.string.BASE_URL), settings.getString("base_server", null));
		Intent intro = AppDriver.nextStarted(select);
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.getBooleanExtra("override_set", false));
	}
}
