/*
 * Robolectric tests of MainActivity and the screens it reaches, labelled m1 to m9 after the jobs
 * in the class comment. Most tests seed the backend through Backend.post (registering users,
 * sending messages, creating groups or twitcodes) and store the device user with eu. They then
 * open MainActivity with abre and drive it through drawer rows, toolbar items or scan results.
 * Background work is awaited either by draining the AsyncTask queue with fila or by polling a
 * condition with espera. Parametros.Fragment is a static value that MainActivity reads on open, so
 * tearDown resets it after every test.
 */
package com.taldario.hiup.activity;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;
import com.taldario.hiup.Backend;
import com.taldario.hiup.GCM.GcmBroadcastReceiver;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.CustomListAdapter;
import com.taldario.hiup.fragment.*;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.service.AtualizaPosicaoService;
import com.taldario.hiup.service.ProcurarAmigosService;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Main screen jobs M1-M9: drawer, hicard, version, services, conversations, pending messages, scan, TwitCoder, About. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Both fields are set again in setUp, so each test gets its own application and database
     * handler.
     */
    private Application app;
    private DatabaseHandler DH;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
        // Storage was allowed earlier (the HiCard screen asks for it again on every refusal).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // m1 sets this static to "grupos"; without the reset, any MainActivity opened in a later
        // test would start on the groups screen.
        Parametros.Fragment = "";
    }

    /**
     * Returns the raw server response; m7 parses it as JSON to read the new user's "Hicard" image
     * URL. The password "segredo1" is the one m2 types into the login form.
     */
    private static String registra(String tel, String nome) {
        return Backend.post("registrar.php", "nome", nome, "login", tel, "senha", "segredo1", "sexo", "Feminino",
                "Email", tel + "@mail.example");
    }

    /**
     * The text is URL-encoded before posting, and every message goes on the same day, so hora
     * alone orders messages. For example, "10:05" becomes "2024-05-01 10:05:00", which sorts after
     * "10:02" in m5.
     */
    private static void envia(String de, String para, String hora, String texto) throws Exception {
        Backend.post("enviaMensagem.php", "Mensagem", URLEncoder.encode(texto, "UTF-8"), "Remetente", de,
                "Destinatario", para, "Data", "2024-05-01 " + hora + ":00");
    }

    /** The user stored on this device (card already stored, so no generateHiCard). */
    private void eu(String tel) {
        DH.addUser("Ana Souza", tel, 'N', "", "", "", "", "", "", "hicard.png");
    }

    /**
     * Idling after setup lets the fragment transactions that onCreate posts commit, so tela and
     * view lookups see the opened screen.
     */
    private static MainActivity abre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment tela(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static String titulo(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /**
     * Throws ClassCastException if the id resolves to a view that is not a TextView.
     */
    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String texto(Activity a, int id) {
        return texto(a.getWindow().getDecorView(), id);
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, then the idle commits any
     * fragment switch it triggers.
     */
    private static void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measuring and laying out the list creates its row views; without this, getChildAt(i) returns
     * null.
     */
    private static void linha(MainActivity main, int i) {
        RecyclerView linhas = (RecyclerView) main.findViewById(R.id.drawerList);
        linhas.measure(0, 0);
        linhas.layout(0, 0, 800, 2000);
        linhas.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for every AsyncTask queued so far (they run one after another). */
    private static void fila() throws Exception {
        // A no-op is queued behind every pending task on the serial executor, so get returns only
        // once those tasks have finished their background work; it throws TimeoutException after
        // 10 seconds.
        FutureTask<Void> f = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(f);
        f.get(10, TimeUnit.SECONDS);
        // onPostExecute callbacks are posted to the main looper, so this idle is what runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogo() throws Exception {
        // Polls until the newest dialog is an AlertDialog, because the dialogs under test appear
        // only after background work completes.
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String qr(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        // Copies the ARGB pixels row by row with stride w, the layout RGBLuminanceSource expects.
        // decode throws NotFoundException if no QR code is found.
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void m1GavetaAbreCadaTelaComSeuTituloCabecalhoAbreOPerfil() {
        eu("31700000701");
        MainActivity main = abre();
        assertEquals("Ana Souza", texto(main, R.id.nome_usuario));
        Class<?>[] telas = {InicialFragment.class, gruposFragment.class, HiCard.class, HiScanFragment.class,
                TransmissionListFragment.class};
        int[] titulos = {R.string.app_name, R.string.nav_item_grupos, R.string.nav_item_hicards,
                R.string.nav_item_hiscan, R.string.nav_item_list_transmission};
        // Rows 1 to 4 are visited first and row 0 last, so returning to InicialFragment is tested
        // after leaving it rather than on the initial screen.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            linha(main, i);
            assertTrue(telas[i].isInstance(tela(main)));
            assertEquals(main.getString(titulos[i]), titulo(main));
        }
        main.findViewById(R.id.nav_header_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela(main) instanceof meuPerfilFragment);
        assertEquals("Perfil", titulo(main));

        // Set before a second MainActivity is opened, to check that the activity starts on the
        // screen this static names.
        Parametros.Fragment = "grupos";
        main = abre();
        assertTrue(tela(main) instanceof gruposFragment);
        assertEquals(main.getString(R.string.nav_item_grupos), titulo(main));
    }

    @Test
    public void m2PrimeiroLoginGeraBaixaEMostraOHicard() throws Exception {
        String tel = "31700000702";
        registra(tel, "Bruno");
        // Deleting the card file first means the wait below can only succeed if this login
        // generates and downloads the card again.
        File cartao = new File("/sdcard/.Hiup/Hicard/hicard_" + tel + ".png");
        cartao.delete();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.telefone)).setText(tel);
        ((EditText) login.findViewById(R.id.senha)).setText("segredo1");
        login.findViewById(R.id.entrar).performClick();
        // Login finishes only after the server accepts the credentials and it starts MainActivity.
        espera(login::isFinishing);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        // Waits until the card file has content; fila then runs the queued tasks, so the HiCard
        // screen can load the image.
        espera(() -> cartao.length() > 0);
        fila();
        linha(main, 2);
        ImageView card = (ImageView) main.findViewById(R.id.card);
        // The decoded QR text must begin with the phone number followed by ";".
        assertTrue(qr(((BitmapDrawable) card.getDrawable()).getBitmap()).startsWith(tel + ";"));
    }

    @Test
    public void m3VersaoSoComPermissaoETelefoneNaAberturaSeguinte() throws Exception {
        String tel = "31700000703";
        registra(tel, "Ana");
        eu(tel);
        MainActivity main = abre();
        // Request code 300 is the phone-state permission request made on open while
        // READ_PHONE_STATE is not granted.
        assertEquals(300, shadowOf(main).getLastRequestedPermission().requestCode);
        fila();
        // Without that permission, nothing has set the server-side "versao" field, so it is still
        // empty.
        assertEquals("", new JSONObject(Backend.servidor.usuario(tel)).getString("versao"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // On the second open the permission is already granted, so the app version "1.0" reaches
        // the server.
        abre();
        fila();
        assertEquals("1.0", new JSONObject(Backend.servidor.usuario(tel)).getString("versao"));
    }

    @Test
    public void m4AbrirIniciaOsDoisServicos() {
        eu("31700000704");
        abre();
        // getNextStartedService returns services in the order they were started, so this also
        // checks that the position service starts before the friend-search one.
        assertEquals(AtualizaPosicaoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ProcurarAmigosService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void m5ConversasMaisRecentesPrimeiroAbremEApagam() throws Exception {
        String eu = "31700000751", b = "31700000752", c = "31700000753", d = "31700000754";
        registra(eu, "Ana");
        registra(b, "Bruno");
        registra(c, "Carla");
        registra(d, "Davi");
        envia(b, eu, "10:00", "oi Ana");
        // A message sent by the device user from elsewhere still creates a conversation row for
        // its recipient.
        envia(eu, d, "10:02", "de outro aparelho");
        envia(c, eu, "10:05", "tchau");
        eu(eu);
        MainActivity main = abre();
        final LinearLayout lista = (LinearLayout) main.findViewById(R.id.list);
        // Waiting for the third row's preview, not just the row count, makes sure the list is
        // fully filled before its order is checked.
        espera(() -> lista.getChildCount() == 3 && texto(lista.getChildAt(2), R.id.rating).equals("Bruno: oi Ana"));
        // Rows are newest first: Carla at 10:05, Davi at 10:02, Bruno at 10:00.
        assertEquals("Carla", texto(lista.getChildAt(0), R.id.title));
        assertEquals("Carla: tchau", texto(lista.getChildAt(0), R.id.rating));
        assertEquals("Davi", texto(lista.getChildAt(1), R.id.title));
        assertEquals("Bruno", texto(lista.getChildAt(2), R.id.title));

        lista.getChildAt(0).performClick();
        Intent conversa = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversa.class.getName(), conversa.getComponent().getClassName());
        assertEquals(c, conversa.getStringExtra("Conversa"));

        // A long press opens a confirmation dialog; its positive button deletes the conversation
        // locally and on the server, as the next three checks show.
        lista.getChildAt(2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lista.getChildCount());
        assertFalse(DH.isConversaExists(b));
        assertFalse(Backend.post("SelectConversas.php", "Telefone", eu).contains(b));

        menu(main, R.id.procurar);
        assertTrue(tela(main) instanceof PessoasFragment);
        assertEquals("Pessoas", titulo(main));
    }

    @Test
    public void m5SemConversasMostraAviso() throws Exception {
        registra("31700000755", "Ana");
        eu("31700000755");
        MainActivity main = abre();
        final TextView status = (TextView) main.findViewById(R.id.status);
        // The "no conversations" text appears only after the conversation load finds nothing.
        espera(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.sem_conversas), status.getText().toString());

        // a first message by push: its row comes and the text goes
        registra("31700000758", "Bruno");
        envia("31700000758", "31700000755", "10:00", "oi");
        // This broadcast stands in for a push arrival and makes the screen reload; the new row
        // replaces the notice.
        app.sendBroadcast(new Intent(GcmBroadcastReceiver.ACTION_RECEIVE));
        final LinearLayout lista = (LinearLayout) main.findViewById(R.id.list);
        espera(() -> lista.getChildCount() == 1);
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void m5LinhaReusadaDeContatoSemMensagemNaoMostraADoAnterior() {
        eu("31700000771");
        // Only contact 31700000772 (row 0) has a message; row 1 gets number 31700000773 and has
        // none.
        DH.addMensagem("31700000771", "31700000772", "2024-05-01 10:00:00", "oi", "Bruno", "T");
        classConversa[] linhas = {new classConversa(), new classConversa()};
        for (int i = 0; i < 2; i++) {
            linhas[i].setTitle("Contato " + i);
            linhas[i].setTelefone("3170000077" + (i + 2));
        }
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CustomListAdapter adapter = new CustomListAdapter(a, Arrays.asList(linhas));
        ListView lista = new ListView(a);
        View v = adapter.getView(0, null, lista);
        assertEquals("Bruno: oi", texto(v, R.id.rating));
        // Passing row 0's view as convertView tests reuse; the preview must be cleared, not left
        // as "Bruno: oi".
        v = adapter.getView(1, v, lista);
        assertEquals("", texto(v, R.id.rating));
    }

    @Test
    public void m5ApagarRecusadoPeloServidorMantemAConversa() throws Exception {
        eu("31700000756");
        // The conversation exists only in the local database, and neither number is registered
        // with the server, so the server-side delete fails.
        DH.addConversa("Bruno", "31700000757", "", "2024-05-01 10:00:00");
        MainActivity main = abre();
        fila();
        LinearLayout lista = (LinearLayout) main.findViewById(R.id.list);
        lista.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure, the toast is shown, and both the row and the local record remain.
        assertEquals("Erro ao Ao Apagar Conversa!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lista.getChildCount());
        assertTrue(DH.isConversaExists("31700000757"));
    }

    @Test
    public void m6AoAbrirGuardaMensagensDiretasEDeGrupoPendentes() throws Exception {
        String eu = "31700000761", b = "31700000762";
        registra(eu, "Ana");
        registra(b, "Bruno");
        // Creates a group with the device user as its only member and Bruno as admin; the
        // response's "ID" identifies it.
        String id = new JSONObject(Backend.post("criaGrupo.php", "Nome", "Turma", "Integrantes", "[" + eu + "]",
                "Tipo", "Grupo Simples", "Admin", b)).getString("ID");
        Backend.post("enviaMensagemGrupo.php", "Mensagem", "Ol%C3%A1+turma", "Remetente", b, "ID", id,
                "Data", "2024-05-01 10:00:00");
        envia(b, eu, "10:01", "oi");
        eu(eu);
        abre();
        // Opening the app fetches pending messages; the direct message "oi" is expected at index 1
        // of Bruno's stored messages.
        espera(() -> DH.getMensagens(b).size() == 2);
        assertEquals("oi", DH.getMensagens(b).get(1).getCont());
        assertEquals("Olá turma", DH.getMsgNaoVistaGrupo(id).get(0).getCont());
    }

    @Test
    public void m7HicardEscaneadoGuardaOAmigoEDepoisAbreAConversa() throws Exception {
        String eu = "31700000771", b = "31700000772";
        registra(eu, "Ana");
        eu(eu);
        // Downloads Bruno's hicard image from the URL returned by registration and decodes its QR
        // text, which is fed back below as the scan result.
        String lido = qr(BitmapFactory.decodeStream(new URL(new JSONObject(registra(b, "Bruno")).getString("Hicard")).openStream()));
        MainActivity main = abre();
        linha(main, 2);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // Registering an activity for the zxing SCAN intent makes it resolvable, so the scan
        // button starts it.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        main.findViewById(R.id.scanear).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Delivers the scanned text as if the scanner returned it, which leads MainActivity to
        // start ImportContactActivity.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", lido));

        Intent importa = shadowOf(main).getNextStartedActivity();
        final ImportContactActivity contato = Robolectric.buildActivity(ImportContactActivity.class, importa).setup().get();
        // The imported contact's name appears once the server lookup succeeds; at that point Bruno
        // is stored as a friend.
        espera(() -> texto(contato, R.id.title).equals("Bruno"));
        assertTrue(DH.amigoExists(b));

        // Reopening with the same intent finds the friend already stored, so it goes straight to
        // the Conversa screen for that number.
        ImportContactActivity outra = Robolectric.buildActivity(ImportContactActivity.class, importa).setup().get();
        Intent conversa = shadowOf(outra).getNextStartedActivity();
        assertEquals(Conversa.class.getName(), conversa.getComponent().getClassName());
        assertEquals(b, conversa.getStringExtra("Conversa"));
    }

    @Test
    public void m7NumeroEscaneadoMostraOTwitcodeOuAFalha() throws Exception {
        String b = "31700000774";
        registra(b, "Bruno");
        String id = new JSONObject(Backend.post("addTwitCode.php", "Usuario", b, "Mensagem", "Bom dia")).getString("id");
        eu("31700000773");
        MainActivity main = abre();
        // Calling onActivityResult directly with the IntentIntegrator request code skips the
        // scanner; the scanned text is the twitcode id.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", id));
        AlertDialog d = dialogo();
        assertEquals("Bom dia", texto(d.getWindow().getDecorView(), R.id.twitMensagem));
        assertEquals("Bruno", texto(d.getWindow().getDecorView(), R.id.twitNome));
        // The date field must start with today's date in dd/MM/yyyy form.
        assertTrue(texto(d.getWindow().getDecorView(), R.id.twitData).startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));

        // No twitcode was created with this id, so the lookup fails and a toast reports it.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "987654"));
        espera(() -> "Falha ao ler Twitcode!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void m7HicardComTokenErradoNaoGuardaNinguem() throws Exception {
        registra("31700000776", "Bruno");
        eu("31700000775");
        // The token extra does not match the one the server holds for this number, so the lookup
        // returns no user.
        final ImportContactActivity contato = Robolectric.buildActivity(ImportContactActivity.class,
                new Intent(app, ImportContactActivity.class).putExtra("celphone", "31700000776").putExtra("token", "velho"))
                .setup().get();
        espera(() -> contato.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertEquals("Nenhum usuário encontrado", texto(contato, R.id.status));
        assertFalse(DH.amigoExists("31700000776"));
    }

    @Test
    public void m8TwitcoderMostraOQrDoIdEMensagemVaziaFalha() throws Exception {
        registra("31700000781", "Ana");
        eu("31700000781");
        MainActivity main = abre();
        menu(main, R.id.twitcode);
        assertEquals("TwitCoder", titulo(main));
        // With the message field empty, generation fails and only a toast appears.
        main.findViewById(R.id.gerar).performClick();
        espera(() -> "Falha ao gerar o twitcode".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) main.findViewById(R.id.mensagem)).setText("Promoção hoje");
        main.findViewById(R.id.gerar).performClick();
        // The dialog's custom view holds the QR image as its first child; the decoded text is the
        // new twitcode's id, which the server maps back to the message.
        ImageView img = (ImageView) ((ViewGroup) dialogo().findViewById(R.id.custom)).getChildAt(0);
        String id = qr(((BitmapDrawable) img.getDrawable()).getBitmap());
        assertEquals("Promoção hoje", new JSONObject(Backend.post("getTwitCode.php", "Id", id)).getString("message"));
    }

    @Test
    public void m9SobreMostraNomeVersaoESite() {
        eu("31700000791");
        MainActivity main = abre();
        menu(main, R.id.sobre);
        assertEquals("Sobre", titulo(main));
        assertEquals(main.getString(R.string.app_name), texto(main, R.id.nome_app));
        // The version text is "Versão " plus the app version, and the site field shows URLs.SITE
        // unchanged.
        assertEquals("Versão 1.0", texto(main, R.id.versao));
        assertEquals(URLs.SITE, texto(main, R.id.site));
    }
}
