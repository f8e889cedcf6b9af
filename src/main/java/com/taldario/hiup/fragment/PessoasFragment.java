/*
 * Shows on a Google map the people returned by a server endpoint, centred on the user's own GPS
 * fix. onCreateView and onResume each check the stored privacy flag, the connection and a location
 * fix before starting MostraNoMapa. MostraNoMapa posts to the server in the background and draws
 * one marker per row on the UI thread. If the map is not ready yet, the answer is parked in
 * pendente, getMapAsync is requested, and onMapReady replays the drawing. Each marker title is a
 * key into titulos, so tapping an info window can open Conversa with that person's Foto, Nome and
 * Telefone.
 */
package com.taldario.hiup.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.adapter.InfoWindowCustomAdapter;
import com.taldario.hiup.helper.GPS.FallbackLocationTracker;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class PessoasFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {

    /**
     * Null until onMapReady stores it; whether it is null decides if onPostExecute draws now or
     * defers.
     */
    private GoogleMap googleMap;
    DatabaseHandler DH;
    public float zoom;
    Marker Marcador;
    View root;
    /**
     * Coordinates of the row currently being drawn, overwritten for each row.
     */
    double latitude = 0;
    double longitude = 0;
    /**
     * The user's own fix, copied in by initializeGPS; 0 means no fix yet, and no request is sent
     * while either value is 0.
     */
    double MinhaLongitude = 0;
    double MinhaLatitude = 0;
    String url;
    /**
     * Created once, on the first initializeGPS call, and then reused; onPause stops it.
     */
    private FallbackLocationTracker location;
    /**
     * Shows the reason nothing is drawn; hidden once a fix exists.
     */
    LinearLayout errorContainer;
    TextView status;
    // The answer that arrived before the map, drawn by onMapReady.
    String pendente;
    // Foto, Nome and Telefone of each marker, by its title.
    HashMap<String, String[]> titulos = new HashMap<String, String[]>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pessoas, container, false);
        status = (TextView) rootView.findViewById(R.id.status);
        errorContainer = (LinearLayout) rootView.findViewById(R.id.error_container);
        root = rootView;
        // DH is needed later by the marker loop and by onInfoWindowClick to recognise the user's
        // own phone number. Both are set here, since onResume may send the request even when this
        // first pass had no fix.
        DH = new DatabaseHandler(getActivity());
        // Endpoint that MostraNoMapa posts to.
        url = URLs.SERVER + "localizarAmigos.php";

        // The checks run in this order: privacy flag "S", connection, GPS, then a nonzero fix;
        // each failure shows its own message.
        if (new DatabaseHandler(getActivity()).getPrivacidade().equals("S")) {
            if (util.isConnected(getActivity())) {
                if (initializeGPS()) {
                    // Without a fix, this pass sends nothing and shows no error; onResume, which
                    // runs next, retries and reports it.
                    if (MinhaLatitude!=0 && MinhaLongitude!=0) {
                        errorContainer.setVisibility(View.GONE);
                        if (DH.getPrivacidade().equals("N")) {
                            Toast.makeText(getActivity(), "Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.", Toast.LENGTH_LONG).show();
                        } else {
                            new MostraNoMapa().execute();
                        }
                    }
                }else{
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

    /**
     * Fetches the people list off the UI thread and draws it in onPostExecute. onMapReady also
     * calls onPostExecute directly with a parked answer; that runs on the calling thread and sends
     * no request.
     */
    public class MostraNoMapa extends AsyncTask<Void, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {

            // Creating service handler class instance
            ServiceHandler Sh = new ServiceHandler();
            // The string this call returns is what onPostExecute receives.
            return Sh.makeServiceCall(url, ServiceHandler.POST);
        }

        @Override
        protected void onPostExecute(String json) {

            // Before onMapReady has stored the map, the answer is kept and onMapReady draws it.
            if (googleMap == null) {
                pendente = json;
                initilizeMap();
                return;
            }

            // Falls back to 8 when the camera cannot be read.
            try {
                zoom = googleMap.getCameraPosition().zoom;
            }catch (Exception ex){
                zoom = 8;
            }

            // If the whole answer is not a JSON array, for example null or an error page, this
            // outer catch leaves the map empty.
            try {
                initilizeMap();
                JSONArray response = new JSONArray(json);
                // The camera move and circle sit inside this loop, so an empty array neither moves
                // the camera nor draws a circle.
                for (int i = 0; i < response.length(); i++) {
                    // A row missing one of the named fields throws JSONException and only that row
                    // is skipped.
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        String Latitude = obj.getString("Latitude");
                        String Longitude = obj.getString("Longitude");
                        latitude = Double.parseDouble(Latitude);
                        longitude = Double.parseDouble(Longitude);

                        try {
                            initilizeMap();
                            //É possível passar um array a partir do título, para acessar os parâmetros desejados

                            String params = obj.getString("Foto") + "-" + obj.getString("Nome") + "-" + obj.getString("Telefone");
                            titulos.put(params, new String[]{obj.getString("Foto"), obj.getString("Nome"), obj.getString("Telefone")});
                            // The user's own row is matched by phone number against the one stored
                            // locally.
                            if (obj.getString("Telefone").equals(DH.getTelefone())) {
                                Marcador = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                                        .title(params).icon(BitmapDescriptorFactory.defaultMarker()));
                            }
                            // Marker hues are in degrees: 240 for "Masculino" and 330 for
                            // "Feminino". Any other Sexo value gets no marker; the user's own row
                            // gets the default one above.
                            if (obj.getString("Sexo").equals("Masculino") && !obj.getString("Telefone").equals(DH.getTelefone())) {
                                MarkerOptions marker = new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .title(params)
                                        .icon(BitmapDescriptorFactory.defaultMarker(240));

                                Marcador = googleMap.addMarker(marker);

                            } else if (!obj.getString("Telefone").equals(DH.getTelefone()) && obj.getString("Sexo").equals("Feminino") && !obj.getString("Telefone").equals(DH.getTelefone())) {
                                MarkerOptions marker = new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .title(params)
                                        .icon(BitmapDescriptorFactory.defaultMarker(330));

                                Marcador = googleMap.addMarker(marker);

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Zoom 19 around the user's own fix, and a circle of radius 50 metres with no
                    // fill. Both run once for each row.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(MinhaLatitude, MinhaLongitude)).zoom(19).build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    googleMap.addCircle(new CircleOptions()
                            .center(new LatLng(MinhaLatitude, MinhaLongitude))
                            .radius(50)
                            .strokeColor(getResources().getColor(R.color.colorPrimaryDark))
                            .fillColor(Color.TRANSPARENT));
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * When the map exists, installs the custom info window adapter and click listener and turns
     * off scrolling. When it does not, asks the SupportMapFragment for it asynchronously, which
     * later leads to onMapReady.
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
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same checks as onCreateView. Here a missing fix also shows the GPS message.
        if (new DatabaseHandler(getActivity()).getPrivacidade().equals("S")) {
            if (util.isConnected(getActivity())) {
                    if (initializeGPS()) {
                        errorContainer.setVisibility(View.GONE);
                        if (MinhaLatitude != 0 && MinhaLongitude != 0) {
                            new MostraNoMapa().execute();
                        }else{
                            status.setText("É necessário ligar o GPS!");
                            errorContainer.setVisibility(View.VISIBLE);
                        }
                    }else {
                        status.setText("É necessário ligar o GPS!");
                        errorContainer.setVisibility(View.VISIBLE);
                    }
            }else{
                status.setText(getString(R.string.sem_conexao));
                errorContainer.setVisibility(View.VISIBLE);
            }
        }else{
            status.setText("Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.");
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tracker that initializeGPS started; the next onResume starts it again.
        if (location != null) location.stop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, so that the replay below takes onPostExecute's drawing branch rather than
        // deferring again.
        this.googleMap = googleMap;
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        if (googleMap == null){
            Toast.makeText(getActivity(), "Não foi possível criar o mapa", Toast.LENGTH_SHORT).show();
        }
        // pendente is cleared before the replay, so a later ready callback cannot draw the same
        // answer twice.
        if (pendente != null) {
            String json = pendente;
            pendente = null;
            new MostraNoMapa().onPostExecute(json);
        }

    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        // The fields the title was built from in onPostExecute: 0 = Foto, 1 = Nome, 2 = Telefone
        // (a hyphen inside one of them would shift a split of the title).
        String[] Params = titulos.get(marker.getTitle());
        Intent i = new Intent(getActivity(), Conversa.class);
        // The phone number travels under the key "Conversa".
        i.putExtra("Conversa", Params[2]);
        i.putExtra("Nome", Params[1]);
        i.putExtra("Foto", Params[0]);

        // Tapping one's own marker shows a toast instead of opening a chat with oneself.
        if(Params[2].equals(DH.getTelefone())){
            Toast.makeText(getActivity(), "Este é Você!", Toast.LENGTH_SHORT).show();
        }else{
        startActivity(i);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Returns true only when a current or possibly stale fix exists, and copies it into
     * MinhaLatitude and MinhaLongitude. On false, earlier values are kept. The one tracker is
     * started on every call; onPause stops it.
     */
    public boolean initializeGPS(){
        boolean hasLastLocation = true;
        // The second argument is passed as null.
        if (location == null) location = new FallbackLocationTracker(getActivity(), null);
        if (location.isGPSTurnedOn()) {
            location.start();
            // A current fix is preferred; a possibly stale one is used only when there is none.
            if (location.hasLocation()) {
                MinhaLatitude = location.getLocation().getLatitude();
                MinhaLongitude = location.getLocation().getLongitude();
            } else if (location.hasPossiblyStaleLocation()) {
                MinhaLatitude = location.getPossiblyStaleLocation().getLatitude();
                MinhaLongitude = location.getPossiblyStaleLocation().getLongitude();
            } else {
                hasLastLocation = false;
            }
        }else{
            hasLastLocation = false;
        }
        return hasLastLocation;
    }
}
