/*
 * Shows the owner's conversations as rows built by hand inside a LinearLayout, one row per entry
 * of listaConversas and in the same order. onResume loads the entries from the local database and
 * draws them with montarLista. When the device is online it also starts getConversas, which posts
 * the owner's phone to SelectConversas.php, merges the returned entries into the database, then
 * reloads and redraws. A receiver registered in onResume and removed in onPause redraws from the
 * database when the "conversas_refresh" command arrives. Tapping a row opens Conversa, and a long
 * press offers to delete the conversation through ApagaConversa.
 */
package com.taldario.hiup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.Async.ApagaConversa;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.CommonUtilities;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.KeepAlive;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversasFragment extends Fragment {

    private static final String TAG = ConversasFragment.class.getSimpleName();
    private LinearLayout listView;
    private List<classConversa> listaConversas = new ArrayList<classConversa>();
    /**
     * The owner's own phone number, read from the database in onCreateView and sent both to the
     * server and to Conversa.
     */
    public String Telefone;
    /**
     * Created in onCreateView, which the lifecycle runs before onResume, the receiver and the
     * background task all use it.
     */
    DatabaseHandler DH;
    /**
     * Static, so the last tapped row offset is shared by every instance of this fragment.
     */
    private static int indexPosition =0;
    public ProgressDialog pDialog;
    ImageLoaderConfiguration config;
    ImageLoader loader;
    DisplayImageOptions defaultOptions;
    TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversas,
                container, false);

        KeepAlive gcmKeepAlive = new KeepAlive(getActivity());
        gcmKeepAlive.broadcastIntents();

        DH = new DatabaseHandler(getActivity());
        Telefone = DH.getTelefone();

        listView = rootView.findViewById(R.id.list);
        status = rootView.findViewById(R.id.status);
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
        listaConversas.clear();

        // The local database is the source for the first draw, so rows appear before any network
        // reply.
        listaConversas = DH.getConversas();

        listView.removeAllViews();
        montarLista();
        // Online, the empty-list text waits for the server sync in onPostExecute. Offline, it
        // shows at once when the database holds no conversation.
        if(util.isConnected(getActivity())) {
            new getConversas().execute();
        } else if (listaConversas.size() == 0) {
            status.setText(getString(R.string.sem_conversas));
            status.setVisibility(View.VISIBLE);
        }
        // Registered on every resume and paired with the unregister in onPause.
        getActivity().registerReceiver(mHandleMessageReceiver,new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts carrying any other command are ignored.
            String Comando = intent.getExtras().getString("comando");
            if(Comando.equals("conversas_refresh")) {
                listaConversas.clear();

                // addAll keeps the same list object that montarLista and the click handlers read.
                listaConversas.addAll(DH.getConversas());

                // refreshing list
                montarLista();
            }
        }
    };

    /**
     * Clears and rebuilds every row from listaConversas. An empty list leaves listView with no
     * children. The image loader options and configuration are rebuilt on each call.
     */
    public void montarLista() {
        listView.removeAllViews();
        // The empty-list text (sem_conversas) goes once there are rows.
        if (listaConversas.size() > 0)
            status.setVisibility(View.GONE);

        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(300))
                .resetViewBeforeLoading()
                .build();
        config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        loader = ImageLoader.getInstance();
        loader.init(config);

        // Runs once per entry, so an empty list adds no rows.
        for (int i=0;i<=listaConversas.size()-1;i++) {
            final int position = i;
            RelativeLayout convertView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row, null);



            //add the onClickListener here
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves the tapped row's vertical offset from the list's top padding, or 0
                    // when no view is passed.
                    indexPosition = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
                    TextView textViewItem = v.findViewById(R.id.title);
                    // The tag was set to the contact's phone when the row was built. Conversa gets
                    // the contact in "Conversa" and the owner in "Conversa2".
                    String Id = textViewItem.getTag().toString();
                    Intent i = new Intent(getActivity(), Conversa.class);
                    i.putExtra("Conversa", Id);
                    i.putExtra("Conversa2", Telefone);
                    startActivity(i);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Apagar ?");
                    adb.setMessage("Tem Certeza que deseja apagar esta Conversa ? ");
                    // current index, since earlier rows may have been removed
                    final int positionToRemove = listView.indexOfChild(v);
                    adb.setNegativeButton("Não", null);
                    adb.setPositiveButton("Sim", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The contact's phone is passed first and the owner's phone second.
                            ApagaConversa AC = new ApagaConversa(listaConversas.get(positionToRemove).getTelefone(), DH.getTelefone());

                            // The local row and the list entry are removed only when the server
                            // answered with a result other than "Falha".
                            String resultado; try { resultado = AC.execute().get(); } catch (Exception e) { resultado = null; }
                            if(resultado != null && !resultado.equals("Falha")) {
                                DH.deleteConversa(listaConversas.get(positionToRemove).getTelefone());
                                // The list entry and the child view are removed at the same index,
                                // which keeps listView's children lined up with listaConversas for
                                // later long presses.
                                listaConversas.remove(positionToRemove);
                                listView.removeViewAt(positionToRemove);
                            } else {
                                Toast.makeText(getActivity(), "Erro ao Ao Apagar Conversa!", Toast.LENGTH_SHORT).show();
                            }
                        }});
                    adb.show();
                    return true;
                }
            });

            final RoundedImageViewFull thumbNail = convertView.findViewById(R.id.thumbnail);
            final TextView title = convertView.findViewById(R.id.title);
            final EmojiTextView ultimaMsg = convertView.findViewById(R.id.rating);
            final TextView data = convertView.findViewById(R.id.releaseYear);
            // Rows are filled from the entry at this row's index.
            classConversa m = listaConversas.get(position);
            // thumbnail image
            loader.displayImage(m.getThumbnailUrl(), thumbNail, defaultOptions);

            // permanentemente mostrando PrimeiroNome SobreNome
            if (m.getTitle().contains(" "))
                m.setTitle(util.arrumaNome(m.getTitle()));
            title.setText(m.getTitle());
            title.setTag(m.getTelefone());
            // data da ultima mensagem
            if(DH.getUltimaMsgTrocada(m.getTelefone()).getDtA() != null && !DH.getUltimaMsgTrocada(m.getTelefone()).getDtA().equals(""))
                data.setText(util.formataData(DH.getUltimaMsgTrocada(m.getTelefone()).getDtA()));
            // conteudo da ultima mensagem
            classMensagem mensagem = DH.getUltimaMsgTrocada(m.getTelefone());
            // The preview needs a sender name that is not empty or the literal "null", and
            // non-empty content. Otherwise the preview field is left as inflated.
            if(mensagem.getNome() != null && !mensagem.getNome().equals("null") && !mensagem.getNome().equals("") && mensagem.getCont() != null && !mensagem.getCont().equals("")) {
                // Long content is cut to 28 characters: 40 characters show the first 28 plus
                // "...", while exactly 28 show in full.
                if(mensagem.getCont().length() > 28)
                    ultimaMsg.setText(mensagem.getNome()+": "+mensagem.getCont().substring(0, 28)+"...");
                else
                    ultimaMsg.setText(mensagem.getNome()+": "+mensagem.getCont());
            }

            // Each row gets its own white background with 5-pixel rounded corners and a 1-pixel
            // stroke whose alpha byte is 0x11, so the border is nearly transparent.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
            gd.setCornerRadius(5);
            gd.setStroke(1, 0x11110000);
            convertView.setBackgroundDrawable(gd);


            // Rows are appended in list order, so child index i matches listaConversas index i.
            listView.addView(convertView);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu,inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_inicial, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each of the three menu items swaps the screen through MainActivity, so the cast needs
        // that activity as host.
        if (id == R.id.procurar) {
            ((MainActivity)getActivity()).replaceFragment(new PessoasFragment(),"Pessoas");
        } else if(id == R.id.sobre) {
            ((MainActivity)getActivity()).replaceFragment(new SobreFragment(),"Sobre");
        }else if(id == R.id.twitcode) {
            ((MainActivity)getActivity()).replaceFragment(new twitcoderFragment(), "TwitCoder");
        }

        // The superclass result is returned even when an item was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws, so the failure is only
            // printed.
            getActivity().unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread and reads the fragment's Telefone and DH, so both must be set
     * before execute.
     */
    class getConversas extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            try {
                ServiceHandler Sh = new ServiceHandler();
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("Telefone", Telefone));
                // Posts the owner's phone as the "Telefone" parameter.
                String response = Sh.makeServiceCall(URLs.SERVER + "SelectConversas.php", ServiceHandler.POST, params);

                // The reply must be a JSON array. If it fails to parse or the call throws, the
                // whole sync is skipped silently, but onPostExecute still redraws from the
                // database.
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject obj = new JSONObject(jsonArray.get(i).toString());

                        try {
                            // Merge rule per number: VerificaImg returns null for an unknown
                            // number, which is added with its date. A stored image that differs
                            // updates name and image. With the same image, a different name also
                            // updates. With both the same, nothing is written.
                            if (DH.VerificaImg(obj.getString("Numero")) == null) {
                                DH.addConversa(obj.getString("Nome"), obj.getString("Numero"), obj.getString("image"), obj.getString("Data"));
                            } else if (!DH.VerificaImg(obj.getString("Numero")).equals(obj.getString("image"))) {
                                DH.updateConversa(obj.getString("Nome"), obj.getString("Numero"), obj.getString("image"));
                            } else if (!obj.getString("Nome").equals(DH.getNomeAmigo(obj.getString("Numero")))) {
                                DH.updateConversa(obj.getString("Nome"), obj.getString("Numero"), obj.getString("image"));
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (JSONException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The fragment may be detached while the task runs. getString and montarLista need an
            // attached activity, so the refresh is skipped then.
            if (isAdded()) {
                listaConversas.clear();

                // pegando conversas atualizadas do db
                listaConversas.addAll(DH.getConversas());
                // refreshing list
                montarLista();
                // The empty-list text is shown only after the sync, once the database still
                // returns no conversation.
                if (listaConversas.size() == 0) {
                    try {
                        status.setText(getString(R.string.sem_conversas));
                        status.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
