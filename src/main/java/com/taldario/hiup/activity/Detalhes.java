/*
 * Shows a friend's profile from the extras of the Intent that opened it (name, motto, job, email,
 * phone and photo), and hides each section whose value is missing. While the device is connected,
 * it asks the server for the friend's position every 10 seconds. onCreate fills the views and
 * posts the activity itself on handler. Each run reschedules itself and starts a PegaCordenada
 * task. That task's background step stores the reply in the activity's latitude, longitude and
 * parametros fields, and its onPostExecute reads them together with the privacy value to show or
 * hide the map. onMapReady supplies the map object, and onDestroy stops further runs.
 */
package com.taldario.hiup.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.R;
import com.taldario.hiup.adapter.InfoWindowCustomAdapter;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implementing Runnable lets the activity be the repeating task that handler posts, and
 * OnMapReadyCallback lets it receive the map requested in initilizeMap.
 */
public class Detalhes extends BaseActivity implements Runnable, OnMapReadyCallback {
    public Toolbar mToolBar;
    /**
     * The friend's phone number is shown formatted, sent as the "Telefone" POST parameter and used
     * as the key for the local friend lookup.
     */
    public String telamigo;
    LinearLayout containerMapa;

    /**
     * A value of 0.0 counts as "no position yet". A poll that gets "null" coordinates leaves the
     * previous values in place, so the last known position keeps being shown.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    private GoogleMap googleMap;
    /**
     * Marker title built as "Foto-Nome" from the last successful reply.
     */
    String parametros;
    String url = URLs.SERVER + "localizarAmigo.php";
    DisplayImageOptions defaultOptions;
    /**
     * Holds the exception from the most recent failed poll.
     */
    Exception erro;
    /** Runs the poll; onDestroy takes the next run off it. */
    Handler handler;
    private ImageLoaderConfiguration config;
    private ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes);
        Intent i = getIntent();
        telamigo = i.getStringExtra("Telefone");
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle(i.getStringExtra("Nome"));

        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user icon is shown while the photo loads and when the "Foto" extra is null or empty.
        // EXACTLY scales the image to the target view's size.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(500))
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        loader = ImageLoader.getInstance();
        loader.init(config);

        TextView trabalho = (TextView) findViewById(R.id.local);
        TextView profissao = (TextView) findViewById(R.id.profissao);
        TextView lema = (TextView) findViewById(R.id.lema);
        TextView email = (TextView) findViewById(R.id.email);
        TextView txtTel = (TextView) findViewById(R.id.telefone);
        FrameLayout containerLema = (FrameLayout) findViewById(R.id.container_lema);
        FrameLayout containerTrabalho = (FrameLayout) findViewById(R.id.container_trabalho);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(i.getStringExtra("Nome"));
        containerMapa = (LinearLayout) findViewById(R.id.container_mapa);

        // The motto section is hidden when the extra is null or the empty string.
        if (i.getStringExtra("Lema") != null && !i.getStringExtra("Lema").equals("")) {
            lema.setText(i.getStringExtra("Lema"));
        } else {
            containerLema.setVisibility(View.GONE);
        }
        // The job section needs both values. For example, Profissao "Engenheiro" with Trabalho ""
        // hides the whole container, not just the empty field.
        if ((i.getStringExtra("Profissao") != null && !i.getStringExtra("Profissao").equals("")) && !(i.getStringExtra("Trabalho") == null) && !i.getStringExtra("Trabalho").equals("")) {
            trabalho.setText(i.getStringExtra("Trabalho"));
            profissao.setText(i.getStringExtra("Profissao"));
        } else {
            containerTrabalho.setVisibility(View.GONE);
        }
        if (i.getStringExtra("Email") != null && !i.getStringExtra("Email").equals("")) {
            email.setText(i.getStringExtra("Email"));
        } else {
            LinearLayout layout = (LinearLayout) findViewById(R.id.container_email);
            layout.setVisibility(View.GONE);
        }
        ImageView foto = (ImageView) findViewById(R.id.backdrop);
        // The phone number is displayed in international format, while telamigo itself stays
        // unformatted for the server call.
        txtTel.setText(util.getInternationalPhoneNumber(telamigo));
        initCollapsingToolbar();
        loader.displayImage(i.getStringExtra("Foto"), foto, defaultOptions);
        // The map starts hidden and becomes visible only after a poll decides it may be shown.
        containerMapa.setVisibility(View.GONE);
        // Polling starts only if the device is connected when the screen opens. Otherwise handler
        // stays null, which is why onDestroy checks it.
        if (util.isConnected(this)) {
            handler = new Handler();
            handler.post(this);
        }
        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the photo opens it full screen with the current title and the same photo
                // URL extra.
                Intent i = new Intent(getApplicationContext(),ViewPhotoFullScreen.class);
                i.putExtra("title",getSupportActionBar().getTitle());
                i.putExtra("foto",getIntent().getStringExtra("Foto"));
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the menu empty, while the up arrow
        // enabled in onCreate still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Clearing an existing map removes the previous poll's marker, so only one marker is ever
     * drawn. The first call only requests the map asynchronously, and the field is set later in
     * onMapReady.
     */
    private void initilizeMap() {
        if (googleMap != null) {
            googleMap.clear();
        }
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map is reported with a toast, and the field stays unset.
        if (googleMap == null)
            Toast.makeText(getApplicationContext(), "Erro ao criar mapa!", Toast.LENGTH_SHORT).show();
        else {
            this.googleMap = googleMap;
            // Marker info windows are drawn by the custom adapter using this activity's inflater.
            googleMap.setInfoWindowAdapter(new InfoWindowCustomAdapter(getLayoutInflater()));
        }
    }

    // Atualiza a localizacao do amigo a cada 10 segundos
    @Override
    public void run() {
        // The next run is scheduled 10000 ms ahead before the task starts, so a poll that fails
        // does not stop the cycle.
        handler.postDelayed(this, 10000);
        new PegaCordenada().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing the pending callback ends the cycle. A task that is already running still
            // finishes and updates the views.
            handler.removeCallbacks(this);
        }
    }

    private void initCollapsingToolbar() {
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // A single space keeps the collapsing title blank while the bar is expanded.
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first offset callback and cached for later ones.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The bar is fully collapsed when the offset equals minus the range. For example,
                // with a range of 300 an offset of -300 shows the name, and any other offset
                // blanks the title again only if it was shown, so setTitle is not repeated on
                // every scroll step.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getIntent().getStringExtra("Nome"));
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });
    }


    /**
     * One poll: it posts the phone number, then shows or hides the map from the reply.
     */
    class PegaCordenada extends AsyncTask<String, String, String> {
        /**
         * A new instance is created for each poll, so privacidade starts as null every time and
         * stays null unless parsing reaches it.
         */
        String Latitude, Longitude, t, privacidade;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Telefone", telamigo));
            ServiceHandler Sh = new ServiceHandler();
            // Sends the POST request and returns the reply body as a string, which is parsed below
            // as a single JSON object.
            String json_str = Sh.makeServiceCall(url, ServiceHandler.POST, params);
            try {
                JSONObject json = new JSONObject(json_str);
                Latitude = json.getString("Latitude");
                Longitude = json.getString("Longitude");
                privacidade = json.getString("Privacidade");
                // Both coordinates must be present and must not be the literal text "null". A
                // non-numeric value makes parseDouble throw, and the catch below handles it.
                if (Latitude != null && Longitude != null && !Latitude.equals("null") && !Longitude.equals("null")) {
                    latitude = Double.parseDouble(Latitude);
                    longitude = Double.parseDouble(Longitude);
                }
                // If "Foto" or "Nome" is missing, this throws after the coordinates and privacy
                // value are already stored, so that poll can still draw the map with the previous
                // title.
                parametros = json.getString("Foto") + "-" + json.getString("Nome");
            } catch (Exception e) {
                // A reply that is no position (none at all, an error page, a key missing) leaves
                // privacidade null, and onPostExecute hides the map.
                e.printStackTrace();
                erro = e;
            }

            // The result is carried through the fields, so nothing is returned.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            try {
                // "N" always hides the map, and so does a failed poll (privacidade null). "A" shows
                // it only when the friend is stored locally (VerificaAmigo). Any other value shows
                // it whenever coordinates are known.
                if ("N".equals(privacidade) || privacidade == null) {
                    containerMapa.setVisibility(View.GONE);
                } else if ("A".equals(privacidade)) {
                    DatabaseHandler DB = new DatabaseHandler(Detalhes.this);
                    if (!DB.VerificaAmigo(telamigo)) {
                        containerMapa.setVisibility(View.GONE);
                    } else {
                        // Both coordinates must be nonzero. A value of exactly 0.0 in either one
                        // is treated as unknown and hides the map.
                        if (latitude != 0.0 && longitude != 0.0) {
                            initilizeMap();
                            // The marker uses the launcher icon, and the camera then animates to
                            // zoom level 18 centred on the same point.
                            MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(parametros).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher));
                            googleMap.addMarker(marker);
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(18).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            containerMapa.setVisibility(View.VISIBLE);
                        } else {
                            containerMapa.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // This branch repeats the drawing above for any privacy value other than "N"
                    // or "A", without the local friend check.
                    if (latitude != 0.0 && longitude != 0.0) {
                        initilizeMap();
                        MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(parametros).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher));
                        googleMap.addMarker(marker);
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(18).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        containerMapa.setVisibility(View.VISIBLE);
                    } else {
                        containerMapa.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while the map is being drawn hides the map section instead of
                // leaving a stale one visible.
                containerMapa.setVisibility(View.GONE);
            }
        }
    }

}
