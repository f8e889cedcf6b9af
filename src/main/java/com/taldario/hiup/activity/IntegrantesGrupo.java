/*
 * Second step of creating a group, where the user chooses members from the friend list. Each tap
 * adds the row's tag id to Integrantes and removes that friend from the list. Finalizar sends the
 * group name, image path and geolocation held statically in ParametrosGrupo, with the member list
 * and the creator's phone, to UploadFileToServer.
 */
package com.taldario.hiup.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.CustomListAdapter;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.ParametrosGrupo;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

public class IntegrantesGrupo extends BaseActivity implements AdapterView.OnItemClickListener{
    private static final String TAG = IntegrantesGrupo.class.getSimpleName();
    public ArrayList<String> Integrantes = new ArrayList<>();
    /**
     * Built with this when the activity object is constructed, before onCreate runs.
     */
    DatabaseHandler DH = new DatabaseHandler(this);
    public String Telefone;
    Toolbar mToolBar;

    private CustomListAdapter adapter;
    private ListView listView;
    private List<classConversa> amigos = new ArrayList<classConversa>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integrantes_grupo);
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView)findViewById(R.id.lista_amigos);
        listView.setOnItemClickListener(this);
        amigos = DH.getAmigos();
        adapter = new CustomListAdapter(this, amigos,"integrantesGrupo");
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Button finalizar = (Button)findViewById(R.id.button1);
        finalizar.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The member id is the tag on the row's title view, made into a string, so a missing tag
        // becomes "null".
        TextView TextViewtemp = (TextView)view.findViewById(R.id.title);

        String Id = ""+TextViewtemp.getTag();
        Integrantes.add(Id);
        Toast.makeText(getApplicationContext(),TextViewtemp.getText().toString()+" adicionado ao grupo ", Toast.LENGTH_SHORT).show();

        // Removes the friend at that position from amigos, the list the adapter was built over,
        // then notifies the adapter.
        amigos.remove(pos);
        adapter.notifyDataSetChanged();
    }


    public void Finalizar(View V){

        if (util.isConnected(this)) {

            if(Integrantes.size()>0) {
                // The button is hidden before the upload starts so it cannot be pressed again;
                // nothing in this class shows it again.
                V.setVisibility(View.INVISIBLE);
                // Integrantes.toString() sends the members in the form "[11, 22]".
                new UploadFileToServer(ParametrosGrupo.caminhoImagem,this,ParametrosGrupo.Nome,Integrantes.toString(),ParametrosGrupo.geolocation,DH.getTelefone()).execute();

            }else{
                Toast.makeText(getApplicationContext(),"Selecione algum amigo para adicionar ao grupo!", Toast.LENGTH_SHORT).show();
            }

        }else{
            Toast.makeText(getApplicationContext(),getString(R.string.sem_conexao), Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          // Home closes the screen without uploading, then falls through to super.
          if(item.getItemId()==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



}
