/*
 * Lets a group's admin change the group's picture and name. onCreate loads the current image and
 * name from DatabaseHandler using the "Grupo" extra as the key. AlteraImagem checks storage read
 * permission, switchImage opens the gallery picker, and onActivityResult turns the chosen Uri into
 * a file path through getPath and previews it. Salvar passes that path and the edited name to
 * UploadFileToServer. Request code 100 is used for both the permission request and the picker, and
 * each callback checks it.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mylibrary.Tools.PermissionHandler;
import com.example.mylibrary.UI.Alert;
import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.R;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class EditarGrupo extends BaseActivity {

    ImageView foto;
    Bitmap MinhaFoto;
    Toolbar mToolbar;
    EditText nomeGrupo;
    String Grupo;
    /**
     * File path of the picked image. It stays null until a pick succeeds, and Salvar passes it as
     * is, so saving without a new pick sends null.
     */
    private String imagepath;
    PermissionHandler permissionHandler;
    DatabaseHandler DH;
    ImageLoader loader;
    DisplayImageOptions defaultOptions;
    ImageLoaderConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_grupo);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        permissionHandler = new PermissionHandler(this);
        // Caches images in memory and on disc, shows the grupos drawable while loading and for an
        // empty uri, and fades the image in over 500 ms.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().
                showImageForEmptyUri(R.drawable.grupos).
                showStubImage(R.drawable.grupos).
                displayer(new FadeInBitmapDisplayer(500)).build();
        config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();
        // getInstance returns the library's shared singleton, and init configures it with the
        // options built above.
        loader.init(config);

        Grupo = getIntent().getStringExtra("Grupo");
        foto = (ImageView) findViewById(R.id.img);
        nomeGrupo = (EditText) findViewById(R.id.nome);
        DH = new DatabaseHandler(this);
        // The value from getImgGrupo is used as the image uri; an empty one shows the grupos
        // placeholder.
        loader.displayImage(DH.getImgGrupo(Grupo), foto, defaultOptions);
        nomeGrupo.setText(DH.getNomeGrupo(Grupo));

        Button alterar = (Button)findViewById(R.id.alterar);
        alterar.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int id = item.getItemId();
        // Only action_settings marks the item handled. The home case calls Sair but leaves
        // returnValue false, so it still falls through to super.
        if (id == R.id.action_settings) {
            returnValue = true;
        } else if (id == android.R.id.home) {
            Sair();
        }
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }


    public void AlteraImagem(View v){

        // When requestPermission returns true the picker opens at once. Otherwise
        // onRequestPermissionsResult opens it under the same code 100 if the user grants access.
        if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 100)) {
            switchImage();
        }

    }

    public void switchImage() {
        // Only the user whose stored phone equals the group's admin phone may pick a new picture.
        if (DH.getTelefone().equals(DH.getGrupoAdmin(Grupo))) {

            try {
                // The result comes back to onActivityResult under code 100. Any exception while
                // starting the picker is swallowed, and nothing is shown.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 100);
            } catch (Exception exp) {
            }

        } else {
            Toast.makeText(getApplicationContext(), "Desculpe mas somente o Admin pode alterar o grupo!", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks and other request codes are ignored, so imagepath and the preview keep
        // their earlier values.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            try {
                Uri selectedImageUri = data.getData();
                // Any exception from here on, including a null data intent, ends in the catch
                // below, which shows the hint to use the gallery.
                imagepath = getPath(selectedImageUri);
                // A large photo is shown at a reduced size.
                foto.setImageBitmap(util.decodeReduzido(imagepath));
                // Also kept in the static Parametros.image_grupo so it can be read outside this
                // activity.
                Parametros.image_grupo = imagepath;


            } catch (Exception anye) {
                foto.setImageBitmap(MinhaFoto);
                Toast.makeText(getApplicationContext(), "Por favor certifique-se de que você está usando a galeria para selecionar a imagem!", Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Queries the content resolver for the MediaStore DATA column of the Uri and returns the first
     * row's value. It returns null when the cursor is empty, and also when the query throws or
     * yields a null cursor, because both end in the empty catch. try-with-resources closes the
     * cursor.
     */
    public String getPath(Uri uri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(uri, proj, null, null, null)) {

            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);

            }
        } catch (Exception exp) {

        }
        return res;
    }

    /**
     * Checks run in order: admin, non-empty name, then connectivity. A name made only of spaces
     * passes the length check. imagepath can be null here when no new picture was picked.
     */
    public void Salvar(View v) {


        if ((DH.getGrupoAdmin(Grupo).equals(DH.getTelefone()))) {
            if(nomeGrupo.getText().length()>0) {

                if (util.isConnected(this)) {

                    new UploadFileToServer(imagepath, this, Grupo, nomeGrupo.getText().toString()).execute();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Preecnha o nome do grupo!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Desculpe mas Apenas o Administrador pode Alterar o grupo!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        try {
            Alert alert = new Alert(this);
            // Handles only code 100, the storage request from AlteraImagem. An empty grantResults,
            // as for an interrupted request, counts as denied.
            if (requestCode == 100)
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    switchImage();
                }
                else
                {
                    alert.simpleLongAlert("Permissão negada!");
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the Grupo activity with the same "Grupo" extra and finishes this one, so back and
     * toolbar home both lead there rather than popping the stack.
     */
    public void Sair(){
        Intent i = new Intent(this, Grupo.class);
        i.putExtra("Grupo",Grupo);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        Sair();
    }

}
