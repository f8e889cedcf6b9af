/*
 * Tests broadcast messaging across three screens: saved lists opened from MainActivity's drawer,
 * the recipient picker EncaminharActivity, and BroadCastActivity, which sends and saves lists.
 * Recipients travel between screens through the static Parametros.enviarPara, so tests set it
 * before building BroadCastActivity and read it after moving on. Moving between screens means
 * taking the next started Intent and building that activity with it, so extras and results behave
 * as on a device. Delivery is checked on the backend replacement through its unread counts and the
 * getMessagesWeb.php reply. Local copies are read back through DatabaseHandler.
 */
package com.taldario.hiup.activity;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.hiup.Backend;
import com.taldario.hiup.R;
import com.taldario.hiup.model.Transmissao;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/** Issue 11: broadcast lists (B1), picking recipients (B2), sending to all and saving (B3). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /**
     * The device's own phone; the server must report it as the Remetente of each message sent.
     */
    private static final String EU = "21950000000";
    private Application app;
    private DatabaseHandler DH;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
        // The own user is seeded before any screen opens, since the screens here are built
        // straight from it.
        DH.addUser("Eu Mesmo", EU, 'N', "eu@x.com", "", "", "", "", "", "hicard.png");
        // Static values can carry over from an earlier test, so this one is emptied before every
        // test.
        Parametros.Fragment = "";
        // Gives every data source an empty MediaInfo, which ShadowMediaPlayer requires before it
        // will prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
    }

    private static View linha(RecyclerView lista, int i) {
        // A RecyclerView creates its row views only after measure and layout; 3000 px of height
        // fits every row of these short lists.
        lista.measure(0, 0);
        lista.layout(0, 0, 800, 3000);
        return lista.getChildAt(i);
    }

    /** Opens drawer row 4 of MainActivity and returns the lists' container. */
    private LinearLayout abreListas(MainActivity main) {
        // Row 4 of the drawer opens the saved lists; the idle commits the fragment change.
        linha((RecyclerView) main.findViewById(R.id.drawerList), 4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (LinearLayout) main.findViewById(R.id.container);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends Activity> T proxima(Activity de, Class<T> tipo) {
        // Throws if nothing was started, and the assert fails if the screen is the wrong one.
        Intent i = shadowOf(de).getNextStartedActivity();
        assertEquals(tipo.getName(), i.getComponent().getClassName());
        // Reusing the Intent keeps its extras, such as "title" and "id".
        return Robolectric.buildActivity(tipo, i).setup().get();
    }

    private static String registra(String tel) {
        // Registered without a position, since these users only receive messages.
        return Backend.post("registrar.php", "nome", "Pessoa " + tel, "login", tel, "senha", "segredo1",
                "sexo", "Feminino", "Email", tel + "@mail.example");
    }

    private BroadCastActivity broadcast(String... para) {
        // A mutable copy, since the screens may change the list.
        Parametros.enviarPara = new ArrayList<>(Arrays.asList(para));
        return Robolectric.buildActivity(BroadCastActivity.class).setup().get();
    }

    /** Messages the replacement hands to tel (each once). */
    private static JSONArray recebidas(String tel) throws Exception {
        // Only unread messages come back, so each test uses its own recipients.
        return new JSONArray(Backend.post("getMessagesWeb.php", "telefone", tel));
    }

    // ---- B1 ----

    @Test
    public void b1ListasSalvasAparecemAbremEApagam() throws Exception {
        // Recipients are stored as one bracketed string, e.g. "[111, 222]".
        DH.addTransmissao("[111, 222]", "Família");
        DH.addTransmissao("[333, 444]", "Trabalho");
        MainActivity main = main();
        LinearLayout listas = abreListas(main);
        assertEquals(2, listas.getChildCount());
        View familia = listas.getChildAt(0);
        assertEquals("Família", ((TextView) familia.findViewById(R.id.title)).getText().toString());
        // The row shows the save time as dd/MM/yyyy HH:mm.
        assertTrue(((TextView) familia.findViewById(R.id.releaseYear)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        familia.performClick();
        Intent aberta = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadCastActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals("Família", aberta.getStringExtra("title"));
        // Opening a list parses "[111, 222]" back into the recipients "111" and "222".
        assertEquals(Arrays.asList("111", "222"), Parametros.enviarPara);

        listas.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listas.getChildCount());
        // The row and the stored list go together.
        assertEquals(1, DH.getTransmissoes().size());
        assertEquals("Família", DH.getTransmissoes().get(0).getNome());
    }

    @Test
    public void b1NenhumaListaMostraSemListas() {
        // The status label lives outside the lists container, so it is looked up from the root
        // view.
        TextView status = (TextView) abreListas(main()).getRootView().findViewById(R.id.status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Sem Listas", status.getText().toString());
    }

    // ---- B2 ----

    private void amigos() {
        DH.addAmigo("Ana", "21950000001", "");
        DH.addAmigo("Bia", "21950000002", "");
        DH.addAmigo("Caio", "21950000003", "");
    }

    /** Three friends, then the lists' FAB opens the picker. */
    private EncaminharActivity comAmigos() {
        amigos();
        MainActivity main = main();
        // The floating button on the lists screen opens the picker.
        abreListas(main).getRootView().findViewById(R.id.fab).performClick();
        EncaminharActivity tela = proxima(main, EncaminharActivity.class);
        shadowOf(main).clearNextStartedActivities();
        return tela;
    }

    @Test
    public void b2EscolheContatosEProssegueParaOEnvio() {
        EncaminharActivity tela = comAmigos();
        RecyclerView lista = (RecyclerView) tela.findViewById(R.id.lista);
        assertEquals(3, lista.getAdapter().getItemCount());
        CheckBox todos = (CheckBox) tela.findViewById(R.id.selectAll);
        // A second click on the same box clears everything again.
        todos.performClick();
        assertTrue(((CheckBox) linha(lista, 2).findViewById(R.id.selected)).isChecked());
        // The title counts selected contacts.
        assertEquals("Encaminhar (3)", tela.getSupportActionBar().getTitle());
        todos.performClick();
        assertFalse(((CheckBox) linha(lista, 2).findViewById(R.id.selected)).isChecked());
        assertEquals("Encaminhar (0)", tela.getSupportActionBar().getTitle());

        linha(lista, 0).performClick();
        // Tapping a row and tapping its checkbox both select it.
        linha(lista, 2).findViewById(R.id.selected).performClick();
        assertEquals("Encaminhar (2)", tela.getSupportActionBar().getTitle());
        tela.findViewById(R.id.prosseguir).performClick();
        BroadCastActivity envio = proxima(tela, BroadCastActivity.class);
        // The chosen phones go on in list order: Ana and Caio.
        assertEquals(Arrays.asList("21950000001", "21950000003"), Parametros.enviarPara);
        assertEquals("Encaminhar (2)", ((TextView) envio.findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void b2MenosDeDoisContatosAvisa() {
        EncaminharActivity tela = comAmigos();
        // A single selection is too few.
        linha((RecyclerView) tela.findViewById(R.id.lista), 1).performClick();
        tela.findViewById(R.id.prosseguir).performClick();
        assertEquals("Selecione pelo menos dois contatos para enviar!", ShadowToast.getTextOfLatestToast());
        // The picker stays and starts nothing.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void b2EditarListaSalvaMarcaOsIntegrantesESalvaNomeEIntegrantes() {
        amigos();
        DH.addTransmissao("[21950000001, 21950000002]", "Amigas");
        Transmissao salva = DH.getTransmissoes().get(0);
        // The saved recipients are loaded first, as the lists screen does when a list is opened.
        Parametros.enviarPara = salva.getDestinatarios();
        Intent i = new Intent(app, BroadCastActivity.class).putExtra("title", salva.getNome()).putExtra("id", salva.getId());
        BroadCastActivity lista = Robolectric.buildActivity(BroadCastActivity.class, i).setup().get();
        // Editing reopens the picker for this list.
        shadowOf(lista).clickMenuItem(R.id.edit);

        EncaminharActivity edicao = proxima(lista, EncaminharActivity.class);
        assertEquals("Amigas (2)", edicao.getSupportActionBar().getTitle());
        EditText nome = (EditText) edicao.findViewById(R.id.nome);
        assertEquals("Amigas", nome.getText().toString());
        RecyclerView contatos = (RecyclerView) edicao.findViewById(R.id.lista);
        assertTrue(((CheckBox) linha(contatos, 1).findViewById(R.id.selected)).isChecked());
        // Only the saved members start checked; Caio does not.
        assertFalse(((CheckBox) linha(contatos, 2).findViewById(R.id.selected)).isChecked());

        // Adding Caio makes three members.
        linha(contatos, 2).performClick();
        nome.setText("Turma");
        edicao.findViewById(R.id.prosseguir).performClick();
        // The list is read back from storage, not from the screen.
        Transmissao nova = DH.getTransmissoes().get(0);
        assertEquals("Turma", nova.getNome());
        assertEquals(Arrays.asList("21950000001", "21950000002", "21950000003"), nova.getDestinatarios());
        assertEquals("Turma (3)", ((TextView) proxima(edicao, BroadCastActivity.class).findViewById(R.id.titulo)).getText().toString());
    }

    // ---- B3 ----

    @Test
    public void b3TextoChegaACadaDestinatarioEFicaGuardadoPorDestinatario() throws Exception {
        registra("21950000011");
        registra("21950000012");
        BroadCastActivity tela = broadcast("21950000011", "21950000012");
        ((EditText) tela.findViewById(R.id.txtMsg)).setText("Olá a todos");
        tela.findViewById(R.id.enviar).performClick();

        // Waiting on the second recipient's unread count means both messages have reached the
        // server.
        espera(() -> Backend.servidor.naoLidas(EU, "21950000012") == 1);
        for (String tel : Arrays.asList("21950000011", "21950000012")) {
            JSONObject m = recebidas(tel).getJSONObject(0);
            assertEquals(EU, m.getString("Remetente"));
            // The content arrives URL-encoded, so it is decoded before comparing.
            assertEquals("Olá a todos", URLDecoder.decode(m.getString("Cont"), "UTF-8"));
            // A local copy of the text is kept under each recipient's phone.
            assertEquals("Olá a todos", DH.getMensagens(tel).get(1).getCont());
        }
    }

    @Test
    public void b3TextoVazioAvisa() {
        BroadCastActivity tela = broadcast("21950000011", "21950000012");
        // The text box is still empty, so the toast comes before any server call.
        tela.findViewById(R.id.enviar).performClick();
        assertEquals("Digite uma mensagem!", ShadowToast.getTextOfLatestToast());
    }

    private static File arquivo(String nome, String conteudo) throws Exception {
        // Stands in for a picked file; its content is checked again after the upload.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome);
        FileOutputStream out = new FileOutputStream(f);
        out.write(conteudo.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Opens the upload popup and taps one of its buttons. */
    private void midia(BroadCastActivity tela, int botao) {
        shadowOf(tela).clickMenuItem(R.id.upload);
        // The popup's buttons choose image, document or voice.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(botao).performClick();
    }

    @Test
    public void b3ImagemEDocumentoChegamComoArquivoEnviado() throws Exception {
        registra("21950000021");
        registra("21950000022");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BroadCastActivity tela = broadcast("21950000021", "21950000022");

        midia(tela, R.id.image);
        Intent galeria = shadowOf(tela).getNextStartedActivity();
        // The gallery's reply is a file Uri in the data of the result.
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(arquivo("foto.png", "imagem"))));
        midia(tela, R.id.PDF);
        Intent picker = shadowOf(tela).getNextStartedActivity();
        assertEquals(DocumentPicker.class.getName(), picker.getComponent().getClassName());
        // The document picker's reply is a path in the "result" extra.
        shadowOf(tela).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", arquivo("nota.pdf", "documento").getPath()));

        // Two unread per recipient: the image and then the document.
        espera(() -> Backend.servidor.naoLidas(EU, "21950000022") == 2);
        for (String tel : Arrays.asList("21950000021", "21950000022")) {
            JSONArray m = recebidas(tel);
            assertEquals("I", m.getJSONObject(0).getString("Tipo"));
            assertEquals("D", m.getJSONObject(1).getString("Tipo"));
            // Cont is the uploaded file's address; downloading it must give back the original
            // bytes.
            assertEquals("imagem", baixa(m.getJSONObject(0).getString("Cont")));
            assertEquals("documento", baixa(m.getJSONObject(1).getString("Cont")));
            // The local copy keeps that address as well.
            assertEquals(m.getJSONObject(1).getString("Cont"), DH.getMensagens(tel).get(2).getCont());
        }
    }

    private static String baixa(String url) throws Exception {
        // Reads the whole body; readAllBytes needs Java 9 or later.
        java.io.InputStream in = new URL(url).openStream();
        String s = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return s;
    }

    @Test
    public void b3AudioEnviadoOuDescartadoNaoVaiDeNovo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BroadCastActivity tela = broadcast("21950000051", "21950000052");
        // Reuses the audio scenario from GruposTest, passing in the step that opens the recorder
        // here.
        GruposTest.audioEnviadoOuDescartadoNaoVaiDeNovo(() -> midia(tela, R.id.voz));
    }

    @Test
    public void b3SalvarDaNomeAListaQueApareceNasListas() {
        BroadCastActivity tela = broadcast("21950000031", "21950000032");
        shadowOf(tela).clickMenuItem(R.id.save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.salvar).performClick();
        // An empty name is rejected and the dialog stays open.
        assertEquals("Informe um nome para lista", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.nome)).setText("Vizinhos");
        dialog.findViewById(R.id.salvar).performClick();
        assertEquals("Lista salva", ShadowToast.getTextOfLatestToast());
        // The saved list appears first on a newly opened lists screen.
        View linha = abreListas(main()).getChildAt(0);
        assertEquals("Vizinhos", ((TextView) linha.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void b3FalhaDoServidorAvisa() throws Exception {
        String antes = URLs.SERVER;
        // Nothing listens on port 1, so sending fails to connect.
        URLs.SERVER = "http://127.0.0.1:1/~app/V2/";
        try {
            BroadCastActivity tela = broadcast("21950000041", "21950000042");
            ((EditText) tela.findViewById(R.id.txtMsg)).setText("oi");
            tela.findViewById(R.id.enviar).performClick();
            // The failure is reported as a toast once the background send ends.
            espera(() -> "Falha ao enviar a transmissão!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // URLs.SERVER is static, so it is put back even when the test fails.
            URLs.SERVER = antes;
        }
    }
}
