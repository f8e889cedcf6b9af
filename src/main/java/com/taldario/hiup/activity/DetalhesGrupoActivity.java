/*
 * Shows a group's image, name and member list, each member in an inflated row. A group already
 * stored in the local database is shown directly. Otherwise, when the device is connected,
 * getInfoGrupo downloads it, writes the group and its members into the database, then reads them
 * back to build the same view. The delete flag then makes Sair remove that downloaded copy on
 * exit. When the signed-in phone equals the group admin, the screen offers an edit button, an
 * add-member menu item and long-press removal of other members. Every exit through Sair opens the
 * Grupo screen for the same group id and finishes this screen.
 */
package com.taldario.hiup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.Async.RemoverDoGrupo;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classConversa;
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

public class DetalhesGrupoActivity extends BaseActivity {
    Toolbar mToolbar;
    private ProgressDialog pDialog;
    /**
     * Backs the rows built by montarView. Row tags are indexes into this list, so the list and the
     * rows must change together.
     */
    private List<classConversa> membros = new ArrayList<classConversa>();
    ImageLoaderConfiguration config;
    DisplayImageOptions defaultOptions;
    ImageLoader loader;
    ImageButton img;
    /**
     * id and ID hold the same group id from the "Grupo" extra. Admin holds the admin's phone, or
     * null when the group is not stored.
     */
    String id, ID, Admin;
    /**
     * True only when the group was downloaded because it was not stored locally, so that Sair
     * deletes that copy again.
     */
    boolean delete = false;

    DatabaseHandler DH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_grupo);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The group placeholder image is shown while loading and when the stored image URI is null
        // or empty.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.grupos)
                .showStubImage(R.drawable.grupos)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();

        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        loader = ImageLoader.getInstance();
        loader.init(config);

        Intent i = getIntent();
        DH = new DatabaseHandler(DetalhesGrupoActivity.this);
        id = i.getStringExtra("Grupo");
        // Admin is read here for a stored group; getInfoGrupo reads it again once it has stored a
        // downloaded one.
        Admin = DH.getGrupoAdmin(id);
        ID = id;
        img = (ImageButton) findViewById(R.id.img_grupo);

        FloatingActionButton btnEditar = (FloatingActionButton) findViewById(R.id.editar);

        // A stored, non-empty group name is the test for "group already present locally".
        if (DH.getNomeGrupo(id) != null && !DH.getNomeGrupo(id).equals("")) {
            loader.displayImage(DH.getImgGrupo(id), img, defaultOptions);
            this.getSupportActionBar().setTitle(DH.getNomeGrupo(id));

            // Admin is compared against the signed-in user's phone. A null Admin makes equals
            // return false, so the edit button is hidden.
            if (DH.getTelefone().equals(Admin)) {
                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(DetalhesGrupoActivity.this, EditarGrupo.class);
                        i.putExtra("Grupo", id);
                        startActivity(i);
                        // Finishing after starting the editor means going back from it does not
                        // return to this screen.
                        finish();
                    }
                });
            } else {
                btnEditar.setVisibility(View.GONE);
            }
            membros.addAll(DH.getIntegrantesGrupo(id));
            montarView();
        } else if (util.isConnected(this)) {
            // The flag is set before the download starts, so even a failed download makes Sair
            // delete whatever was stored.
            delete = true;
            new getInfoGrupo().execute();
        } else {
            Toast.makeText(this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
            // Unknown group and no connection: the screen leaves right away, and delete is still
            // false, so nothing is deleted.
            Sair();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-member menu appears only when a stored admin exists and matches the signed-in
        // phone.
        if (DH.getGrupoAdmin(ID) != null) {
            if (DH.getGrupoAdmin(id).equals(DH.getTelefone())) {
                getMenuInflater().inflate(R.menu.menu_editar_grupo, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The menu item opens AdicionarAmigo for this group and closes this screen.
            Intent janela = new Intent(this, AdicionarAmigo.class);
            janela.putExtra("Grupo", ID);
            startActivity(janela);
            finish();
            return true;

        } else if (id == android.R.id.home) {
            // Up goes through Sair, so the delete-on-exit rule also applies here.
            Sair();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds one row per entry in membros. Old rows are removed first, so calling it again
     * after a removal does not duplicate rows.
     */
    public void montarView() {

        LinearLayout list = (LinearLayout) findViewById(R.id.list);
        // Old rows are cleared first, so rebuilding after a removal starts from an empty list.
        list.removeAllViews();
        for (int i = 0; i <= membros.size() - 1; i++) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout convertView = (RelativeLayout) layoutInflater.inflate(R.layout.list_row, null);
            // Each row gets a white background with 5 px rounded corners and a faint 1 px outline.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFFFFFFFF); // Changes this drawbale to use a single color instead of a gradient
            gd.setCornerRadius(5);
            gd.setStroke(1, 0x11110000);
            convertView.setBackgroundDrawable(gd);


            RoundedImageViewFull thumbNail = (RoundedImageViewFull) convertView.findViewById(R.id.thumbnail);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView rating = (TextView) convertView.findViewById(R.id.rating);
            TextView view = (TextView) convertView.findViewById(R.id.releaseYear);

            // getting member data for the row
            classConversa m = membros.get(i);
            loader.displayImage(m.getThumbnailUrl(), thumbNail, defaultOptions);
            title.setText(m.getTitle());
            // The title view carries the member's phone as its tag.
            title.setTag(m.getTelefone());
            // The row's position is stored as a text tag and parsed back on long-click. It matches
            // membros because every removal rebuilds all rows.
            convertView.setTag("" + i);


            // Only the admin's row gets the red "Administrador do grupo" label.
            if (m.getTelefone().equals(Admin)) {
                rating.setTextColor(Color.RED);
                rating.setText("Administrador do grupo");
            }

            //verifica se o usuario que esta logado e o administrador do grupo
            if (DH.getTelefone().equals(Admin) && !m.getTelefone().equals(DH.getTelefone())) {
                //remove o integrante selecionado do grupo
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The text tag set above is parsed back into the position in membros.
                        final Integer pos = Integer.parseInt("" + v.getTag());
                        AlertDialog.Builder adb = new AlertDialog.Builder(DetalhesGrupoActivity.this);
                        adb.setTitle("Apagar ?");
                        adb.setMessage("Tem Certeza que deseja remover " + membros.get(pos).getTitle() + "?");
                        final int positionToRemove = pos;
                        adb.setNegativeButton("Não", null);
                        adb.setPositiveButton("Sim", new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RemoverDoGrupo RDG = new RemoverDoGrupo(membros.get(positionToRemove).getTelefone(), ID);
                                // A row with the user's own phone shows a hint to leave through
                                // the groups screen instead of removing anything.
                                if (membros.get(positionToRemove).getTelefone().equals(DH.getTelefone())) {
                                    Toast.makeText(getApplicationContext(), "Se você deseja sair do grupo vá até 'Grupos' clique e pressione em cima do grupo que você deseja sair!", Toast.LENGTH_LONG).show();
                                } else {
                                    // execute().get() waits on the UI thread until RemoverDoGrupo
                                    // finishes. Any exception while waiting is turned into
                                    // "Falha".
                                    String resultado; try { resultado = RDG.execute().get(); } catch (Exception e) { resultado = "Falha"; }
                                    // Only a non-null result other than "Falha" counts as success.
                                    // The member is then removed from the database and from
                                    // membros, and every row is rebuilt so the position tags match
                                    // the list again.
                                    if (resultado != null && !resultado.equals("Falha")) {
                                        DH.deleteIntegrante(membros.get(positionToRemove).getTelefone(), ID);
                                        membros.remove(positionToRemove);
                                        montarView();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Erro ao Ao Apagar Conversa!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        adb.show();
                        return true;
                    }
                });
            }

            list.addView(convertView);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through Sair, just like the up arrow.
        Sair();
    }

    @Override
    protected void onDestroy() {
        // A download still running would leave its dialog on this screen's closed window.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }


    public void Sair() {
        // Removes the group that was downloaded only for viewing.
        if (delete)
            DH.deleteGrupo(id);
        // Every exit opens the Grupo screen with the group id and finishes this screen.
        Intent i = new Intent(DetalhesGrupoActivity.this, Grupo.class);
        i.putExtra("Grupo", ID);
        startActivity(i);
        finish();
    }

    /**
     * Downloads one group from the server, stores it and its members locally, then fills the
     * screen from the database.
     */
    public class getInfoGrupo extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(DetalhesGrupoActivity.this);
            pDialog.setMessage("Carregando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            ServiceHandler Sh = new ServiceHandler();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ID", ID));
            // Posts the group id as "ID" and returns the raw reply body for onPostExecute.
            String json_str = Sh.makeServiceCall(URLs.SERVER + "getInfoGrupo.php", ServiceHandler.POST, params);
            return json_str;
        }

        @Override
        protected void onPostExecute(String json_str) {
            // The dialog is dismissed before parsing, so a parse failure cannot leave it on
            // screen.
            pDialog.dismiss();
            Log.d("json", String.valueOf(json_str));
            try {
                // The reply is parsed as an array of group objects, each with Numero, Nome, image,
                // Admin and an Integrantes array. A reply that is null or not an array lands in
                // the outer catch, and the screen is still filled from whatever the database
                // holds.
                JSONArray response = new JSONArray(json_str);
                int tmp = 0;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject obj = response.getJSONObject(i);
                        JSONArray response2 = obj.getJSONArray("Integrantes");


                        // Each member is stored separately. An entry that fails to parse or store
                        // is skipped without stopping the others.
                        for (int j = 0; j < response2.length(); j++) {
                            try {
                                JSONObject obj2 = response2.getJSONObject(j);
                                DH.addIntegrantes(obj2.getString("Nome"), obj2.getString("Foto"), obj.getString("Numero"), obj2.getString("Numero"));
                                // tmp ends as the index of the last member stored without error,
                                // or 0 if none were stored.
                                tmp = j;
                            } catch (Exception e) {
                            }
                        }

                        //deleta os integrantes que deixaram de fazer parte do grupo.
                        List<classConversa> participantes = new ArrayList<>();
                        participantes = DH.getIntegrantesGrupo(obj.getString("Numero"));
                        // Cleanup runs only when more members are stored locally than the server
                        // list reached. For example, 3 from the server (tmp 2) and 4 stored
                        // (Integrantes 3) triggers it. A stored member is deleted when no server
                        // entry has its phone.
                        int Integrantes = participantes.size() - 1;
                        // Cleanup is skipped when the stored count does not exceed tmp + 1, so
                        // with no members stored from the server (tmp 0) it still runs once 2 or
                        // more are stored locally.
                        if (Integrantes > tmp) {
                            // If the comparison throws for a stored member, for example because a
                            // server entry lacks Numero, that member is deleted too.
                            for (int j = 0; j <= Integrantes; j++) {
                                try {
                                    boolean existe = false;
                                    for (int q = 0; q < response2.length(); q++)
                                        if (response2.getJSONObject(q).getString("Numero").equals(participantes.get(j).getTelefone()))
                                            existe = true;
                                    if (!existe) {
                                        DH.deleteIntegrante(participantes.get(j).getTelefone(), obj.getString("Numero"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DH.deleteIntegrante(participantes.get(j).getTelefone(), obj.getString("Numero"));
                                }
                            }
                        }


                        // The group row is inserted when VerificaImgGrupo returns null for its
                        // number, and updated otherwise.
                        if (DH.VerificaImgGrupo(obj.getString("Numero")) == null) {
                            DH.addGrupos(obj.getString("Nome"), obj.getString("image"), obj.getString("Numero"), obj.getString("Admin"));
                        } else {
                            DH.updateGrupo(obj.getString("Nome"), obj.getString("Numero"), obj.getString("image"), obj.getString("Admin"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Admin is read again after the download so that the checks below use the stored
            // admin, even if parsing failed.
            Admin = DH.getGrupoAdmin(id);
            loader.displayImage(DH.getImgGrupo(id), img, defaultOptions);
            getSupportActionBar().setTitle(DH.getNomeGrupo(id));

            FloatingActionButton btnEditar = (FloatingActionButton) findViewById(R.id.editar);
            // Same admin check as in onCreate, now against the freshly stored data.
            if (DH.getTelefone().equals(Admin)) {
                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(DetalhesGrupoActivity.this, EditarGrupo.class);
                        i.putExtra("Grupo", id);
                        startActivity(i);
                        finish();
                    }
                });
            } else {
                btnEditar.setVisibility(View.GONE);
            }

            // In this path membros was not filled in onCreate, so adding here does not duplicate
            // members.
            membros.addAll(DH.getIntegrantesGrupo(id));
            montarView();
        }
    }
}
