/*
 * Picks two or more contacts as broadcast recipients, either for a new forward or, when the "edit"
 * extra is true, to edit a saved transmission. Friends from DH.getAmigos are copied into contato
 * rows for ContatosAdapter. EnviarPara holds the selected phones and is kept in step by the
 * select-all listener and by onSelected, while the toolbar title shows the count. In edit mode the
 * first selection comes from the static Parametros.enviarPara. Prosseguir validates the choice,
 * publishes EnviarPara back through Parametros.enviarPara and starts BroadCastActivity.
 */
package com.taldario.hiup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.mylibrary.UI.Alert;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.ContatosAdapter;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.contato;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;

import java.util.ArrayList;
import java.util.List;

public class EncaminharActivity extends BaseActivity implements ContatosAdapter.ContactSelected {

    /**
     * Phones of the selected contacts, in selection order. Prosseguir hands this same list object
     * to Parametros.enviarPara.
     */
    public ArrayList<String> EnviarPara = new ArrayList<>();
    RecyclerView recyclerView;
    private List<contato> contatos = new ArrayList<>();
    ContatosAdapter contatosAdapter;
    CheckBox selectAll;
    DatabaseHandler DH;
    /**
     * In edit mode this is replaced by the "title" extra. A count suffix is added at start only
     * when the title is no longer "Encaminhar".
     */
    String title = "Encaminhar";
    LinearLayout container;
    EditText nome;
    private String Telefone;
    Toolbar toolbar;
    /**
     * Set only in edit mode, from the "id" extra. It is then passed to updateTransmissao and on to
     * BroadCastActivity.
     */
    String transmissionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encaminhar);
        Intent i = getIntent();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        selectAll = (CheckBox) findViewById(R.id.selectAll);
        nome = (EditText) findViewById(R.id.nome);
        container = (LinearLayout) findViewById(R.id.container);

        DH = new DatabaseHandler(this);
        List<classConversa> arrayAmigos = DH.getAmigos();

        if (i.getBooleanExtra("edit", false)) {
            container.setVisibility(View.VISIBLE);
            title = i.getStringExtra("title");
            nome.setText(title);
            transmissionId = i.getStringExtra("id");
            // Compares only the sizes. The listener is attached further down, so this setChecked
            // does not fire it. EnviarPara is filled by the matching loop below instead.
            if(arrayAmigos.size() == Parametros.enviarPara.size()) {
                selectAll.setChecked(true);
            }
        }


        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking rebuilds EnviarPara from scratch with every contact's phone, so earlier
                // single picks are not added twice. Unchecking empties the list and clears every
                // row.
                if (isChecked) {
                    EnviarPara.clear();
                    int i = 0;
                    for (contato cont : contatos) {
                        cont.setSelected(true);
                        System.out.println("Adicionando " + cont.getTitle());
                        // set replaces an element without changing the list's size, so it is
                        // allowed inside this for-each loop.
                        contatos.set(i, cont);
                        EnviarPara.add(cont.getTelefone());
                        i++;
                    }

                    contatosAdapter.notifyDataSetChanged();
                } else {
                    EnviarPara.clear();
                    int i = 0;
                    for (contato cont : contatos) {
                        cont.setSelected(false);
                        contatos.set(i, cont);
                        i++;
                    }
                    contatosAdapter.notifyDataSetChanged();
                }
                // For example, select-all over three contacts with the default title shows
                // "Encaminhar (3)".
                getSupportActionBar().setTitle(title +" ("+EnviarPara.size()+")");
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only edit mode shows a count at start, taken from Parametros.enviarPara. A title
        // "Família" with four saved numbers shows "Família (4)".
        if(!title.equals("Encaminhar")) {
            getSupportActionBar().setTitle(title +" ("+Parametros.enviarPara.size()+")");
        }else{
            getSupportActionBar().setTitle(title);
        }

        Telefone = DH.getTelefone();

        // Each friend starts unselected. In edit mode a friend is selected when its trimmed phone
        // equals a trimmed saved number, and break stops at the first match so its phone is added
        // once.
        for (classConversa cont : arrayAmigos) {
            contato Contato = new contato();
            Contato.setSelected(false);
            Contato.setData(cont.getData());
            Contato.setTelefone(cont.getTelefone());
            Contato.setThumbnailUrl(cont.getThumbnailUrl());
            Contato.setTipo(cont.getTipo());
            Contato.setTitle(cont.getTitle());

            if (i.getBooleanExtra("edit", false)) {

                for (String num : Parametros.enviarPara) {
                    if (cont.getTelefone().trim().equals(num.trim())) {
                        EnviarPara.add(Contato.getTelefone());
                        Contato.setSelected(true);
                        break;
                    }
                }
            }
            contatos.add(Contato);
        }

        recyclerView = (RecyclerView) findViewById(R.id.lista);
        // Passing this as the ContactSelected listener routes row check changes to onSelected.
        contatosAdapter = new ContatosAdapter(this, contatos, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(contatosAdapter);

    }

    /**
     * Edit mode needs a name and at least two recipients. It then saves EnviarPara.toString(), in
     * the form "[111, 222]", with the name under transmissionId, opens BroadCastActivity with
     * title and id, and finishes. New mode needs two recipients and does not finish, so back
     * returns here.
     */
    public void Prosseguir(View v) {
        Alert alert = new Alert(this);
        if (getIntent().getBooleanExtra("edit", false)) {
            if (nome.getText().toString().length() == 0) {
                alert.simpleLongAlert("Informe o nome");
            } else if (EnviarPara.size() < 2) {
                alert.simpleLongAlert("Selecione pelo menos dois contatos!");
            } else {
                DH.updateTransmissao(EnviarPara.toString(), nome.getText().toString(), transmissionId);
                Parametros.enviarPara = EnviarPara;
                Intent i = new Intent(this, BroadCastActivity.class);
                i.putExtra("title", nome.getText().toString());
                i.putExtra("id", transmissionId);
                startActivity(i);
                finish();
            }

        } else {
            if (EnviarPara.size() >= 2) {
                Parametros.enviarPara = EnviarPara;
                Intent i = new Intent(this, BroadCastActivity.class);
                startActivity(i);

            } else {
                alert.simpleLongAlert("Selecione pelo menos dois contatos para enviar!");
            }
        }
    }


    @Override
    public void onSelected(contato user, boolean checked, int position) {
        if (checked) {
            user.setSelected(true);
            contatos.set(position, user);
            contatosAdapter.notifyDataSetChanged();
            EnviarPara.add(user.getTelefone());
        } else {
            user.setSelected(false);
            contatos.set(position, user);
            contatosAdapter.notifyDataSetChanged();
            EnviarPara.remove(user.getTelefone());

        }
        getSupportActionBar().setTitle(title +" ("+EnviarPara.size()+")");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        if (item.getItemId() == android.R.id.home) {
            voltar();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Both toolbar home and back go to MainActivity and close this screen.
     */
    public void voltar() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        voltar();
    }
}
