/*
 * Shows the user's groups in a list, reading them first from the local database and then syncing
 * them with a list fetched from the server in the background. onCreateView builds the list from
 * DatabaseHandler and wires three actions: a tap opens the group, a long press leaves and deletes
 * it, and the floating button creates a new one; it then starts CarregaGrupos. onResume starts
 * another sync whenever a connection exists. CarregaGrupos posts the user's phone number to the
 * server, then on the UI thread writes each group and its members into the database, removes local
 * members the server no longer lists, and reloads listaGrupos from the database. The adapter and
 * both listeners share listaGrupos, so after the adapter is built the list is refilled in place
 * and never replaced.
 */
package com.taldario.hiup.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.Async.SairDoGrupo;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.Grupo;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.activity.NovoGrupo;
import com.taldario.hiup.adapter.GruposAdapter;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.util.ActivityAtual;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gruposFragment extends Fragment {

    /**
     * Shows "Sem Grupos !" whenever the list ends up empty; only a sync that leaves at least one
     * group hides it again.
     */
    TextView Status;


    /**
     * Replaced once in onCreateView before the adapter is built; after that, every refresh uses
     * clear and addAll so the adapter's reference stays valid.
     */
    private List<classConversa> listaGrupos = new ArrayList<classConversa>();
    private ListView listView;
    private GruposAdapter adapter;

    DatabaseHandler DH;
    /**
     * Telefone is read from the database in onCreateView and sent as the only POST parameter by
     * CarregaGrupos.
     */
    public String Telefone, Foto;

    /**
     * Set in onCreateView, so any CarregaGrupos run must start after the view exists, as both call
     * sites do.
     */
    private String url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_grupos, container, false);

        DH = new DatabaseHandler(getActivity());

        url = URLs.SERVER + "ListaGrupos.php"; // URL do servidor php

        Telefone = DH.getTelefone();     // pega telefone
        ActivityAtual.Atualiza = true;

        listView = (ListView) rootView.findViewById(R.id.list);
        Status = (TextView) rootView.findViewById(R.id.status);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TextView textViewItem = (TextView) view.findViewById(R.id.title);
                // The group id comes from the tag of the row's title view, not from listaGrupos; a
                // title with no tag throws here.
                String Id = textViewItem.getTag().toString();

                Intent i = new Intent(getActivity(), Grupo.class);
                i.putExtra("Grupo", Id);
                startActivity(i);
                // Finishing the host activity removes it from the back stack, so leaving the group
                // screen does not return here.
                getActivity().finish();
            }

        });


        // Filling from the database first lets stored groups show at once, even when offline.
        listaGrupos = DH.getGrupos();

        adapter = new GruposAdapter(getActivity(), listaGrupos);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // The empty message is shown here only when offline, because a sync cannot run then; when
        // online, CarregaGrupos decides.
        if (!util.isConnected(getActivity()) && listaGrupos.size() == 0) { // se não estiver conectado e a lista estiver vazia

            Status.setText("Sem Grupos !");
            Status.setVisibility(View.VISIBLE);
        }

        // Runs whether or not a connection exists, and a failed call ends in the null branch of
        // onPostExecute. When connected, onResume starts a second task right after this one.
        CarregaGrupos grupos = new CarregaGrupos();
        grupos.execute();

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           final int pos, long arg3) {

                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()); // cria uma AlertDialog
                adb.setTitle("Apagar e Sair ?"); // seta titulo da AlertDialog
                adb.setMessage("Tem Certeza que deseja apagar e sair deste grupo ? "); // seta mensagem da AlertDialog

                adb.setNegativeButton("Não", null); // seta botão "Não" da AlertDialog
                adb.setPositiveButton("Sim", new AlertDialog.OnClickListener() { // seta botão "Sim" da AlertDialog
                    public void onClick(DialogInterface dialog, int which) { // dar um uma ação ao clicar em "Sim"

                        // Passes the user's own phone number and the number of the chosen group;
                        // pos is the row that was long-pressed.
                        SairDoGrupo SDG = new SairDoGrupo(getActivity(), DH.getTelefone(), listaGrupos.get(pos).getTelefone());
                        // get() blocks the UI thread until the leave request finishes; any
                        // exception, including an interruption, is treated as "Falha".
                        String resultado; try { resultado = SDG.execute().get(); } catch (Exception e) { resultado = "Falha"; }
                        // Any reply other than "Falha" counts as success, and only then is the
                        // local copy removed.
                        if (!resultado.equals("Falha")) { // Se receber resposta da requisição

                            DH.deleteGrupo(listaGrupos.get(pos).getTelefone()); // deletar o grupo do aplicativo

                            // Refills in place from the database so the adapter sees the removal.
                            listaGrupos.clear();
                            listaGrupos.addAll(DH.getGrupos());
                            adapter.notifyDataSetChanged();

                            // The status view is only shown here, never hidden, because removing a
                            // group can only shrink the list.
                            if (listaGrupos.size() == 0) {
                                Status.setText("Sem Grupos !");
                                Status.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(getActivity(), "Erro ao Ao Apagar Conversa!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                adb.show(); // mostrar AlertDialog
                return true;
            }
        });

        FloatingActionButton btnNovo = (FloatingActionButton) rootView.findViewById(R.id.novo);

        btnNovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NovoGrupo.class);
                startActivity(i);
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
    }

    @Override
    public void onResume() {
        super.onResume();


        // A null check guards against onResume running while the fragment has no host activity.
        if (getActivity() != null && util.isConnected(getActivity())) {
            CarregaGrupos grupos = new CarregaGrupos();
            grupos.execute();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // mostrar icones na actionBar
        getActivity().getMenuInflater().inflate(R.menu.menu_grupos, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The cast requires the host to be MainActivity; the search fragment takes this one's
        // place under the tag "Grupos".
        if (item.getItemId() == R.id.procurar) { // se item da actionBar clicado tiver o id "procurar"

            ((MainActivity) getActivity()).replaceFragment(new LocalizarGruposFragment(), "Grupos");
        }
        // The base result is returned even after handling "procurar".
        return super.onOptionsItemSelected(item);
    }


    /**
     * doInBackground does only the network call; all parsing and database writes run in
     * onPostExecute on the UI thread.
     */
    public class CarregaGrupos extends AsyncTask<Void, String, String> { // Carregar Grupos

        @Override
        protected String doInBackground(Void... urls) {

            ServiceHandler Sh = new ServiceHandler();

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("Telefone", Telefone));

            // The raw response body is returned; onPostExecute treats null as no data.
            return Sh.makeServiceCall(url, ServiceHandler.POST, params);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                try {
                    // Expects an array of group objects with Nome, image, Numero, Admin and an
                    // Integrantes array whose entries have Nome, Foto and Numero.
                    JSONArray jsonObj = new JSONArray(result);  // carrega array
                    // Declared outside the group loop, so it carries the last member index that
                    // was added successfully from one group into the next.
                    int tmp = 0;


                    for (int i = 0; i < jsonObj.length(); i++) { // percorre array
                        int j;
                        int Integrantes = 0;
                        try {

                            JSONObject c = jsonObj.getJSONObject(i);
                            JSONArray TelefonesG = c.getJSONArray("Integrantes");

                            // Each member is stored with its own name, photo and number plus the
                            // group's Numero; a failure on one member is swallowed and skips only
                            // that member.
                            for (j = 0; j < TelefonesG.length(); j++) { // loop dentro do loop

                                try {

                                    JSONObject cc = TelefonesG.getJSONObject(j);

                                    DH.addIntegrantes(// chama metodo que interage com banco de dados
                                            cc.getString("Nome")
                                            , cc.getString("Foto")
                                            , c.getString("Numero")
                                            , cc.getString("Numero")
                                    );
                                    tmp = j;
                                } catch (Exception e2) {
                                }
                            }

                            List<classConversa> listaIntegraentes = DH.getIntegrantesGrupo(c.getString("Numero")); // pega Lista de integrantes do grupo

                            // This is the highest local index, not the count. Example: the server
                            // lists 3 members and all are added, so tmp is 2; with 4 local members
                            // Integrantes is 3 > 2 and the cleanup runs, while with 3 local
                            // members it is 2 and the cleanup is skipped.
                            Integrantes = listaIntegraentes.size() - 1;

                            if (Integrantes > tmp) {

                                boolean existe;

                                // The loop runs to Integrantes inclusive, so it covers local
                                // indices 0 through size-1.
                                for (int p = 0; p <= Integrantes; p++) {  // Loop

                                    existe = false;

                                    try {
                                        // Local member p stays when any server member has its
                                        // phone, under the key "Numero" as added above. Any
                                        // exception deletes local member p.
                                        for (int q = 0; q < TelefonesG.length(); q++)
                                            if (TelefonesG.getJSONObject(q).getString("Numero").equals(listaIntegraentes.get(p).getTelefone())) {

                                                existe = true;
                                            }

                                        if (!existe) {

                                            DH.deleteIntegrante(listaIntegraentes.get(p).getTelefone(), c.getString("Numero"));

                                        }

                                    } catch (Exception e) {
                                        // deleta integrante
                                        DH.deleteIntegrante(listaIntegraentes.get(p).getTelefone(), c.getString("Numero"));

                                    }
                                }


                            }




                            // The two calls take their arguments in different orders: addGrupos
                            // gets Nome, image, Numero, Admin, while updateGrupo gets Nome,
                            // Numero, image, Admin.
                            if (DH.VerificaImgGrupo(c.getString("Numero")) == null) { // grupo ainda não salvo: adiciona, senão atualiza
                                DH.addGrupos(c.getString("Nome")
                                        , c.getString("image")
                                        , c.getString("Numero")
                                        , c.getString("Admin")
                                );
                            } else {
                                DH.updateGrupo(c.getString("Nome")
                                        , c.getString("Numero")
                                        , c.getString("image")
                                        , c.getString("Admin")
                                );
                            }
                        } catch (JSONException e) {
                            // A JSONException skips the rest of this group, but any members
                            // already stored for it stay in the database.
                            continue;
                        }
                    }

                    // Reloading from the database instead of from the JSON keeps groups that were
                    // not in this response.
                    listaGrupos.clear();
                    listaGrupos.addAll(DH.getGrupos());
                    adapter.notifyDataSetChanged();

                    if (listaGrupos.size() == 0) {
                        Status.setText("Sem Grupos !");
                        Status.setVisibility(View.VISIBLE);
                    } else {
                        // This is the only place the empty message is hidden.
                        Status.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // Parse failures, such as a reply that is not a JSON array, keep the current
                    // rows and only show the message if nothing is listed.
                    e.printStackTrace();

                    if (listaGrupos.size() == 0) {
                        Status.setText("Sem Grupos !");
                        Status.setVisibility(View.VISIBLE);
                    }
                }


            } else if (listaGrupos.size() == 0) {

                // Reached when the request returned null and nothing is listed; any groups already
                // shown stay.
                Status.setText("Sem Grupos !");
                Status.setVisibility(View.VISIBLE);
            }
        }

    }

}
