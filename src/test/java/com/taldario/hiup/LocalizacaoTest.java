/*
 * Drives the app's location features under Robolectric against the backend replacement that
 * Backend.start runs, so each test crosses real HTTP as well as the app's own code. A test
 * registers users on that server, seeds the local DatabaseHandler with the device's own user and
 * friends, and feeds GPS fixes through the shadow LocationManager. It then checks server-side
 * latitudes, screen contents, started intents, toasts and notifications. Timed behaviour
 * (five-minute uploads, ten-second polls, scan intervals) is advanced with idleFor on the main
 * looper. Background work is flushed with terminaTarefas or polled with espera. The server is
 * static and shared, so the tests that register users each use their own phone numbers.
 */
package com.taldario.hiup;

import static org.junit.Assert.*;
import static com.taldario.hiup.Backend.espera;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.activity.Detalhes;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.adapter.InfoWindowCustomAdapter;
import com.taldario.hiup.fragment.PessoasFragment;
import com.taldario.hiup.helper.GPS.FallbackLocationTracker;
import com.taldario.hiup.service.AtualizaPosicaoService;
import com.taldario.hiup.service.ProcurarAmigosService;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** People and location: positions, people map (P1), HiScan (P2), friends nearby (P3). */
@RunWith(RobolectricTestRunner.class)
public class LocalizacaoTest {
    /**
     * Robolectric's application, used for system services, permissions and the shadow's record of
     * started services.
     */
    Application app;
    /**
     * A new handler is built on the application before every test; the device's own user, friends
     * and scan settings are written through it before any screen opens.
     */
    DatabaseHandler DH;
    /**
     * Set by abreMain or taken from a controller; tela() and the menu clicks read it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // Backend.start creates the server only on its first call but reassigns the URLs on every
        // call, so each test begins with URLs.SERVER pointing at the running server.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        DH = new DatabaseHandler(app);
    }

    /** A user on the server at latitude lat who shares the position with everybody (privacy "S"). */
    static void registra(String tel, String nome, String sexo, double lat) {
        // All users share longitude -41.37, so distances between them depend on latitude alone;
        // 0.01 degrees is about 1.11 km.
        Backend.post("registrar.php", "nome", nome, "login", tel, "senha", "segredo1", "sexo", sexo,
                "Email", tel + "@x.example", "latitude", lat + "", "longitude", "-41.37");
        // Without this second call a user is not listed; the map test registers "Oculta Mapa"
        // without it and asserts she is absent.
        Backend.post("atualizaPerfil.php", "Login", tel, "Localizar", "S");
    }

    /** The device's position, as the GPS gives it. */
    void local(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-41.37);
        // The fix is stamped with the current time rather than left at zero.
        l.setTime(System.currentTimeMillis());
        // Hands the fix to the shadow LocationManager, which passes it to the listeners on the GPS
        // provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    static String latitude(String tel) throws Exception {
        // Latitude comes back as the text the app uploaded, so assertions compare against strings
        // such as "-11.0" for a double of -11.
        return new JSONObject(Backend.post("localizarAmigo.php", "Telefone", tel)).getString("Latitude");
    }

    /** Runs the main looper, then waits until the AsyncTasks queued so far have finished. */
    static void terminaTarefas() throws Exception {
        // The first idle runs pending main-looper messages, which may be what queues the
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
        // A no-op task: the serial executor runs tasks in the order they are queued, so this one
        // finishes only after every task queued before it, the kind AsyncTask.execute uses.
        FutureTask<Void> fim = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fim);
        // Throws TimeoutException after 10 s, which fails the test instead of hanging it.
        fim.get(10, TimeUnit.SECONDS);
        // The second idle delivers the onPostExecute results those tasks posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void abreMain() {
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service MainActivity started, as the system would. */
    void servico(Class<? extends android.app.Service> classe) {
        // Robolectric records startService calls but does not run the service, so the recorded
        // Intent is found here and replayed.
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent().getClassName().equals(classe.getName())) {
                // Builds the service with that same Intent and delivers one start (flags 0,
                // startId 1); only the first matching Intent is used.
                Robolectric.buildService(classe, i).create().startCommand(0, 1);
                return;
            }
        // Reached only when MainActivity never asked for the service.
        fail(classe + " not started");
    }

    View tela() {
        // The view of whichever fragment currently fills container_body; it throws if no fragment
        // is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
    }

    /** The view showing exactly texto, or null. */
    static View achar(View v, String texto) {
        // Matches the whole text exactly; unlike Iniciar.imprimir there is no visibility check, so
        // hidden views count too.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return v;
        // Depth-first in child order, so the first match in layout order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View achado = achar(((ViewGroup) v).getChildAt(i), texto);
            if (achado != null) return achado;
        }
        return null;
    }

    /**
     * Throws if id is missing or its view is not a TextView.
     */
    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- positions ----

    @Test
    public void posicaoVaiAoServidorAoIniciarEACada5Minutos() throws Exception {
        // The server starts with latitude 5, so any later value must have come from the app.
        registra("31900000001", "Davi", "Masculino", 5);
        DH.addUser("Davi", "31900000001", 'S', "", "", "", "", "", "");
        // The fix is set before MainActivity opens, so it is already known when the service
        // starts.
        local(-11);
        abreMain();
        servico(AtualizaPosicaoService.class);
        // espera keeps running the looper and asking the server until the upload lands or 10 s
        // pass.
        espera(() -> latitude("31900000001").equals("-11.0"));

        local(-11.5);
        // Advancing five minutes of looper time fires the periodic upload, which must carry the
        // new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        espera(() -> latitude("31900000001").equals("-11.5"));
    }

    @Test
    public void semPosicaoConhecidaNadaEnviado() throws Exception {
        registra("31900000002", "Davi", "Masculino", 5);
        DH.addUser("Davi", "31900000002", 'S', "", "", "", "", "", "");
        // Only create runs, and no fix was ever simulated in this test.
        Robolectric.buildService(AtualizaPosicaoService.class).create();
        terminaTarefas();
        // The server still holds the registered 5.0, so nothing was uploaded.
        assertEquals("5.0", latitude("31900000002"));
    }

    @Test
    public void rastreadorFicaComAPosicaoMaisNovaDosDoisProvedores() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Network fix is newer (time 2000) than the GPS fix (time 1000), with latitudes -2 and -1.
        Location gps = new Location(LocationManager.GPS_PROVIDER), rede = new Location(LocationManager.NETWORK_PROVIDER);
        gps.setLatitude(-1);
        gps.setTime(1000);
        rede.setLatitude(-2);
        rede.setTime(2000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, rede);
        // Only the network provider is marked enabled here.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FallbackLocationTracker t = new FallbackLocationTracker(app, null);
        // Before start, the tracker picks the newer of the two last-known fixes: -2 from the
        // network.
        assertEquals(-2, t.getPossiblyStaleLocation().getLatitude(), 0);

        t.start();
        // The network fix is delivered first and the older GPS fix last.
        shadowOf(lm).simulateLocation(rede);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // Still -2: arriving later does not let the GPS fix replace the network fix, because its
        // timestamp is older.
        assertEquals(-2, t.getLocation().getLatitude(), 0);
    }

    // ---- a friend's position on the details screen (Detalhes) ----

    static ActivityController<Detalhes> detalhes(String tel) {
        // Telefone picks the friend whose position is polled; setup runs the activity through to
        // resumed.
        return Robolectric.buildActivity(Detalhes.class, new Intent().putExtra("Telefone", tel).putExtra("Nome", "Davi")).setup();
    }

    /** The poll 10 s on asks url. */
    static void proximaBusca(Detalhes d, String url) {
        // The field must be changed before time advances, since the next poll reads it when it
        // fires.
        ReflectionHelpers.setField(d, "url", url);
        // Ten seconds of looper time brings the next poll due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void detalhesEscondeOMapaQuandoAPosicaoNaoVem() throws Exception {
        registra("31900000041", "Davi", "Masculino", -12);
        Detalhes d = detalhes("31900000041").get();
        View mapa = d.findViewById(R.id.container_mapa);
        // The first poll of a located friend shows the map.
        espera(() -> mapa.getVisibility() == View.VISIBLE);
        // The server answers here, but with a body that is not JSON.
        proximaBusca(d, URLs.SERVER + "semEssaPagina.php"); // an error page, no JSON
        // The map hides when the reply can't be parsed.
        espera(() -> mapa.getVisibility() == View.GONE);
        proximaBusca(d, URLs.SERVER + "localizarAmigo.php");
        // A valid reply shows the map again, so hiding is not permanent.
        espera(() -> mapa.getVisibility() == View.VISIBLE);
        // Nothing listens on port 1, so the connection itself fails.
        proximaBusca(d, "http://127.0.0.1:1/"); // no answer at all
        espera(() -> mapa.getVisibility() == View.GONE);
    }

    @Test
    public void detalhesFechadoNaoBuscaMais() throws Exception {
        registra("31900000042", "Davi", "Masculino", -12);
        ActivityController<Detalhes> tela = detalhes("31900000042");
        View mapa = tela.get().findViewById(R.id.container_mapa);
        espera(() -> mapa.getVisibility() == View.VISIBLE);
        // Runs the rest of the lifecycle down to destroy.
        tela.pause().stop().destroy();
        // Turning location sharing off on the server changes what a further poll would return.
        Backend.post("atualizaPerfil.php", "Login", "31900000042", "Localizar", "N");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        terminaTarefas();
        // The map stays as it was, so no poll ran after destroy.
        assertEquals(View.VISIBLE, mapa.getVisibility());
    }

    // ---- P1 people map ----

    @Test
    public void mapaMostraPessoasETocarAbreConversa() throws Exception {
        registra("31900000011", "Eu Mapa", "Masculino", -10);
        registra("31900000012", "Pedro Mapa", "Masculino", -10.01);
        registra("31900000013", "Joana Mapa", "Feminino", -10.02);
        // This user is registered without the atualizaPerfil call that registra makes.
        Backend.post("registrar.php", "nome", "Oculta Mapa", "login", "31900000014", "senha", "segredo1",
                "sexo", "Feminino", "latitude", "-10.01", "longitude", "-41.37");
        DH.addUser("Eu Mapa", "31900000011", 'S', "", "", "", "", "", "");
        local(-10);
        abreMain();
        // The menu item opens the people-map fragment.
        shadowOf(main).clickMenuItem(R.id.procurar);
        espera(() -> achar(tela(), "Joana Mapa") != null);
        assertNotNull(achar(tela(), "Pedro Mapa"));
        assertNull(achar(tela(), "Oculta Mapa"));

        ((View) achar(tela(), "Joana Mapa").getParent()).performClick();
        Intent conversa = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversa.class.getName(), conversa.getComponent().getClassName());
        // The conversation is keyed by the phone number carried in the "Conversa" extra.
        assertEquals("31900000013", conversa.getStringExtra("Conversa"));
        assertEquals("Joana Mapa", conversa.getStringExtra("Nome"));

        ((View) achar(tela(), "Eu Mapa").getParent()).performClick();
        // The toast is shown through the looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping one's own entry shows a toast instead of starting a conversation.
        assertEquals("Este é Você!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void janelaDoMarcadorGuardaOsHifensDoEnderecoEDoNome() throws Exception {
        File foto = new File(app.getCacheDir(), "foto-mapa.png");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A real 4x4 PNG so the image loader can decode it.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = "file://" + foto.getPath();
        // The title packs url, name and phone joined by hyphens, while the url ("foto-mapa.png")
        // and the name ("Ana-Maria") have hyphens of their own.
        View janela = new InfoWindowCustomAdapter(LayoutInflater.from(app))
                .getInfoWindow(new Marker(new MarkerOptions().title(url + "-Ana-Maria-31900000019")));
        assertEquals("Ana-Maria", texto(janela, R.id.NomeP));
        // A bitmap cached under the whole url shows the image address also kept its hyphen.
        espera(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    @Test
    public void mapaNomeComHifenAbreAConversaDela() throws Exception {
        registra("31900000016", "Eu Hifen", "Masculino", -16);
        // A hyphen inside a name must not shift the phone number taken from the marker data.
        registra("31900000017", "Rita-Hifen", "Feminino", -16.01);
        DH.addUser("Eu Hifen", "31900000016", 'S', "", "", "", "", "", "");
        local(-16);
        abreMain();
        shadowOf(main).clickMenuItem(R.id.procurar);
        espera(() -> achar(tela(), "Rita-Hifen") != null);
        ((View) achar(tela(), "Rita-Hifen").getParent()).performClick();
        Intent conversa = shadowOf(main).getNextStartedActivity();
        assertEquals("31900000017", conversa.getStringExtra("Conversa"));
        assertEquals("Rita-Hifen", conversa.getStringExtra("Nome"));
    }

    @Test
    public void mapaSemPosicaoAoAbrirMostraPessoasQuandoElaChega() throws Exception {
        registra("31900000018", "Eu Depois", "Masculino", -18);
        registra("31900000019", "Vera Depois", "Feminino", -18.01);
        DH.addUser("Eu Depois", "31900000018", 'S', "", "", "", "", "", "");
        // Latitude 0 counts as no fix, so the map opens without a position.
        local(0);
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        main = controle.get();
        shadowOf(main).clickMenuItem(R.id.procurar);
        // Lets the fragment's first attempt finish while it still has no fix.
        terminaTarefas();

        local(-18);
        // A pause and resume after the new fix is what brings Vera onto the map.
        controle.pause().resume();
        espera(() -> achar(tela(), "Vera Depois") != null);
    }

    @Test
    public void mapaParaDeOuvirOGpsAoSair() throws Exception {
        DH.addUser("Eu Gps", "31900000020", 'S', "", "", "", "", "", "");
        local(-19);
        abreMain();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Counted after MainActivity is open, so requests made by the activity or its services are
        // already included.
        int antes = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        shadowOf(main).clickMenuItem(R.id.procurar);
        terminaTarefas();
        // Drawer item 1 replaces the map fragment.
        main.onDrawerItemSelected(null, 1);
        terminaTarefas();
        // The count returns to its earlier value, so the map dropped its own GPS request when it
        // left.
        assertEquals(antes, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void mapaSemPrivacidadeSOuSemLatitudeMostraOMotivo() throws Exception {
        // Privacy 'A' is not "S", so the map refuses to search.
        DH.addUser("Eu Mesmo", "31900000015", 'A', "", "", "", "", "", "");
        local(0);
        abreMain();
        shadowOf(main).clickMenuItem(R.id.procurar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.",
                texto(tela(), R.id.status));
        assertEquals(View.VISIBLE, tela().findViewById(R.id.error_container).getVisibility());

        // A fix on the equator counts as none: the map is not searched.
        DH.updatePrivacidade("S", "31900000015");
        // A new fragment is built so that it reads the updated privacy.
        main.replaceFragment(new PessoasFragment(), "Pessoas");
        terminaTarefas();
        // Sharing is now on, but the equator fix leads to the GPS message instead of a search.
        assertEquals("É necessário ligar o GPS!", texto(tela(), R.id.status));
        assertEquals(View.VISIBLE, tela().findViewById(R.id.error_container).getVisibility());
    }

    // ---- P2 HiScan ----

    void soltaRaio(int km) {
        SeekBar raio = (SeekBar) tela().findViewById(R.id.raio);
        // setProgress alone does not search; the search runs on release, so onStopTrackingTouch is
        // called by hand.
        raio.setProgress(km);
        shadowOf(raio).getOnSeekBarChangeListener().onStopTrackingTouch(raio);
    }

    ViewGroup linhas() {
        return (ViewGroup) tela().findViewById(R.id.list);
    }

    @Test
    public void hiscanListaQuemEstaNoRaioETocarAbreConversa() throws Exception {
        registra("31900000021", "Eu Mesmo", "Masculino", -20);
        registra("31900000022", "Carlos Alberto Souza", "Masculino", -20.02);
        registra("31900000023", "Ana", "Feminino", -20.01);
        // At about 55.6 km from -20 this user lies outside the 10 km radius.
        registra("31900000024", "Longe", "Masculino", -20.5);
        DH.addUser("Eu Mesmo", "31900000021", 'S', "", "", "", "", "", "");
        // HiScan checks for the fine-location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        local(-20);
        abreMain();
        // Drawer item 3 opens HiScan.
        main.onDrawerItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();

        ((CheckBox) tela().findViewById(R.id.homem)).setChecked(true);
        soltaRaio(10);
        espera(() -> linhas().getChildCount() == 1);
        View carlos = linhas().getChildAt(0);
        // The list shows the first and last words of the name only.
        assertEquals("Carlos Souza", texto(carlos, R.id.title));
        // Carlos is 0.02 degrees away, about 2.22 km, and the row shows "3km"; Ana at about 1.11
        // km shows "2km".
        assertEquals("3km", texto(carlos, R.id.rating));
        assertEquals("Masculino", texto(carlos, R.id.releaseYear));

        ((CheckBox) tela().findViewById(R.id.mulher)).setChecked(true);
        // The search reruns only when the bar is released again.
        soltaRaio(10);
        espera(() -> linhas().getChildCount() == 2);
        // With both sexes, Ana, the nearer one, comes first.
        assertEquals("Ana", texto(linhas().getChildAt(0), R.id.title));
        assertEquals("2km", texto(linhas().getChildAt(0), R.id.rating));

        linhas().getChildAt(1).performClick();
        Intent conversa = shadowOf(main).getNextStartedActivity();
        assertEquals(Conversa.class.getName(), conversa.getComponent().getClassName());
        assertEquals("31900000022", conversa.getStringExtra("Conversa"));
        // The conversation gets the shortened name that the row shows.
        assertEquals("Carlos Souza", conversa.getStringExtra("Nome"));
    }

    @Test
    public void hiscanNomeComHifenAbreAConversaDela() throws Exception {
        registra("31900000026", "Eu Mesmo", "Masculino", -26);
        registra("31900000027", "Rita-Maria", "Feminino", -26.01);
        DH.addUser("Eu Mesmo", "31900000026", 'S', "", "", "", "", "", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        local(-26);
        abreMain();
        main.onDrawerItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Rita, 0.01 degrees (about 1.11 km) away, falls within 5 km.
        soltaRaio(5);
        espera(() -> linhas().getChildCount() == 1);
        linhas().getChildAt(0).performClick();
        Intent conversa = shadowOf(main).getNextStartedActivity();
        assertEquals("31900000027", conversa.getStringExtra("Conversa"));
        assertEquals("Rita-Maria", conversa.getStringExtra("Nome"));
    }

    @Test
    public void hiscanSemPrivacidadeOuSemNinguemNoRaioAvisa() throws Exception {
        // With privacy 'N' the search is refused.
        DH.addUser("Eu Mesmo", "31900000025", 'N', "", "", "", "", "", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        local(-25);
        abreMain();
        main.onDrawerItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = (TextView) tela().findViewById(R.id.status);

        soltaRaio(1);
        // The refusal is asserted with no wait, so no server call stands between release and
        // message.
        assertEquals("Você precisa permitir mostrar a sua localização, para isso vá até o seu perfil.",
                status.getText().toString());

        DH.updatePrivacidade("S", "31900000025");
        // No other registered user is within 1 km of -25.
        soltaRaio(1);
        espera(() -> status.getText().toString().startsWith("Nenhuma"));
        // The message quotes the radius set on the bar.
        assertEquals("Nenhuma pessoa encontrada \nem um raio de 1km", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    // ---- P3 friends nearby ----

    List<Notification> notificacoes() {
        // Every notification posted through the shadow NotificationManager, oldest first.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void amigoPertoNotificaACadaIntervaloAmigoLongeNao() throws Exception {
        registra("31900000032", "Bruno", "Masculino", -30.01);
        // Bruno is about 1.11 km away and inside the 2 km radius; Carla, at about 11.1 km, is
        // outside it.
        registra("31900000033", "Carla", "Feminino", -30.1);
        DH.addUser("Eu Mesmo", "31900000031", 'S', "", "", "", "", "", "");
        DH.addAmigo("Bruno", "31900000032", "");
        DH.addAmigo("Carla", "31900000033", "");
        // The interval matches the five minutes of looper time advanced later.
        DH.updateScanTime("5");
        DH.updateRaio("2");
        local(-30);
        abreMain();
        servico(ProcurarAmigosService.class);
        // The first search runs soon after the service starts.
        espera(() -> notificacoes().size() > 0);

        // Only Bruno: Carla is out of range.
        assertEquals(1, notificacoes().size());
        Notification n = notificacoes().get(0);
        assertEquals("Bruno está perto de você!", shadowOf(n).getContentTitle().toString());
        // The 0.01-degree offset is shown as 1.11 km.
        assertEquals("Bruno está a 1.11 km de você!", shadowOf(n).getContentText().toString());
        // The notification's tap intent opens the conversation with Bruno.
        Intent conversa = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Conversa.class.getName(), conversa.getComponent().getClassName());
        assertEquals("31900000032", conversa.getStringExtra("Conversa"));

        // The next search, scan interval later, finds Carla who came near.
        Backend.post("atualizaPosicao.php", "Telefone", "31900000033", "latitude", "-30.005", "longitude", "-41.37");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The next search finds her and adds a second notification.
        espera(() -> notificacoes().size() == 2);
    }

    @Test
    public void servicoDestruidoNaoProcuraMaisAmigos() throws Exception {
        registra("31900000035", "Dora", "Feminino", -30.1);
        DH.addUser("Eu Mesmo", "31900000034", 'S', "", "", "", "", "", "");
        DH.addAmigo("Dora", "31900000035", "");
        DH.updateScanTime("5");
        DH.updateRaio("2");
        local(-30);
        // Only create runs; Dora is about 11.1 km away, so the first search notifies nobody.
        ServiceController<ProcurarAmigosService> servico = Robolectric.buildService(ProcurarAmigosService.class).create();
        terminaTarefas();
        // Stopping the service must also cancel its periodic search.
        servico.destroy();

        // Dora now comes within the radius, so a search still running would notify.
        Backend.post("atualizaPosicao.php", "Telefone", "31900000035", "latitude", "-30.005", "longitude", "-41.37");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Advances past the interval, then flushes any tasks it would have queued.
        terminaTarefas();
        assertEquals(0, notificacoes().size());
    }
}
