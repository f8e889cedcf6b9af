package com.taldario.hiup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldario.hiup.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the host's part only. Starts the backend replacement, points URLs at it,
 * launches the launcher activity under Robolectric and prints what its first screen shows.
 * Run with `mvn -B test -Dtest=Iniciar`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() {
        System.out.println("Servidor: " + Backend.start());
        Login tela = Robolectric.buildActivity(Login.class).setup().get();
        System.out.println("Tela: " + tela.getClass().getSimpleName() + " - " + tela.getTitle());
        imprimir(tela.getWindow().getDecorView());
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String texto = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println("  " + texto);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
