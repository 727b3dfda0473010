package com.brimevio.valor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class PermissionActivity extends Activity{
    private static final String TAG = "TEST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runtime permissions exist only from API 23. onResume runs again after the permission
        // dialog or the Settings screen returns, and the granted check below then moves on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission Checking
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        neverAskAgainSelected(this,
                                Manifest.permission.READ_PHONE_STATE)) {

                    displayNeverAskAgainDialog();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_PHONE_STATE},
                            PERMISSION_REQUEST_CODE);
                }
            }

            // already have permission
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED)
                proceedToNextActivity();
        } else {
            // SDK version lower than Marshmallow has permission by default
            proceedToNextActivity();
        }
    }

    /**
     * NO_HISTORY keeps IntroActivity off the back stack once the user leaves it. CLEAR_TOP
     * finishes any activities above an existing IntroActivity. This activity finishes too, so
     * Back from the intro leaves the app instead of coming here and starting the intro again.
     */
    private void proceedToNextActivity()
    {
        Intent gameIntent = new Intent(this, IntroActivity.class);
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gameIntent);
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean neverAskAgainSelected(final Activity activity, final String permission) {
        final boolean prevShouldShowStatus = getRationaleDisplayStatus(activity, permission);
        final boolean currShouldShowStatus = activity.shouldShowRequestPermissionRationale(permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }

    public static void setShouldShowStatus(final Context context, final String permission) {
        final SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = genPrefs.edit();
        editor.putBoolean(permission, true);
        // commit writes synchronously, so the flag is saved before the next onResume reads it.
        editor.commit();
    }

    public static boolean getRationaleDisplayStatus(final Context context, final String permission) {
        final SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
        return genPrefs.getBoolean(permission, false);
    }

    private void displayNeverAskAgainDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("This permission is required for performing necessary task. Please allow the permission through Settings screen.\n\nSelect Permissions > Enable permission");
        // The dialog cannot be cancelled and has only one button, so the only way out is the
        // Settings screen.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Permit Manually", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        if (PERMISSION_REQUEST_CODE == requestCode) {

            // An empty grantResults means the request was interrupted; it is handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted successfully");
                PermissionAccepted();
            } else {
                setShouldShowStatus(this, Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void PermissionAccepted() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        // The serial is built once and then kept across launches.
        if(!prefs.contains("serial")) {
            SharedPreferences.Editor editor = prefs.edit();

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // getImei and getDeviceId need READ_PHONE_STATE. Without it nothing is stored, and a
            // later grant tries again.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            String deviceId = null;
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // getImei exists only from API 26.
                    deviceId = telephonyManager.getImei();
                }
                else {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (SecurityException e) {
                // From API 29 only privileged apps may read the device id; the android id or a
                // random serial below takes its place.
            }

            String android_id = Settings.System.getString(super.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Masked or zeroed device ids are not usable
            String serial = deviceId;
            if(deviceId != null && (deviceId.contains("*") || deviceId.contains("000000"))) {
                serial = null;
            }
            // Fall back to the android id unless it is the well-known shared value
            if(serial == null && !"9774d56d682e549c".equals(android_id)) {
                serial = android_id;
            }
            if(serial == null) {
                // A UUID has 36 characters. Swapping its 4 hyphens for "h" keeps 36, and the
                // padding below adds 4 more.
                serial = UUID.randomUUID().toString().replaceAll("-", "h");
            }
            // Every serial is at least 40 characters long, and longer ones are not cut. For
            // example, a 16-character android id gets 24 "h" appended.
            while(serial.length() < 40) {
                serial += "h";
            }
            if(deviceId != null) {
                editor.putString("device_id", deviceId);
            }
            if(android_id != null) {
                editor.putString("android_id", android_id);
            }
            editor.putString("serial", serial);
            editor.commit();
        }
    }

    private static final int PERMISSION_REQUEST_CODE = 9814071;
}
