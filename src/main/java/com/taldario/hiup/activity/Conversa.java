/*
 * Runs the chat screen for one contact, whose number arrives in the "Conversa" intent extra and is
 * kept in Telefone for per-contact database calls, notification IDs and uploads. onCreate loads
 * the contact's name, photo, wallpaper and stored messages from DatabaseHandler into
 * AdapterConversas. The lifecycle methods hold the static ActivityAtual flag true from onCreate or
 * onResume until onPause, and both the status poller and the push broadcast receiver check it
 * before acting. Text goes out through Enviar; media goes from the upload popup through a
 * permission request and a picker or camera to onActivityResult, which records the message locally
 * and starts an upload. A one-minute Handler loop fetches the contact's last-seen time and shows
 * it under the title.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mylibrary.Design.Size;
import com.example.mylibrary.Tools.PermissionHandler;
import com.example.mylibrary.UI.Alert;
import com.taldario.hiup.Async.AtualizaStatus;
import com.taldario.hiup.Async.DownloadFileFromURL;
import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Async.enviaMensagem;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.AdapterConversas;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.CommonUtilities;
import com.taldario.hiup.util.AbrirMidias;
import com.taldario.hiup.util.ActivityAtual;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickedListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-contact lookups here are keyed by Telefone, which onCreate sets only after the login check
 * passes, so lifecycle methods that run later assume the logged-in path was taken.
 */
public class Conversa extends BaseActivity
{

    ImageView Background;
    RelativeLayout Detalhes;
    /**
     * Photo URL shown in the toolbar and passed on to the details screen; it comes from the two
     * friend lookups before falling back to the intent extra.
     */
    String Foto;
    /**
     * Display name after util.arrumaNome; set in onCreate and forwarded to the details screen.
     */
    public String NomeAmigo;
     /**
      * Destination picked before the camera or video app is launched; onActivityResult reads the
      * captured file from here, not from the returned Intent.
      */
     private Uri fileUri;
    AudioManager am;
     private String urlStatus;
    private ListView listView;
    /**
     * Holds the most recent popup from loadUpload, so the popup's own buttons and the
     * onActivityResult branches can dismiss it; it stays null until loadUpload has run once.
     */
    PopupWindow d;
    AbrirMidias midias;
    /**
     * Short pop sound played after sending or receiving, only while the ringer is in normal mode;
     * released in onDestroy.
     */
    MediaPlayer musica;
    TextView titulo,txtstatus;
    PermissionHandler permissionHandler;
    Toolbar mToolBar;
    /**
     * Written by getStatus on its background thread and read in onPostExecute; holds the server's
     * "yyyy-MM-dd HH:mm:ss" string and keeps its previous value when a later response fails to
     * parse.
     */
    public String Status;
    String Telefone = null;
    /**
     * Rows the adapter shows; the click and selection listeners index it by list position, so it
     * has to stay the list the current adapter was built with.
     */
    private List<classMensagem> mensagens = new ArrayList<>();
    /**
     * onCreate appends the contact number and ".jpg", so "1234567890" gives
     * "wallPaper1234567890.jpg" and each contact's cropped wallpaper has its own temp and
     * destination name.
     */
    private String TEMP_PHOTO_FILE = "wallPaper";
    private int REQ_CODE_PICK_IMAGE = 102;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public String tel;
    /**
     * Set to "S" while the chat is resumed and to "N" after onPause, onStop or onDestroy.
     */
    private String controlador = null;
    /**
     * Created at construction with this activity as its context, before onCreate runs; all local
     * persistence on this screen goes through it.
     */
    DatabaseHandler DH = new DatabaseHandler(this);
    DisplayImageOptions defaultOptions;
    ImageLoader loader;
    private AdapterConversas adapter;
    ImageLoaderConfiguration config;
    private int REQ_CODE_PICK_VIDEO = 103;
    private boolean closeApplication = false;
    /**
     * When true, close() starts MainActivity before finishing, so leaving the chat lands on the
     * main screen instead of whatever opened it.
     */
    private boolean redirect = false;
    private EmojiEditText editText;
    private ViewGroup rootView;
    private ImageView emojiButton;
    private EmojiPopup emojiPopup;
    /**
     * Main-thread handler for the status loop; onResume removes pending runs before posting again
     * so only one loop is queued.
     */
    private Handler handlerStatus;
    private Runnable atualizaStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversa);

        // Without a stored user number none of the queries below have a key, so the else branch
        // sends the user to Login and returns before any view or listener is set up.
        if(userExists()) {
            listView = (ListView) findViewById(R.id.lista);
            Background = (ImageView) findViewById(R.id.background);
            editText = (EmojiEditText) findViewById(R.id.txtMsg);
            rootView = (ViewGroup) findViewById(R.id.root);
            emojiButton = (ImageView) findViewById(R.id.main_activity_emoji);
            // setUpEmojiPopup runs a few lines below, before any tap can reach this listener, so
            // emojiPopup is built by then.
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiPopup.toggle();
                }
            });

            midias = new AbrirMidias(this);
            permissionHandler = new PermissionHandler(this);
            // Must run before loader.displayImage further down, because it is what creates loader
            // and defaultOptions.
            initUIL();
            setUpEmojiPopup();
            urlStatus = URLs.SERVER + "getStatus.php";

            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            musica = MediaPlayer.create(Conversa.this, R.raw.pop);

            // Marks a chat as being in the foreground; the push receiver and the status loop both
            // do nothing while this is false.
            ActivityAtual.Activity = true;

            Intent i = getIntent();

            // The "close" extra must be exactly the string "s", while "redirect" is read as a
            // boolean extra that defaults to false.
            if (i.hasExtra("close") && i.getStringExtra("close").equals("s")) {
                closeApplication = true;
            }
            if (i.hasExtra("redirect") && i.getBooleanExtra("redirect", false)) {
                redirect = true;
            }

            // Required: the substring, parseInt and every per-contact query below assume this
            // extra is present.
            Telefone = i.getStringExtra("Conversa");

            // Marks messages read here only when the database reports unread ones; onStart then
            // calls setReaded again regardless.
            if(DH.getMsgNaoVista(Telefone).size()>0)
            {
                setReaded();
            }

            TEMP_PHOTO_FILE = TEMP_PHOTO_FILE + Telefone + ".jpg";

            if (controlador == null) {
                controlador = "S";
            }

            // The contact's own wallpaper wins when set and not "Padrao"; otherwise the global
            // setting applies, where "Padrao" selects the bundled bkg drawable and any other value
            // is a file name under Wallpaper_PATH. If the per-contact lookup throws, the catch
            // applies the same global rule.
            try {
                if (DH.getWallpaper(Telefone) != null && !DH.getWallpaper(Telefone).equals("Padrao")) {
                    Bitmap bmp = BitmapFactory.decodeFile(URLs.Wallpaper_PATH + DH.getWallpaper(Telefone));

                    Background.setImageBitmap(bmp);
                }else if (DH.getWallpaper().equals("Padrao")) {
                    Background.setImageResource(R.drawable.bkg);
                } else {
                    Bitmap bmp = BitmapFactory.decodeFile(URLs.Wallpaper_PATH + DH.getWallpaper());
                    Background.setImageBitmap(bmp);
                }
            } catch (Exception e) {

                if (DH.getWallpaper().equals("Padrao")) {
                    Background.setImageResource(R.drawable.bkg);
                } else {

                    Bitmap bmp = BitmapFactory.decodeFile(URLs.Wallpaper_PATH + DH.getWallpaper());
                    Background.setImageBitmap(bmp);
                }
                e.printStackTrace();
            }
            // Notification IDs are the first six characters of the number parsed as an int:
            // "1234567890" gives 123456. A number shorter than six characters, or with non-digits
            // there, makes this throw.
            final int notifyID = Integer.parseInt(Telefone.substring(0, 6)); //ID do telefone do amigo q enviou a mensagem

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
            // Removes this contact's pending notification, since its messages are now on screen;
            // onResume repeats this on every return.
            mNotificationManager.cancel(notifyID);

            /* Objeto definido como activity atual */
            ActivityAtual.num = Telefone;

            mToolBar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolBar);

            // The title and status come from the custom titulo and status views, so the default
            // title is hidden; the up arrow is routed to close() by onOptionsItemSelected.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            titulo = (TextView) findViewById(R.id.titulo);
            txtstatus = (TextView)findViewById(R.id.status);
            Detalhes = (RelativeLayout) findViewById(R.id.detalhes);
            // Tapping the header opens the contact's details screen with the data gathered in
            // Detalhes().
            Detalhes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Detalhes();
                }
            });
            RoundedImageViewFull iconImage = (RoundedImageViewFull) findViewById(R.id.imgUsuario);

            // Photo source order is the first friend lookup, then the second, and only then the
            // "Foto" extra.
            if (DH.getImgAmigo(Telefone) != null) {

                Foto = DH.getImgAmigo(Telefone);
            }
            else if(DH.getImgAmigo2(Telefone) != null)
            {
                Foto = DH.getImgAmigo2(Telefone);
            }
            else
            {
                Foto = i.getStringExtra("Foto").toString();
            }

            loader.displayImage(Foto, iconImage,defaultOptions);


            try {
                // A missing "Nome" extra makes this line throw, and the catch then applies the
                // same database fallback used for an empty name: the second name lookup when it is
                // non-null, otherwise the first.
                String Nome = i.getStringExtra("Nome").toString();

                if (Nome.equals("")) {
                    if (DH.getNomeAmigo2(Telefone) == null) {
                        titulo.setText(util.arrumaNome(DH.getNomeAmigo(Telefone)));
                        NomeAmigo = util.arrumaNome(DH.getNomeAmigo(Telefone));
                    } else {
                        titulo.setText(util.arrumaNome(DH.getNomeAmigo2(Telefone)));
                        NomeAmigo = util.arrumaNome(DH.getNomeAmigo2(Telefone));
                    }
                } else {
                    titulo.setText(util.arrumaNome(Nome));
                    NomeAmigo = util.arrumaNome(Nome);
                }

            } catch (Exception e) {
                if (DH.getNomeAmigo2(Telefone) == null) {
                    titulo.setText(util.arrumaNome(DH.getNomeAmigo(Telefone)));
                    NomeAmigo = util.arrumaNome(DH.getNomeAmigo(Telefone));
                } else {
                    titulo.setText(util.arrumaNome(DH.getNomeAmigo2(Telefone)));
                    NomeAmigo = util.arrumaNome(DH.getNomeAmigo2(Telefone));
                }
            }



            // The list opens scrolled to the newest row, at index getCount() - 1.
            mensagens = DH.getMensagens(Telefone);
            adapter = new AdapterConversas(this, mensagens, Telefone);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.clearFocus();
            listView.setSelection(adapter.getCount() - 1);
            // Multi-select with a contextual action bar starts on long press, which
            // setLongClickable further down enables.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    System.out.println("LONG CLICK " + mensagens.get(position).getTipo());

                    // Separator rows are never toggled into the selection; checking one only ends
                    // the mode when nothing else is selected.
                    if (!mensagens.get(position).getTipo().equals("pula")) {

                        // The title counts the list's checked items, while toggleSelection keeps
                        // the adapter's own set that Apagar reads.
                        final int checkedCount = listView.getCheckedItemCount();
                        mode.setTitle(checkedCount + " Selecionado(s)");
                        adapter.toggleSelection(position);
                    } else {

                        SparseBooleanArray selected = adapter.getSelectedIds();
                        // Captura todos os itens selecionados
                        if (selected.size() == 0) {   // finaliza o modo de exclusão se não tiver itens selecionados

                            mode.finish();
                        }
                    }

                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.Apagar:
                            SparseBooleanArray selected = adapter.getSelectedIds();

                            // Captura os itens selecionados em ordem reversa
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                // Keys are visited from highest to lowest so removing a row never
                                // shifts a position still to be visited: with rows 2 and 5
                                // selected, 5 goes first and 2 still names the same message.
                                if (selected.valueAt(i)) {
                                    try {
                                        classMensagem mensagem = adapter.getItem(selected.keyAt(i));
                                        adapter.remove(mensagem);

                                        // A row is identified in the database by sender,
                                        // timestamp and recipient, so all must match what was stored.
                                        DH.deleteMsg(mensagem.getRemetente(), mensagem.getDtA(), mensagem.getDestinatario());

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                            }
                            // Ending the mode triggers onDestroyActionMode, which clears the
                            // adapter's selection.
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                    mode.getMenuInflater().inflate(R.menu.conversa_actions, menu);

                    return true;
                }

                public void onDestroyActionMode(ActionMode mode) {
                    adapter.removeSelection();
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed on this call.
                    return false;
                }


            });

            // The soft keyboard stays hidden when the chat opens, so the list is visible until the
            // user taps the input.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            listView.setLongClickable(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Kept across taps: a tap on an audio row plays it, the next one stops it.
                int click = 0;

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long idl) {

                    // Any exception from a tap, such as a position past the list's end or a
                    // malformed content string, is swallowed and the tap does nothing.
                    try {
                        // Text ("T") and date-separator ("pula") rows have no file behind them and
                        // ignore taps.
                        if (!mensagens.get(position).getTipo().equals("T") && !mensagens.get(position).getTipo().equals("pula")) {

                            // The local file name is the last path segment of the stored URL:
                            // ".../uploads/img_123.jpg" gives "img_123.jpg" under MIDIAS_PATH.
                            String[] file = mensagens.get(position).getCont().split("/");
                            File arquivo = new File(URLs.MIDIAS_PATH + file[file.length - 1]);

                            /* Verificando se o arquivo existe localmente, se não dispara a Async para baixa-lo */
                            if (!arquivo.exists()) {
                                // A missing local copy starts a download instead of opening
                                // anything; the user taps again once the file exists.
                                new DownloadFileFromURL(mensagens.get(position).getCont(), file[file.length - 1], Conversa.this,
                                        mensagens.get(position).getTipo()).execute();

                            } else {

                                /* Clicando em uma imagem do tipo I, abre a imagem em uma intent de galeria. */
                                if (mensagens.get(position).getTipo().equals("I")) {
                                    String[] img = mensagens.get(position).getCont().split("/");
                                    VerImgMaior(img[img.length - 1]);

                                    /* Clicando em um vídeo do tipo V, abre o vídeo em uma intent de galeria. */
                                } else if (mensagens.get(position).getTipo().equals("V")) {
                                    String[] img = mensagens.get(position).getCont().split("/");
                                    VerVideoMaior(img[img.length - 1]);

                                } else if (mensagens.get(position).getTipo().equals("A")) {

                                    String[] nome1 = mensagens.get(position).getCont().split("/");
                                    // click alternates 0 and 1: the first tap plays and sets it to
                                    // 1, the next calls Parar and resets it to 0, whichever audio
                                    // row is tapped.
                                    if (click == 0) {
                                        try {
                                            midias.play(URLs.MIDIAS_PATH + nome1[nome1.length - 1]);
                                            click++;
                                        } catch (Exception e) {

                                        }
                                    } else {

                                        click = 0;
                                        try {
                                            midias.Parar();
                                        } catch (Exception e) {

                                        }
                                    }
                                    /* Clicando em uma intent do tipo D(DOCUMENTOS), abre uma intent verificando se o arquivo
                                     possee uma extenção valida.
                                      */
                                } else if (mensagens.get(position).getTipo().equals("D")) {

                                    String[] nome2 = mensagens.get(position).getCont().split("/");
                                    String fname = nome2[nome2.length - 1];
                                    // The extension is the text after the last dot: "report.docx"
                                    // gives "docx" and application/msword, while any unlisted
                                    // extension keeps application/pdf.
                                    String[] tmp_ext = fname.split("\\.");
                                    String ext = tmp_ext[tmp_ext.length - 1];
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);

                                        String appType = "application/pdf";

                                        if (ext.equals("doc") || ext.equals("docx")) {
                                            appType = "application/msword";
                                        } else if (ext.equals("ppt") || ext.equals("pptx")) {
                                            appType = "application/vnd.ms-powerpoint";
                                        } else if (ext.equals("xls") || ext.equals("xlsx")) {
                                            appType = "application/vnd.ms-excel";
                                        }
                                        intent.setDataAndType(Uri.parse("file://" + URLs.MIDIAS_PATH + fname), appType);
                                        // startActivity throws when no installed app handles the
                                        // type, which the catch turns into a toast naming the
                                        // extension.
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Você precisa de um visualizador de " + ext + " para abrir este aqrquivo!", Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                        }

                    } catch (Exception e) {
                    }
                }
            });

            handlerStatus = new Handler();
            // Runs once right away, then again every 60000 ms (one minute) while this chat is in
            // the foreground. onResume starts it again after a pause ended it.
            atualizaStatus = new Runnable() {
                @Override
                public void run() {

                    if (ActivityAtual.Activity) {
                        // The next run is queued before the network check, so a missing connection
                        // or a failed request does not end the loop; only ActivityAtual.Activity
                        // being false does.
                        handlerStatus.postDelayed(this, 60000);

                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        // With no active or connecting network the fetch is skipped for this
                        // minute and the status text keeps its last value.
                        if (netInfo != null && netInfo.isConnectedOrConnecting()) {


                            try {
                                new getStatus().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Posts the first run right away; the onResume that follows onCreate removes it and
            // posts it again.
            handlerStatus.post(atualizaStatus);
            // Paired with unregisterReceiver in onDestroy; the receiver reloads the list when the
            // push side sends a refresh command.
            registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
            LinearLayout llMsgCompose = (LinearLayout) findViewById(R.id.llMsgCompose);
            llMsgCompose.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));
            try {
                // Makes sure the media folders exist before any download or copy writes into them;
                // a failure is only logged.
                util.createPathIfNeeded();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }else{

            Intent i = new Intent(this,Login.class);
            startActivity(i);
            finish();
            return;
        }

        // Reached only on the logged-in path, because the else branch returns; a tap in the input
        // closes the emoji panel so the keyboard takes over.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiPopup != null){
                    if (emojiPopup.isShowing()){
                        emojiPopup.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {

        super.onStart();

        // Cancels the fixed notification ID 1, which is separate from the per-contact IDs
        // cancelled in onCreate and onResume.
        int notifyID = 1;

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(MainActivity.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notifyID);
        listView.setSelection(adapter.getCount() - 1);

        // Marks the conversation read locally and, when connected, on the server through
        // setReaded.
        setReaded();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing ActivityAtual here stops the status loop after its current wait and makes the
        // push receiver ignore refreshes until onResume sets it again.
        controlador = "N";
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        controlador = "N";
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;

        // Wrapped in a try because the not-logged-in path returns from onCreate before registering
        // the receiver.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
        }
        // musica is null when onCreate took the Login path, hence the check.
        if (musica != null) {
            musica.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        controlador = "N";
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        controlador = "S";
        ActivityAtual.Activity = true;
        ActivityAtual.num = Telefone;
        // Drops any queued run before posting a fresh one, so pause and resume cycles never stack
        // two status loops.
        handlerStatus.removeCallbacks(atualizaStatus);
        handlerStatus.post(atualizaStatus);

        // The field is reassigned, not just refilled, so the click and selection listeners, which
        // read mensagens, index the same list as the new adapter.
        mensagens.clear();
        mensagens = DH.getMensagens(Telefone);
        adapter = new AdapterConversas(this, mensagens, Telefone);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.clearFocus();
        listView.setSelection(adapter.getCount() - 1);

        // Same six-character notification ID as in onCreate, cleared again on each return to the
        // chat.
        final int notifyID = Integer.parseInt(Telefone.substring(0, 6)); //ID do telefone do amigo q enviou a mensagem

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notifyID);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversa, menu);

        // The restore item stays only when this contact has a non-empty wallpaper of its own.
        if (!(DH.getWallpaper(Telefone) == null) && !DH.getWallpaper(Telefone).equals("")) {
        } else {
            menu.removeItem(R.id.restaurarFundo);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mudarFundo) {
            // Both storage permissions are requested; the picker opens here only when both calls
            // return true, otherwise codes 700 and 800 continue the chain in
            // onRequestPermissionsResult.
            if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 700) && permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 800)) {
                trocarFundo();
            }
        } else if (id == R.id.upload) {
            loadUpload();
        } else if (id == android.R.id.home) {
            close();
        } else if (id == R.id.restaurarFundo) {

            // Removes only the per-contact setting; the screen is redrawn here only when the
            // global setting is "Padrao", otherwise the current image stays until the chat is
            // reopened.
            DH.deleteWallpaper(Telefone);
            if (DH.getWallpaper().equals("Padrao")) {
                Background.setImageResource(R.drawable.bkg);
            }
        }

        // Falls through to the base class for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    public void close() {
        // With redirect set, MainActivity is started before this screen finishes.
        if (redirect) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
        finish();

    }

    public void trocarFundo() {


        // Only contacts the database knows as friends may get a custom wallpaper; others get a
        // toast and no picker.
        if (DH.VerificaAmigo(Telefone)) {

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            // The crop extras ask the picker for a 2:3 crop written as JPEG to the temp file, and
            // onActivityResult reads that file rather than the returned data.
            photoPickerIntent.putExtra("crop", "true");
            photoPickerIntent.putExtra("aspectX", 2);
            photoPickerIntent.putExtra("aspectY", 3);
            photoPickerIntent.putExtra("output", getTempUri());
            photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);

        } else {
            Toast.makeText(getApplication(), "Adicione esta pessoa como um amigo para alterar o fundo!", Toast.LENGTH_SHORT).show();
        }
    }

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    private File getTempFile() {
        File path = null;
        // Returns null when external storage is not mounted; a failed createNewFile is ignored and
        // the File is returned anyway.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
            try {
                path.createNewFile();
            } catch (IOException e) {
            }
        }
        return path;
    }

    public void Enviar(View V) {
        try {
            // Blank or whitespace-only input only shows a toast; nothing is stored or sent.
            if (editText.getText().toString().trim().length() > 0) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // The trimmed text is URL-encoded into both Msg and Msg1; Msg is decoded back so
                // the stored row and bubble hold plain text, while the encoded Msg1 is what
                // enviaMensagem sends.
                String Msg = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
                String Msg1 = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {

                    // The input is cleared only after the connectivity check, so offline text
                    // stays in the box.
                    editText.setText("");
                    // Obtem a data completa de hoje.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();

                    classMensagem mensagem = new classMensagem();
                    Msg = URLDecoder.decode(Msg, "UTF-8");
                    mensagem.setCont(Msg);
                    mensagem.setNome(DH.getUserNome());
                    mensagem.setDestinatario(Telefone);
                    mensagem.setRemetente(DH.getTelefone());
                    mensagem.setDta(dateFormat.format(date));
                    mensagem.setTipo("T");

                    // Sending, bumping the conversation time, storing the row and showing the
                    // bubble all use the same timestamp format, so the stored row matches what
                    // deleteMsg later looks up.
                    new enviaMensagem(Msg1, Telefone, DH.getTelefone(), dateFormat.format(date), this).execute();
                    DH.updateConversa(dateFormat.format(date), Telefone);
                    DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), Msg, DH.getUserNome(), "T");
                    adapter.add(mensagem);


                    listView.setSelection(adapter.getCount() - 1);
                    // The pop sound plays only in normal ringer mode; silent and vibrate stay
                    // quiet.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL:
                            musica.start();
                            break;
                    }

                } else {

                    Toast.makeText(getApplicationContext(), "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(getApplicationContext(), "Digite uma mensagem!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        /* Recebe o resultado de pegar uma image da galeria, para ser configurada como papel de parede
        *
        */
        if (requestCode == REQ_CODE_PICK_IMAGE) {
            // A wallpaper result is used only when the picker reports RESULT_OK and returns a
            // non-null Intent, even though the image itself is read from the temp file.
            if (resultCode == RESULT_OK) {
                if (imageReturnedIntent != null) {
                    File tempFile = getTempFile();

                    // Same location getTempFile uses, so the cropped image written by the picker
                    // is read back from here.
                    String filePath = Environment.getExternalStorageDirectory() + "/" + TEMP_PHOTO_FILE;

                    File newdir = new File(URLs.Wallpaper_PATH);
                    newdir.mkdirs();
                    File file = new File(filePath);
                    // The destination keeps the temp file's name, so each contact's wallpaper file
                    // is overwritten on every change.
                    File destino = new File(URLs.Wallpaper_PATH + file.getName());
                    try {
                        copy(file, destino);

                        // The friend check is repeated because the contact could have changed
                        // since the picker opened.
                        if (DH.VerificaAmigo(Telefone)) {
                            DH.AlteraWallpaper(destino.getName(), Telefone);

                            Bitmap bmp = BitmapFactory.decodeFile(URLs.Wallpaper_PATH + destino.getName());

                            Background.setImageBitmap(bmp);

                        } else {
                            Toast.makeText(getApplication(), "Adicione esta pessoa como um amigo para alterar o fundo!", Toast.LENGTH_SHORT).show();
                        }

                        // The temp copy is removed only after a successful copy; an IOException
                        // skips both the save and the delete.
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }

                    } catch (IOException e) {
                    }

                }
            }
            /*
             Recebendo o resultado de uma imagem escolhida da galeria
              */
        } else if (requestCode == 101) {

            // Request code 101 is handled as a picked gallery image; the size limit uses integer
            // division, so 27,262,975 bytes gives 26623 KB then 25 MB and passes, while 27,262,976
            // bytes gives 26 and is refused.
            if (resultCode == RESULT_OK) {
                try {

                    Uri imageUri = imageReturnedIntent.getData();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date date = new Date();

                    String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();

                    if (getPath(imageUri) != null) {
                        File oriegem = new File(getPath(imageUri));

                        if ((oriegem.length() / 1024) / 1024 <= 25) {
                            DH.updateConversa(dateFormat.format(date), Telefone);
                            // The remote URL is stored before the upload runs; its name comes from
                            // the current time in seconds, shared with the local copy and the
                            // upload.
                            DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), URLs.SERVER1 + "uploads/img_" + ts + ".jpg", DH.getUserNome(), "I");

                            // Copying under the same name into MIDIAS_PATH lets a tap on the new
                            // row open the file without a download, because onItemClick looks
                            // there first.
                            File destino = new File(URLs.MIDIAS_PATH + "img_" + ts + ".jpg");
                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), Telefone, "img_" + ts + ".jpg").execute();

                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("I");
                            mensagem.setCont(URLs.SERVER1 + "uploads/img_" + ts + ".jpg");
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDestinatario(Telefone);
                            // The row is added without notifying the adapter; onResume, which runs
                            // after this result is delivered, rebuilds the list from the database
                            // anyway.
                            mensagens.add(mensagem);
                            // d is the popup from loadUpload, so this assumes loadUpload opened it
                            // before the picker.
                            d.dismiss();

                        } else {

                            Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

        /*
         Recebendo o resultado de um vídeo gravado.
          */
    } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {

        if (resultCode == RESULT_OK) {

            try {

                // Camera results are read from fileUri, set by recordVideo or restored by
                // onRestoreInstanceState.
                Uri imageUri = fileUri;

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date date = new Date();

                String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();

                if (getPath(imageUri) == null) {

                    Toast.makeText(getApplicationContext(), "Selecione uma Imagem!", Toast.LENGTH_SHORT).show();
                } else {
                    File oriegem = new File(getPath(imageUri));

                    // Videos allow up to 30 by the same integer division: any file under 31 MB,
                    // 32,505,856 bytes, passes.
                    if ((oriegem.length() / 1024) / 1024 <= 30) {
                        DH.updateConversa(dateFormat.format(date), Telefone);
                        DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), URLs.SERVER1 + "uploads/vid_" + ts + ".mp4", DH.getUserNome(), "V");

                        File destino = new File(URLs.MIDIAS_PATH + "vid_" + ts + ".mp4");
                        try {
                            copy(oriegem, destino);
                        } catch (Exception e) {

                        }

                        new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), Telefone, "vid_" + ts + ".mp4").execute();

                        // No row is added to mensagens here; the database row becomes visible when
                        // onResume reloads the list.
                        d.dismiss();
                    } else {

                        Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();

            }


        } else if (resultCode == RESULT_CANCELED) {

            // video recording cancelled by user

        } else {
            // failed to record video

            Toast.makeText(getApplicationContext(), "Falha ao Gravar Vídeo !", Toast.LENGTH_SHORT).show();
        }
    }

        /*
        Recebendo o resultado de uma image capturada, efetuando o upload para o servidor e add o url da foto no banco local e no servidor.
         */
    if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {

        if (resultCode == RESULT_OK) {

            try {

                // Photos from the camera come from fileUri as set by captureImage, with the same
                // 25 MB rule as gallery images.
                Uri imageUri = fileUri;
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date date = new Date();

                String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                if (getPath(imageUri) != null) {
                    File oriegem = new File(getPath(imageUri));

                    if ((oriegem.length() / 1024) / 1024 <= 25) {
                        DH.updateConversa(dateFormat.format(date), Telefone);
                        DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), URLs.SERVER1 + "uploads/img_" + ts + ".jpg", DH.getUserNome(), "I");

                        File destino = new File(URLs.MIDIAS_PATH + "img_" + ts + ".jpg");
                        try {
                            copy(oriegem, destino);
                        } catch (Exception e) {

                        }

                        new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), Telefone, "img_" + ts + ".jpg").execute();


                        classMensagem mensagem = new classMensagem();
                        mensagem.setTipo("I");
                        mensagem.setCont(URLs.SERVER1 + "uploads/img_" + ts + ".jpg");
                        mensagem.setDta(dateFormat.format(date));
                        mensagem.setNome(DH.getUserNome());
                        mensagem.setRemetente(DH.getTelefone());
                        mensagem.setDestinatario(Telefone);
                        mensagens.add(mensagem);
                        d.dismiss();
                    } else {

                        Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!", Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (Exception e) {

            }

        } else if (resultCode == RESULT_CANCELED) {

            // user cancelled Image capture

        } else {
            // failed to capture image
            Toast.makeText(getApplicationContext(), "Falha ao Capturar Imagem !", Toast.LENGTH_SHORT).show();
        }
    }


    /*

     Recebendo o resultado de um video, efetuando o upload para o servidor e add o url da foto no banco local e no servidor.
      */
    if (requestCode == REQ_CODE_PICK_VIDEO) {
        if (resultCode == RESULT_OK) {
            try {
                Uri imageUri = imageReturnedIntent.getData();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                Date date = new Date();

                String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                if (getPath(imageUri) != null) {
                    File oriegem = new File(getPath(imageUri));

                    // Same 30 MB video rule as the camera branch.
                    if ((oriegem.length() / 1024) / 1024 <= 30) {
                        DH.updateConversa(dateFormat.format(date), Telefone);
                        // Unlike the camera video branch, this call passes an extra "S" argument
                        // to addMensagem.
                        DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), URLs.SERVER1 + "uploads/vid_" + ts + ".mp4", DH.getUserNome(), "V", "S");

                        File destino = new File(URLs.MIDIAS_PATH + "vid_" + ts + ".mp4");
                        try {
                            copy(oriegem, destino);
                        } catch (Exception e) {

                        }

                        new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), Telefone, "vid_" + ts + ".mp4").execute();

                        classMensagem mensagem = new classMensagem();
                        mensagem.setTipo("V");
                        mensagem.setCont(URLs.SERVER1 + "uploads/vid_" + ts + ".mp4");
                        mensagem.setDta(dateFormat.format(date));
                        mensagem.setNome(DH.getUserNome());
                        mensagem.setRemetente(DH.getTelefone());
                        mensagem.setDestinatario(Telefone);
                        mensagens.add(mensagem);
                        d.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Este Video é muito grande para ser enviado!", Toast.LENGTH_SHORT).show();
                    }

                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (resultCode == RESULT_CANCELED) {

            // video recording cancelled by user

        } else {
            // failed to record video

            Toast.makeText(this, "Falha ao Gravar Vídeo !", Toast.LENGTH_SHORT).show();
        }
    }

}


    public void copy(File src, File dst) throws IOException {
        // Opens a new FileInputStream on src and hands it with dst to util.copy; a missing source
        // throws FileNotFoundException before util.copy is called.
        util.copy(new FileInputStream(src), dst);
    }

    private void Detalhes()
    {
        // Fields not held in memory are read from the database at the moment of the tap.
        Intent i = new Intent(this,Detalhes.class);
        i.putExtra("Foto",Foto);
        i.putExtra("Nome",NomeAmigo);
        i.putExtra("Lema",DH.getLemaAmigo(Telefone));
        i.putExtra("Email",DH.getEmailAmigo(Telefone));
        i.putExtra("Trabalho",DH.getTrabalhoAmigo(Telefone));
        i.putExtra("Profissao",DH.getProfissaoAmigo(Telefone));
        i.putExtra("Telefone",Telefone);
        startActivity(i);
    }


    public void loadUpload()
    {


        PopupWindow popupWindow = new PopupWindow(this);
        // Kept in the field so the buttons below and the onActivityResult branches can dismiss
        // this popup.
        d = popupWindow;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.midias, null);

        ImageButton Imagem = (ImageButton) layout.findViewById(R.id.image);
        Imagem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

                // Each button closes the popup first, then acts only if requestPermission returns
                // true; the request codes 100 to 600 match the branches of
                // onRequestPermissionsResult that resume the same action.
                if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,100))
                {
                    midias.abrirGaleria();
                }



            }
        });

        ImageButton Camera = (ImageButton) layout.findViewById(R.id.camera);
        Camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                d.dismiss();

                if(permissionHandler.requestPermission(Manifest.permission.CAMERA,200))
                {
                    captureImage();
                }
            }
        });

        ImageButton Video = (ImageButton) layout.findViewById(R.id.videoCamera);
        Video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

                if(permissionHandler.requestPermission(Manifest.permission.CAMERA,300))
                {
                    recordVideo();
                }

            }
        });

        ImageButton VideoDaGaleria = (ImageButton) layout.findViewById(R.id.video);
        VideoDaGaleria.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

                if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,400))
                {
                    midias.abrirGaleriaVideo();
                }

            }
        });

        ImageButton Documentos = (ImageButton) layout.findViewById(R.id.PDF);
        Documentos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

                if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,500))
                {
                    midias.abrirDocumentos(Telefone,"C");
                }

            }
        });

        ImageButton Voz = (ImageButton) layout.findViewById(R.id.voz);
        Voz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();

                // Recording needs both the microphone and storage permissions; code 600 resumes
                // recording in onRequestPermissionsResult.
                if(permissionHandler.requestPermission(Manifest.permission.RECORD_AUDIO,600) && permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,900))
                {
                    gravarAudio();
                }


            }
        });

        popupWindow.setFocusable(true);
        // A background drawable is set because on older Android versions a PopupWindow without one
        // does not close on outside touches or back.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.AnimationPopup);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(layout);

        // Overrides the WRAP_CONTENT width set above with the width reported by Size, just before
        // the popup drops down under the toolbar.
        popupWindow.setWidth(new Size(this).getWidth());
        // Show anchored to the toolbar
        popupWindow.showAsDropDown(mToolBar);
    }

    public void VerImgMaior(String img)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse("file://"+URLs.MIDIAS_PATH+img), "image/*");
        startActivity(intent);
    }


    public String getPath(Uri uri) {

        String result = null;
        if(uri != null) {

            String[] projection = {MediaStore.Images.Media.DATA};
            // Asks the content resolver for the MediaStore DATA column, the file path behind a
            // gallery URI.
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            if(cursor!=null) {
                try {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } else {
                result = uri.getPath();
            }

        }

        return result;
    }

    /**
     * Capturing Camera Image will lauch camera app requrest image capture
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // fileUri is set before launch because onActivityResult reads the photo from it.
        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // start the image capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /**
     * Saving file uri to bundle on configuration changes
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save file url in bundle as it will be null on scren orientation
        // changes
        outState.putParcelable("file_uri", fileUri);
    }

    /**
     * Restoring file uri from bundle after configuration changes
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Recording video
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_VIDEO);

        // set video quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        // EXTRA_VIDEO_QUALITY 0 asks for low quality and EXTRA_DURATION_LIMIT is in seconds, so
        // recordings are capped at two minutes.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // start the video capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
    }



    public void VerVideoMaior(String nome)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse("file://"+ URLs.MIDIAS_PATH+nome), "video/*");
        startActivity(intent);
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {



            // Only the "listview_refresh" command does any work; other commands are ignored.
            String comando = intent.getExtras().getString("comando");
            boolean refresh = comando.equals("listview_refresh");


            try {

                /*  O servidor de PUSH, manda um comanda listview_refresh para

                     que a lista seja recarregada, trazendo a mensagem recebida!

                 */


                if (refresh) {



                    // Refreshes only while a chat is in the foreground; otherwise the update waits
                    // for onResume's reload.
                    if(ActivityAtual.Activity)
                    {

                        // A refresh means a message just arrived, so the contact is shown as
                        // Online until the next status poll.
                        txtstatus.setText("Online");
                        // Refilled in place rather than replaced, keeping the same list object
                        // that onResume handed to AdapterConversas.
                        mensagens.clear();
                        mensagens.addAll(DH.getMensagens(Telefone));
                        adapter.notifyDataSetChanged();
                        listView.clearFocus();
                        listView.setSelection(adapter.getCount() - 1);

                        // Incoming messages are marked read at once because they are on screen.
                        setReaded();

                        switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_NORMAL:
                                musica.start();
                                break;
                        }

                    }




                }

            } catch (Exception e) {

            }




        }
    };

    private void gravarAudio()
    {
        AlertDialog.Builder dialogoAudio = new AlertDialog.Builder(this);

        LayoutInflater inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        View layout = inflater.inflate(R.layout.gravaraudio,
                null);
        final ImageView image = (ImageView) layout.findViewById(R.id.microfone);

        final TextView status = (TextView)layout.findViewById(R.id.status);
        final TextView dica = (TextView)layout.findViewById(R.id.dica);
        image.setOnClickListener(new View.OnClickListener() {

            // click alternates 0 and 1 across taps: 0 starts recording and switches to the red
            // icon, 1 stops and restores it.
            int click = 0;

            @Override
            public void onClick(View v) {

                if(click == 0)
                {
                    image.setImageResource(R.drawable.mic_rec);
                    click++;
                    status.setText("Gravando...");
                    status.setTextColor(Color.RED);
                    dica.setText("Clique novamente para Parar");
                    midias.start();

                }else
                {
                    image.setImageResource(R.drawable.microfone);
                    click = 0;
                    status.setText("Parado");
                    status.setTextColor(Color.BLACK);
                    dica.setText("Clique novamente para Iniciar");
                    midias.stop();

                }

            }
        });

        dialogoAudio.setView(layout);

        dialogoAudio.setNegativeButton("Descartar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try
                {
                    // Stops any recording first, then deletes the file so a discarded clip leaves
                    // nothing in storage.
                    midias.stop();

                    if(midias.getDiretorioAudio() != null)
                    {
                        File audio = new File(midias.getDiretorioAudio());
                        audio.delete();
                    }
                    // Clearing outputFile is what makes a later Enviar tap show the "record first"
                    // toast.
                    midias.outputFile = null;

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

        });

        dialogoAudio.setPositiveButton("Enviar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A recording exists only when outputFile is non-null and non-empty.
                    if(!(midias.outputFile == null) && !midias.outputFile.equals("")) {
                        // Stopping first finishes the file before it is uploaded.
                        midias.stop();

                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();

                        DH.updateConversa(dateFormat.format(date), Telefone);
                        // The stored URL is SERVER1 plus "uploads/" plus the audio's name,
                        // matching the name sent with the upload.
                        DH.addMensagem(Telefone, DH.getTelefone(), dateFormat.format(date), URLs.SERVER1+"uploads/" + midias.getNomeAudio(), DH.getUserNome(), "A", "S");

                        new UploadFileToServer(midias.getDiretorioAudio(), getApplicationContext(), DH.getTelefone(), Telefone, midias.getNomeAudio()).execute();


                        classMensagem mensagem = new classMensagem();
                        mensagem.setTipo("A");
                        mensagem.setCont(URLs.SERVER1+"uploads/"+ midias.getNomeAudio());
                        mensagem.setDta(dateFormat.format(date));
                        mensagem.setNome(DH.getUserNome());
                        mensagem.setRemetente(DH.getTelefone());
                        mensagem.setDestinatario(Telefone);
                        mensagens.add(mensagem);
                        // The row is appended directly to mensagens, so the adapter is told to
                        // redraw.
                        adapter.notifyDataSetChanged();
                        midias.outputFile = null;
                    }else
                    {
                        Toast.makeText(Conversa.this,"Grave um áudio para enviar!",Toast.LENGTH_LONG).show();
                    }


                }catch(Exception e)
                {
                    e.printStackTrace();
                }

                // d here is the PopupWindow field, since the local Dialog d is declared after this
                // listener; the dialog itself closes when the button is pressed.
                d.dismiss();
            }

        });
        final Dialog d = dialogoAudio.create();
        d.show();

    }


    /**
     * Runs one status fetch per call; the loop in onCreate starts a new instance each minute.
     */
    class getStatus extends AsyncTask<String, String, String>  {

        @Override
        protected String doInBackground(String... params) {
            // Building Parameters
            List<NameValuePair> parametros = new ArrayList<NameValuePair>();
            parametros.add(new BasicNameValuePair("Telefone",Telefone));


            ServiceHandler Sh =  new ServiceHandler();
            // Posts the contact number as "Telefone" to getStatus.php on the server.
            String json_string = Sh.makeServiceCall(urlStatus, ServiceHandler.POST,parametros);

            JSONObject json;
            try {
                json = new JSONObject(json_string);
                // A response without a "Status" key throws from getString, which the JSONException
                // catch logs.
                if(!(json.getString("Status") == null))
                {
                    Status = json.getString("Status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            try {


                if(!(Status == null ))
                {

                    // A status "YYYY-MM-DD hh:mm:ss" is split on the space: the date parts are
                    // rearranged into DD/MM/YYYY and the time is cut to hh:mm.
                    String [] resp = Status.split(" ");
                    String []data = resp[0].split("-");
                    String data_arruamda = data[2]+"/"+data[1]+"/"+data[0];
                    String []tempoAmigo = resp[1].split(":");
                    String tAmigo = tempoAmigo[0]+":"+tempoAmigo[1];

                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DateFormat hora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


                    Date date = new Date();

                    String []comparaAgora = dateFormat.format(date).split(" ");
                    String []t_Agora = comparaAgora[1].split(":");
                    String Agora = t_Agora[0]+":"+t_Agora[1];


                    // Online when the status hh:mm equals the device's current hh:mm, without
                    // comparing dates; a match on the date alone shows "today at" with the time,
                    // and anything else shows the full date and time.
                    if(Agora.equals(tAmigo))
                    {

                        txtstatus.setText("Online");
                    }else if(resp[0].equals(comparaAgora[0]))
                    {

                        txtstatus.setText("Visto por último hoje as: "+tAmigo);
                    }else
                    {
                        txtstatus.setText("Visto por último: "+data_arruamda+" "+tAmigo);
                    }

                }



            }catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the emoji panel when it is open; only a second back leaves the chat.
        if (emojiPopup != null){
            if (emojiPopup.isShowing()){
                emojiPopup.dismiss();
            }else{
                close();
            }
        }else{
            close();
        }
    }

    /* Sets up relevant emoji-picker related things */
    private void setUpEmojiPopup() {
        // Needs rootView, emojiButton and editText already found, which is why onCreate calls this
        // after its findViewById calls.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClicked(View v) {
                        Log.d(
                                Conversa.class.getSimpleName(),
                                "Clicked on Backspace"
                        );
                    }
                }).setOnEmojiClickedListener(new OnEmojiClickedListener() {
                    @Override
                    public void onEmojiClicked(Emoji emoji) {
                        Log.d(
                                Conversa.class.getSimpleName(),
                                "Clicked on emoji"
                        );
                    }
                }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {

                        // While the panel is open the button shows a keyboard icon, and on dismiss
                        // it goes back to the emoji icon.
                        emojiButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
                    }
                }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(final int keyBoardHeight) {
                        Log.d(
                                Conversa.class.getSimpleName(),
                                "Opened soft keyboard"
                        );
                    }
                }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.emoji_people);
                    }
                }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose() {
                        // Closing the soft keyboard also closes the emoji panel.
                        emojiPopup.dismiss();
                    }
                }).build(editText);
    }


    public void initUIL() {
        // Images are cached in memory and on disk, show the user icon while loading or for an
        // empty URI, and fade in over 500 ms.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading()
                .build();

        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        loader = ImageLoader.getInstance();
        // Initialises the shared ImageLoader singleton with this configuration each time onCreate
        // runs.
        loader.init(config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {

        try {

            Alert alert = new Alert(this);

            if (requestCode == 200) {

                // Each code resumes the action its request was made for when the first result is
                // granted; a denial or an empty result shows the same alert.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    captureImage();

                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 300) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordVideo();


                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 100) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    midias.abrirGaleria();

                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }

            } else if (requestCode == 400) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    midias.abrirGaleriaVideo();

                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }

            } else if (requestCode == 500) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    midias.abrirDocumentos(Telefone, "C");

                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }

            } else if (requestCode == 600) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gravarAudio();
                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }

            } else if (requestCode == 700) {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Codes 700 and 800 form a chain: granting either storage permission asks for
                    // the other, and the wallpaper picker opens once the second is reported
                    // granted.
                    if(permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,800)){
                        trocarFundo();
                    }


                } else {

                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 800) {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,700)){
                        trocarFundo();
                    }

                } else {

                    alert.simpleLongAlert("Permissão negada!");

                }


            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }




    private boolean userExists(){
        // A logged-in user is one whose own number is stored in the database.
        return DH.getTelefone() != null;
    }

    private void setReaded(){
        // Marks the conversation read locally first; the server update runs only when
        // util.isConnected reports a connection.
        DH.AtualizaStatus(Telefone);

        if(util.isConnected(this))
        {
            new AtualizaStatus(Telefone,getApplicationContext()).execute();
        }

    }

}
