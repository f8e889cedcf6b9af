/*
 * First step of creating a group: the user types a name, picks a photo from the gallery and
 * chooses a group type in a spinner. The photo is read through its media-store file path and
 * decoded for display. Proximo checks the name, then the photo, then the type. It leaves name,
 * type and photo path in the static ParametrosGrupo fields for the next screen. A simple group
 * goes on to IntegrantesGrupo and a geolocation group to SelecionarEndereco.
 */
package com.taldario.hiup.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.hiup.R;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.ParametrosGrupo;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

public class NovoGrupo extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Offers three entries; the first, "Selecione", stands for no choice and is rejected by
     * Proximo.
     */
    Spinner localizacao= null;
    private ImageButton Imagem;
    private String imagepath;
    private Bitmap bitmap;
    private EditText Nome;
    /**
     * Label of the selected spinner entry, set by onItemSelected; Proximo compares it to the
     * literal option strings.
     */
    private String local;
    TextView lbl;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novo_grupo);


        mToolbar =   (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        localizacao = (Spinner) findViewById(R.id.localizacao);
        Imagem = (ImageButton) findViewById(R.id.fotoGrupo);
        localizacao.setOnItemSelectedListener(this);
        Nome = (EditText) findViewById(R.id.nomeGrupo);
        // These strings are compared literally in Proximo, so changing one here without changing
        // it there stops that type from routing.
        List<String> opcoes = new ArrayList<>();
        opcoes.add("Selecione");
        opcoes.add("Grupo Simples");
        opcoes.add("Grupo GeoLocation");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, opcoes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localizacao.setAdapter(dataAdapter);
        lbl = (TextView) findViewById(R.id.lbl);

        Button btn = (Button) findViewById(R.id.button1);
        btn.setBackgroundColor( getResources().getColor(Parametros.colorPrimaryDark) );
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the entry's text, not its position, so routing depends on the labels above.
        String item = parent.getItemAtPosition(position).toString();
        local = item;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
    /**
     * Takes a View as a click handler does; the gallery result comes back with request code 100,
     * checked in onActivityResult.
     */
    public void SelecionarImagem(View V){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent,100);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 100 && resultCode == RESULT_OK ) {
            try {
                // Any exception in these steps, such as a null data intent or a URI with no
                // readable path, shows the gallery toast and leaves the previous photo and path in
                // place.
                Uri selectedImageUri = data.getData();
                imagepath = getPath(selectedImageUri);
                // decodeFile returns null for an unreadable file. bitmap then stays null and
                // Proximo asks for a photo again. A large photo is decoded at a reduced size.
                bitmap = util.decodeReduzido(imagepath);
                Imagem.setImageBitmap(bitmap);
                // The file path, not the bitmap, is what later screens receive.
                ParametrosGrupo.caminhoImagem = imagepath;
                lbl.setVisibility(View.GONE);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Por favor certifique-se de que você está usando a galeria para selecionar a imagem!" , Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Resolves a content URI to a file path by reading the media store's DATA column of the first
     * row; returns null when the query yields no row. The cursor is closed by the
     * try-with-resources block.
     */
    public String getPath(Uri uri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(uri, proj, null, null, null)) {
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
        }
        return res;

    }

    public void Proximo(View V) {
        // Surrounding spaces are trimmed first, so "  Amigos " becomes "Amigos" and a name of only
        // spaces counts as empty.
        String nome = Nome.getText().toString().trim();
        if( nome.length() > 0 ) {
            if( bitmap != null ) {
                // Name and type are stored before the type is checked, so they are already set
                // when "Selecione" is rejected below.
                ParametrosGrupo.Nome = nome;
                ParametrosGrupo.geolocation = local;
                if ( local.equals("Grupo Simples") ){
                    Intent itChora = new Intent(this, IntegrantesGrupo.class);
                    // FLAG_ACTIVITY_CLEAR_TOP makes Android close any activities above an existing
                    // instance of the target in the task, instead of stacking a second copy.
                    itChora.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(itChora);
                } else if ( local.equals("Grupo GeoLocation")) {
                    Intent itGeo = new Intent(this, SelecionarEndereco.class);
                    itGeo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(itGeo);
                }
                else{
                    Toast.makeText(getApplicationContext(), "Selecione um tipo de grupo!", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(getApplicationContext(), "Selecione uma foto para o grupo!", Toast.LENGTH_SHORT).show();
            }


        }else{
            Toast.makeText(getApplicationContext(), "Preencha o nome do Grupo!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_criar_grupo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen; the info item shows group information through
        // util.
        if(id == android.R.id.home){
            finish();
        }
        else if(id == R.id.info){
            util u = new util();
            u.InfoGrupo(NovoGrupo.this);
        }


        return super.onOptionsItemSelected(item);
    }


}
