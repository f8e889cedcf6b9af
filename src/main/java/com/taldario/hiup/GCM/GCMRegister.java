package com.taldario.hiup.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.taldario.hiup.activity.Registrar;
import com.taldario.hiup.util.CommonUtilities;

import java.io.IOException;

/**
 * GCM registration of the device: the id is kept in SharedPreferences with the app version that
 * got it, so a new version registers again.
 */
public class GCMRegister {
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    Activity activity;

    public GCMRegister(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(CommonUtilities.TAG, "Play Services indisponível: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * The stored id, or "" when there is none or it was stored by another app version.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    /**
     * Registers with GCM off the UI thread and stores the id. Registrar reads its id once in
     * onCreate, so the new id is also put into its ID and regid.
     */
    public void registerInBackground() {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String regid = GoogleCloudMessaging.getInstance(context).register(CommonUtilities.SENDER_ID);
                    storeRegistrationId(context, regid);
                    return regid;
                } catch (IOException ex) {
                    Log.i(CommonUtilities.TAG, "Falha ao registrar no GCM: " + ex.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regid) {
                if (regid != null && activity instanceof Registrar) {
                    ((Registrar) activity).regid = regid;
                    ((Registrar) activity).ID = regid;
                }
            }
        }.execute();
    }

    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = getGCMPreferences(context).edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMRegister.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
