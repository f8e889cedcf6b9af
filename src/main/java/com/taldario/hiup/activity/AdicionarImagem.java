/*
 * Lets the user pick a gallery image, copies it to one local file and previews it, then uploads
 * that file in a background task together with the phone number. A success reply starts getMyInfo,
 * and only its completion dismisses the progress dialog and replaces this screen with
 * MainActivity. imagepath is the shared state between the steps: it is set only after a copy
 * succeeds, reset to null when a copy fails, and Enviar refuses to upload while it is null.
 */
package com.taldario.hiup.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Async.getMyInfo;
import com.taldario.hiup.R;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * After Registrar (extra "Login" = the masked phone): the new user picks a profile photo from the
 * gallery, it is uploaded, getMyInfo stores it as the profile photo, and MainActivity opens.
 */
public class AdicionarImagem extends BaseActivity {

    /**
     * Matched in onActivityResult so that only this picker's result is handled.
     */
    private static final int REQ_CODE_PICK_IMAGE = 1;

    ImageView foto;
    /**
     * Masked phone from the intent; it is passed through util.getOnlyNumbers before sending.
     */
    String Login;
    /** Local copy of the picked photo, the file that is uploaded. */
    String imagepath;
    /**
     * Created in EnviarFoto.onPreExecute and dismissed once, either after getMyInfo finishes or on
     * the failure path.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adicionar_imagem);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Foto do perfil");

        Login = getIntent().getStringExtra("Login");
        foto = (ImageView) findViewById(R.id.foto);
    }

    /**
     * onClick of the photo and of "Escolher foto".
     */
    public void SelecionarImagem(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri leaves imagepath and the preview as they
        // were, so an earlier choice still counts.
        if (requestCode == REQ_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // Copied through the content resolver, so a content:// and a file:// Uri both work.
                File destino = new File(URLs.DEFAULT_PATH + "perfil.jpg");
                // Creates the target folder if it does not exist yet, so that the copy can create
                // the file.
                destino.getParentFile().mkdirs();
                util.copy(getContentResolver().openInputStream(data.getData()), destino);
                imagepath = destino.getPath();
                foto.setImageBitmap(BitmapFactory.decodeFile(imagepath));
            } catch (Exception e) {
                e.printStackTrace();
                // Reset so that Enviar rejects the upload instead of sending a copy that failed
                // partway.
                imagepath = null;
                Toast.makeText(this, "Não foi possível abrir a imagem!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * onClick of "Continuar": uploads the chosen photo.
     */
    public void Enviar(View v) {
        // Checked first, so no connection check or dialog happens without a photo.
        if (imagepath == null) {
            Toast.makeText(this, "Selecione uma foto para o perfil!", Toast.LENGTH_SHORT).show();
        } else if (util.isConnected(this)) {
            new EnviarFoto().execute();
        } else {
            Toast.makeText(this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
        }
    }

    class EnviarFoto extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(AdicionarImagem.this);
            pDialog.setMessage("Enviando foto...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot leave while the upload and the profile refresh
            // run.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Login", util.getOnlyNumbers(Login)));
            // Returns the server's reply text, which onPostExecute parses as JSON.
            return UploadFileToServer.postMultipart(URLs.SERVER + "uploadFoto.php", params, new File(imagepath), "perfil.jpg");
        }

        @Override
        protected void onPostExecute(String json_str) {
            try {
                // A null or non-JSON reply, a missing "success", or any value other than 1 falls
                // through to the failure toast below.
                if (new JSONObject(json_str).getInt("success") == 1) {
                    // MainActivity opens only once the photo is stored, so its header shows it.
                    new getMyInfo(getApplicationContext()) {
                        @Override
                        protected void onPostExecute(String s) {
                            // Dismissed here rather than earlier, so the screen stays blocked
                            // while getMyInfo runs.
                            pDialog.dismiss();
                            startActivity(new Intent(AdicionarImagem.this, MainActivity.class));
                            finish();
                        }
                    }.execute();
                    // Skips the failure path, so the dialog is not dismissed twice and no error
                    // toast appears.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pDialog.dismiss();
            Toast.makeText(AdicionarImagem.this, "Falha ao enviar a foto, tente novamente!", Toast.LENGTH_LONG).show();
        }
    }
}
