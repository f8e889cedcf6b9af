/*
 * Shows groups on a map around the user. If the privacy value is "S", a connection exists and GPS
 * can give a position, the view starts MostraNoMapa, which posts the user's phone and gets groups
 * with coordinates, photo, name and ID. Each group becomes a marker whose title is recorded in
 * titulos, and tapping its info window opens Grupo with that group's fields. The map arrives
 * asynchronously: if the server answer comes first, it waits in pendente and onMapReady draws it
 * by calling onPostExecute directly on the main thread.
 */
package com.taldario.hiup.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.R;
import com.taldario.hiup.activity.Grupo;
import com.taldario.hiup.adapter.InfoWindowCustomAdapter;
import com.taldario.hiup.helper.GPSTracker;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizarGruposFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    public float zoom;
    private GoogleMap googleMap;
    LinearLayout errorContainer;
    TextView status;
    DatabaseHandler DH;
    String url;
    /**
     * Position of the most recently parsed group. cont counts the markers added, so only the first
     * one moves the camera.
     */
    double latitude = 0, longitude = 0;
    int cont = 0;
    /**
     * The user's position when the view was created, used as the centre of the 50 m circle.
     */
    Double MinhaLatitude, MinhaLongitude;
    // The answer that arrived before the map, drawn by onMapReady.
    String pendente;
    // Foto, Nome and ID of each marker, by its title.
    HashMap<String, String[]> titulos = new HashMap<String, String[]>();

    /**
     * With the map set, it applies the custom info window adapter and the click listener and
     * disables scrolling. Without the map, it asks the child map fragment for it, which later
     * calls onMapReady. It is called repeatedly during a draw and reapplies the settings each
     * time.
     */
    private void initilizeMap() {

        if (googleMap != null) {
            googleMap.setInfoWindowAdapter(new InfoWindowCustomAdapter(getActivity().getLayoutInflater()));
            googleMap.setOnInfoWindowClickListener(this);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        if (googleMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_localizar_grupos, container, false);

        status = (TextView) rootView.findViewById(R.id.status);

        errorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);

        DH = new DatabaseHandler(getActivity());

        url = URLs.SERVER + "localizarGrupo.php";

        // Checks privacy first, then connectivity, then GPS. Each failure shows its own message in
        // the error container and starts no request.
        if (DH.getPrivacidade().equals("S")) {

            final GPSTracker gpsTracker = new GPSTracker(getActivity());

            if (util.isConnected(getActivity())) {

                if (gpsTracker.canGetLocation()) {
                    errorContainer.setVisibility(View.GONE);

                    MinhaLatitude = gpsTracker.getLatitude();
                    MinhaLongitude = gpsTracker.getLongitude();

                    // The request starts before any map is requested. The map is first asked for
                    // when the answer reaches onPostExecute.
                    new MostraNoMapa().execute();

                } else {
                    status.setText("É necessário ligar o GPS !");
                    errorContainer.setVisibility(View.VISIBLE);
                }
            } else {
                status.setText(getString(R.string.sem_conexao));
                errorContainer.setVisibility(View.VISIBLE);
            }

        } else {
            status.setText("Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.");
            errorContainer.setVisibility(View.VISIBLE);
        }

        return rootView;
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
    public void onMapReady(GoogleMap googleMap) {

        // Stored first, so the onPostExecute call below passes its null check and draws instead of
        // waiting again.
        this.googleMap = googleMap;

        // The custom info window adapter is not set here. It is applied when onPostExecute calls
        // initilizeMap with the map stored.
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);

        if (googleMap == null) {
            Toast.makeText(getActivity(), "Não foi possível criar o mapa", Toast.LENGTH_SHORT).show();
        }
        // Cleared before drawing, so a parked answer is drawn only once.
        if (pendente != null) {
            String json_str = pendente;
            pendente = null;
            new MostraNoMapa().onPostExecute(json_str);
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // The fields the title was packed from as Foto-Nome-ID where the marker is created (a
        // hyphen inside one of them would shift a split of the title). Index 2 goes out as the
        // "Grupo" extra.
        String[] Params = titulos.get(marker.getTitle());

        Intent i = new Intent(getActivity(), Grupo.class);

        // Index 2 is the ID, 1 the name and 0 the photo, matching the array stored when the marker
        // was made.
        i.putExtra("Grupo", Params[2]);
        i.putExtra("Nome", Params[1]);
        i.putExtra("Foto", Params[0]);

        startActivity(i);

    }


    public class MostraNoMapa extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... p) {

            ServiceHandler Sh = new ServiceHandler();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The login sent is the phone stored in the local database.
            params.add(new BasicNameValuePair("Login", DH.getTelefone()));

            return Sh.makeServiceCall(url, ServiceHandler.POST, params);
        }

        @Override
        protected void onPostExecute(String json_str) {

            // Before onMapReady has stored the map, the answer is kept and onMapReady draws it.
            if (googleMap == null) {
                pendente = json_str;
                initilizeMap();
                return;
            }

            // Falls back to zoom 8 when the camera cannot be read.
            try {
                zoom = googleMap.getCameraPosition().zoom;
            } catch (Exception e) {
                zoom = 8;
            }

            // Every failure caught here, including an unparseable response, shows the same toast as
            // an empty result.
            try {

                initilizeMap();
                // Expects an array of objects with Latitude, Longitude, Foto, Nome and ID.
                JSONArray response = new JSONArray(json_str);

                if (response.length() > 0) {

                    for (int i = 0; i < response.length(); i++) {
                        // An item missing a field or holding bad JSON is skipped silently, and the
                        // remaining items are still drawn.
                        try {

                            JSONObject obj = response.getJSONObject(i);

                            String Latitude = obj.getString("Latitude");
                            String Longitude = obj.getString("Longitude");

                            latitude = Double.parseDouble(Latitude);
                            longitude = Double.parseDouble(Longitude);

                            try {

                                initilizeMap();

                                // Groups whose photo, name and ID are all equal share one key, so
                                // the later entry replaces the earlier one with the same values.
                                String Params = obj.getString("Foto") + "-" + obj.getString("Nome") + "-" + obj.getString("ID");
                                titulos.put(Params, new String[]{obj.getString("Foto"), obj.getString("Nome"), obj.getString("ID")});

                                MarkerOptions marker = new MarkerOptions().position(
                                        new LatLng(latitude, longitude)).title(Params).icon(BitmapDescriptorFactory.defaultMarker());

                                googleMap.addMarker(marker);

                                // Only the first marker ever added moves the camera, to zoom 8.
                                // cont is a field, so later draws in this fragment do not
                                // recentre.
                                if (cont == 0) {
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(new LatLng(latitude, longitude)).zoom(8).build();

                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }

                                cont++;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {

                        }
                    }

                    // Drawn only when the array had items: a 50 m circle at the user's position
                    // with a colorPrimaryDark outline and no fill.
                    googleMap.addCircle(new CircleOptions().center(new LatLng(MinhaLatitude, MinhaLongitude)).radius(50).strokeColor(getResources().getColor(R.color.colorPrimaryDark)).fillColor(Color.TRANSPARENT));

                } else {
                    Toast.makeText(getActivity(), "Nenhum grupo encontrado!", Toast.LENGTH_LONG).show();

                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Nenhum grupo encontrado!", Toast.LENGTH_LONG).show();
            }

        }

    }

}
