/*
 * Robolectric tests of the Login activity's launch path. With an empty local database, Login shows
 * the phone and password fields and stays open. Once a user row is stored through DatabaseHandler,
 * Login starts MainActivity. That activity is then built from the captured intent and checked for
 * its five drawer rows and its nested starting fragments.
 */
package com.taldario.hiup.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.taldario.hiup.Backend;
import com.taldario.hiup.R;
import com.taldario.hiup.fragment.ConversasFragment;
import com.taldario.hiup.fragment.InicialFragment;
import com.taldario.hiup.util.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher shows the login form, or with a stored user the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void semUsuarioMostraFormulario() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.telefone).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.senha).getVisibility());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void comUsuarioAbreMainComGavetaEConversas() {
        // The user row must exist before Login is built, because Login's setup is what decides
        // between the form and the main screen.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser("Ana Souza", "11911110000", 'N',
                "ana@x.com", "", "", "", "", "", "hicard.png");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The started intent is captured so it can be replayed into MainActivity, carrying
        // whatever extras Login put on it.
        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        // Idling the main looper lets posted fragment transactions commit before the fragment
        // lookups below.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView linhas = (RecyclerView) main.findViewById(R.id.drawerList);
        // The titles are listed in adapter position order, so index i must match drawer row i.
        int[] titulos = {R.string.app_name, R.string.nav_item_grupos, R.string.nav_item_hicards,
                R.string.nav_item_hiscan, R.string.nav_item_list_transmission};
        assertEquals(titulos.length, linhas.getAdapter().getItemCount());
        // A RecyclerView has no child views until measured and laid out; 2000 pixels of height
        // leaves room for all five rows, so getChildAt(0..4) is not null.
        linhas.measure(0, 0);
        linhas.layout(0, 0, 800, 2000);
        for (int i = 0; i < titulos.length; i++) {
            TextView titulo = (TextView) linhas.getChildAt(i).findViewById(R.id.title);
            assertEquals(main.getString(titulos[i]), titulo.getText().toString());
        }
        Fragment inicial = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(inicial instanceof InicialFragment);
        // ConversasFragment lives in InicialFragment's child fragment manager, not the activity's,
        // so it must be looked up there.
        assertTrue(inicial.getChildFragmentManager().findFragmentById(R.id.container_inicial) instanceof ConversasFragment);
    }
}
