/*
 * Shows a contact looked up by phone number and saves it as a friend. The intent must carry both
 * "celphone" and "token"; without them the screen logs an exception and closes. A number already
 * saved as a friend jumps straight to Conversa. Otherwise, when there is internet,
 * GetDataFromCellPhone posts the number and token to getContactInfo.php. A true "result" stores
 * the friend through addAmigo and shows its name and photo, and any other outcome shows a "no user
 * found" status. next moves on to MainActivity.
 */
package com.taldario.hiup.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.example.mylibrary.Tools.Connections;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportContactActivity extends BaseActivity {
    private TextView Nome;
    private TextView status;
    DatabaseHandler Dh;
    private Toolbar toolbar;
    /**
     * Read from the intent in onCreate and sent by the background task as POST parameters.
     */
    private String celphone = null;
    private String token = null;
    private ImageLoader loader;
    private ImageLoaderConfiguration config;
    private DisplayImageOptions defaultOptions;
    private RoundedImageViewFull Foto;
    private GetDataFromCellPhone getDataFromCellPhone;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_contact);
        Dh = new DatabaseHandler(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Foto = (RoundedImageViewFull) findViewById(R.id.thumbnail);
        Nome = (TextView) findViewById(R.id.title);
        status = (TextView) findViewById(R.id.status);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // Same loader setup as elsewhere, with the user icon as placeholder while loading and for
        // an empty uri.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().
                showImageForEmptyUri(R.drawable.icone_usuario).
                showStubImage(R.drawable.icone_usuario).
                displayer(new FadeInBitmapDisplayer(500)).build();
        config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();
        loader.init(config);

        if (getIntent().hasExtra("celphone")) {
            if (getIntent().hasExtra("token")) {
                celphone = getIntent().getStringExtra("celphone");
                token = getIntent().getStringExtra("token");
                // Also passes "close" as "s" to Conversa, then closes this screen.
                if (Dh.amigoExists(celphone)) {
                    Intent i = new Intent(this, Conversa.class);
                    i.putExtra("Conversa", celphone);
                    i.putExtra("close", "s");
                    startActivity(i);
                    finish();
                } else {
                    // Without internet the task is never created, so getDataFromCellPhone stays
                    // null, which onDestroy checks for.
                    if (Connections.hasInternet(this)) {
                        getDataFromCellPhone = new GetDataFromCellPhone();
                        getDataFromCellPhone.execute();
                    } else {
                        status.setText("Sem conexão com a internet!");
                        status.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                try {
                    // The exception is thrown and caught at once, so its only effect is a logged
                    // stack trace before the screen closes.
                    throw new Exception("Celphone string extra cannot be null");
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        } else {
            try {
                throw new Exception("Celphone string extra cannot be null");
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }


    /**
     * Goes to MainActivity and closes this screen, whether or not the import succeeded.
     */
    public void next(View v) {

        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();


    }

    @Override
    protected void onDestroy() {
        // A fetch still running would leave its dialog on this screen's closed window.
        if (getDataFromCellPhone != null && getDataFromCellPhone.progressDialog != null) {
            getDataFromCellPhone.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen but still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A raw AsyncTask: doInBackground returns the response String as Object, and onPostExecute
     * casts it back. The dialog from onPreExecute cannot be cancelled, so the user waits for the
     * request.
     */
    private class GetDataFromCellPhone extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ImportContactActivity.this);
            progressDialog.setMessage("Importando dados...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ServiceHandler serviceHandler = new ServiceHandler();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("celphone", celphone));
            params.add(new BasicNameValuePair("token", token));
            // onPostExecute treats a null response as nothing to show.
            String response = serviceHandler.makeServiceCall(URLs.SERVER + "getContactInfo.php", ServiceHandler.POST, params);
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The field is cleared after dismissing, so onDestroy does not dismiss the dialog a
            // second time.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog.dismiss();
                progressDialog = null;
            }

            String response = (String) o;
            // A null response leaves the screen blank, with neither data nor status shown.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean and getString throw JSONException for a missing or mistyped key.
                    // For example, a reply without "motto" lands in the catch as no user found,
                    // before addAmigo runs.
                    if (jsonObject.getBoolean("result")) {
                        String name = jsonObject.getString("name");
                        String tel = jsonObject.getString("celphone");
                        String photo = jsonObject.getString("photo");
                        String email = jsonObject.getString("email");
                        String work = jsonObject.getString("work");
                        String profession = jsonObject.getString("profession");
                        String motto = jsonObject.getString("motto");
                        Dh.addAmigo(name,tel,photo,email,work,profession,motto);
                        loader.displayImage(photo, Foto, defaultOptions);
                        Nome.setText(name);
                    } else {
                        nenhumUsuario();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    nenhumUsuario();
                }
            }
        }
    }

    private void nenhumUsuario(){
        status.setText("Nenhum usuário encontrado");
        status.setVisibility(View.VISIBLE);
    }

}
