/*
 * Collects a latitude and a longitude for a group. On creation it asks for the fine location
 * permission. Whether the permission is granted at once or later through
 * onRequestPermissionsResult, MinhaPosicao then fills both fields from GPSTracker. Proximo parses
 * the two fields, writes them to ParametrosGrupo's static fields and opens IntegrantesGrupo,
 * leaving this screen on the back stack.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.mylibrary.Tools.PermissionHandler;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.GPSTracker;
import com.taldario.hiup.util.ParametrosGrupo;

/**
 * Place of a "Grupo GeoLocation" group, between NovoGrupo and IntegrantesGrupo: latitude and
 * longitude start at the current position and can be edited; Proximo stores them in
 * ParametrosGrupo.
 */
public class SelecionarEndereco extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult to tell this request apart.
     */
    private static final int REQ_LOCATION = 300;

    EditText txtLatitude;
    EditText txtLongitude;
    PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_endereco);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Local do grupo");

        txtLatitude = (EditText) findViewById(R.id.latitude);
        txtLongitude = (EditText) findViewById(R.id.longitude);
        permissionHandler = new PermissionHandler(this);

        // When this returns true the fields are filled at once; otherwise they are filled only if
        // the permission result comes back granted.
        if (permissionHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQ_LOCATION)) {
            // Passes null because MinhaPosicao does not use its view.
            MinhaPosicao(null);
        }
    }

    /**
     * onClick of "Usar minha posição": fills the fields with the current position.
     */
    public void MinhaPosicao(View v) {
        GPSTracker gps = new GPSTracker(this);
        // When no location is available the fields keep their text, so the user can still type the
        // values.
        if (gps.canGetLocation()) {
            txtLatitude.setText(String.valueOf(gps.getLatitude()));
            txtLongitude.setText(String.valueOf(gps.getLongitude()));
        } else {
            Toast.makeText(this, "Não foi possível obter sua localização!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onClick of "Próximo".
     */
    public void Proximo(View v) {
        double latitude, longitude;
        try {
            // For example " -23.5 " parses, while empty text or a comma decimal such as "-23,5"
            // throws NumberFormatException.
            latitude = Double.parseDouble(txtLatitude.getText().toString().trim());
            longitude = Double.parseDouble(txtLongitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Informe a latitude e a longitude do grupo!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are written only after both have parsed, so a bad longitude leaves any
        // earlier values in ParametrosGrupo unchanged.
        ParametrosGrupo.Latitude = latitude;
        ParametrosGrupo.Longitude = longitude;
        startActivity(new Intent(this, IntegrantesGrupo.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, is treated like a denial
        // and the fields stay as they are.
        if (requestCode == REQ_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MinhaPosicao(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
