/*
 * Robolectric tests for the app's background tasks and helpers, run against the test Backend
 * server that is started before each test. Each test fills the local database through
 * DatabaseHandler or posts data straight to the server, then runs a task. It waits on the task's
 * future, or polls with espera, and then checks stored messages, broadcasts, toasts or files. Each
 * test uses its own phone numbers.
 */
package com.taldario.hiup.Async;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.taldario.hiup.Backend;
import com.taldario.hiup.R;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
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
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    private Application app;
    private DatabaseHandler DH;

    /**
     * Starts the test server and opens a database handler on the Robolectric application before
     * every test.
     */
    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
    }

    /**
     * Takes the arguments as key and value pairs: ("a", "1", "b", "2") gives a=1 and b=2. An odd
     * count throws at kv[i + 1].
     */
    private static List<NameValuePair> campos(String... kv) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < kv.length; i += 2) params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return params;
    }

    /**
     * Registers a user whose login is the phone number and returns the server's raw reply.
     */
    private static String registra(String tel) {
        return Backend.post("registrar.php", "nome", "Pessoa " + tel, "login", tel, "senha", "segredo1",
                "sexo", "Feminino", "Email", tel + "@mail.example");
    }

    @Test
    public void serviceHandlerEnviaUtf8EDevolveOCorpoOuNull() throws Exception {
        ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> msg = campos("Mensagem", "Olá, ação!", "Remetente", "21900000001",
                "Destinatario", "21900000002", "Data", "2024-05-01 10:00:00");
        // The server answers "1" once the message is stored.
        assertEquals("1", sh.makeServiceCall(URLs.SERVER + "enviaMensagem.php", 2, msg));
        String json = sh.makeServiceCall(URLs.SERVER + "getMessagesWeb.php", 2, campos("telefone", "21900000002"));
        // The accented text comes back unchanged, so the request and the reply both keep UTF-8.
        assertEquals("Olá, ação!", new JSONArray(json).getJSONObject(0).getString("Cont"));

        // Nothing listens on port 1, so the connection fails and the call returns null instead of
        // throwing.
        assertNull(sh.makeServiceCall("http://127.0.0.1:1/~app/V2/enviaMensagem.php", 2, msg));
    }

    @Test
    public void textoEnviadoChegaUmaVezAoDestinatario() throws Exception {
        DH.addUser("Bia", "21900000012", 'N', "", "", "", "", "", "");
        // The text is URL-encoded before it is handed to the task.
        new enviaMensagem(URLEncoder.encode("Olá Bia", "UTF-8"), "21900000012", "21900000011",
                "2024-05-01 10:00:00", app).execute().get(10, TimeUnit.SECONDS);

        new getMessagesOfWeb(app).execute().get(10, TimeUnit.SECONDS);
        // Fetching a second time must not store the same message again.
        new getMessagesOfWeb(app).execute().get(10, TimeUnit.SECONDS);

        List<classMensagem> mensagens = DH.getMensagens("21900000011");
        assertEquals(2, mensagens.size());
        assertEquals("Olá Bia", mensagens.get(1).getCont());
        assertTrue(DH.isConversaExists("21900000011"));
        List<String> comandos = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) comandos.add(i.getStringExtra("comando"));
        // Both refresh commands are broadcast after the new message is stored.
        assertTrue(comandos.containsAll(Arrays.asList("listview_refresh", "conversas_refresh")));
    }

    @Test
    public void midiaDeQuemJaTemConversaEBaixada() throws Exception {
        DH.addUser("Bia", "21900000052", 'N', "", "", "", "", "", "");
        // A local conversation with the sender already exists, which is the case where media is
        // downloaded.
        DH.addConversa("Ana", "21900000051", "", "2024-05-01 09:00:00");
        // The timestamp makes the file name unique.
        String nome = "img_a" + System.currentTimeMillis() + ".jpg";
        File foto = new File("/sdcard/DCIM/" + nome);
        foto.getParentFile().mkdirs();
        Files.write(foto.toPath(), "de Ana".getBytes("UTF-8"));
        new UploadFileToServer(foto.getPath(), app, "21900000051", "21900000052", nome).execute().get(10, TimeUnit.SECONDS);

        new getMessagesOfWeb(app).execute().get(10, TimeUnit.SECONDS);
        File local = new File(URLs.MIDIAS_PATH + nome);
        // Polls until the local copy has 6 bytes, the length of "de Ana" in UTF-8.
        espera(() -> local.length() == 6);
    }

    @Test
    public void downloadQueFalhaNaoDizConcluidoNemAbreOArquivo() throws Exception {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        // The file does not exist on the server, so the download fails.
        new DownloadFileFromURL(URLs.SERVER1 + "uploads/nao_existe.pdf", "nao_existe.pdf", URLs.MIDIAS_PATH, tela, "S")
                .execute().get(10, TimeUnit.SECONDS);
        // Runs the toast and any other work the task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast("Falha no Download!"));
        assertFalse(ShadowToast.showedToast("Download Concluído!"));
        // No activity was started to open the file.
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void mensagensPendentesDiretasEDeGrupoAoIniciar() throws Exception {
        registra("21900000041");
        registra("21900000042");
        // Creates a group with 21900000042 as its member and reads the new group's ID from the
        // reply.
        String id = new JSONObject(Backend.post("criaGrupo.php", "Nome", "Turma", "Integrantes", "[21900000042]",
                "Tipo", "Grupo Simples", "Admin", "21900000041")).getString("ID");
        Backend.post("enviaMensagemGrupo.php", "Mensagem", URLEncoder.encode("Olá turma", "UTF-8"),
                "Remetente", "21900000041", "ID", id, "Data", "2024-05-01 10:00:00");
        Backend.post("enviaMensagem.php", "Mensagem", "oi", "Remetente", "21900000041",
                "Destinatario", "21900000042", "Data", "2024-05-01 10:01:00");
        DH.addUser("Bia", "21900000042", 'N', "", "", "", "", "", "");

        new getMensagensOnStart(app).execute();
        // Waits for the two broadcasts the start-up fetch sends, one for direct messages and one
        // for group messages.
        espera(() -> shadowOf(app).getBroadcastIntents().size() == 2);

        List<classMensagem> naoLidas = DH.getMsgNaoVistaGrupo(id);
        assertEquals(1, naoLidas.size());
        assertEquals("Olá turma", naoLidas.get(0).getCont());
        assertEquals("oi", DH.getMensagens("21900000041").get(1).getCont());
    }

    @Test
    public void registrarDuasVezesOMesmoTelefoneResponde3() throws Exception {
        assertEquals(1, new JSONObject(registra("21900000021")).getInt("success"));
        // A second registration with the same phone gets success code 3 instead of 1.
        assertEquals(3, new JSONObject(registra("21900000021")).getInt("success"));
    }

    @Test
    public void alterarSenhaComSenhaAtualErradaAvisa() throws Exception {
        registra("21900000031");
        DH.addUser("Ana", "21900000031", 'N', "", "", "", "", "", "");
        ActivityController<AppCompatActivity> tela = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, because the window is created during setup.
        tela.get().setTheme(R.style.MyMaterialTheme);
        tela.setup();

        new util().AlterarSenha(tela.get());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.senhaAtual)).setText("errada1");
        ((EditText) dialog.findViewById(R.id.novaSenha)).setText("novaSenha1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The password check runs off the main thread, so the test waits until a toast appears.
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Senha atual incorreta!", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the wrong password, so the user can try again.
        assertTrue(dialog.isShowing());
    }
}
