/*
 * Robolectric tests of the profile screen reached from the drawer header in MainActivity, run
 * against a local Backend that answers the app's PHP calls. Each test stores one user both on that
 * backend (registrar.php) and in the local DatabaseHandler, opens the profile, acts through views,
 * spinners, toasts and simulated permission or gallery results, then checks the server
 * (localizarAmigo.php, getMyInfo.php) and the local database. The field main holds one
 * MainActivity across a test, so reopening the profile reads the stored values back into the same
 * activity.
 */
package com.taldario.hiup.fragment;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.taldario.hiup.Backend;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Issue 12: the profile screen (R1 edit and save, R2 photo, R3 wallpaper, R4 theme, R5 scan). */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    private Application app;
    private DatabaseHandler DH;
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend is started before the application and database are used, since usuario()
        // posts to it before anything else.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
        // A static field, so it is cleared before each test in case an earlier test in the same
        // run left a value in it.
        com.taldario.hiup.util.Parametros.Fragment = "";
        // Spinners report a selection on the next layout, as on a device (not at once inside setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Location is granted here; the privacy test denies it again to hold the save back until
        // the permission answer arrives.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Cleared so the real spinner selection behaviour does not carry over into other test
        // classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A user of the replacement, stored locally as after sign-up (no photo) or with a photo. */
    private void usuario(String tel, String foto) {
        // The same phone number is the login on the server and the telephone in the local row,
        // which is how noServidor() and getMyInfo.php find this user later.
        Backend.post("registrar.php", "nome", "Pessoa Antiga", "login", tel, "senha", "segredo1", "sexo", "Feminino",
                "Email", tel + "@mail.example", "Trabalho", "Loja", "Profissao", "Vendedora", "Lema", "Sempre");
        // With no photo the shorter addUser overload is used, which leaves the profile image
        // unset; r1SemFotoOuSemNomeAvisa relies on that to get the image warning first.
        if (foto == null) DH.addUser("Pessoa Antiga", tel, 'A', tel + "@mail.example", "Loja", "Vendedora", "Sempre", "", "hicard.png");
        else DH.addUser("Pessoa Antiga", tel, 'A', tel + "@mail.example", "Loja", "Vendedora", "Sempre", foto, "", "hicard.png");
    }

    /** Opens the profile from the drawer header (on a new MainActivity when there is none). */
    private void perfil() {
        // A second call skips building an activity, so the fields are read again from the same
        // activity after a save.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_header_container).performClick();
        // Running the main looper lets the fragment transaction started by the click complete
        // before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof meuPerfilFragment);
    }

    private EditText campo(int id) {
        return (EditText) main.findViewById(id);
    }

    private Spinner spinner(int id) {
        return (Spinner) main.findViewById(id);
    }

    private void escolhe(int id, int posicao) {
        // With real spinner selection the listener fires only on the next layout, so the looper is
        // idled right after to have the handler act before the caller checks the database.
        spinner(id).setSelection(posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void salva(String aviso) throws Exception {
        main.findViewById(R.id.atualizar).performClick();
        // The save reports back by toast, possibly after the server answers, so espera is given a
        // condition on the latest toast text rather than checking it straight after the click.
        espera(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONObject noServidor(String tel) throws Exception {
        return new JSONObject(Backend.post("localizarAmigo.php", "Telefone", tel));
    }

    private static void grava(String caminho, String conteudo) throws Exception {
        // Creates missing parent folders first, so a path such as the crop output under
        // /sdcard/.Hiup can be written before the app reads it.
        new File(caminho).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(caminho);
        out.write(conteudo.getBytes("UTF-8"));
        out.close();
    }

    // ---- R1 ----

    @Test
    public void r1EditaESalvaNoServidorELocalmente() throws Exception {
        usuario("21960000001", "http://127.0.0.1:1/foto.jpg");
        perfil();
        assertEquals("Pessoa Antiga", campo(R.id.meuNome).getText().toString());
        assertEquals("Loja", campo(R.id.empresa).getText().toString());
        // Position 2 is the selection shown for a user stored with status 'A'.
        assertEquals(2, spinner(R.id.privacidade).getSelectedItemPosition());

        int[] campos = {R.id.meuNome, R.id.lema, R.id.email, R.id.empresa, R.id.profissao};
        String[] novos = {"Nova Pessoa", "Nunca", "nova@mail.example", "Fábrica", "Gerente"};
        for (int i = 0; i < 5; i++) campo(campos[i]).setText(novos[i]);
        escolhe(R.id.privacidade, 1);
        // Position 1 of privacidade reaches the server as "S", as checked below.
        salva("Perfil atualizado com sucesso!");

        // Reopening the profile repopulates the fields from what the save stored, so the loop
        // below checks the local copy rather than the edited views.
        perfil();
        for (int i = 0; i < 5; i++) assertEquals(novos[i], campo(campos[i]).getText().toString());
        assertEquals(1, spinner(R.id.privacidade).getSelectedItemPosition());
        JSONObject visto = noServidor("21960000001");
        assertEquals("Nova Pessoa", visto.getString("Nome"));
        assertEquals("S", visto.getString("Privacidade"));
    }

    @Test
    public void r1SemFotoOuSemNomeAvisa() throws Exception {
        usuario("21960000002", null);
        perfil();
        main.findViewById(R.id.atualizar).performClick();
        // No image has been set yet, so the first check fails before any field is looked at.
        assertEquals("Selecione uma imagem de perfil!", ShadowToast.getTextOfLatestToast());

        DH.SetimgPerfil("http://127.0.0.1:1/foto.jpg");
        campo(R.id.meuNome).setText("");
        main.findViewById(R.id.atualizar).performClick();
        assertEquals("Digite o nome do perfil!", ShadowToast.getTextOfLatestToast());
        // Neither rejected click changed the name on the server.
        assertEquals("Pessoa Antiga", noServidor("21960000002").getString("Nome"));
    }

    @Test
    public void r1PrivacidadeParaAmigosEsperaAPermissaoDeLocalizacao() throws Exception {
        usuario("21960000003", "http://127.0.0.1:1/foto.jpg");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        perfil();
        main.findViewById(R.id.atualizar).performClick();
        // With location denied, the click stores nothing yet: the server still holds "N" from
        // registration.
        assertEquals("N", noServidor("21960000003").getString("Privacidade"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Answering request code 400 with a grant completes the pending save without another
        // click; the default position sends "A".
        main.onRequestPermissionsResult(400, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        espera(() -> "Perfil atualizado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("A", noServidor("21960000003").getString("Privacidade"));
    }

    @Test
    public void r1FalhaDoServidorAvisa() throws Exception {
        usuario("21960000004", "http://127.0.0.1:1/foto.jpg");
        perfil();
        String antes = URLs.SERVER;
        // Pointed at port 1 on the loopback address, where the test expects the request to fail
        // and the failure toast to show.
        URLs.SERVER = "http://127.0.0.1:1/~app/V2/";
        try {
            salva("Falha ao atualizar o perfil!");
        } finally {
            // Restored in finally so later tests reach the real backend even when salva times out
            // or throws.
            URLs.SERVER = antes;
        }
        // After the failed save the local name is still the old one.
        assertEquals("Pessoa Antiga", DH.getUserNome());
    }

    // ---- R2 ----

    @Test
    public void r2FotoEscolhidaApareceEVaiComOPerfil() throws Exception {
        usuario("21960000005", null);
        perfil();
        ImageView foto = (ImageView) main.findViewById(R.id.minhaImagem);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With read storage denied the tap asks for the permission instead of opening the gallery.
        foto.performClick();
        shadowOf(main).clearNextStartedActivities(); // the permission request
        // the gallery opens once the user allows it, with no second tap
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 100 with a grant opens the gallery straight away.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent galeria = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        // aspectX and aspectY of 1 ask for a square crop.
        assertEquals(1, galeria.getIntExtra("aspectX", 0));
        assertEquals(1, galeria.getIntExtra("aspectY", 0));
        Uri recorte = galeria.getParcelableExtra("output");
        assertEquals("/sdcard/.Hiup/meu_perfil.jpg", recorte.getPath());
        // Plain text stands in for the cropped image; the shadow bitmap records only the path it
        // was decoded from, and the upload check below compares these same bytes.
        grava(recorte.getPath(), "minha foto");
        // An empty result intent is enough because the app reads the crop from the output path it
        // chose.
        shadowOf(main).receiveResult(galeria, Activity.RESULT_OK, new Intent());
        assertEquals(recorte.getPath(), shadowOf(((BitmapDrawable) foto.getDrawable()).getBitmap()).getCreatedFromPath());

        salva("Perfil atualizado com sucesso!");
        // FotoMax from getMyInfo.php is the URL the save uploaded to; it must also be what was
        // stored locally, and fetching it returns the written bytes unchanged.
        String url = new JSONObject(Backend.post("getMyInfo.php", "Login", "21960000005")).getString("FotoMax");
        assertEquals(url, DH.getimgPerfil());
        InputStream in = new URL(url).openStream();
        assertEquals("minha foto", new String(in.readAllBytes(), "UTF-8"));
        in.close();
    }

    // ---- R3 ----

    private ImageView fundoDaConversa() {
        // A friend row is needed before Conversa is created for that number; only create() runs,
        // enough to set the background view.
        DH.addAmigo("Amigo", "21960000099", "");
        Intent i = new Intent(app, Conversa.class).putExtra("Conversa", "21960000099");
        return (ImageView) Robolectric.buildActivity(Conversa.class, i).create().get().findViewById(R.id.background);
    }

    @Test
    public void r3PapelDeParedePersonalizadoEPadrao() throws Exception {
        usuario("21960000006", "http://127.0.0.1:1/foto.jpg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        perfil();
        // Position 1 of wallpaper opens the gallery at once, with no save click.
        escolhe(R.id.wallpaper, 1);
        Intent galeria = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        grava(((Uri) galeria.getParcelableExtra("output")).getPath(), "papel");
        shadowOf(main).receiveResult(galeria, Activity.RESULT_OK, new Intent());
        // The chosen file is stored under URLs.Wallpaper_PATH with the name kept by
        // DH.getWallpaper(); the conversation then loads the file named wallPaper there.
        assertTrue(new File(URLs.Wallpaper_PATH + DH.getWallpaper()).isFile());
        Bitmap fundo = ((BitmapDrawable) fundoDaConversa().getDrawable()).getBitmap();
        assertEquals(URLs.Wallpaper_PATH + "wallPaper", shadowOf(fundo).getCreatedFromPath());

        escolhe(R.id.wallpaper, 0);
        // Position 0 stores "Padrao", and a conversation then falls back to the bkg drawable.
        assertEquals("Padrao", DH.getWallpaper());
        assertEquals(R.drawable.bkg, shadowOf(fundoDaConversa().getDrawable()).getCreatedFromResId());
    }

    // ---- R4 ----

    @Test
    public void r4CorDoTemaReiniciaNoPerfilComAsCoresDoTema() {
        usuario("21960000007", "http://127.0.0.1:1/foto.jpg");
        perfil();
        main.findViewById(R.id.green).performClick();
        assertEquals("Green", DH.getTheme());
        // Choosing a colour saves it, finishes the activity and starts a new one; the test builds
        // that activity from the recorded intent to check the restart.
        assertTrue(main.isFinishing());
        Intent reinicio = shadowOf(main).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, reinicio).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof meuPerfilFragment);
        // Both the toolbar and the drawer header must carry greenPrimary after the restart.
        int verde = main.getResources().getColor(R.color.greenPrimary);
        assertEquals(verde, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(verde, ((ColorDrawable) main.findViewById(R.id.nav_header_container).getBackground()).getColor());
    }

    // ---- R5 ----

    @Test
    public void r5IntervaloERaioGuardamOsNumerosEAPrimeiraOpcaoNenhum() {
        usuario("21960000008", "http://127.0.0.1:1/foto.jpg");
        perfil();
        escolhe(R.id.intervalo, 3);
        // Position 3 stores "15" as the scan interval and position 3 of raio stores "5".
        assertEquals("15", DH.getScanTime());
        escolhe(R.id.raio, 3);
        assertEquals("5", DH.getRaio());

        perfil();
        // Reopening shows both saved values selected, and loading the spinners does not change the
        // stored radius.
        assertEquals(3, spinner(R.id.intervalo).getSelectedItemPosition());
        assertEquals(3, spinner(R.id.raio).getSelectedItemPosition());
        assertEquals("5", DH.getRaio());

        escolhe(R.id.intervalo, 0);
        // Position 0 of intervalo, the first option, clears both the interval and the radius to
        // null.
        assertNull(DH.getScanTime());
        assertNull(DH.getRaio());
    }
}
