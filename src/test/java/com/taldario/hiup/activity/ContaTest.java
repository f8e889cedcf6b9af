/*
 * Robolectric tests that drive the account screens (login, forgot password, sign-up, first photo,
 * locker, password change and the GCM id) through their views. They check the resulting toasts,
 * started intents, dialog state, the local DatabaseHandler and server-side records read through
 * Backend. Each test starts Backend in setUp and seeds an account with registra, DH.addUser or
 * both before building the activity under test. Small helpers click a view and return the toast it
 * produces, take the next started activity, type into fields by id, find a dialog's EditText and
 * fire toolbar menu items. Tests that seed an account each use a different phone number, so their
 * server records do not mix.
 */
package com.taldario.hiup.activity;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Backend;
import com.taldario.hiup.GCM.GCMRegister;
import com.taldario.hiup.R;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Account jobs A2-A8: log in, forgot password, sign up, first photo, locker, change password, GCM id. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {

    private Application app;
    private DatabaseHandler DH;
    /**
     * The path is resolved against the working directory. The same file is uploaded directly,
     * returned as the gallery pick, and compared byte for byte with the downloaded profile photo.
     */
    private static final File IMAGEM = new File("src/main/res/drawable/icone_usuario.png");

    @Before
    public void setUp() {
        // Runs before each test, ahead of building anything that talks to the server.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Opened over the test application, so it sees exactly what the activities stored locally.
        DH = new DatabaseHandler(app);
    }

    /** Clicks v and returns the toast it leads to (waiting for the server's reply). */
    private static String clica(View v) throws Exception {
        // Clears earlier toasts so that a message left by a previous click cannot satisfy the wait
        // and be returned as this click's result.
        ShadowToast.reset();
        v.performClick();
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent proxima(Activity a) throws Exception {
        // The condition only peeks, so the intent stays queued for getNextStartedActivity on the
        // next line.
        espera(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void digita(View tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none. It is
     * used for dialogs whose input field is not looked up by id.
     */
    private static EditText campo(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static AlertDialog dialogo() {
        // Throws ClassCastException if the latest dialog is not a support-library AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String registra(String tel) {
        return Backend.post("registrar.php", "nome", "Ana Lima", "login", tel, "senha", "segredo1", "sexo", "Feminino",
                "Email", tel + "@mail.example", "Trabalho", "Hiup", "Profissao", "Dev", "Lema", "Oi");
    }

    /** The main screen of a stored user, showing the profile (opened from the drawer header). */
    private MainActivity perfil(String tel) {
        registra(tel);
        // Stores the same user locally, so MainActivity opens as a logged-in session.
        DH.addUser("Ana Lima", tel, 'N', "", "", "", "", "", "", "c.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_header_container).performClick();
        // Runs the work the header click posted, so the profile is on screen before the caller
        // uses the menu.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void menu(MainActivity main, int item) {
        // Rebuilds the toolbar menu for the current screen before the lookup. The assertNotNull
        // stops the test early if the item is not shown there.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu m = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(m.findItem(item));
        m.performIdentifierAction(item, 0);
    }

    // A2
    @Test
    public void entrarComSenhaErradaFicaEComACertaGuardaOUsuario() throws Exception {
        registra("31900000601");
        // Sets Localizar to "A". The login at 145 is expected to store this value as the privacy
        // setting.
        Backend.post("atualizaPerfil.php", "Login", "31900000601", "Localizar", "A");
        // Uploads a photo first, so the test knows the Foto value that a successful login must
        // store locally.
        String foto = new JSONObject(UploadFileToServer.postMultipart(URLs.SERVER + "uploadFoto.php",
                Arrays.asList(new BasicNameValuePair("Login", "31900000601")), IMAGEM, "p.png")).getString("Foto");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View tela = login.getWindow().getDecorView();
        digita(tela, R.id.telefone, "31900000601");
        // The phone field masks the 11 digits "31900000601" as "(31)90000-0601" while they are
        // typed.
        assertEquals("(31)90000-0601", ((EditText) login.findViewById(R.id.telefone)).getText().toString());
        digita(tela, R.id.senha, "errada1");
        // With a wrong password the screen stays open and nothing is stored locally (checked at
        // 136 and 137).
        assertEquals("Telefone ou senha incorretos!", clica(login.findViewById(R.id.entrar)));
        assertFalse(login.isFinishing());
        assertNull(DH.getTelefone());

        digita(tela, R.id.senha, "segredo1");
        login.findViewById(R.id.entrar).performClick();
        assertEquals(MainActivity.class.getName(), proxima(login).getComponent().getClassName());
        assertEquals("31900000601", DH.getTelefone());
        assertEquals("Ana Lima", DH.getUserNome());
        assertEquals("31900000601@mail.example", DH.getEmail());
        assertEquals("A", DH.getPrivacidade());
        assertEquals("Hiup", DH.getEmpresa());
        assertEquals("Dev", DH.getProfissao());
        assertEquals("Oi", DH.getLema());
        assertEquals(foto, DH.getimgPerfil());
    }

    @Test
    public void entrarConfereTelefoneSenhaEConexaoAntesDeEnviar() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View tela = login.getWindow().getDecorView(), entrar = login.findViewById(R.id.entrar);
        // A 7-digit phone is rejected before the empty password is even checked, which shows the
        // order of the checks.
        digita(tela, R.id.telefone, "3190000");
        assertEquals("Por Favor Verifique o número de Telefone!", clica(entrar));
        digita(tela, R.id.telefone, "31900000602");
        assertEquals("Por Favor Preencha sua senha!", clica(entrar));
        digita(tela, R.id.senha, "segredo1");
        // A null active network makes the click end in the sem_conexao toast and start no
        // activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(login.getString(R.string.sem_conexao), clica(entrar));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // A3
    @Test
    public void esqueciSenhaEmailDesconhecidoFalhaEConhecidoEnvia() throws Exception {
        registra("31900000603");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.esqueci_senha).performClick();
        AlertDialog dialog = dialogo();
        View enviar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The first click is made with an empty field.
        assertEquals("Informe o email!", clica(enviar));
        campo(dialog.getWindow().getDecorView()).setText("ninguem@mail.example");
        // An unknown email fails and leaves the dialog open, so the user can try again.
        assertEquals("Falha ao enviar email!", clica(enviar));
        assertTrue(dialog.isShowing());
        campo(dialog.getWindow().getDecorView()).setText("31900000603@mail.example");
        // Only a registered address closes the dialog.
        assertEquals("Email enviado com sucesso!", clica(enviar));
        assertFalse(dialog.isShowing());
    }

    private Registrar registrar() throws Exception {
        // Granted beforehand so that setup does not stop on these permission requests.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        Registrar r = Robolectric.buildActivity(Registrar.class).setup().get();
        // Returns only once the activity's ID field is non-empty; the tests then compare it with
        // the id sent to the server.
        espera(() -> !r.ID.isEmpty());
        return r;
    }

    private static void preenche(Registrar r, String nome, String tel, String senha, String email, int sexo) {
        View tela = r.getWindow().getDecorView();
        digita(tela, R.id.txt_nome, nome);
        digita(tela, R.id.telefone, tel);
        digita(tela, R.id.senha, senha);
        digita(tela, R.id.Email, email);
        digita(tela, R.id.Trabalho, "Hiup");
        digita(tela, R.id.Profissao, "Dev");
        digita(tela, R.id.Lema, "Oi");
        ((Spinner) r.findViewById(R.id.sexo_spinner)).setSelection(sexo);
        // Lets the spinner's selection reach the activity before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A4 (with A8's id)
    @Test
    public void cadastroEnviaIdGcmLocalEVersaoEAbreAFoto() throws Exception {
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-19.92);
        aqui.setLongitude(-43.94);
        // This last-known fix is what the server record is expected to hold as latitude and
        // longitude (checked at 224 and 225).
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        Registrar r = registrar();
        preenche(r, "Bia Costa", "31900000604", "segredo1", "bia@mail.example", 2);
        r.findViewById(R.id.registrar).performClick();
        // READ_PHONE_STATE is asked for; the user allows it and the form goes on.
        assertEquals(100, shadowOf(r).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // Empties the queue, so proxima returns only the activity started after the permission
        // result.
        shadowOf(r).clearNextStartedActivities();
        r.onRequestPermissionsResult(100, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent foto = proxima(r);
        assertEquals(AdicionarImagem.class.getName(), foto.getComponent().getClassName());
        // The photo screen receives the phone in its masked form.
        assertEquals("(31)90000-0604", foto.getStringExtra("Login"));
        // The server record must carry the activity's GCM id, the location fix and app version
        // "1.0".
        JSONObject u = new JSONObject(Backend.servidor.usuario("31900000604"));
        assertEquals(r.ID, u.getString("regId"));
        assertEquals(-19.92, u.getDouble("latitude"), 1e-9);
        assertEquals(-43.94, u.getDouble("longitude"), 1e-9);
        assertEquals("1.0", u.getString("versao"));
        assertEquals("31900000604", DH.getTelefone());
        assertEquals("Bia Costa", DH.getUserNome());
    }

    @Test
    public void cadastroRecusaCamposSenhaCurtaETelefoneJaCadastrado() throws Exception {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        registra("31900000605");
        Registrar r = registrar();
        View registrar = r.findViewById(R.id.registrar);
        // Each case changes a single field of an otherwise valid form, so each message can be tied
        // to one check.
        preenche(r, "", "31900000605", "segredo1", "bia@mail.example", 2);
        assertEquals("Por Favor Preencha seu nome corretamente!", clica(registrar));
        preenche(r, "Bia Costa", "31900000605", "12345", "bia@mail.example", 2);
        assertEquals("Por Favor sua senha deve possuir no mínimo 6 caracteres!", clica(registrar));
        preenche(r, "Bia Costa", "319000", "segredo1", "bia@mail.example", 2);
        assertEquals("Por Favor Verifique o número de Telefone!", clica(registrar));
        preenche(r, "Bia Costa", "31900000605", "segredo1", "b@m.br", 2);
        assertEquals("Por Favor Verifique o endereço de Email!", clica(registrar));
        preenche(r, "Bia Costa", "31900000605", "segredo1", "bia@mail.example", 0);
        assertEquals("Por Favor selecione seu sexo!", clica(registrar));
        // The phone was registered at 234, so a new email still gets the duplicate-account
        // message.
        preenche(r, "Bia Costa", "31900000605", "segredo1", "bia5@mail.example", 2);
        assertEquals("Já existe um usuário com o e-mail ou telefone informado!", clica(registrar));
        // After every rejection nothing was started and nothing was stored locally.
        assertNull(shadowOf(r).getNextStartedActivity());
        assertNull(DH.getTelefone());
    }

    @Test
    public void cadastroSemRespostaFalha() throws Exception {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Registrar r = registrar();
        preenche(r, "Bia Costa", "31900000612", "segredo1", "bia12@mail.example", 2);
        // Port 1 on loopback gets no server reply, so sign-up must end in the failure toast.
        r.url = "http://127.0.0.1:1/"; // no answer at all
        assertEquals("Falha ao Cadastrar, por favor Tente de novo !", clica(r.findViewById(R.id.registrar)));
    }

    @Test
    public void cadastroEnviadoNaoDeixaODialogoNaTelaRecriada() throws Exception {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE);
        ActivityController<Registrar> tela = Robolectric.buildActivity(Registrar.class).setup();
        espera(() -> !tela.get().ID.isEmpty());
        preenche(tela.get(), "Bia Costa", "31900000614", "segredo1", "bia14@mail.example", 2);
        // Holds the request back (see the note at 344), so the progress dialog is still up when
        // the screen is recreated.
        CountDownLatch libera = GruposTest.segura();
        tela.get().findViewById(R.id.registrar).performClick();
        Dialog registrando = ShadowDialog.getLatestDialog();
        assertTrue(registrando.isShowing());
        // After recreation the old screen's dialog must no longer be showing. countDown then
        // releases the held request.
        tela.recreate();
        assertFalse(registrando.isShowing());
        libera.countDown();
    }

    @Test
    public void permissaoNegadaDeVezNaoEPedidaDeNovo() throws Exception {
        // Each permission is paired with its request code, written as a string and parsed at 284.
        for (String[] p : new String[][]{{READ_PHONE_STATE, "100"}, {READ_EXTERNAL_STORAGE, "5000"}}) {
            Registrar r = registrar();
            shadowOf(app).denyPermissions(p[0]);
            // A denied permission is requested again only when the rationale flag is true; with
            // false nothing new is requested.
            for (boolean outraVez : new boolean[]{false, true}) { // denied with "don't ask again"; denied once
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], outraVez);
                r.onRequestPermissionsResult(Integer.parseInt(p[1]), new String[]{p[0]}, new int[]{PackageManager.PERMISSION_DENIED});
                assertEquals(outraVez, shadowOf(r).getLastRequestedPermission() != null);
            }
        }
    }

    // A8
    @Test
    public void idGcmDoStandInFicaParaAsProximasAberturas() throws Exception {
        // The first Registrar's id must be reused by a second one and returned by GCMRegister.
        String id = registrar().ID;
        assertTrue(id.startsWith("standin-"));
        Registrar outra = Robolectric.buildActivity(Registrar.class).setup().get();
        assertEquals(id, outra.ID);
        assertEquals(id, new GCMRegister(outra).getRegistrationId(app));
        // An id stored by another app version no longer counts.
        app.getSharedPreferences(GCMRegister.class.getSimpleName(), Context.MODE_PRIVATE).edit().putInt("appVersion", 0).commit();
        assertEquals("", new GCMRegister(outra).getRegistrationId(app));
    }

    private AdicionarImagem adicionarImagem(String tel, String mascarado) {
        // The nine-argument addUser with a null image, so getimgPerfil starts out null; test 338
        // relies on this.
        DH.addUser("Ana Lima", tel, 'N', "", "", "", "", "", null);
        return Robolectric.buildActivity(AdicionarImagem.class,
                new Intent(app, AdicionarImagem.class).putExtra("Login", mascarado)).setup().get();
    }

    private static void escolheImagem(AdicionarImagem a) {
        a.findViewById(R.id.escolher).performClick();
        Intent galeria = shadowOf(a).getNextStartedActivity();
        // The choose button opens a gallery pick; the faked result returns IMAGEM's file Uri.
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        shadowOf(a).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(IMAGEM)));
    }

    // A5
    @Test
    public void primeiraFotoEnviadaViraAFotoDoPerfilEAbreMain() throws Exception {
        registra("31900000606");
        AdicionarImagem a = adicionarImagem("31900000606", "(31)90000-0606");
        // Continuing before picking an image only shows a toast.
        assertEquals("Selecione uma foto para o perfil!", clica(a.findViewById(R.id.continuar)));
        escolheImagem(a);
        a.findViewById(R.id.continuar).performClick();

        assertEquals(MainActivity.class.getName(), proxima(a).getComponent().getClassName());
        String foto = DH.getimgPerfil();
        // The stored photo must equal the server's FotoMax, point under SERVER1's uploads/ folder
        // and download the same bytes as IMAGEM.
        assertEquals(new JSONObject(Backend.post("getMyInfo.php", "Login", "31900000606")).getString("FotoMax"), foto);
        assertTrue(foto.startsWith(URLs.SERVER1 + "uploads/"));
        assertArrayEquals(Files.readAllBytes(IMAGEM.toPath()), new URL(foto).openStream().readAllBytes());
    }

    @Test
    public void fotoRecusadaPeloServidorAvisaEFica() throws Exception {
        // This number was never registered through registra, and the server refuses its upload.
        AdicionarImagem a = adicionarImagem("31900000607", "(31)90000-0607");
        escolheImagem(a);
        assertEquals("Falha ao enviar a foto, tente novamente!", clica(a.findViewById(R.id.continuar)));
        // On refusal nothing is started and the local photo stays null.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(DH.getimgPerfil());
    }

    // M7's import screen (a scanned HiCard)
    @Test
    public void importarContatoNaoDeixaODialogoNaTelaRecriada() throws Exception {
        CountDownLatch libera = GruposTest.segura(); // the fetch waits until the screen was recreated
        ActivityController<ImportContactActivity> tela = Robolectric.buildActivity(ImportContactActivity.class,
                new Intent().putExtra("celphone", "31900000613").putExtra("token", "t")).setup();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The loading dialog is shown during setup, while the fetch is held back.
        assertTrue(dialogo.isShowing());
        tela.recreate();
        assertFalse(dialogo.isShowing());
        libera.countDown();
    }

    // A6
    @Test
    public void lockerDoPerfilAbreAoDesligarATelaBloqueadaEOPinCertoDesbloqueia() throws Exception {
        MainActivity main = perfil("31900000608");
        menu(main, R.id.locker);
        AlertDialog dialog = dialogo();
        // An empty PIN is refused with a toast before anything is saved.
        assertEquals("Digite o PIN!", clica(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
        ((EditText) dialog.findViewById(R.id.pin)).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The PIN is stored locally, and a successful save closes the dialog.
        assertEquals("4321", DH.getLocker());
        assertFalse(dialog.isShowing());

        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(main).clearNextStartedActivities();
        // A screen-off broadcast while the keyguard is not in restricted input mode starts
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Only once restricted input mode is set does screen-off start LockerActivity.
        shadowOf(km).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent locker = shadowOf(main).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), locker.getComponent().getClassName());

        LockerActivity l = Robolectric.buildActivity(LockerActivity.class, locker).setup().get();
        digita(l.getWindow().getDecorView(), R.id.pin, "1111");
        // A wrong PIN shows a toast, and pressing back neither finishes the locker nor starts
        // anything.
        assertEquals("Locker incorreto!", clica(l.findViewById(R.id.desbloquear)));
        l.onBackPressed();
        assertFalse(l.isFinishing());
        assertNull(shadowOf(l).getNextStartedActivity());
        digita(l.getWindow().getDecorView(), R.id.pin, "4321");
        l.findViewById(R.id.desbloquear).performClick();
        // The correct PIN opens MainActivity and finishes the locker screen.
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertTrue(l.isFinishing());
    }

    @Test
    public void lockerAbreUmaVezSoDepoisDeUmaTelaRecriada() throws Exception {
        DH.addUser("Ana Lima", "31900000611", 'N', "", "", "", "", "", "", "c.png");
        DH.updateLocker("4321");
        // The locker is set directly in the database. The screen is then recreated to check that
        // recreation does not leave a second receiver that starts a second locker.
        Robolectric.buildActivity(AdicionarImagem.class, new Intent().putExtra("Login", "(31)90000-0611")).setup().recreate();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        int lockers = 0;
        // Drains the application's queue of started activities and counts only LockerActivity
        // starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(LockerActivity.class.getName())) lockers++;
        assertEquals(1, lockers);
    }

    @Test
    public void esqueciLockerComASenhaDaContaLimpaOLocker() throws Exception {
        registra("31900000609");
        DH.addUser("Ana Lima", "31900000609", 'N', "", "", "", "", "", "", "c.png");
        DH.updateLocker("4321");
        // Built without an intent extra; the locker reads the stored user itself.
        LockerActivity l = Robolectric.buildActivity(LockerActivity.class).setup().get();
        l.findViewById(R.id.esqueci_locker).performClick();
        AlertDialog dialog = dialogo();
        View enviar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Informe a senha!", clica(enviar));
        campo(dialog.getWindow().getDecorView()).setText("errada1");
        // A wrong account password leaves the dialog open and the locker PIN unchanged.
        assertEquals("Senha incorreta!", clica(enviar));
        assertTrue(dialog.isShowing());
        assertEquals("4321", DH.getLocker());

        campo(dialog.getWindow().getDecorView()).setText("segredo1");
        enviar.performClick();
        // The account password opens MainActivity, clears the stored locker and finishes the
        // locker screen.
        assertEquals(MainActivity.class.getName(), proxima(l).getComponent().getClassName());
        assertNull(DH.getLocker());
        assertFalse(dialog.isShowing());
        assertTrue(l.isFinishing());
    }

    // A7
    @Test
    public void alterarSenhaNoPerfilTrocaASenhaDeEntrada() throws Exception {
        MainActivity main = perfil("31900000610");
        menu(main, R.id.alterar_senha);
        AlertDialog dialog = dialogo();
        View alterar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Clicking with both fields empty gives the fill-in toast.
        assertEquals("Preencha a senha atual e a nova senha!", clica(alterar));
        ((EditText) dialog.findViewById(R.id.senhaAtual)).setText("segredo1");
        ((EditText) dialog.findViewById(R.id.novaSenha)).setText("outra22");
        assertEquals("Senha alterada com sucesso!", clica(alterar));
        assertFalse(dialog.isShowing());
        // After the change the server accepts the new password at login and rejects the old one.
        assertEquals(1, new JSONObject(Backend.post("login.php", "Login", "31900000610", "Senha", "outra22")).getInt("success"));
        assertEquals(0, new JSONObject(Backend.post("login.php", "Login", "31900000610", "Senha", "segredo1")).getInt("success"));
    }
}
