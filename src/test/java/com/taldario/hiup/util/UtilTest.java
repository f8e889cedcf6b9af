package com.taldario.hiup.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void mascaraDoTelefoneEDigitosDeVolta() {
        EditText campo = new EditText(RuntimeEnvironment.getApplication());
        campo.addTextChangedListener(Mask.insert("(##)#####-####", campo));
        for (char c : "119876543210".toCharArray())
            campo.append(String.valueOf(c));
        assertEquals("(11)98765-4321", campo.getText().toString());
        assertEquals("11987654321", util.getOnlyNumbers(campo.getText().toString()));
    }

    @Test
    public void arrumaNomeDeixaPrimeiroEUltimo() {
        assertEquals("João Silva", util.arrumaNome("João da Silva"));
        assertEquals("Ana", util.arrumaNome("Ana"));
        assertNull(util.arrumaNome(null));
    }

    @Test
    public void hicardLidoAbreImportContact() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new util().addContact(activity, "11987654321;abc123");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taldario.hiup.activity.ImportContactActivity", i.getComponent().getClassName());
        assertEquals("11987654321", i.getStringExtra("celphone"));
        assertEquals("abc123", i.getStringExtra("token"));

        new util().addContact(activity, "texto qualquer");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("HiCard inválido!", ShadowToast.getTextOfLatestToast());
    }
}
