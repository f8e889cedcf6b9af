/*
 * Lists the user's locally stored friends who are not yet in a group, lets the user tap friends to
 * queue them, and sends the queue to the server when Finalizar is pressed. onCreate filters the
 * friend list against the local database, and onItemClick moves each tapped row from the visible
 * list into Integrantes. Finalizar starts AddIntegrantes only when the device is online, the user
 * is the group admin and at least one friend is queued. On success AddIntegrantes runs
 * CarregaGrupos to refresh the local group and member tables, then opens Grupo. pDialog is shared
 * by both tasks and onDestroy, so whichever dialog is showing closes with the screen.
 */
package com.taldario.hiup.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mylibrary.Tools.Connections;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.CustomListAdapter;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdicionarAmigo extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Backs the adapter, so the position given to onItemClick indexes into this list.
     */
    private List<classConversa> amigos = new ArrayList<>();
    /**
     * Collects the friends who are not yet members; it is only filled in onCreate.
     */
    private List<classConversa> tmp = new ArrayList<>();
    private CustomListAdapter adapter;
    /**
     * Tags of the tapped rows, sent to the server as the list's text form, for example "[a, b]".
     */
    public ArrayList<String> Integrantes = new ArrayList<>();
    private ListView listView;
    /**
     * Group id from the "Grupo" extra, used for the membership and admin checks, the request and
     * navigation back.
     */
    public String ID;
    Toolbar mToolbar;
    public ProgressDialog pDialog;
    /**
     * Taken from the "Tela" extra; a non-empty value makes Grupo the back target, and null or
     * empty makes it DetalhesGrupoActivity.
     */
    String Tela = "";

    /**
     * Hides BaseActivity's field of the same name; code in this class uses this instance.
     */
    DatabaseHandler DH = new DatabaseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adicionar_amigo);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Adicionar Integrante");
        Intent intent = getIntent();
        Tela = getIntent().getStringExtra("Tela");
        ID = intent.getStringExtra("Grupo");

        listView = (ListView) findViewById(R.id.lista_amigos);
        listView.setOnItemClickListener(this);

        // only list friends who are not yet members of the group
        amigos = DH.getAmigos();
        // Runs one membership query per friend against the group in ID.
        for (int i = 0; i < amigos.size(); i++) {
            classConversa m = amigos.get(i);
            if (!DH.verificaIntegrante(m.getTelefone(), ID))
                tmp.add(m);
        }
        // The filtered friends replace the content of the same list object that the adapter
        // receives next.
        amigos.clear();
        amigos.addAll(tmp);
        adapter = new CustomListAdapter(this, amigos,"AdicionarAmigo");
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        Button finalizar = (Button) findViewById(R.id.finalizar);
        // Parametros.colorPrimaryDark was set by handleTheme in BaseActivity.onCreate, so the
        // button follows the saved theme.
        finalizar.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView textViewItem = (TextView) view.findViewById(R.id.title);
        // Concatenating with "" turns a null tag into the text "null" instead of throwing.
        String Id = "" + textViewItem.getTag();
        Integrantes.add(Id);
        Toast.makeText(getApplicationContext(), textViewItem.getText().toString() + " adicionado ao grupo ", Toast.LENGTH_SHORT).show();
        // Removing the row stops it from being tapped again; position matches amigos because the
        // adapter is backed by that list.
        amigos.remove(position);
        adapter.notifyDataSetChanged();
    }

    public void Finalizar(View V){
        if(Connections.hasInternet(this)) {
            // Only the phone that the local database records as the group's admin may send
            // additions.
            if (DH.getGrupoAdmin(ID).equals(DH.getTelefone())) {
                if (Integrantes.size() > 0) {
                    // Hides the button so that a second request cannot start; nothing in this
                    // class shows it again.
                    V.setVisibility(View.INVISIBLE);
                    new AddIntegrantes().execute();
                }else{
                    Toast.makeText(getApplicationContext(), "Por favor, selecione algum amigo para adicionar.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Desculpe, mas somente o Admin pode Adicionar Integrantes!", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Sem conexao com a Internet!", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onBackPressed(){
        // A null or empty Tela sends the user to the group details screen instead.
        if(Tela != null && !Tela.equals("")){
            Intent janela = new Intent(this,Grupo.class);
            janela.putExtra("Grupo", ID);
            startActivity(janela);
            finish();
        }else{
            Intent janela = new Intent(this,DetalhesGrupoActivity.class);
            janela.putExtra("Grupo", ID);
            startActivity(janela);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        // A request or sync still running would leave its dialog on this screen's closed window.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so only the up arrow in the toolbar reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                if (Tela != null && !Tela.equals("")) {
                    Intent janela = new Intent(this, Grupo.class);
                    janela.putExtra("Grupo", ID);
                    // Unlike onBackPressed, this also asks Grupo to refresh its member list.
                    janela.putExtra("refreshIntegrantes",true);
                    startActivity(janela);
                    finish();
                } else {
                    Intent janela = new Intent(this, DetalhesGrupoActivity.class);
                    janela.putExtra("Grupo", ID);
                    startActivity(janela);
                    finish();
                }
                break;
        }


        // The event still goes to the superclass after the home case has been handled.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Downloads every group of the user's phone from ListaGrupos.php and writes groups and members
     * into the local database. It returns the raw response, so an onPostExecute override runs
     * whether or not the call succeeded.
     */
    public class CarregaGrupos extends AsyncTask<Void, String, String> {




        @Override
        protected String doInBackground(Void... params) {
            ServiceHandler Sh = new ServiceHandler();
            List<NameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("Telefone", DH.getTelefone()));
            String json = Sh.makeServiceCall(URLs.SERVER + "ListaGrupos.php", ServiceHandler.POST, parametros);

            // A null response skips all storage, and null is returned.
            if (json != null) {
                try {
                    JSONArray response = new JSONArray(json);
                    for (int i = 0; i < response.length(); i++) {
                        // Holds the index of the last member of this group stored without error,
                        // and stays 0 if none was stored.
                        int tmp=0;
                        // A JSONException in one group skips the rest of that group only; the loop
                        // continues with the next group.
                        try {
                            JSONObject Obj = response.getJSONObject(i);
                            JSONArray Integrantes = Obj.getJSONArray("Integrantes");

                            for (int j = 0; j < Integrantes.length(); j++) {

                                // A member entry that fails to parse or store is skipped without a
                                // message.
                                try {
                                    JSONObject b = Integrantes.getJSONObject(j);

                                    DH.addIntegrantes(b.getString("Nome"),b.getString("Foto"),Obj.getString("Numero"),b.getString("Numero"));
                                    tmp=j;
                                } catch (Exception e) {
                                }
                            }

                            List<classConversa> tmp_Membros = new ArrayList<>();
                            tmp_Membros = DH.getIntegrantesGrupo(Obj.getString("Numero"));
                            // Index of the last locally stored member of the group, or -1 when
                            // none is stored.
                            int tam = tmp_Membros.size() - 1;
                            // Reconciliation runs when more members are stored locally than the
                            // server list reached, for example 3 server members (tmp = 2) and 5
                            // local ones (tam = 4). A local member is deleted when no server
                            // entry has its phone.
                            if (tam > tmp) {
                                // remove local members that no longer match the server list
                                for (int j = 0; j <= tam; j++) {
                                    // If the check throws, for example on a server entry without
                                    // "Numero", the local member is deleted anyway.
                                    try {
                                        boolean existe = false;
                                        // Scans every server member; existe stays false only when
                                        // no entry has this member's phone.
                                        for (int q = 0; q < Integrantes.length(); q++)
                                            if (Integrantes.getJSONObject(q).getString("Numero").equals(tmp_Membros.get(j).getTelefone()))
                                                existe = true;
                                        if (!existe) {
                                            DH.deleteIntegrante(tmp_Membros.get(j).getTelefone(),Obj.getString("Numero"));
                                        }
                                    } catch (Exception e) {
                                        DH.deleteIntegrante(tmp_Membros.get(j).getTelefone(),Obj.getString("Numero"));
                                    }
                                }
                            }
                            // A null result is taken to mean the group is not stored yet, so it is
                            // inserted; otherwise its fields are updated.
                            if(DH.VerificaImgGrupo(Obj.getString("Numero")) == null) {

                                DH.addGrupos(Obj.getString("Nome"), Obj.getString("image"),Obj.getString("Numero"),Obj.getString("Admin"));
                            } else {

                                DH.updateGrupo(Obj.getString("Nome"),Obj.getString("Numero"),Obj.getString("image"),Obj.getString("Admin"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return json;
        }

    }
    /**
     * Posts the group id and the queued tags to addIntegrantes.php, then reads the "mensagem"
     * field of the reply.
     */
    class AddIntegrantes extends AsyncTask<String, String, String>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared field so that onDestroy can close it.
            pDialog = new ProgressDialog(AdicionarAmigo.this);
            pDialog.setMessage("Adicionando, por favor Aguarde...");
            pDialog.setIndeterminate(false);
            // Back closes only the dialog; the request keeps running and onPostExecute still
            // follows.
            pDialog.setCancelable(true);
            pDialog.show();
            Log.d("integrantes",Integrantes.toString());
        }

        protected String doInBackground(String... args)
        {
            // Building Parameters
            List<NameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("ID",ID));
            // ArrayList.toString yields bracketed, comma-and-space separated text, for example
            // "[x, y]".
            parametros.add(new BasicNameValuePair("integrantes", Integrantes.toString()));

            ServiceHandler Sh = new ServiceHandler();
            String json = Sh.makeServiceCall(URLs.SERVER + "addIntegrantes.php", ServiceHandler.POST, parametros);

            return json;
        }

        protected void onPostExecute(String json)
        {
            pDialog.dismiss();
            // Cleared so that onDestroy does not dismiss this closed dialog again.
            pDialog = null;
            Log.d("json", String.valueOf(json));
            try {
                // A reply that is not JSON or lacks "mensagem" throws and ends in the failure
                // toast of the catch block.
                JSONObject o = new JSONObject(json);
                if (o.getString("mensagem").equals("OK")) {
                    Toast.makeText(getApplicationContext(), "Integrantes Adicionados!", Toast.LENGTH_SHORT).show();
                    // Emptied so a later Finalizar does not resend members that are already added.
                    Integrantes.clear();
                    final Intent intent = new Intent(AdicionarAmigo.this,Grupo.class);
                    intent.putExtra("Grupo", ID);
                    // CLEAR_TOP finishes the activities above an existing Grupo in the task
                    // instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if(Connections.hasInternet(AdicionarAmigo.this)) {
                        final ProgressDialog spinningDialog3 = new ProgressDialog(AdicionarAmigo.this);
                        spinningDialog3.setMessage("Atualizando...");
                        // Not cancelable, so the user waits until the sync has written the member
                        // tables.
                        spinningDialog3.setCancelable(false);
                        spinningDialog3.setCanceledOnTouchOutside(false);
                        spinningDialog3.show();
                        // Kept in pDialog, so that onDestroy closes it with the screen.
                        pDialog = spinningDialog3;
                        // Grupo opens once the sync, off the UI thread, has stored the updated
                        // member list in the local database.
                        new CarregaGrupos() {
                            @Override
                            protected void onPostExecute(String json) {
                                if (spinningDialog3 != null) {
                                    spinningDialog3.dismiss();
                                }
                                // Grupo opens whatever the sync returned, including a null or
                                // unparsed response.
                                startActivity(intent);
                            }
                        }.execute();
                    } else {
                        // Offline, Grupo opens without refreshing the local tables.
                        startActivity(intent);
                    }
                }
                else
                    Toast.makeText(getApplicationContext(), "Falha ao adicionar, tente novamente mais tarde!", Toast.LENGTH_SHORT).show();
           }catch(Exception e){
                Toast.makeText(getApplicationContext(), "Falha ao adicionar, tente novamente mais tarde!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }


        }
    }
}
