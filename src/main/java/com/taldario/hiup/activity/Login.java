package com.taldario.hiup.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldario.hiup.Async.esqueciMinhaSenha;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Mask;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Launcher. With a user stored on this device it goes straight to MainActivity; otherwise it shows
 * the login form, which also leads to Registrar and to the "forgot password" dialog.
 */
public class Login extends AppCompatActivity {

    EditText txtLogin;
    EditText txtSenha;
    String Login;
    String Senha;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (new DatabaseHandler(this).getTelefone() != null) {
            abrirPrincipal();
            return;
        }

        setContentView(R.layout.activity_login);
        txtLogin = (EditText) findViewById(R.id.telefone);
        // Same mask as Registrar: a full number reads "(11)98765-4321".
        txtLogin.addTextChangedListener(Mask.insert("(##)#####-####", txtLogin));
        txtSenha = (EditText) findViewById(R.id.senha);
    }

    /**
     * onClick of the "Entrar" button.
     */
    public void Entrar(View v) {
        Login = txtLogin.getText().toString();
        Senha = txtSenha.getText().toString();

        if (Login.length() < 14) {
            Toast.makeText(this, "Por Favor Verifique o número de Telefone!", Toast.LENGTH_SHORT).show();
        } else if (Senha.equals("")) {
            Toast.makeText(this, "Por Favor Preencha sua senha!", Toast.LENGTH_SHORT).show();
        } else if (util.isConnected(this)) {
            new Logar().execute();
        } else {
            Toast.makeText(this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onClick of the "Criar conta" link.
     */
    public void Registrar(View v) {
        startActivity(new Intent(this, Registrar.class));
    }

    /**
     * onClick of "Esqueci minha senha": asks for the e-mail; esqueciMinhaSenha shows the result
     * and closes the dialog only when the e-mail was sent.
     */
    public void EsqueciSenha(View v) {
        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Esqueci minha senha")
                .setMessage("Informe o email da sua conta")
                .setView(email)
                .setPositiveButton("Enviar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        // Set after show so a tap does not close the dialog before the reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Email = email.getText().toString().trim();
                if (Email.equals("")) {
                    Toast.makeText(Login.this, "Informe o email!", Toast.LENGTH_SHORT).show();
                } else if (util.isConnected(Login.this)) {
                    new esqueciMinhaSenha(Login.this, Email, dialog).execute();
                } else {
                    Toast.makeText(Login.this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void abrirPrincipal() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Posts the phone (digits only) and password; on success stores the user and opens
     * MainActivity, which generates the hicard since none is stored.
     */
    class Logar extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Login.this);
            pDialog.setMessage("Entrando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Login", util.getOnlyNumbers(Login)));
            params.add(new BasicNameValuePair("Senha", Senha));

            return new ServiceHandler().makeServiceCall(URLs.SERVER + "login.php", ServiceHandler.POST, params);
        }

        @Override
        protected void onPostExecute(String json_str) {
            pDialog.dismiss();
            try {
                JSONObject json = new JSONObject(json_str);
                if (json.getInt("success") == 1) {
                    String Privacidade = json.optString("Privacidade");
                    DatabaseHandler DH = new DatabaseHandler(getApplicationContext());
                    // Only the user who logged in stays stored locally.
                    DH.resetTables();
                    DH.addUser(json.optString("Nome"), json.optString("Telefone"),
                            Privacidade.length() > 0 ? Privacidade.charAt(0) : 'N',
                            json.optString("Email"), json.optString("Trabalho"),
                            json.optString("Profissao"), json.optString("Lema"),
                            json.optString("Foto"), "", null);
                    abrirPrincipal();
                } else {
                    Toast.makeText(Login.this, "Telefone ou senha incorretos!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(Login.this, "Falha ao entrar, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
