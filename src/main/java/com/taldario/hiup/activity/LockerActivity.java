package com.taldario.hiup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldario.hiup.Async.esqueciMeuLocker;
import com.taldario.hiup.R;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.util;

/**
 * Opened by BaseActivity's screen-off receiver when a locker is set. Only the stored PIN opens
 * MainActivity; "Esqueci meu locker" clears the locker after the account password is confirmed.
 */
public class LockerActivity extends AppCompatActivity {

    EditText txtPin;
    DatabaseHandler DH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker);
        DH = new DatabaseHandler(this);
        txtPin = (EditText) findViewById(R.id.pin);
    }

    /**
     * onClick of the "Desbloquear" button.
     */
    public void Desbloquear(View v) {
        String pin = txtPin.getText().toString();
        if (pin.length() > 0 && pin.equals(DH.getLocker())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            txtPin.setText("");
            Toast.makeText(this, "Locker incorreto!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onClick of "Esqueci meu locker": esqueciMeuLocker checks the password, clears the locker and
     * opens MainActivity, or shows "Senha incorreta!" with the dialog still open.
     */
    public void EsqueciLocker(View v) {
        final EditText senha = new EditText(this);
        senha.setHint("Senha da conta");
        senha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Esqueci meu locker")
                .setMessage("Informe a senha da sua conta para remover o locker")
                .setView(senha)
                .setPositiveButton("Enviar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        // Set after show so a tap does not close the dialog before the reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (senha.getText().length() == 0) {
                    Toast.makeText(LockerActivity.this, "Informe a senha!", Toast.LENGTH_SHORT).show();
                } else if (util.isConnected(LockerActivity.this)) {
                    new esqueciMeuLocker(LockerActivity.this, senha.getText().toString(), dialog).execute();
                } else {
                    Toast.makeText(LockerActivity.this, getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Back must not get past the locker: the app goes to the background instead.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
