/*
 * Runs a nearby-people search and lists the results. Releasing the radius seek bar reads the
 * gender boxes and refreshes the device location. If the connection, privacy setting, permission
 * and GPS all allow it, it starts HiScan, which posts gender, radius and coordinates to the
 * server. The returned people, except the entry with the user's own phone, go into Pessoas and are
 * drawn as rows by MontarLista. Tapping a row opens Conversa for that person. The fields sexo,
 * raio, Latitude and Longitude are set on the UI thread just before the task starts, and its
 * background step reads them.
 */
package com.taldario.hiup.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.helper.GPS.FallbackLocationTracker;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.Pessoa;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiScanFragment extends Fragment {

    private static final String TAG = HiScanFragment.class.getSimpleName();

    /**
     * People from the latest search, in server order. onPreExecute clears it, onPostExecute fills
     * it, and MontarLista and each row's click listener read it by index.
     */
    private List<Pessoa> Pessoas = new ArrayList<>();

    PermissionHandler permissionHandler;
    SeekBar Raio;
    CheckBox Homem, Mulher;
    /**
     * sexo and raio are set on each seek bar release before a search. meuTelefone comes from the
     * local database and is used to drop the user's own entry.
     */
    String sexo, raio, meuTelefone;
    FallbackLocationTracker location;
    TextView status;
    /**
     * Coordinates kept as strings. An empty string means no fix yet, and a search starts only when
     * both are non-empty.
     */
    String Latitude = "", Longitude = "";
    public ProgressDialog pDialog;
    private LinearLayout list;
    DatabaseHandler DH;

    ImageLoaderConfiguration config;
    ImageLoader loader;
    DisplayImageOptions defaultOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionHandler = new PermissionHandler(getActivity());

        // Photos are cached in memory and on disc. The user icon shows for an empty URI and while
        // loading, and each image fades in over 300 ms on a view reset before loading.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(300))
                .resetViewBeforeLoading().build();
        config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // The loader is the library's shared instance, initialised here with the options above as
        // its defaults.
        loader = ImageLoader.getInstance();
        loader.init(config);

        View rootView = inflater.inflate(R.layout.fragment_hiscan, container, false);

        meuTelefone = new DatabaseHandler(getActivity()).getTelefone();

        list = (LinearLayout) rootView.findViewById(R.id.list);

        Raio = (SeekBar) rootView.findViewById(R.id.raio);
        Homem = (CheckBox) rootView.findViewById(R.id.homem);
        Mulher = (CheckBox) rootView.findViewById(R.id.mulher);

        status = (TextView) rootView.findViewById(R.id.status);

        final TextView lbl = (TextView) rootView.findViewById(R.id.lbl_distance);

        location = new FallbackLocationTracker(getActivity(), null);

        // First attempt at a fix, with request code 501. It only fills Latitude/Longitude and
        // starts no search. A current location is preferred over a possibly stale one; with
        // neither, both strings stay empty.
        if (permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 501)) {
            if (location.isGPSTurnedOn()) {
                location.start();
                if (location.hasLocation()) {
                    Latitude = location.getLocation().getLatitude() + "";
                    Longitude = location.getLocation().getLongitude() + "";
                } else if (location.hasPossiblyStaleLocation()) {
                    Latitude = location.getPossiblyStaleLocation().getLatitude() + "";
                    Longitude = location.getPossiblyStaleLocation().getLongitude() + "";
                }
            } else {
                setStatus("Para usar esta função é necessário ligar o GPS!");
            }
        } else {
            setStatus("Para usar esta função é necessário permitir acessar a localização!");
        }

        // A search is triggered only when the finger leaves the seek bar, not while dragging.
        Raio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The progress value is the radius in km, e.g. progress 15 sends raio "15" and
                // shows "15km".
                raio = seekBar.getProgress() + "";
                lbl.setText(raio + "km");

                // Exactly one checked box gives H or M. Both boxes checked, or neither, gives I.
                if (Homem.isChecked() && !Mulher.isChecked()) {
                    sexo = "H";
                } else if (!Homem.isChecked() && Mulher.isChecked()) {
                    sexo = "M";
                } else {
                    sexo = "I";
                }

                if (util.isConnected(getActivity())){
                    // A privacy value of "N" blocks the search before any permission or GPS check.
                    if(new DatabaseHandler(getActivity()).getPrivacidade().equals("N")){
                        setStatus("Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.");
                    }else {
                        // The location is read again on every release, with request code 111, so a
                        // fix obtained since the view was created is used.
                        if (permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 111)) {
                            if (location.isGPSTurnedOn()) {

                                location.start();

                                if (location.hasLocation()) {
                                    Latitude = location.getLocation().getLatitude() + "";
                                    Longitude = location.getLocation().getLongitude() + "";
                                } else if (location.hasPossiblyStaleLocation()) {
                                    Latitude = location.getPossiblyStaleLocation().getLatitude() + "";
                                    Longitude = location.getPossiblyStaleLocation().getLongitude() + "";
                                }

                                // With no fix, nothing happens and no status message is shown.
                                if (!Latitude.equals("") && !Longitude.equals("")) {
                                    new HiScan().execute();
                                }

                            } else {
                                setStatus("Para usar esta função é necessário ligar o GPS!");
                            }
                        } else {
                            setStatus("Para usar esta função é necessário permitir acessar a localização!");
                        }
                    }
                }else {
                    setStatus(getString(R.string.sem_conexao));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // While dragging, only the label follows the value; no request is made.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                lbl.setText(progresValue + "km");
            }
        });


        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the tracker that onCreateView and each seek bar release start.
        location.stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A single search round: onPreExecute and onPostExecute run on the UI thread, and only the
     * HTTP call runs in the background.
     */
    class HiScan extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Pessoas.clear();
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Procurando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... p) {
            // Sends sexo, raio, latitude and longitude by POST to the server's hiscan.php. The
            // returned body string is what onPostExecute parses.
            ServiceHandler Sh = new ServiceHandler();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sexo", sexo));
            params.add(new BasicNameValuePair("raio", raio));
            params.add(new BasicNameValuePair("latitude", Latitude));
            params.add(new BasicNameValuePair("longitude", Longitude));
            return Sh.makeServiceCall(URLs.SERVER + "hiscan.php", ServiceHandler.POST, params);

        }

        @Override
        protected void onPostExecute(String json) {
            // Dismissed before parsing, so the dialog closes even when the response cannot be
            // read.
            pDialog.dismiss();
            try {
                // Expects an array of objects with Nome, Distancia, Sexo, Telefone and Foto. A
                // JSONException stops the loop and keeps the people already added, and MontarLista
                // still runs afterwards.
                JSONArray response = new JSONArray(json);
                for (int i = 0; i < response.length() ; i++) {

                    JSONObject obj = response.getJSONObject(i);

                    // Skips the entry whose Telefone matches the phone stored on this device.
                    if(!meuTelefone.equals(obj.getString("Telefone"))){
                        Pessoa pessoa = new Pessoa();
                        pessoa.setNome(obj.getString("Nome"));
                        pessoa.setDistancia(obj.getString("Distancia"));
                        pessoa.setSexo(obj.getString("Sexo"));
                        pessoa.setTelefone(obj.getString("Telefone"));
                        pessoa.setFoto(obj.getString("Foto"));

                        Pessoas.add(pessoa);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                setStatus("Nenhuma pessoa encontrada " +
                        "\nem um raio de " + raio + "km");
            }

            MontarLista();
        }

        /**
         * Rebuilds the whole list each time: old rows are removed and one list_row is inflated per
         * person in Pessoas.
         */
        public void MontarLista() {

            list.removeAllViews();

            if (Pessoas.size() > 0) {

                status.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                for (int i = 0; i <= Pessoas.size() - 1; i++) {

                    // Captured as final so the click listener can look up this row's person when
                    // tapped.
                    final int position = i;

                    RelativeLayout convertView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row,
                            null);

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The row's person, not a split of the foto-nome-telefone tag built
                            // below (a hyphen inside a field would shift it). The phone goes out
                            // as the "Conversa" extra.
                            Pessoa escolhida = Pessoas.get(position);

                            Intent i = new Intent(getActivity(), Conversa.class);

                            i.putExtra("Conversa", escolhida.getTelefone());
                            i.putExtra("Nome", escolhida.getNome());
                            i.putExtra("Foto", escolhida.getFoto());

                            startActivity(i);

                        }
                    });

                    RoundedImageViewFull thumbNail = (RoundedImageViewFull) convertView.findViewById(R.id.thumbnail);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    TextView distancia = (TextView) convertView.findViewById(R.id.rating);
                    TextView data = (TextView) convertView.findViewById(R.id.releaseYear);

                    Pessoa pessoa = Pessoas.get(position);

                    // The photo loads asynchronously into the thumbnail, and the stub icon shows
                    // until it arrives.
                    loader.displayImage(pessoa.getFoto(), thumbNail, defaultOptions);

                    // The name rewritten by util.arrumaNome is stored back into the Pessoa. The
                    // click listener reads it later, so the "Nome" extra carries the rewritten
                    // name.
                    if (pessoa.getNome().contains(" ")) {
                        pessoa.setNome(util.arrumaNome(pessoa.getNome()));
                    }

                    // Rounds the distance up and drops ".0": "3.2" becomes 4.0, then "4.0km", then
                    // "4km".
                    distancia.setText((Math.ceil(Double.parseDouble(pessoa.getDistancia())) + "km").replace(".0", ""));
                    title.setText(pessoa.getNome());
                    // The title view carries the person's phone as its tag.
                    title.setTag(pessoa.getTelefone());
                    data.setText(pessoa.getSexo());

                    // Each row gets a white background with 5 px corners and a 1 px, mostly
                    // transparent stroke.
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.WHITE); // Changes this drawable to use a single color instead of a gradient
                    gd.setCornerRadius(5);
                    gd.setStroke(1, 0x11111111);
                    convertView.setBackgroundDrawable(gd);

                    String params = pessoa.getFoto() + "-" + pessoa.getNome() + "-" + pessoa.getTelefone();

                    convertView.setTag(params);

                    list.addView(convertView);

                }

            } else {
                // An empty result shows the radius searched in the status text.
                setStatus("Nenhuma pessoa encontrada " +
                        "\nem um raio de " + raio + "km");
            }
        }

    }

    /**
     * Shows a message in place of the list. MontarLista makes the list visible again when people
     * are found.
     */
    public void setStatus(String Msg) {
        status.setText(Msg);
        status.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
    }
}
