/*
 * Exercises the group flows under Robolectric: the groups list in MainActivity's drawer, creation
 * through NovoGrupo, SelecionarEndereco and IntegrantesGrupo, the Grupo chat, and the details,
 * edit and add-member screens. The helpers build real groups on the backend replacement (grupo),
 * copy them into the local database as the list does (guarda), fake gallery answers with a content
 * Uri whose cursor yields a file path (galeria), and bind adapters onto recycled views (reusada).
 * Background work runs on AsyncTask's serial executor, so fila drains it and segura blocks it,
 * letting cases check screens both after and during a server round trip. setUp clears the static
 * Parametros and ParametrosGrupo fields, which are shared across cases.
 */
package com.taldario.hiup.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Backend;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.AdapterGrupo;
import com.taldario.hiup.adapter.CustomListAdapter;
import com.taldario.hiup.adapter.GruposAdapter;
import com.taldario.hiup.fragment.InicialFragment;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.ParametrosGrupo;
import com.taldario.hiup.util.URLs;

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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Group jobs G1-G5 against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GruposTest {

    /**
     * One Robolectric application and database handler per case, created with the instance before
     * setUp runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler DH = new DatabaseHandler(app);
    /**
     * An 8x8 PNG made in setUp, used as the group photo and gallery pick in most cases.
     */
    private File foto;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Parametros.Fragment and the ParametrosGrupo coordinates are static, so values left by an
        // earlier case are cleared.
        Parametros.Fragment = "";
        ParametrosGrupo.Latitude = ParametrosGrupo.Longitude = null;
        foto = png("foto.png", 8);
        // Storage lets the gallery path be read; fine location serves the map in g5.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private File png(String nome, int lado) throws Exception {
        // The file lives in the app's cache folder and is overwritten when the same name is
        // reused.
        File f = new File(app.getCacheDir(), nome);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A lado by lado transparent bitmap saved at full PNG quality; its bytes are what the
            // upload comparisons read back.
            Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Names by the phone's last digit. */
    private static String nome(String tel) {
        // The last digit indexes the table: "77012" ends in '2', so '2' - '0' = 2 picks the third
        // entry; a 0 gives "", and a digit above 3 throws ArrayIndexOutOfBoundsException.
        return new String[]{"", "Ana Lima", "Bia Reis", "Caio Dias"}[tel.charAt(tel.length() - 1) - '0'];
    }

    private static void registra(String... tels) {
        // Every phone gets the same password and sex, and an email built from its number.
        for (String t : tels)
            Backend.post("registrar.php", "nome", nome(t), "login", t, "senha", "segredo1", "sexo", "Feminino", "Email", t + "@x.com");
    }

    /** The device's own user, privacy "S". */
    private void eu(String tel) {
        // The other profile fields stay empty.
        DH.addUser(nome(tel), tel, 'S', "", "", "", "", "", "", "h.png");
    }

    private void amigos(String... tels) {
        // Friends are stored with name and number only.
        for (String t : tels) DH.addAmigo(nome(t), t, "");
    }

    /** A group of registered users made on the replacement with the photo, placed at (lat, lat) unless lat is "". */
    private String grupo(String nome, String lat, String admin, String... membros) throws Exception {
        // Admin and members are registered first, since the server builds the group from
        // registered phones.
        registra(admin);
        registra(membros);
        List<NameValuePair> c = new ArrayList<NameValuePair>();
        // Integrantes is the members array's toString form, e.g. {"77012"} gives "[77012]" and no
        // members gives "[]"; Latitude and Longitude both take lat.
        String[] kv = {"Nome", nome, "Integrantes", Arrays.toString(membros), "Tipo", "Grupo Simples", "Admin", admin,
                "Latitude", lat, "Longitude", lat};
        for (int i = 0; i < kv.length; i += 2) c.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        // Posts the fields and the photo as a multipart request named g.png and returns the new
        // group's ID from the JSON answer.
        return new JSONObject(UploadFileToServer.postMultipart(URLs.SERVER + "criaGrupo.php", c, foto, "g.png")).getString("ID");
    }

    /** Stores the group and its members on the device, as the group list does. */
    private void guarda(String id) throws Exception {
        // The server's group info is an array whose first object is the group.
        JSONObject g = new JSONArray(Backend.post("getInfoGrupo.php", "ID", id)).getJSONObject(0);
        JSONArray m = g.getJSONArray("Integrantes");
        // Each member is stored with name and phone under the group ID before the group itself.
        for (int i = 0; i < m.length(); i++)
            DH.addIntegrantes(m.getJSONObject(i).getString("Nome"), "", id, m.getJSONObject(i).getString("Telefone"));
        // The group row keeps the server's name, image URL and admin.
        DH.addGrupos(g.getString("Nome"), g.getString("image"), id, g.getString("Admin"));
    }

    /** Runs the main looper, waits for the AsyncTasks queued so far (one serial executor), runs it again. */
    private static void fila() throws Exception {
        // First runs whatever the main thread has posted, which may queue tasks.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty task queued on AsyncTask's serial executor runs only after every task queued
        // before it; get waits for it up to 20 s.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        // Runs the onPostExecute callbacks and other work those tasks posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the AsyncTasks queued from now on (after those queued so far) until the latch returned is counted down. */
    static CountDownLatch segura() throws Exception {
        CountDownLatch comecou = new CountDownLatch(1), libera = new CountDownLatch(1);
        // A blocker placed on the serial executor: every task queued after it waits until the
        // latch is counted down or 10 s pass.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            comecou.countDown();
            try {
                libera.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        // Returning only once the blocker runs means every task queued before it has already
        // finished.
        comecou.await(10, TimeUnit.SECONDS);
        return libera;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** "Sim" on the dialog shown last. */
    private static void sim() {
        // button1 is the dialog's positive button; the looper is then idled so its handler's
        // posted work runs.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toca(ListView l, int pos) {
        // A fresh view is built for the position, so the click works even if the list has no
        // children laid out.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
    }

    private static byte[] baixa(String url) throws Exception {
        // Reads the whole response; an HTTP error surfaces as an exception.
        return new URL(url).openStream().readAllBytes();
    }

    private static Intent proxima(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The gallery's answer: a content uri whose row gives f's path in the MediaStore DATA column. */
    private static Intent galeria(Activity a, final File f) {
        // The Uri is only a key: the cursor set for it answers every column with f's path, and
        // moveToFirst always succeeds.
        Uri uri = Uri.parse("content://galeria/imagens/7");
        shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndexOrThrow(String coluna) {
                return 0;
            }

            public String getString(int i) {
                return f.getPath();
            }

            // close does nothing, since the same cursor object is returned on every query.
            public void close() {
            }
        });
        return new Intent().setData(uri);
    }

    /** Drawer row 1; the view of the fragment it shows. */
    private static View grupos(MainActivity main) throws Exception {
        // Drawer row 1 shows the groups; fila lets its load from the server finish before the view
        // is read.
        main.onDrawerItemSelected(null, 1);
        fila();
        // The fragment in container_body is the one the drawer just placed.
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends Activity> T abre(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent doGrupo(String id) {
        // The group ID travels in the "Grupo" extra, as the screens started from the list and
        // details expect.
        return new Intent().putExtra("Grupo", id);
    }

    /** A row of the lists on list_row: a group (tel is its id) or a member. */
    private static classConversa linha(String titulo, String tel) {
        // Only title and phone are set; the group adapters read the phone as the group ID, the
        // member adapter as a phone.
        classConversa c = new classConversa();
        c.setTitle(titulo);
        c.setTelefone(tel);
        return c;
    }

    /** Row 1 bound onto the view that row 0 had (a ListView recycling it on a scroll). */
    private static View reusada(android.widget.BaseAdapter adapter) {
        ListView lista = new ListView(atividade());
        // Row 0 is bound first and its view then passed as convertView for row 1, so anything row
        // 0 set and row 1 leaves alone shows up.
        return adapter.getView(1, adapter.getView(0, null, lista), lista);
    }

    private static Activity atividade() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void g1ListaMostraOsGruposETocarAbreOGrupo() throws Exception {
        // Admin 77011 and member 77012, who is the device's user.
        String id = grupo("Turma", "", "77011", "77012");
        eu("77012");
        // A local group message from the admin gives the row its last-message line.
        DH.addMensagemGrupo(id, "oi", "77011", "2024-05-01 10:00:00", "Ana Lima", "S", "T");
        MainActivity main = main();
        ListView lista = grupos(main).findViewById(R.id.list);

        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("Turma", texto(linha, R.id.title));
        // The row shows sender name and text of the last message.
        assertEquals("Ana Lima: oi", texto(linha, R.id.rating));
        // Two members: the admin and the one listed.
        assertEquals("Integrantes: 2", texto(linha, R.id.genre));
        lista.performItemClick(linha, 0, 0);
        Intent i = proxima(main);
        assertEquals(Grupo.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("Grupo"));
    }

    @Test
    public void g1LinhaReusadaDeGrupoSemMensagensMostraAUltimaDoOutro() {
        eu("77202");
        DH.addMensagemGrupo("992", "oi", "77201", "2024-05-01 10:00:00", "Ana Lima", "S", "T");
        // Group 993 has no messages and 992 has one; row 1 bound onto row 0's view must show its
        // last message and not stay as the empty row left it.
        View v = reusada(new GruposAdapter(atividade(), Arrays.asList(linha("Sem nada", "993"), linha("Turma", "992"))));
        assertEquals(View.VISIBLE, v.findViewById(R.id.rating).getVisibility());
        assertEquals("Ana Lima: oi", texto(v, R.id.rating));
    }

    @Test
    public void g1SemGruposAvisa() throws Exception {
        // Registered, but in no group.
        registra("77021");
        eu("77021");
        View tela = grupos(main());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.status).getVisibility());
        assertEquals("Sem Grupos !", texto(tela, R.id.status));
    }

    @Test
    public void g1SairDoGrupoApagaAquiSoQuandoOServidorAceita() throws Exception {
        // Two groups with the same member; row 0 is "Um", as the check on the server's list shows.
        grupo("Um", "", "77031", "77032");
        String dois = grupo("Dois", "", "77031", "77032");
        eu("77032");
        ListView lista = grupos(main()).findViewById(R.id.list);
        assertEquals(2, lista.getAdapter().getCount());

        // A long press asks to leave; sim confirms.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        sim();
        assertEquals(1, lista.getAdapter().getCount());
        // The server must now list only the second group, whose ID comes back as "Numero".
        JSONArray meus = new JSONArray(Backend.post("ListaGrupos.php", "Telefone", "77032"));
        assertEquals(1, meus.length());
        assertEquals(dois, meus.getJSONObject(0).getString("Numero"));

        // already taken out elsewhere: the replacement answers "Falha" and the group stays
        Backend.post("Remover_do_Grupo.php", "Tel", "77032", "Id", dois);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        sim();
        assertEquals("Erro ao Ao Apagar Conversa!", toast());
        // A refused leave shows the error and keeps the group locally.
        assertEquals(1, lista.getAdapter().getCount());
    }

    @Test
    public void g1QuemSaiNoServidorSaiDaquiEOsOutrosFicam() throws Exception {
        String id = grupo("Coro", "", "77201", "77202", "77203");
        eu("77203");
        // Members are stored locally before the screen opens, so the sync has something to trim.
        guarda(id);
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        grupos(tela.get());
        Backend.post("Remover_do_Grupo.php", "Tel", "77202", "Id", id); // Bia left on her phone
        // Pausing and resuming the main screen is expected to start a sync of the members.
        tela.pause().resume();
        fila();
        List<String> ficam = new ArrayList<String>();
        for (classConversa m : DH.getIntegrantesGrupo(id)) ficam.add(m.getTelefone());
        // The member removed on the server goes, and the others keep their order.
        assertEquals(Arrays.asList("77201", "77203"), ficam);
    }

    @Test
    public void g2CriaGrupoSimplesComFotoEDoisAmigos() throws Exception {
        registra("77041", "77042", "77043");
        eu("77041");
        amigos("77042", "77043");
        MainActivity main = main();
        grupos(main).findViewById(R.id.novo).performClick();
        NovoGrupo novo = abre(NovoGrupo.class, proxima(main));
        // The first press without a name only toasts.
        novo.findViewById(R.id.button1).performClick();
        assertEquals("Preencha o nome do Grupo!", toast());

        ((EditText) novo.findViewById(R.id.nomeGrupo)).setText("Viagem");
        novo.findViewById(R.id.fotoGrupo).performClick();
        // The photo comes from a faked gallery pick.
        shadowOf(novo).receiveResult(proxima(novo), Activity.RESULT_OK, galeria(novo, foto));
        ((Spinner) novo.findViewById(R.id.localizacao)).setSelection(1);
        // Lets the photo pick's background work finish before the next step.
        fila();
        novo.findViewById(R.id.button1).performClick();
        IntegrantesGrupo integrantes = abre(IntegrantesGrupo.class, proxima(novo));
        integrantes.findViewById(R.id.button1).performClick();
        assertEquals("Selecione algum amigo para adicionar ao grupo!", toast());

        ListView amigos = integrantes.findViewById(R.id.lista_amigos);
        // Two taps on position 0 end with both friends added, as the three members checked on the
        // server show.
        toca(amigos, 0);
        toca(amigos, 0);
        // fila afterwards lets the creation request finish and its toast appear.
        integrantes.findViewById(R.id.button1).performClick();
        fila();
        assertEquals("Grupo criado com sucesso!", toast());
        // The screen started after creation opens MainActivity, which must show the groups list
        // with the new group first.
        MainActivity volta = abre(MainActivity.class, proxima(integrantes));
        fila();
        ListView lista = volta.getSupportFragmentManager().findFragmentById(R.id.container_body).getView().findViewById(R.id.list);
        assertEquals("Viagem", texto(lista.getAdapter().getView(0, null, lista), R.id.title));
        // only that first start after the creation opens on the groups
        assertTrue(main().getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof InicialFragment);
        JSONObject g = new JSONArray(Backend.post("ListaGrupos.php", "Telefone", "77041")).getJSONObject(0);
        assertEquals("77041", g.getString("Admin"));
        assertEquals(3, g.getJSONArray("Integrantes").length());
        // The photo stored on the server must be the same bytes that were picked.
        assertArrayEquals(Files.readAllBytes(foto.toPath()), baixa(g.getString("image")));
    }

    @Test
    public void g2GrupoGeoLocationLevaOLugarEscolhido() throws Exception {
        registra("77051", "77052");
        eu("77051");
        amigos("77052");
        NovoGrupo novo = abre(NovoGrupo.class, new Intent());
        ((EditText) novo.findViewById(R.id.nomeGrupo)).setText("Praia");
        novo.findViewById(R.id.fotoGrupo).performClick();
        shadowOf(novo).receiveResult(proxima(novo), Activity.RESULT_OK, galeria(novo, foto));
        ((Spinner) novo.findViewById(R.id.localizacao)).setSelection(2);
        fila();
        novo.findViewById(R.id.button1).performClick();
        SelecionarEndereco lugar = abre(SelecionarEndereco.class, proxima(novo));
        ((EditText) lugar.findViewById(R.id.latitude)).setText("-22.97");
        ((EditText) lugar.findViewById(R.id.longitude)).setText("-43.18");
        lugar.findViewById(R.id.proximo).performClick();
        IntegrantesGrupo integrantes = abre(IntegrantesGrupo.class, proxima(lugar));
        toca((ListView) integrantes.findViewById(R.id.lista_amigos), 0);
        integrantes.findViewById(R.id.button1).performClick();
        fila();

        // Concatenates the coordinates of every group named "Praia" visible to this phone; exactly
        // one match gives "-22.97 -43.18".
        String lugares = "";
        JSONArray mapa = new JSONArray(Backend.post("localizarGrupo.php", "Login", "77051"));
        for (int i = 0; i < mapa.length(); i++)
            if (mapa.getJSONObject(i).getString("Nome").equals("Praia"))
                lugares += mapa.getJSONObject(i).getString("Latitude") + " " + mapa.getJSONObject(i).getString("Longitude");
        assertEquals("-22.97 -43.18", lugares);
    }

    @Test
    public void g3GrupoMostraCabecalhoEEnviaTextoATodos() throws Exception {
        String id = grupo("Amigos", "", "77061", "77062", "77063");
        eu("77061");
        guarda(id);
        Grupo g = abre(Grupo.class, doGrupo(id));
        assertEquals("Amigos", texto(g.getWindow().getDecorView(), R.id.titulo));
        // The header lists the device's user as "Você" followed by the others' names.
        assertEquals("Você, Bia Reis, Caio Dias", texto(g.getWindow().getDecorView(), R.id.status));

        ((EditText) g.findViewById(R.id.txtMsg)).setText("Olá, turma");
        g.findViewById(R.id.enviar).performClick();
        fila();
        // Each other member must find the text on the server, URL-decoded back to the typed form.
        for (String tel : new String[]{"77062", "77063"}) {
            JSONObject m = new JSONArray(Backend.post("getMensagensGrupo.php", "Telefone", tel, "ID", id)).getJSONObject(0);
            assertEquals("Olá, turma", URLDecoder.decode(m.getString("Cont"), "UTF-8"));
        }
        // The group's image, by its stored URL, must be in ImageLoader's memory cache after the
        // screen loads.
        assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri(DH.getImgGrupo(id), ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // The field is cleared after a send, so pressing again only toasts.
        g.findViewById(R.id.enviar).performClick();
        assertEquals("Digite uma mensagem!", toast());
    }

    @Test
    public void g3ImagemDaGaleriaChegaAoOutroIntegrante() throws Exception {
        String id = grupo("Fotos", "", "77071", "77072");
        eu("77071");
        guarda(id);
        Grupo g = abre(Grupo.class, doGrupo(id));
        shadowOf(g).clickMenuItem(R.id.upload);
        // The image button of the upload popup held in g.d starts the gallery.
        g.d.getContentView().findViewById(R.id.image).performClick();
        // The gallery answers with a file Uri of the photo.
        shadowOf(g).receiveResult(proxima(g), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        fila();

        JSONObject m = new JSONArray(Backend.post("getMensagensGrupo.php", "Telefone", "77072", "ID", id)).getJSONObject(0);
        assertEquals("I", m.getString("Tipo"));
        // The server keeps the upload as img_ followed by digits and .jpg, and returns its full
        // URL.
        assertTrue(m.getString("Cont"), m.getString("Cont").matches(".*/uploads/img_\\d+\\.jpg"));
        assertArrayEquals(Files.readAllBytes(foto.toPath()), baixa(m.getString("Cont")));
    }

    @Test
    public void g3MensagemDeOutroApareceAssimQueAFetchAGuarda() throws Exception {
        String id = grupo("Avisos", "", "77081", "77082");
        eu("77081");
        guarda(id);
        // A message from the other member waits on the server before the screen opens.
        Backend.post("enviaMensagemGrupo.php", "Mensagem", "Chegou", "Remetente", "77082", "ID", id,
                "Data", "2024-05-02 09:00:00");
        // The empty MediaInfo lets the sound the screen plays on a new message be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo()); // the device plays raw/pop
        Grupo g = abre(Grupo.class, doGrupo(id));
        fila();
        ListView lista = g.findViewById(R.id.lista);
        // Two entries: the date divider and the fetched message.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Bia Reis", ((classMensagem) lista.getAdapter().getItem(1)).getNome());

        // the push: getMessagesOfWeb's "listview_refresh" starts the fetch, whose end reloads the list
        Backend.post("enviaMensagemGrupo.php", "Mensagem", "De+novo", "Remetente", "77082", "ID", id,
                "Data", "2024-05-02 09:05:00");
        // The broadcast the push path sends, with "listview_refresh" as its command.
        app.sendBroadcast(new Intent("com.example.whereareyou.DISPLAY_MESSAGE").putExtra("comando", "listview_refresh"));
        fila();
        // The list shows "De novo", so the "+" is read as an encoded space on the way.
        assertEquals("De novo", ((classMensagem) lista.getAdapter().getItem(2)).getCont());
        // Counts the broadcasts so far; another fila must add none, so the reload at the fetch's
        // end does not trigger another round.
        int enviados = shadowOf(app).getBroadcastIntents().size();
        fila();
        assertEquals(enviados, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void g3AudioEnviadoOuDescartadoNaoVaiDeNovo() throws Exception {
        // Recording also needs microphone and storage write permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = grupo("Vozes", "", "77191", "77192");
        eu("77191");
        guarda(id);
        Grupo g = abre(Grupo.class, doGrupo(id));
        // The helper gets the steps that open the voice dialog from this screen's popup.
        audioEnviadoOuDescartadoNaoVaiDeNovo(() -> {
            shadowOf(g).clickMenuItem(R.id.upload);
            g.d.getContentView().findViewById(R.id.voz).performClick();
        });
    }

    /** Records and sends, then records and discards; each time the next voice dialog (abreVoz) has nothing to send. */
    static void audioEnviadoOuDescartadoNaoVaiDeNovo(Runnable abreVoz) {
        // The first pass sends the recording, the second discards it.
        for (int botao : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            abreVoz.run();
            AlertDialog gravar = (AlertDialog) ShadowDialog.getLatestDialog();
            // Start and then stop recording.
            gravar.findViewById(R.id.microfone).performClick();
            gravar.findViewById(R.id.microfone).performClick();
            gravar.getButton(botao).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Clears earlier toasts so the check below sees only the one from this pass.
            ShadowToast.reset();
            abreVoz.run();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast("Grave um áudio para enviar!"));
        }
    }

    @Test
    public void g3DivisorDeDataNaoSeApaga() throws Exception {
        eu("77091");
        DH.addMensagemGrupo("991", "oi", "77092", "2024-05-01 10:00:00", "Bia Reis", "S", "T");
        ListView lista = abre(Grupo.class, doGrupo("991")).findViewById(R.id.lista);
        // Position 0 is the date divider: a long press opens no dialog.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        // Position 1 is the message; confirming deletes it.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        sim();
        // After its only message is deleted, no divider entry stays behind either.
        assertTrue(DH.getMensagensGrupo("991").isEmpty());
    }

    @Test
    public void g3LinhaDeAudioReusadaParaImagemTemOTamanhoDaImagem() {
        eu("77211");
        // Run once for the device user's own audio and once for another member's.
        for (String remetente : new String[]{"77211", "77212"}) {
            List<classMensagem> msgs = Arrays.asList(new classMensagem("http://x/a.3gp", "", remetente, "2024-05-01 10:00:00", "Bia Reis", "A"),
                    new classMensagem("", "", remetente, "2024-05-01 10:01:00", "Bia Reis", "I"));
            AdapterGrupo adapter = new AdapterGrupo(atividade(), msgs);
            // Size of the image view in a freshly built image row.
            ViewGroup.LayoutParams nova = adapter.getView(1, null, new ListView(atividade())).findViewById(R.id.mensagem).getLayoutParams();
            // The image row bound onto the audio row's view must get the same width and height,
            // not the audio row's.
            ViewGroup.LayoutParams reusada = reusada(adapter).findViewById(R.id.mensagem).getLayoutParams();
            assertEquals(nova.width + "x" + nova.height, reusada.width + "x" + reusada.height);
        }
    }

    @Test
    public void g3ToqueNoAudioTocandoPara() throws Exception {
        eu("77201");
        // The file already sits locally under the name the message's URL ends with, so a tap plays
        // it without downloading.
        File audio = new File(URLs.MIDIAS_PATH + "aud_g992.3gp");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), "audio de Bia".getBytes("UTF-8"));
        DH.addMensagemGrupo("992", URLs.SERVER1 + "uploads/aud_g992.3gp", "77202", "2024-05-01 10:00:00", "Bia Reis", "S", "A");
        // A 1000 ms duration lets the player prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Grupo g = abre(Grupo.class, doGrupo("992"));
        ListView lista = g.findViewById(R.id.lista);
        // The first tap creates the player held in g.midias, the second stops and clears it, and
        // the third starts again.
        toca(lista, 1);
        assertNotNull(ReflectionHelpers.getField(g.midias, "player"));
        toca(lista, 1);
        assertNull(ReflectionHelpers.getField(g.midias, "player"));
        toca(lista, 1);
        assertNotNull(ReflectionHelpers.getField(g.midias, "player"));
    }

    @Test
    public void g4DetalhesDoCabecalhoMostramIntegrantesEAdmin() throws Exception {
        String id = grupo("Clube", "", "77101", "77102");
        eu("77101");
        guarda(id);
        Grupo g = abre(Grupo.class, doGrupo(id));
        g.findViewById(R.id.detalhes).performClick();
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, proxima(g));
        assertEquals("Clube", d.getSupportActionBar().getTitle().toString());
        LinearLayout linhas = d.findViewById(R.id.list);
        // Two rows: the device's user, who is admin, and the one member.
        assertEquals(2, linhas.getChildCount());
        assertEquals("Você", texto(linhas.getChildAt(0), R.id.title));
        assertEquals("Administrador do grupo", texto(linhas.getChildAt(0), R.id.rating));
        assertEquals("Bia Reis", texto(linhas.getChildAt(1), R.id.title));
        // Non-admin rows carry no label.
        assertEquals("", texto(linhas.getChildAt(1), R.id.rating));
        // As admin the device's user gets the edit button and the add-member menu item.
        assertEquals(View.VISIBLE, d.findViewById(R.id.editar).getVisibility());
        assertNotNull(((Toolbar) d.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
    }

    @Test
    public void g4LinhaReusadaDoAdminNaoMarcaOutroIntegrante() {
        eu("77203");
        // "DG" and the admin phone 77201 go to CustomListAdapter; the admin's row is bound first.
        View v = reusada(new CustomListAdapter(atividade(), Arrays.asList(linha("Ana Lima", "77201"), linha("Bia Reis", "77202")),
                "DG", "77201"));
        // The reused view now shows a non-admin and must lose the admin label and its red color.
        assertEquals("", texto(v, R.id.rating));
        assertNotEquals(Color.RED, ((TextView) v.findViewById(R.id.rating)).getCurrentTextColor());
    }

    @Test
    public void g4QuemNaoEAdminNaoEditaNemAdiciona() throws Exception {
        String id = grupo("Coral", "", "77111", "77112");
        eu("77112");
        guarda(id);
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, doGrupo(id));
        fila();
        // A plain member sees neither edit nor add-member.
        assertEquals(View.GONE, d.findViewById(R.id.editar).getVisibility());
        assertNull(((Toolbar) d.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
    }

    @Test
    public void g4GrupoNaoGuardadoVemDoServidorESaiAoVoltar() throws Exception {
        String id = grupo("Vizinhos", "", "77121", "77122");
        eu("77122");
        // Nothing is stored locally, so the details must come from the server.
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, doGrupo(id));
        fila();
        assertEquals("Vizinhos", d.getSupportActionBar().getTitle().toString());
        LinearLayout linhas = d.findViewById(R.id.list);
        assertEquals("Ana Lima", texto(linhas.getChildAt(0), R.id.title));
        assertEquals("Administrador do grupo", texto(linhas.getChildAt(0), R.id.rating));
        // The server's order puts the admin first, then the device's user as "Você".
        assertEquals("Você", texto(linhas.getChildAt(1), R.id.title));

        // Up from a group that was never stored leaves the local groups empty and starts a screen
        // with the same group ID.
        shadowOf(d).clickMenuItem(android.R.id.home);
        assertTrue(DH.getGrupos().isEmpty());
        assertEquals(id, proxima(d).getStringExtra("Grupo"));
    }

    @Test
    public void g4GrupoAindaBaixandoNaoDeixaODialogoNaTelaRecriada() throws Exception {
        String id = grupo("Esquina", "", "77181", "77182");
        eu("77182");
        // Holds the details fetch so the loading dialog is still up.
        CountDownLatch libera = segura();
        ActivityController<DetalhesGrupoActivity> tela = Robolectric.buildActivity(DetalhesGrupoActivity.class, doGrupo(id)).setup();
        Dialog carregando = ShadowDialog.getLatestDialog();
        assertTrue(carregando.isShowing());
        // Recreating the screen, as a rotation would, must dismiss the old screen's dialog.
        tela.recreate();
        assertFalse(carregando.isShowing());
        // Released, the fetch finishes and fills the recreated screen's title.
        libera.countDown();
        fila();
        assertEquals("Esquina", tela.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void g4AdminRemoveIntegranteSoQuandoOServidorAceita() throws Exception {
        String id = grupo("Time", "", "77131", "77132", "77133");
        eu("77131");
        guarda(id);
        // The server already dropped this member, while the local copy still lists him.
        Backend.post("Remover_do_Grupo.php", "Tel", "77133", "Id", id); // Caio left on his phone
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, doGrupo(id));
        LinearLayout linhas = d.findViewById(R.id.list);

        // Row 1 is the other member still on the server; the long press removes him after
        // confirmation.
        linhas.getChildAt(1).performLongClick();
        sim();
        assertEquals(2, linhas.getChildCount());
        assertEquals("Caio Dias", texto(linhas.getChildAt(1), R.id.title));
        assertFalse(DH.verificaIntegrante("77132", id));
        // The member is gone both locally and from the server's group info.
        assertFalse(Backend.post("getInfoGrupo.php", "ID", id).contains("77132"));

        // Row 1 is now the member the server already dropped, so the request fails and the row
        // stays.
        linhas.getChildAt(1).performLongClick();
        sim();
        assertEquals("Erro ao Ao Apagar Conversa!", toast());
        assertEquals(2, linhas.getChildCount());
    }

    @Test
    public void g4AdminRenomeiaETrocaAFoto() throws Exception {
        String id = grupo("Antigo", "", "77141", "77142");
        eu("77141");
        guarda(id);
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, doGrupo(id));
        d.findViewById(R.id.editar).performClick();
        EditarGrupo e = abre(EditarGrupo.class, proxima(d));
        // A 16x16 PNG, so its bytes differ from the 8x8 one in use.
        File nova = png("nova.png", 16);
        e.findViewById(R.id.img).performClick();
        shadowOf(e).receiveResult(proxima(e), Activity.RESULT_OK, galeria(e, nova));
        ((EditText) e.findViewById(R.id.nome)).setText("Novo");
        e.findViewById(R.id.alterar).performClick();
        // Lets the upload and update finish before checking.
        fila();

        assertEquals("Grupo alterado com sucesso!", toast());
        JSONObject g = new JSONArray(Backend.post("getInfoGrupo.php", "ID", id)).getJSONObject(0);
        assertEquals("Novo", g.getString("Nome"));
        // The server's image must be the new bytes, and the local row must keep the server's name
        // and URL.
        assertArrayEquals(Files.readAllBytes(nova.toPath()), baixa(g.getString("image")));
        assertEquals("Novo", DH.getNomeGrupo(id));
        assertEquals(g.getString("image"), DH.getImgGrupo(id));
        assertEquals(Grupo.class.getName(), proxima(e).getComponent().getClassName());
    }

    @Test
    public void g4AdminAdicionaAmigoEUpVoltaAosDetalhes() throws Exception {
        String id = grupo("Banda", "", "77151", "77152");
        eu("77151");
        guarda(id);
        registra("77153");
        // 77152 is already a member, so the add list must offer only 77153.
        amigos("77152", "77153");
        DetalhesGrupoActivity d = abre(DetalhesGrupoActivity.class, doGrupo(id));
        shadowOf(d).clickMenuItem(R.id.action_settings);
        Intent pedido = proxima(d);
        AdicionarAmigo a = abre(AdicionarAmigo.class, pedido);
        ListView amigos = a.findViewById(R.id.lista_amigos);
        assertEquals(1, amigos.getAdapter().getCount());
        toca(amigos, 0);
        a.findViewById(R.id.finalizar).performClick();
        // Two drains: the first runs the add request, the second the sync it queues.
        fila(); // the request, then the sync that it starts
        fila();

        assertEquals("Integrantes Adicionados!", toast());
        assertTrue(Backend.post("getInfoGrupo.php", "ID", id).contains("77153"));
        assertTrue(DH.verificaIntegrante("77153", id));
        // After adding, the group chat is started.
        assertEquals(Grupo.class.getName(), proxima(a).getComponent().getClassName());

        // Opening the add screen again with the same intent, Up is expected to return to the
        // details of that group.
        AdicionarAmigo outra = abre(AdicionarAmigo.class, pedido);
        shadowOf(outra).clickMenuItem(android.R.id.home);
        Intent volta = proxima(outra);
        assertEquals(DetalhesGrupoActivity.class.getName(), volta.getComponent().getClassName());
        assertEquals(id, volta.getStringExtra("Grupo"));
    }

    @Test
    public void g4AdicionarAmigoAtualizaOsGruposSemPrenderATela() throws Exception {
        String id = grupo("Coro", "", "77171", "77172", "77183");
        eu("77171");
        guarda(id);
        // The server dropped this member, so the sync after adding must remove it locally.
        Backend.post("Remover_do_Grupo.php", "Tel", "77172", "Id", id); // Bia left on her phone
        registra("77173");
        amigos("77173");
        ActivityController<AdicionarAmigo> tela = Robolectric.buildActivity(AdicionarAmigo.class, doGrupo(id)).setup();
        AdicionarAmigo a = tela.get();
        toca((ListView) a.findViewById(R.id.lista_amigos), 0);
        a.findViewById(R.id.finalizar).performClick();
        // The add request has already run; the sync queued after it waits on the latch.
        CountDownLatch libera = segura(); // the request is done, the sync waits
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the sync's progress dialog.
        ProgressDialog atualizando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Atualizando...", shadowOf(atualizando).getMessage().toString());
        assertTrue(atualizando.isShowing());
        // No screen is started while the sync is still running.
        assertNull(proxima(a));
        tela.recreate(); // turning the device: the dialog goes with the old screen
        assertFalse(atualizando.isShowing());

        libera.countDown();
        fila();
        // After the release the local members match the server: the added friend and 77183 remain,
        // and the dropped one is gone.
        assertTrue(DH.verificaIntegrante("77173", id) && DH.verificaIntegrante("77183", id));
        assertFalse(DH.verificaIntegrante("77172", id));
        assertEquals(Grupo.class.getName(), proxima(a).getComponent().getClassName());
    }

    @Test
    public void g5MapaMostraGrupoComLugarETocarAbreOGrupo() throws Exception {
        // Latitude and Longitude are both -22.95 and there are no members besides the admin.
        String id = grupo("Trilha-Sul", "-22.95", "77161");
        eu("77161");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-22.9);
        aqui.setLongitude(-43.2);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix nearby, so the map has a position to search from.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        MainActivity main = main();
        grupos(main);
        // The search item swaps the groups view for the map; fila lets the search finish.
        shadowOf(main).clickMenuItem(R.id.procurar);
        fila();

        Fragment mapa = main.getSupportFragmentManager().findFragmentById(R.id.container_body)
                .getChildFragmentManager().findFragmentById(R.id.map);
        // The markers are the children of the map view's first child, each with its name in NomeP.
        ViewGroup marcadores = (ViewGroup) ((ViewGroup) mapa.getView()).getChildAt(0);
        for (int i = 0; i < marcadores.getChildCount(); i++)
            if (texto(marcadores.getChildAt(i), R.id.NomeP).equals("Trilha-Sul")) marcadores.getChildAt(i).performClick();
        Intent i = proxima(main);
        assertEquals(Grupo.class.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("Grupo"));
        // The marker opens the group chat with the group's ID and name.
        assertEquals("Trilha-Sul", i.getStringExtra("Nome"));
    }
}
