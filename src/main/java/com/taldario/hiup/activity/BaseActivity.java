/*
 * Base for the app's screens that applies the theme saved in the local database before the window
 * is built and listens for screen broadcasts while the screen exists. handleTheme writes style and
 * color resource ids into static Parametros fields that subclasses read, such as AdicionarAmigo's
 * button color. When the screen turns off on a locked device and a locker value is stored,
 * LockerActivity opens and this screen finishes. onPause releases the shared AudioWife player and
 * clears mUri.
 */
package com.taldario.hiup.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.taldario.hiup.R;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;

import nl.changer.audiowife.AudioWife;

public class BaseActivity extends AppCompatActivity {
    /**
     * Cleared on each pause; nothing in this class sets it.
     */
    protected Uri mUri;
    /**
     * Null until onCreate runs, so the receiver and subclasses must not use it earlier.
     */
    DatabaseHandler DH;
    /** Registered in onCreate, unregistered in onDestroy. */
    private BroadcastReceiver screenOnOffReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database comes first because the theme name is read from it.
        DH = new DatabaseHandler(this);
        String theme = DH.getTheme();

        // setTheme has to run before super.onCreate so that the style is in place when the window
        // is created.
        handleTheme(theme);
        super.onCreate(savedInstanceState);
        // A subclass that calls setContentView afterwards replaces this layout.
        super.setContentView(R.layout.layout);
        registerBroadcastReceiver();
    }
    @Override
    protected void onPause() {
        super.onPause();
        AudioWife.getInstance().release();     // release the audio player when the activity is paused
        mUri = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same application context used for registering; a different
        // context would not find the receiver.
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
    }

    /**
     * Maps a stored theme name to a style and two color ids, for example "Aqua" gives
     * AquaMarineTheme with the aquaMarine colors. A null or unknown name falls back to
     * MyMaterialTheme. The Parametros fields are static and shared by all screens, so the last
     * call wins.
     */
    public void handleTheme(String theme){
        if(theme != null) {
            if (theme.equals("Red")) {
                Parametros.theme = R.style.RedTheme;
                Parametros.colorPrimary = R.color.redPrimary;
                Parametros.colorPrimaryDark = R.color.redDark;
            } else if (theme.equals("Aqua")) {
                Parametros.theme = R.style.AquaMarineTheme;
                Parametros.colorPrimary = R.color.aquaMarinePrimary;
                Parametros.colorPrimaryDark = R.color.aquaMarineDark;
            } else if (theme.equals("Pink")) {
                Parametros.theme = R.style.PinkTheme;
                Parametros.colorPrimary = R.color.rosaPrimary;
                Parametros.colorPrimaryDark = R.color.rosaDark;
            }else if (theme.equals("Blue")) {
                Parametros.theme = R.style.BlueTheme;
                Parametros.colorPrimary = R.color.bluePrimary;
                Parametros.colorPrimaryDark = R.color.blueDark;
            }else if (theme.equals("Green")) {
                Parametros.theme = R.style.GreenTheme;
                Parametros.colorPrimary = R.color.greenPrimary;
                Parametros.colorPrimaryDark = R.color.greenDark;
            }else if (theme.equals("Yellow")) {
                Parametros.theme = R.style.YellowTheme;
                Parametros.colorPrimary = R.color.yellowPrimary;
                Parametros.colorPrimaryDark = R.color.yellowDark;
            }else if (theme.equals("Indigo")) {
                Parametros.theme = R.style.IndigoTheme;
                Parametros.colorPrimary = R.color.indigoPrimary;
                Parametros.colorPrimaryDark = R.color.indigoDark;
            }else if (theme.equals("Purple")) {
                Parametros.theme = R.style.PurpleTheme;
                Parametros.colorPrimary = R.color.purplePrimary;
                Parametros.colorPrimaryDark = R.color.purpleDark;
            }else{
                Parametros.theme = R.style.MyMaterialTheme;
                Parametros.colorPrimary = R.color.colorPrimary;
                Parametros.colorPrimaryDark = R.color.colorPrimaryDark;
            }
        }else{
            Parametros.theme = R.style.MyMaterialTheme;
            Parametros.colorPrimary = R.color.colorPrimary;
            Parametros.colorPrimaryDark = R.color.colorPrimaryDark;
        }
        setTheme(Parametros.theme);
    }

    // when the screen goes off while locked, open the locker screen if one is configured
    private void registerBroadcastReceiver(){

        IntentFilter theFilter = new IntentFilter();
        // SCREEN_ON is received as well, but onReceive acts only on SCREEN_OFF.
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenOnOffReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                String strAction = intent.getAction();

                KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                if(strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    // True while the keyguard restricts input, meaning the device is locked.
                    if( myKM.inKeyguardRestrictedInputMode()) {
                        // A stored "null" text or empty string counts as no locker being
                        // configured.
                        if(DH.getLocker() != null && !DH.getLocker().equals("null") && !DH.getLocker().equals("")) {

                            Intent i = new Intent(getApplicationContext(), LockerActivity.class);
                            startActivity(i);
                            // Finishing ends this screen, so its onDestroy unregisters the
                            // receiver.
                            finish();
                        }
                    }
                    else
                        Log.d("", "Screen off UNLOCKED");
                }
            }
        };
        // Registered on the application context rather than on this activity, until onDestroy.
        getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);
    }
}
