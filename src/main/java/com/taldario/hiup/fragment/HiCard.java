/*
 * Shows the user's stored card image and a button that starts a barcode scan with ZXing's
 * IntentIntegrator. The image path comes from DatabaseHandler.getHicard: only the segment after
 * the last "/" is kept and joined to a fixed folder on external storage. That decode runs in
 * onCreateView and again in onResume. The scan starts only after PermissionHandler's calls for
 * camera and contacts both return true, and onRequestPermissionsResult acts on request code 100
 * alone.
 */
package com.taldario.hiup.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.R;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.google.zxing.integration.android.IntentIntegrator;

public class HiCard extends Fragment {
    PermissionHandler permissionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built in onCreate, so it exists before the button or a permission result uses it.
        permissionHandler = new PermissionHandler(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hicard, container, false);
        Button btn = rootView.findViewById(R.id.scanear);

        ImageView hicard = rootView.findViewById(R.id.card);

        DatabaseHandler Dh = new DatabaseHandler(getActivity());
        // Only the last path segment is used. For example, "a/b/card.png" gives "card.png", and a
        // value with no "/" is used whole.
        String[] card = Dh.getHicard().split("/");

        hicard.setImageBitmap(BitmapFactory.decodeFile("/sdcard/.Hiup/Hicard/"+card[card.length-1]));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && stops early: contacts are requested only when the camera call returned
                // true, and the scan starts only when both did.
                if(permissionHandler.requestPermission(Manifest.permission.CAMERA, 1001) &&
                permissionHandler.requestPermission(Manifest.permission.READ_CONTACTS, 2001))
                launchIntegrator();
            }
        });

        // The button colour comes from Parametros.colorPrimaryDark.
        btn.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));

        // Requested after the image was already decoded above. BitmapFactory.decodeFile returns
        // null when the file cannot be read, so onResume decodes it again once this is granted.
        permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 981);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen resumes when the permission dialog closes.
        String[] card = new DatabaseHandler(getActivity()).getHicard().split("/");
        ((ImageView) getView().findViewById(R.id.card)).setImageBitmap(BitmapFactory.decodeFile("/sdcard/.Hiup/Hicard/"+card[card.length-1]));
    }

    public void launchIntegrator() {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.shareText("");
        integrator.initiateScan();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 100 is acted on. Results for any other code are ignored here.
        switch (requestCode) {
            case 100: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // After a grant, the camera is requested with the same code, and the scan
                        // starts only when that call returns true.
                        if (permissionHandler.requestPermission(Manifest.permission.CAMERA, 100)) {
                            launchIntegrator();
                        }
                    } else {
                        // On denial or an empty result, storage read access is requested with code
                        // 100, so its answer comes back into this same case.
                        permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

        }
    }
}
