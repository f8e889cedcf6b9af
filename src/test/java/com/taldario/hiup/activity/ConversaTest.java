/*
 * Exercises the one-to-one chat screen Conversa under Robolectric, with both phones registered on
 * the backend replacement and the own user and the friend stored in the local DatabaseHandler
 * before each case. Cases open the screen through abrir or buildActivity, drive it by clicks, menu
 * items and faked activity results, then compare three views of the outcome: the rows the list
 * shows (linhas), what the local database holds, and what the other side receives from the server
 * (recebidas). Media cases chain midia, which opens the upload popup and captures the started
 * intent, with a faked gallery, camera or picker answer, and enviada, which checks the local copy
 * and the uploaded file byte for byte. The helpers idle the main looper before reading views or
 * toasts, and server-side effects are awaited through espera.
 */
package com.taldario.hiup.activity;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Async.getMessagesOfWeb;
import com.taldario.hiup.Backend;
import com.taldario.hiup.GCM.GcmBroadcastReceiver;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.AdapterConversas;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.*;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import nl.changer.audiowife.AudioWife;

/** Chat jobs C1-C10: Ana (eu) chats with her friend Bia (amigo) on the Conversa screen, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w400dp-h1600dp")
public class ConversaTest {
    /**
     * Static and bumped in every setUp, so each case in the same JVM gets phone numbers no earlier
     * case registered; the first case gets own "48991000001" and friend "48981000001".
     */
    static int seq;
    Application app;
    DatabaseHandler DH;
    String eu, amigo;

    @Before
    public void setUp() {
        // Each case first brings up the backend replacement that every Backend.post, recebidas and
        // baixa below talks to.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
        // Both numbers share the same seq suffix, so a case can derive the friend's number from
        // its own and the pair stays unique per case.
        eu = "4899" + (1000000 + ++seq);
        amigo = "4898" + (1000000 + seq);
        // Registers both phones on the server so messages and uploads between them are accepted;
        // the name is chosen by comparing t with eu, which holds the same String object as the
        // array entry.
        for (String t : new String[]{eu, amigo})
            Backend.post("registrar.php", "nome", t == eu ? "Ana Souza" : "Bia Lima", "login", t, "senha", "segredo1",
                    "sexo", "Feminino", "Email", t + "@x.com");
        // Only the own user goes in as the device's user; the friend is stored as a friend with
        // photo URL, place, job and motto, which c10 later reads back on the details screen.
        DH.addUser("Ana Souza", eu, 'N', "ana@x.com", "", "", "", "", "", "hicard.png");
        DH.addAmigo("Bia Lima", amigo, URLs.SERVER1 + "uploads/bia.jpg", "bia@x.com", "Loja Azul", "Vendedora", "Sempre alegre");
        // The device's part: permissions granted, storage mounted, every sound (raw/pop, recordings) playable.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
        // so the pop sound and recorded audio can be prepared and reported as playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // ActivityAtual is static, so whatever an earlier case left there is cleared before the
        // screen reads it.
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;
    }

    /**
     * The Nome extra differs from the stored friend name; c1 expects the title to show the stored
     * name, not the extra.
     */
    Conversa abrir() {
        return Robolectric.buildActivity(Conversa.class, new Intent(app, Conversa.class).putExtra("Conversa", amigo)
                .putExtra("Nome", "Bia Maria Lima").putExtra("Foto", "")).setup().get();
    }

    /** The rows shown: a divider's date, "<" + a friend's bubble, ">" + an own one ("midia" when not text). */
    static List<String> linhas(Activity c) {
        // Advancing the paused main looper by 100 ms lets posted list updates run before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        ListView l = c.findViewById(R.id.lista);
        List<String> r = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are not returned; the tall
        // 1600dp qualifier keeps the short histories on screen.
        for (int k = 0; k < l.getChildCount(); k++) {
            View v = l.getChildAt(k), m = v.findViewById(R.id.mensagem);
            TextView data = v.findViewById(R.id.data);
            // The conditional binds looser than +, so a divider contributes only its date, while a
            // bubble gets "<" or ">" followed by its text or "midia".
            r.add(data != null ? data.getText().toString() : (v.findViewById(R.id.usuario) != null ? "<" : ">")
                    + (m instanceof TextView ? ((TextView) m).getText() : "midia"));
        }
        return r;
    }

    /** What Bia's app gets from getMessagesWeb.php, as "Tipo:Cont" (decoded). */
    List<String> recebidas() throws Exception {
        // Each call pulls what is waiting for the friend; c2 expects a second call to return
        // nothing, so a message is handed out only once.
        JSONArray a = new JSONArray(Backend.post("getMessagesWeb.php", "telefone", amigo));
        List<String> r = new ArrayList<>();
        for (int k = 0; k < a.length(); k++)
            r.add(a.getJSONObject(k).getString("Tipo") + ":" + URLDecoder.decode(a.getJSONObject(k).getString("Cont"), "UTF-8"));
        return r;
    }

    static void envia(Conversa c, String texto) {
        ((TextView) c.findViewById(R.id.txtMsg)).setText(texto);
        c.findViewById(R.id.enviar).performClick();
    }

    static String toast() {
        // Idles first so a toast posted by the click is already shown when the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void c1AbreComHistoricoDivisoresELidas() throws Exception {
        // Puts one message from the friend on the server, so the final wait checks that opening
        // the chat clears the server's unread count for this pair.
        Backend.post("enviaMensagem.php", "Mensagem", "Oi", "Remetente", amigo, "Destinatario", eu, "Data", "2024-03-10 09:15:00");
        // Three messages on one date and one on another: the expected rows show one date divider
        // ahead of each date's group, in that order.
        DH.addMensagem(eu, amigo, "2024-03-10 09:15:00", "Oi", "Bia Lima", "T");
        DH.addMensagem(eu, amigo, "2024-03-10 09:15:00", "Tudo bem?", "Bia Lima", "T");
        DH.addMensagem(amigo, eu, "2024-03-10 09:20:00", "Sim!", "Ana Souza", "T");
        DH.addMensagem(amigo, eu, "2024-05-02 18:00:00", "Até logo", "Ana Souza", "T");
        Conversa c = abrir();
        assertEquals("Bia Lima", ((TextView) c.findViewById(R.id.titulo)).getText().toString());
        assertEquals(Arrays.asList("10 de Março de 2024", "<Oi", "<Tudo bem?", ">Sim!", "02 de Maio de 2024", ">Até logo"), linhas(c));
        // Opening the chat must leave no unseen messages for this friend in the local database.
        assertEquals(0, DH.getMsgNaoVista(amigo).size());
        espera(() -> Backend.servidor.naoLidas(amigo, eu) == 0);
    }

    @Test
    public void c1SemUsuarioAbreLogin() {
        // With every table empty there is no device user.
        DH.resetTables();
        // Only create() runs: the expectation is that onCreate itself starts Login and finishes
        // the chat.
        Conversa c = Robolectric.buildActivity(Conversa.class, new Intent(app, Conversa.class).putExtra("Conversa", amigo)).create().get();
        assertEquals(Login.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.isFinishing());
    }

    @Test
    public void c2EnviaTextoUmaVezComAcentos() throws Exception {
        Conversa c = abrir();
        // Whitespace-only input counts as empty and only toasts.
        envia(c, "   ");
        assertEquals("Digite uma mensagem!", toast());
        // Leading and trailing spaces are expected to be trimmed before the text is shown, stored
        // and sent.
        envia(c, " Olá, ação! ");
        assertEquals(Arrays.asList(">Olá, ação!"), linhas(c));
        // Sending plays the screen's sound player.
        assertTrue(c.musica.isPlaying());
        // Index 1 because the local list begins with the date divider entry, as the sizes in c5
        // also show.
        assertEquals("Olá, ação!", DH.getMensagens(amigo).get(1).getCont());
        List<String> r = new ArrayList<>();
        espera(() -> r.addAll(recebidas()));
        assertEquals(Arrays.asList("T:Olá, ação!"), r);
        // A second fetch for the friend is empty: the server delivers each message once.
        assertEquals(0, recebidas().size());
    }

    @Test
    public void c2SemConexaoGuardaOTexto() {
        Conversa c = abrir();
        // A null active network is how the screen is made to see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        envia(c, "Oi");
        assertEquals("Sem conexão com a internet!", toast());
        // On failure the typed text stays in the field and nothing is stored locally.
        assertEquals("Oi", ((TextView) c.findViewById(R.id.txtMsg)).getText().toString());
        assertEquals(0, DH.getMensagens(amigo).size());
    }

    @Test
    public void c3VistoPorUltimo() throws Exception {
        while (new Date().getSeconds() > 50) Thread.sleep(500); // "Online" means the same minute
        // Reports the friend as active now, which the screen shows as "Online".
        Backend.post("atualizaVersao.php", "telefone", amigo, "app", "1");
        TextView status = abrir().findViewById(R.id.status);
        espera(() -> status.getText().toString().equals("Online"));
        // Sets an older last-seen time on the server.
        Backend.servidor.ativo(amigo, "2024-05-02 18:07:00");
        // Advances the main looper a full minute so the screen's periodic status refresh runs and
        // reads the new time.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        // "2024-05-02 18:07:00" is expected to show as "02/05/2024 18:07".
        espera(() -> status.getText().toString().equals("Visto por último: 02/05/2024 18:07"));
        // Midnight of the current day is expected to switch to the "hoje" wording with only the
        // time.
        Backend.servidor.ativo(amigo, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00");
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        espera(() -> status.getText().toString().equals("Visto por último hoje as: 00:00"));
    }

    void push(String texto) {
        // Stores the message on the server first, so the fetch the push triggers finds it there.
        Backend.post("enviaMensagem.php", "Mensagem", texto, "Remetente", amigo, "Destinatario", eu, "Data", util.NOW());
        // Delivers the push as the GCM receiver would get it, with sender, name and text.
        app.sendBroadcast(new Intent(GcmBroadcastReceiver.ACTION_RECEIVE).putExtra("Remetente", amigo)
                .putExtra("Nome", "Bia Lima").putExtra("message", texto));
    }

    @Test
    public void c4PushNaConversaAbertaOuPorNotificacao() throws Exception {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification id is the friend number's first six digits: "48981000001" gives 489810.
        int id = Integer.parseInt(amigo.substring(0, 6));
        ActivityController<Conversa> tela = Robolectric.buildActivity(Conversa.class,
                new Intent(app, Conversa.class).putExtra("Conversa", amigo).putExtra("Nome", "Bia Lima")).setup();
        // While the chat is in front, the push is expected to land in the list with the friend
        // shown Online and no notification posted.
        push("Chegou!");
        espera(() -> linhas(tela.get()).contains("<Chegou!"));
        assertEquals("Online", ((TextView) tela.get().findViewById(R.id.status)).getText().toString());
        assertNull(nm.getNotification(id));

        // Pausing and stopping takes the chat out of the front, so the next push must go to a
        // notification instead.
        tela.pause().stop();
        push("De novo");
        espera(() -> nm.getNotification(id) != null);
        List<String> comandos = new ArrayList<>();
        // Collects the "comando" extra of every broadcast sent so far; a refresh for the chat list
        // must be among them.
        for (Intent i : shadowOf(app).getBroadcastIntents()) comandos.add(i.getStringExtra("comando"));
        assertTrue(comandos.contains("conversas_refresh"));
        // Reopens the chat from the intent saved in the notification's PendingIntent, as a tap on
        // it would.
        Conversa c = Robolectric.buildActivity(Conversa.class, shadowOf(nm.getNotification(id).contentIntent).getSavedIntent()).setup().get();
        // Opening the chat from the notification is expected to cancel it.
        assertNull(nm.getNotification(id));
        // Rows 1 and 2 follow the date divider at row 0.
        assertEquals(Arrays.asList("<Chegou!", "<De novo"), linhas(c).subList(1, 3));
        c.onBackPressed();
        // Back on a chat opened from a notification is expected to lead to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void c5ApagaSelecionadas() throws Exception {
        DH.addMensagem(eu, amigo, "2024-03-10 09:15:00", "Oi", "Bia Lima", "T");
        DH.addMensagem(amigo, eu, "2024-03-10 09:20:00", "Tudo bem?", "Ana Souza", "T");
        DH.addMensagem(eu, amigo, "2024-03-10 09:25:00", "Sim", "Bia Lima", "T");
        DH.addMensagem("31900000999", eu, "2024-03-10 09:20:00", "Tudo bem?", "Ana Souza", "T"); // the same broadcast to another
        Conversa c = abrir();
        ListView l = c.findViewById(R.id.lista);
        l.setItemChecked(1, true); // long press, then a tap
        l.setItemChecked(2, true);
        ((ActionMode) ReflectionHelpers.getField(l, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.Apagar, 0);
        // Rows 1 and 2 were the friend's "Oi" and the own "Tudo bem?"; the divider and "Sim"
        // remain.
        assertEquals(Arrays.asList("10 de Março de 2024", "<Sim"), linhas(c));
        // Two entries are the divider and the remaining message.
        assertEquals(2, DH.getMensagens(amigo).size());
        // The matching message in the other chat, with the same date and text, must survive, so
        // deletion is tied to this conversation.
        assertEquals(2, DH.getMensagens("31900000999").size());
    }

    IntentForResult midia(Conversa c, int botao) {
        // Opens the upload popup held in c.d and presses one of its buttons; the activity started
        // for result is returned for the case to answer.
        shadowOf(c).clickMenuItem(R.id.upload);
        c.d.getContentView().findViewById(botao).performClick();
        return shadowOf(c).getNextStartedActivityForResult();
    }

    static File arquivo(String caminho, String conteudo) throws Exception {
        File f = new File(caminho);
        // Creates missing folders such as /sdcard/DCIM before writing the content as UTF-8.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), conteudo.getBytes("UTF-8"));
        return f;
    }

    static byte[] baixa(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Any non-200 answer yields null, so espera can retry until the upload is served.
        return con.getResponseCode() == 200 ? con.getInputStream().readAllBytes() : null;
    }

    /** The last local row has this type and points at uploads/<name>; the copy and the server's file hold the bytes. */
    String enviada(File original, String tipo) throws Exception {
        // The newest local row is the message just sent.
        List<classMensagem> ms = DH.getMensagens(amigo);
        classMensagem m = ms.get(ms.size() - 1);
        assertEquals(tipo, m.getTipo());
        assertTrue(m.getCont().startsWith(URLs.SERVER1 + "uploads/"));
        byte[] dados = Files.readAllBytes(original.toPath());
        // The local copy under MIDIAS_PATH shares the uploaded file's name.
        assertArrayEquals(dados, Files.readAllBytes(new File(URLs.MIDIAS_PATH, new File(m.getCont()).getName()).toPath()));
        // The server file may not be there yet, so the download is retried before its bytes are
        // compared.
        espera(() -> baixa(m.getCont()) != null);
        assertArrayEquals(dados, baixa(m.getCont()));
        // Returns the same "Tipo:Cont" form that recebidas builds, so the list of sends can be
        // compared with what the friend receives.
        return tipo + ":" + m.getCont();
    }

    /** A gallery pick hands back the chosen file's Uri. */
    void escolhida(Conversa c, IntentForResult r, File f) {
        // The gallery's answer is a file Uri of the chosen file.
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** The camera writes to the output it was given. */
    File filmada(Conversa c, IntentForResult r, String conteudo) throws Exception {
        // The test writes the content where the camera intent's EXTRA_OUTPUT points.
        File f = arquivo(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), conteudo);
        // Null data, as a camera that was given an output returns.
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, null);
        return f;
    }

    @Test
    public void c6CadaMidiaDoPopup() throws Exception {
        // Registers Scanner under the MediaStore authority so the screen's call for the camera
        // file gets a Uri back.
        Robolectric.setupContentProvider(Scanner.class, MediaStore.AUTHORITY);
        Conversa c = abrir();
        List<String> enviadas = new ArrayList<>();
        // seq in the name keeps each case's file distinct.
        File foto = arquivo("/sdcard/DCIM/foto" + seq + ".jpg", "foto da galeria");
        escolhida(c, midia(c, R.id.image), foto);
        enviadas.add(enviada(foto, "I"));
        enviadas.add(enviada(filmada(c, midia(c, R.id.videoCamera), "video filmado"), "V"));

        File doc = arquivo("/sdcard/Download/contrato" + seq + ".pdf", "%PDF contrato");
        IntentForResult r = midia(c, R.id.PDF);
        DocumentPicker picker = Robolectric.buildActivity(DocumentPicker.class, r.intent).setup().get();
        // Two passes: the first opens the Download folder, the second picks the file; the list is
        // looked up again each pass because the listing changes.
        for (String nome : new String[]{"Download/", doc.getName()}) {
            ListView l = picker.findViewById(R.id.lista);
            for (int k = 0; k < l.getCount(); k++) if (l.getItemAtPosition(k).equals(nome)) l.performItemClick(null, k, k);
        }
        // Hands the picker's result code and intent back to the chat as its activity result.
        shadowOf(c).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        enviadas.add(enviada(doc, "D"));

        midia(c, R.id.voz);
        AlertDialog gravar = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first microphone press starts recording; the second, below, stops it.
        gravar.findViewById(R.id.microfone).performClick();
        File audio = arquivo(c.midias.outputFile, "audio gravado"); // what the microphone wrote
        gravar.findViewById(R.id.microfone).performClick();
        // The positive button sends the recording.
        gravar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted send before the row is checked.
        shadowOf(Looper.getMainLooper()).idle();
        enviadas.add(enviada(audio, "A"));
        midia(c, R.id.voz); // the next dialog has no recording: the one sent is not sent again
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Grave um áudio para enviar!", toast());

        long s = System.currentTimeMillis() / 1000; // files of one kind are named by the second
        while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
        // Camera photo and gallery image are both type "I"; waiting for the next second keeps
        // their names apart.
        enviadas.add(enviada(filmada(c, midia(c, R.id.camera), "foto tirada"), "I"));
        File video = arquivo("/sdcard/DCIM/video" + seq + ".mp4", "video da galeria");
        escolhida(c, midia(c, R.id.video), video);
        enviadas.add(enviada(video, "V"));
        // The friend must receive the six media messages in the same order and with the same URLs
        // as they were sent.
        assertEquals(enviadas, recebidas());
    }

    /** The device's media scanner, to which the platform hands a camera's file:// output (targetSdk 23). */
    public static class Scanner extends ContentProvider {
        /**
         * The caminho argument becomes a file Uri returned under EXTRA_STREAM, standing in for the
         * scanner's answer.
         */
        public Bundle call(String metodo, String caminho, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(caminho)));
            return b;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void c6MuitoGrandeOuSemAudioNaoEnvia() throws Exception {
        Conversa c = abrir();
        File grande = arquivo("/sdcard/DCIM/grande.jpg", "");
        // Grows the file to 26 << 20 = 27,262,976 bytes (26 MiB) without writing data.
        new RandomAccessFile(grande, "rw").setLength(26L << 20);
        escolhida(c, midia(c, R.id.image), grande);
        assertEquals("Esta Imagem é muito grande para ser enviada!", toast());
        midia(c, R.id.voz);
        AlertDialog gravar = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        gravar.findViewById(R.id.microfone).performClick();
        File audio = arquivo(c.midias.outputFile, "audio descartado");
        // The negative button discards the recording; the file must be deleted.
        gravar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.exists());
        midia(c, R.id.voz);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Grave um áudio para enviar!", toast());
        // Neither the oversized image nor the discarded audio may leave a row.
        assertEquals(0, DH.getMensagens(amigo).size());
    }

    @Test
    public void c6ServidorForaAvisaFalha() throws Exception {
        Conversa c = abrir();
        // Port 1 on loopback refuses connections, so the upload fails at once.
        URLs.SERVER = "http://127.0.0.1:1/~app/V2/";
        escolhida(c, midia(c, R.id.video), arquivo("/sdcard/DCIM/v.mp4", "video"));
        espera(() -> "Falha ao enviar o arquivo!".equals(ShadowToast.getTextOfLatestToast()));
        // The row is still stored locally at index 1, after the divider, even though the upload
        // failed.
        assertEquals("V", DH.getMensagens(amigo).get(1).getTipo());
    }

    @Test
    public void c6PermissaoPedidaRetomaOuNegada() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Conversa c = abrir();
        midia(c, R.id.image);
        // Request code 100 is the one expected for the gallery's storage permission.
        assertEquals(100, shadowOf(c).getLastRequestedPermission().requestCode);
        // 0 is PackageManager.PERMISSION_GRANTED; granting is expected to resume the pick, started
        // with request code 101.
        c.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(101, shadowOf(c).getNextStartedActivityForResult().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; a refusal of request 600 is expected to toast.
        c.onRequestPermissionsResult(600, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("Permissão negada!", toast());
    }

    @Test
    public void c7AbreMidiaRecebida() throws Exception {
        DH.addConversa("Bia Lima", amigo, "", "2024-05-02 18:00:00"); // known chat
        // A millisecond timestamp keeps the file names unique across runs.
        String img = "img_b" + System.currentTimeMillis() + ".jpg";
        for (String nome : new String[]{img, "aud_" + img})
            new UploadFileToServer(arquivo("/sdcard/DCIM/" + nome, "de Bia").getPath(), app, amigo, eu, nome).execute().get();
        // The fetch stores the incoming messages locally.
        new getMessagesOfWeb(app).execute().get();
        File local = new File(URLs.MIDIAS_PATH + img);
        // "de Bia" is 6 bytes in UTF-8, so length 6 means the download has completed.
        espera(() -> local.length() == 6); // the fetch downloads it by itself
        local.delete(); // a tap downloads what is missing
        Conversa c = abrir();
        assertEquals(Arrays.asList("<midia", "<midia"), linhas(c).subList(1, 3));
        ListView l = c.findViewById(R.id.lista);
        // Row 0 is the date divider; a tap there starts nothing.
        l.performItemClick(l.getChildAt(0), 0, 0); // a divider does nothing
        // The first tap on a missing image only downloads it again.
        l.performItemClick(l.getChildAt(1), 1, 1);
        espera(() -> local.length() == 6);
        assertNull(shadowOf(c).getNextStartedActivity());
        l.performItemClick(l.getChildAt(1), 1, 1);
        Intent ver = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " image/* file://" + local, ver.getAction() + " " + ver.getType() + " " + ver.getData());

        View audio = l.getChildAt(2);
        // Pressing play on the audio row swaps the play button for pause.
        audio.findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void c7AudioSegueTocandoAoAtualizarELinhaReusadaSoltaOPlayer() {
        // Two audio messages from the friend, so row 1 can reuse row 0's view.
        List<classMensagem> msgs = Arrays.asList(new classMensagem("http://x/a1.3gp", eu, amigo, "2024-05-02 18:00:00", "Bia Lima", "A"),
                new classMensagem("http://x/a2.3gp", eu, amigo, "2024-05-02 18:01:00", "Bia Lima", "A"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterConversas adapter = new AdapterConversas(a, msgs, amigo);
        ListView l = new ListView(a);
        // The adapter is driven directly, without the chat screen.
        View v = adapter.getView(0, null, l);
        v.findViewById(R.id.play).performClick();
        // The player AudioWife holds is read by reflection to check its state afterwards.
        MediaPlayer tocando = ReflectionHelpers.getField(AudioWife.getInstance(), "player");
        // Rebinding the same message onto its own view must keep the audio playing and the pause
        // button visible.
        adapter.getView(0, v, l); // the list refreshed
        assertTrue(tocando.isPlaying());
        assertEquals(View.VISIBLE, v.findViewById(R.id.pause).getVisibility());
        adapter.getView(1, v, l); // scrolled: the row shows the other audio
        // Binding a different audio onto the reused view must release the player, leaving it in
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tocando).getState());
    }

    static Menu menu(Activity c) {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the Toolbar's menu after the looper runs any posted menu update.
        return ((android.support.v7.widget.Toolbar) c.findViewById(R.id.toolbar)).getMenu();
    }

    /** The background's resource id, or the height of the picture it shows. */
    static int fundo(Activity c) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) c.findViewById(R.id.background)).getDrawable();
        // A resource-backed drawable returns its id; otherwise the bitmap's height identifies the
        // cropped picture, 30 for the 20x30 images written below.
        return shadowOf(d).getCreatedFromResId() != -1 ? shadowOf(d).getCreatedFromResId() : d.getBitmap().getHeight();
    }

    @Test
    public void c8FundoDoAmigoFicaERestaura() throws Exception {
        Conversa c = abrir();
        // The restore option is absent while the default background is shown.
        assertNull(menu(c).findItem(R.id.restaurarFundo));
        shadowOf(c).clickMenuItem(R.id.mudarFundo);
        // Changing the background starts a crop for result with an "output" Uri.
        IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
        File recorte = new File(((Uri) r.intent.getParcelableExtra("output")).getPath()); // the crop app writes there
        // Writes a 20x30 PNG where the crop would write.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", recorte);
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        assertEquals(30, fundo(c));
        // Reopening the chat must show the stored custom background again.
        c = abrir();
        assertEquals(30, fundo(c));
        assertNotNull(menu(c).findItem(R.id.restaurarFundo));
        // Restoring returns to R.drawable.bkg, and a later opening keeps it.
        shadowOf(c).clickMenuItem(R.id.restaurarFundo);
        assertEquals(R.drawable.bkg, fundo(c));
        assertEquals(R.drawable.bkg, fundo(abrir()));
    }

    @Test
    public void c8FundoNaoReenviaAFotoTirada() throws Exception {
        Robolectric.setupContentProvider(Scanner.class, MediaStore.AUTHORITY);
        Conversa c = abrir();
        // A camera photo is sent first, so the crop's later result must not be taken as another
        // photo to send.
        filmada(c, midia(c, R.id.camera), "foto tirada");
        // The message count after the photo is the baseline the end compares with.
        int enviadas = DH.getMensagens(amigo).size();
        long s = System.currentTimeMillis() / 1000; // a message a second later would be stored too
        while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
        shadowOf(c).clickMenuItem(R.id.mudarFundo);
        IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
        // The crop result is written as in c8FundoDoAmigoFicaERestaura.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) r.intent.getParcelableExtra("output")).getPath()));
        shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        assertEquals(30, fundo(c));
        // The background changes and no message is added.
        assertEquals(enviadas, DH.getMensagens(amigo).size());
    }

    @Test
    public void c8SoParaAmigos() {
        // This number is never stored as a friend.
        amigo = "4897" + (1000000 + seq);
        Conversa c = Robolectric.buildActivity(Conversa.class, new Intent(app, Conversa.class).putExtra("Conversa", amigo)
                .putExtra("Nome", "Caio").putExtra("Foto", "")).setup().get();
        shadowOf(c).clickMenuItem(R.id.mudarFundo);
        assertEquals("Adicione esta pessoa como um amigo para alterar o fundo!", toast());
        // Besides the toast, no crop is started.
        assertNull(shadowOf(c).getNextStartedActivityForResult());
    }

    @Test
    public void c9EmojiAbreEFechaPainel() {
        Conversa c = abrir();
        // Reads the emoji panel and its PopupWindow by reflection.
        Object painel = ReflectionHelpers.getField(c, "emojiPopup");
        ReflectionHelpers.setField(painel, "isKeyboardOpen", true); // the device's part: the keyboard is up
        PopupWindow janela = ReflectionHelpers.getField(painel, "popupWindow");
        ImageView botao = c.findViewById(R.id.main_activity_emoji);
        // With the keyboard up, the first press shows the panel and turns the button into the
        // keyboard icon.
        botao.performClick();
        assertTrue(janela.isShowing());
        assertEquals(R.drawable.ic_keyboard_grey_500_36dp, shadowOf(botao.getDrawable()).getCreatedFromResId());
        // The second press hides it and restores the emoji icon.
        botao.performClick();
        assertFalse(janela.isShowing());
        assertEquals(R.drawable.emoji_people, shadowOf(botao.getDrawable()).getCreatedFromResId());
        // Reopens the panel so back has it to close.
        botao.performClick();
        c.onBackPressed(); // back closes the panel first, then the chat
        assertFalse(janela.isShowing() || c.isFinishing());
        c.onBackPressed();
        assertTrue(c.isFinishing());
    }

    @Test
    public void c10DetalhesMapaEFoto() throws Exception {
        // Gives the friend a stored position.
        Backend.post("atualizaPosicao.php", "Telefone", amigo, "latitude", "-27.59", "longitude", "-48.55");
        // "A" enables the friend's location on the server, so the details screen shows the map.
        Backend.post("atualizaPerfil.php", "Login", amigo, "Localizar", "A");
        Conversa c = abrir();
        c.findViewById(R.id.detalhes).performClick();
        Detalhes d = Robolectric.buildActivity(Detalhes.class, shadowOf(c).getNextStartedActivity()).setup().get();
        // Pairs of view id and expected text, read two at a time below.
        Object[] v = {R.id.title, "Bia Lima", R.id.telefone, util.getInternationalPhoneNumber(amigo), R.id.lema, "Sempre alegre",
                R.id.local, "Loja Azul", R.id.profissao, "Vendedora", R.id.email, "bia@x.com", R.id.NomeP, "Bia Lima"};
        View mapa = d.findViewById(R.id.container_mapa);
        espera(() -> mapa.getVisibility() == View.VISIBLE);
        for (int k = 0; k < v.length; k += 2)
            assertEquals(v[k + 1], ((TextView) d.findViewById((Integer) v[k])).getText().toString());
        // "N" turns the location off again.
        Backend.post("atualizaPerfil.php", "Login", amigo, "Localizar", "N");
        // Advances the looper 10 s so the details screen's periodic refresh picks up the change
        // and hides the map.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        espera(() -> mapa.getVisibility() == View.GONE);

        // Tapping the backdrop opens the friend's photo full screen with its URL.
        d.findViewById(R.id.backdrop).performClick();
        Intent foto = shadowOf(d).getNextStartedActivity();
        assertEquals(ViewPhotoFullScreen.class.getName(), foto.getComponent().getClassName());
        assertEquals(URLs.SERVER1 + "uploads/bia.jpg", foto.getStringExtra("foto"));
    }
}
