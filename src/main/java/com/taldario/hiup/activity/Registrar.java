/*
 * Registers a new user: the screen collects name, masked phone login, password, sex, e-mail,
 * motto, work and profession, plus a best-effort GPS position and a push registration id, and
 * posts them to the server's registrar.php. onCreate prepares the views and the push id, and the
 * button handler Registra checks permissions and fields before starting CadastrarUsuario. That
 * task reads the fields stored by Registra, then sets result and hicard for its onPostExecute
 * step. Success replaces the local user tables and opens AdicionarImagem; permission answers come
 * back through onRequestPermissionsResult, which clicks the button again.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.GCM.GCMRegister;
import com.taldario.hiup.GCM.GcmBroadcastReceiver;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.GPSTracker;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.CommonUtilities;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Mask;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Registrar extends Activity implements AdapterView.OnItemSelectedListener {
    EditText txtNome;
    EditText txtLogin;
    EditText txtSenha;
    Spinner sexo = null;
    /**
     * Holds the text of the spinner entry last reported by onItemSelected; Registra compares it
     * with "Selecione" and the task sends it as "sexo".
     */
    String Sexo = null;
    Button registrar;
    /**
     * Set from the "Hicard" field of the server reply and stored with the new user on success.
     */
    String hicard;
    /**
     * Server status shared between doInBackground and onPostExecute: 1 means registered, 3 means
     * the e-mail or phone already exists, anything else is reported as a generic failure.
     */
    int result = 0;
    private ProgressDialog pDialog;
    String url;

    GoogleCloudMessaging gcm;
    GcmBroadcastReceiver receiver;

    // GCM registration id sent to the server
    public String ID;

    String Email;
    String Lema;
    String Trabalho;
    String Profissao;

    public String regid;
    static final String TAG = "TESTE";

    private static final String TAG_SUCCESS = "success";

    String Nome;
    String Login;
    String Senha;
    double latitude;
    double longitude;


    EditText txtEmail;
    EditText txtLema;
    EditText txtTrabalho;
    EditText txtProfissao;

    GCMRegister Register;

    PermissionHandler permissionHandler;

    private static GPSTracker gps = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Register = new GCMRegister(this);
        permissionHandler = new PermissionHandler(this);

        // Every registration request in this activity posts to this address.
        url = URLs.SERVER + "registrar.php";

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registrar);


        txtNome = (EditText) findViewById(R.id.txt_nome);

        txtEmail = (EditText) findViewById(R.id.Email);
        txtLema = (EditText) findViewById(R.id.Lema);
        txtTrabalho = (EditText) findViewById(R.id.Trabalho);
        txtProfissao = (EditText) findViewById(R.id.Profissao);


        txtEmail = (EditText) findViewById(R.id.Email);

        txtLogin = (EditText) findViewById(R.id.telefone);
        // With the mask complete, the field reads like "(11)98765-4321", which is 14 characters,
        // the minimum Registra accepts.
        txtLogin.addTextChangedListener(Mask.insert("(##)#####-####", txtLogin));

        txtSenha = (EditText) findViewById(R.id.senha);


        sexo = (Spinner) findViewById(R.id.sexo_spinner);

        registrar = (Button) findViewById(R.id.registrar);


        // Spinner click listener
        sexo.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> sexo_list = new ArrayList<String>();

        // The first entry is a placeholder; Registra rejects the form while it is the selected
        // item.
        sexo_list.add("Selecione");
        sexo_list.add("Masculino");
        sexo_list.add("Feminino");


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexo_list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        sexo.setAdapter(dataAdapter);


        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (Register.checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            receiver = new GcmBroadcastReceiver();
            // The receiver is registered only on this branch; onStop and onDestroy wrap
            // unregisterReceiver in try/catch because Android throws when the receiver is not
            // registered, for instance when this check failed or onStop already removed it.
            registerReceiver(receiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
            regid = Register.getRegistrationId(getApplicationContext());
            ID = regid;

            // An empty id means none is stored yet; registerInBackground then puts the new id into
            // ID and regid. ID is what gets sent as regId.
            if (regid.isEmpty()) {
                Register.registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    public void Registra(View view) {
        // When requestPermission returns false, Registra stops here; the retry comes from
        // onRequestPermissionsResult clicking the button after a grant for code 5000.
        if (permissionHandler.requestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                5000)) {
            try {
                // Location is optional: if GPSTracker fails, latitude and longitude fall back to 0
                // and are later sent as "0.0".
                gps = new GPSTracker(this);
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
            } catch (Exception e) {
                e.printStackTrace();
                latitude = 0;
                longitude = 0;
            }
            Nome = txtNome.getText().toString();
            Login = txtLogin.getText().toString();
            Senha = txtSenha.getText().toString();
            Lema = txtLema.getText().toString();
            Email = txtEmail.getText().toString();
            Trabalho = txtTrabalho.getText().toString();
            Profissao = txtProfissao.getText().toString();

            // Checks run in this order and only the first failing one shows its message, so a
            // short password is reported before a short phone number.
            if (Nome.equals("")) {
                Toast.makeText(this, "Por Favor Preencha seu nome corretamente!", Toast.LENGTH_SHORT).show();
            } else if (Login.equals("")) {
                Toast.makeText(this, "Por Favor Preencha seu número corretamente!", Toast.LENGTH_SHORT).show();
            } else if (Senha.equals("")) {
                Toast.makeText(this, "Por Favor Preencha sua senha corretamente!", Toast.LENGTH_SHORT).show();
            } else if (Senha.length() < 6) {
                Toast.makeText(this, "Por Favor sua senha deve possuir no mínimo 6 caracteres!", Toast.LENGTH_SHORT).show();
            } else if (Login.length() < 14) {
                Toast.makeText(this, "Por Favor Verifique o número de Telefone!", Toast.LENGTH_SHORT).show();
            } else if (Email.length() < 8) {
                Toast.makeText(this, "Por Favor Verifique o endereço de Email!", Toast.LENGTH_SHORT).show();
            } else if (Sexo.toString().equals("Selecione")) {
                Toast.makeText(this, "Por Favor selecione seu sexo!", Toast.LENGTH_SHORT).show();
            } else if (util.isConnected(Registrar.this)) {
                if (permissionHandler.requestPermission(
                        Manifest.permission.READ_PHONE_STATE,
                        100)) {
                    // The task is started only with the phone-state permission granted (request
                    // code 100), since doInBackground sends util.getIMEI.
                    new CadastrarUsuario().execute();
                }
            } else {
                Toast.makeText(Registrar.this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        String item = parent.getItemAtPosition(position).toString();

        Sexo = item;

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Background task that registers the user on the server
     */
    class CadastrarUsuario extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Registrar.this);
            pDialog.setMessage("Registrando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected String doInBackground(String... args) {

            // Concatenating with "" turns the doubles into text, so a failed GPS read becomes
            // "0.0".
            String Latitude = latitude + "";
            String Longitude = longitude + "";

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("nome", Nome));
            // The login is sent through util.getOnlyNumbers rather than with its mask; the same
            // form is stored locally on success.
            params.add(new BasicNameValuePair("login", util.getOnlyNumbers(Login)));
            params.add(new BasicNameValuePair("senha", Senha));
            params.add(new BasicNameValuePair("sexo", Sexo.toString()));
            params.add(new BasicNameValuePair("latitude", Latitude));
            params.add(new BasicNameValuePair("longitude", Longitude));
            params.add(new BasicNameValuePair("Email", Email));
            params.add(new BasicNameValuePair("Profissao", Profissao));
            params.add(new BasicNameValuePair("Trabalho", Trabalho));
            params.add(new BasicNameValuePair("Lema", Lema));
            // ID, not regid, is sent; onCreate copies regid into it.
            params.add(new BasicNameValuePair("regId", ID));
            params.add(new BasicNameValuePair("Android", util.getAndroidVersion(Registrar.this)));
            params.add(new BasicNameValuePair("App", util.getAppVersion(Registrar.this)));
            params.add(new BasicNameValuePair("IMEI", util.getIMEI(Registrar.this)));

            String country = util.getCountryCode(Registrar.this);
            // A country code of "0" is replaced by "55" before sending.
            if (country.equals("0"))
                params.add(new BasicNameValuePair("country", "55"));
            else
                params.add(new BasicNameValuePair("country", country));

            ServiceHandler Sh = new ServiceHandler();
            String json_string = Sh.makeServiceCall(url, ServiceHandler.POST, params);

            Log.d("resp", String.valueOf(json_string));

            // Reset on each run so a stale value from an earlier attempt cannot be taken as
            // success.
            result = 0;
            try {

                JSONObject json = new JSONObject(json_string);
                // result is set before "Hicard" is read, so a missing Hicard key leaves result as
                // the server sent it and hicard unchanged. If there is no reply or it does not
                // parse, result stays 0 and ends in the generic failure toast.
                result = json.getInt(TAG_SUCCESS);
                hicard = json.getString("Hicard");

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The outcome travels through the result and hicard fields, not through the return
            // value.
            return null;
        }

        protected void onPostExecute(String file_url) {
            // dismiss the dialog once done
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            if (result == 1) {
                DatabaseHandler DH = new DatabaseHandler(getApplicationContext());
                // Existing local tables are cleared before the new user is saved, leaving this
                // user as the only stored one.
                DH.resetTables();
                DH.addUser(Nome, util.getOnlyNumbers(Login), 'N', Email, Trabalho, Profissao, Lema, ID, hicard);

                Intent i = new Intent(getApplicationContext(), AdicionarImagem.class);

                // The login is passed on in its masked form, unlike the digits-only value stored
                // just above.
                i.putExtra("Login", Login);

                startActivity(i);
                // Finishing removes the registration screen from the back stack once the user
                // exists.
                finish();
            } else if (result == 3) {
                // Code 3 is the only failure with its own message.
                Toast.makeText(getApplicationContext(), "Já existe um usuário com o e-mail ou telefone informado!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Falha ao Cadastrar, por favor Tente de novo !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A registration still running would leave its dialog on this screen's closed window.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Granting either code clicks the button again to rerun Registra. Denial asks again for the
     * same permission, so the prompt repeats until it is granted or denied with "don't ask
     * again", which the system would deny again at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == 100) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    registrar.performClick();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    permissionHandler.requestPermission(
                            Manifest.permission.READ_PHONE_STATE,
                            100);
                }
            } else if (requestCode == 5000) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registrar.performClick();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionHandler.requestPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            5000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
