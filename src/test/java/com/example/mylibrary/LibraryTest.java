/*
 * Robolectric tests for the library's activities and helpers: the HTTP Request helper against a
 * local server, the navigation drawer, BaseActivity's layout, field checks, media requests and
 * result routing, constructor themes, the danger dialog, permission checks and screen-relative
 * sizing. Small nested activity and fragment subclasses give the tests a layout, entry points to
 * validateFields and onActivityResult, and fields that record what the host passes on. Work posted
 * to the main looper runs only when a test idles it, so the tests idle after actions whose effects
 * are posted.
 */
package com.example.mylibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mylibrary.Design.Size;
import com.example.mylibrary.HttpRequest.Request;
import com.example.mylibrary.Tools.PermissionHandler;
import com.example.mylibrary.UI.Dialog;
import com.example.mylibrary.activity.BaseActivity;
import com.example.mylibrary.activity.NavigationDrawerActivity;
import com.example.mylibrary.activity.ScrollingActivity;
import com.example.mylibrary.model.NavDrawerItem;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * A BaseActivity that uses the info_dialog layout, which has a message view the tests add
     * fields next to.
     */
    public static class Form extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.info_dialog);
        }

        boolean valida() {
            return validateFields();
        }

        void resultado(int requestCode, int resultCode, Intent data) {
            onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Its view is a single TextView with fixed text, so the drawer test can tell which item's
     * fragment is showing.
     */
    public static class Tela extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView tv = new TextView(getActivity());
            tv.setText("Tela dois");
            return tv;
        }
    }

    /**
     * The drawer has two items: the first shows a blank fragment and the second shows Tela.
     */
    public static class Nav extends NavigationDrawerActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addMenu(new NavDrawerItem("Um", new Fragment()));
            addMenu(new NavDrawerItem("Dois", new Tela()));
        }
    }

    public static class Scroll extends ScrollingActivity {
        boolean valida() {
            return validateFields();
        }
    }

    /**
     * Passes RedTheme through the BaseActivity constructor, so the test can check that this theme
     * is the one applied.
     */
    public static class FormVermelho extends BaseActivity {
        public FormVermelho() {
            super(R.style.RedTheme);
        }
    }

    public static class ScrollVermelho extends ScrollingActivity {
        public ScrollVermelho() {
            super(R.style.RedTheme);
        }
    }

    /**
     * Stores the last result intent and grant array it receives, so the tests can check that the
     * host activity forwarded them.
     */
    public static class Pedido extends Fragment {
        Intent resultado;
        int[] permissao;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            resultado = data;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            permissao = grantResults;
        }
    }

    /**
     * Runs the tasks waiting on the main looper, such as results posted back from background
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestPostsParamsAndHandsBodyToTaskOnUiThread() throws Exception {
        final StringBuilder recebido = new StringBuilder();
        // Port 0 lets the system choose a free port; the URL is built from the actual port further
        // down.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the method and the raw body, so the test can check how the helper
        // encodes the form.
        server.createContext("/echo", ex -> {
            recebido.append(ex.getRequestMethod()).append(' ')
                    .append(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = "resposta".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        try {
            Form activity = Robolectric.buildActivity(Form.class).setup().get();
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("Nome", "João"));
            final String[] resposta = new String[1];
            final boolean[] naUi = new boolean[1];
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            new Request(activity, url, Request.POST, params, "Enviando...", "Enviado!", response -> {
                resposta[0] = response;
                naUi[0] = Looper.myLooper() == Looper.getMainLooper();
            }).execute();
            // The progress dialog must already be showing right after execute, before any response
            // arrives.
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Polls for up to 10 s, idling the main looper every 20 ms so the callback posted from
            // the worker thread can run. The loop ends as soon as a response is set.
            for (long fim = System.currentTimeMillis() + 10000; resposta[0] == null && System.currentTimeMillis() < fim; ) {
                Thread.sleep(20);
                idle();
            }
            // "João" is sent as URL-encoded UTF-8: ã is the two bytes C3 A3, which gives %C3%A3.
            assertEquals("POST Nome=Jo%C3%A3o", recebido.toString());
            assertEquals("resposta", resposta[0]);
            // The callback must run on the main thread, not on the thread that made the HTTP call.
            assertTrue(naUi[0]);
            assertFalse(dialog.isShowing());
            assertEquals("Enviado!", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void drawerTapShowsItemFragmentAndTitle() {
        // setup takes the activity through create, start and resume and makes it visible.
        Nav activity = Robolectric.buildActivity(Nav.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawerList);
        assertEquals(2, list.getChildCount());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        list.getChildAt(1).performClick();
        // Moves the main looper's clock ahead one second, which runs the delayed work that the
        // item click started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // what the next frame's draw does: ends the closing slide
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        ViewGroup body = (ViewGroup) activity.findViewById(R.id.container_body);
        // The first child of the container is the view of the fragment that was tapped, here
        // Tela's TextView.
        assertEquals("Tela dois", ((TextView) body.getChildAt(0)).getText().toString());
        assertEquals("Dois", activity.getSupportActionBar().getTitle().toString());

        // An item added later shows up in the open list; without a fragment its tap changes nothing.
        activity.addMenu(new NavDrawerItem("Sem tela", null));
        idle();
        // The list shows the new item without being rebuilt.
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).performClick();
        idle();
        // Both the body and the title still show the previous item.
        assertEquals("Tela dois", ((TextView) body.getChildAt(0)).getText().toString());
        assertEquals("Dois", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void baseActivityLayoutValidationAndPickedImage() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        View message = activity.findViewById(R.id.message);
        // The message view's grandparent is the window's body container, so the content layout is
        // placed inside BaseActivity's own frame.
        assertSame(activity.getWindow().getDecorView().findViewById(R.id.body), message.getParent().getParent());

        EditText nome = new EditText(activity);
        // A hint ending in an asterisk marks the field as required; the toast names it without the
        // asterisk.
        nome.setHint("Nome*");
        ((LinearLayout) message.getParent()).addView(nome);
        assertFalse(activity.valida());
        assertEquals("Preencha o campo Nome!", ShadowToast.getTextOfLatestToast());
        nome.setText("Ana");
        assertTrue(activity.valida());

        final Uri[] escolhida = new Uri[1];
        activity.setMediaAction(new BaseActivity.MediaActions() {
            public void OnVideoRecorded(Uri uriFile, int requestCode) { }
            public void OnPhotoTaken(Uri uriFile, int requestCode) { }
            public void OnPhotoPicked(Uri uriFile, int requestCode) { escolhida[0] = uriFile; }
            public void OnVideoPicked(Uri uriFile, int requestCode) { }
        });
        // pickImage starts an ACTION_PICK request; the result delivered for that intent reaches
        // OnPhotoPicked with the picked URI.
        activity.pickImage();
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        Uri foto = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(foto, escolhida[0]);

        Scroll scroll = Robolectric.buildActivity(Scroll.class).setup().get();
        // A title set on the support action bar shows on the view with id toolbar, so
        // ScrollingActivity uses that toolbar as its action bar.
        scroll.getSupportActionBar().setTitle("Rolagem");
        Toolbar toolbar = (Toolbar) scroll.getWindow().getDecorView().findViewById(R.id.toolbar);
        assertEquals("Rolagem", toolbar.getTitle().toString());
    }

    @Test
    public void requiredFieldsFoundInsideLayoutAndWithoutPlainHint() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        LinearLayout botoes = (LinearLayout) activity.findViewById(R.id.message).getParent();
        EditText semDica = new EditText(activity);
        botoes.addView(semDica);
        // After setAllFieldsRequired, every empty field fails the check, even one with no hint. An
        // empty hint gives the toast text "Preencha o campo !".
        activity.setAllFieldsRequired();
        assertEquals("Preencha todos os campos!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.valida());
        assertEquals("Preencha o campo !", ShadowToast.getTextOfLatestToast());
        // The hint is read even when it is a SpannableString rather than a String, and the
        // asterisk is still removed.
        semDica.setHint(new SpannableString("Nome*"));
        assertFalse(activity.valida());
        assertEquals("Preencha o campo Nome!", ShadowToast.getTextOfLatestToast());

        Scroll scroll = Robolectric.buildActivity(Scroll.class).setup().get();
        // Scroll takes a content layout after setup, and the fields in it are checked the same
        // way.
        scroll.setContentView(R.layout.info_dialog);
        EditText campo = new EditText(scroll);
        ((LinearLayout) scroll.findViewById(R.id.message).getParent()).addView(campo);
        scroll.setAllFieldsRequired();
        assertEquals("Preencha todos os campos!", ShadowToast.getTextOfLatestToast());
        assertFalse(scroll.valida());
        assertEquals("Preencha o campo !", ShadowToast.getTextOfLatestToast());
        // Without an asterisk the field is still required, because every field was made required
        // above.
        campo.setHint(new SpannableString("Cidade"));
        assertFalse(scroll.valida());
        assertEquals("Preencha o campo Cidade!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void constructorThemeIsNotReplacedByManifestTheme() {
        // The colour expected on the toolbar when RedTheme is in effect.
        int vermelho = RuntimeEnvironment.getApplication().getResources().getColor(R.color.redPrimary);
        FormVermelho form = Robolectric.buildActivity(FormVermelho.class).setup().get();
        Toolbar toolbar = (Toolbar) form.getWindow().getDecorView().findViewById(R.id.toolbar);
        // The toolbar's background matches that colour, so the constructor's theme was used in
        // place of the manifest's.
        assertEquals(vermelho, ((ColorDrawable) toolbar.getBackground()).getColor());
        ScrollVermelho scroll = Robolectric.buildActivity(ScrollVermelho.class).setup().get();
        toolbar = (Toolbar) scroll.getWindow().getDecorView().findViewById(R.id.toolbar);
        assertEquals(vermelho, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void mediaResultsGoToTheirOwnRequest() {
        ActivityController<Form> controller = Robolectric.buildActivity(Form.class).setup();
        Form activity = controller.get();
        // Each output file gets its own name and its own type's prefix.
        assertTrue(activity.getOutputMediaFileUri(BaseActivity.MEDIA_TYPE_IMAGE).getLastPathSegment().startsWith("IMG_"));
        assertTrue(activity.getOutputMediaFileUri(BaseActivity.MEDIA_TYPE_VIDEO).getLastPathSegment().startsWith("VID_"));

        // A fragment's result, with no media request pending and no media action set, reaches the fragment.
        Pedido fragment = new Pedido();
        // commitNow attaches the fragment at once, so it can start an activity on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "pedido").commitNow();
        fragment.startActivityForResult(new Intent("outra.tela"), 7);
        Intent resposta = new Intent().putExtra("ok", true);
        // receiveResult returns a result for the intent the fragment started, through the
        // activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, resposta);
        // assertSame shows that the fragment got the same Intent object, not a copy.
        assertSame(resposta, fragment.resultado);

        final ArrayList<String> avisos = new ArrayList<>();
        BaseActivity.MediaActions acoes = new BaseActivity.MediaActions() {
            public void OnVideoRecorded(Uri uriFile, int requestCode) { avisos.add("video " + uriFile); }
            public void OnPhotoTaken(Uri uriFile, int requestCode) { avisos.add("foto " + uriFile); }
            public void OnPhotoPicked(Uri uriFile, int requestCode) { avisos.add("escolhida " + uriFile); }
            public void OnVideoPicked(Uri uriFile, int requestCode) { avisos.add("video escolhido " + uriFile); }
        };
        activity.setMediaAction(acoes);
        // A crop picker that writes to the requested output may answer with no intent.
        activity.pickCropImage(9);
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        // The result comes back with a null intent, as a crop picker that wrote to the output may
        // send.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, null);
        // The URI reported as picked is the one sent in the request's output extra.
        assertEquals("escolhida " + pedido.getParcelableExtra("output"), avisos.get(0));

        // A picked video stays a video when the screen is rebuilt while the picker is open.
        activity.pickVideo();
        pedido = shadowOf(activity).getNextStartedActivity();
        // recreate destroys the activity and builds a new one, so the pending request must survive
        // through saved state.
        controller.recreate();
        Form nova = controller.get();
        nova.setMediaAction(acoes);
        Uri video = Uri.parse("content://media/external/video/media/3");
        // The result is given straight to the new instance, because the started intent belongs to
        // the old one. The test uses 400 as the code of the pending video pick.
        nova.resultado(400, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals("video escolhido " + video, avisos.get(1));
        // A later result of another request is not taken for a media one.
        nova.resultado(7, Activity.RESULT_OK, new Intent());
        // No third notice was added, so request code 7 was not handled as media.
        assertEquals(2, avisos.size());
    }

    @Test
    public void pickWorksWhenMediaFolderCannotBeMade() throws Exception {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        File fotos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        fotos.mkdirs();
        // A plain file named "arquivo" sits where the media folder's parent should be, so
        // "arquivo/pasta" cannot be created.
        new File(fotos, "arquivo").createNewFile();
        activity.setMEDIA_DIRECTORY_NAME("arquivo/pasta");
        activity.pickImage();
        // The picker is still started even though the folder could not be made.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dangerDialogRunsOkAndCloseCallbacks() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        final StringBuilder cliques = new StringBuilder();
        Dialog dialog = new Dialog(activity);
        dialog.Danger("Apagar tudo?", v -> cliques.append("ok "), v -> cliques.append("fechar"));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apagar tudo?", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        // Pressing ok must run its callback and close the dialog.
        shown.findViewById(R.id.ok).performClick();
        assertFalse(shown.isShowing());

        dialog.Danger("De novo?", v -> cliques.append("ok "), v -> cliques.append("fechar"));
        shown = (AlertDialog) ShadowDialog.getLatestDialog();
        View fechar = shown.findViewById(R.id.fechar);
        // The close button is visible because a close callback was given.
        assertEquals(View.VISIBLE, fechar.getVisibility());
        fechar.performClick();
        // Each button ran only its own callback, once each, in the order they were pressed.
        assertEquals("ok fechar", cliques.toString());
        assertFalse(shown.isShowing());
    }

    @Test
    public void requestPermissionTrueWhenGrantedElseAsks() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        PermissionHandler handler = new PermissionHandler(activity);
        // Only CAMERA is granted, so the two calls below take opposite paths.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A permission already granted returns true without asking.
        assertTrue(handler.requestPermission(Manifest.permission.CAMERA, 5));
        // A missing permission returns false and is requested with the given code.
        assertFalse(handler.requestPermission(Manifest.permission.RECORD_AUDIO, 6));
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionResultReachesFragmentWithoutCallback() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        Pedido fragment = new Pedido();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "pedido").commitNow();
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        int[] concedida = {PackageManager.PERMISSION_GRANTED};
        // Calls the activity's handler with the code produced by the fragment's request. The
        // activity must pass the result on to the fragment even without a callback of its own.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, concedida);
        assertSame(concedida, fragment.permissao);
    }

    @Test
    public void sizeScalesHeightByScreenHeightAndWidthByWidth() {
        Form activity = Robolectric.buildActivity(Form.class).setup().get();
        View v = new View(activity);
        // Zero-sized params start from a known value, so the sizes set below are easy to see.
        v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        Size size = new Size(activity); // Robolectric's screen: 320 x 470 px
        size.setHeight(v, 10);
        size.setWidth(v, 10);
        // The 10 is read as a percentage: 10% of the 470 px height is 47, and 10% of the 320 px
        // width is 32.
        assertEquals(47, v.getLayoutParams().height);
        assertEquals(32, v.getLayoutParams().width);
    }
}
