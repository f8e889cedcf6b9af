/*
 * Runs the screen for one group chat. It loads the group's stored messages from DatabaseHandler
 * into a ListView through AdapterGrupo, sends text, image, video, audio and document messages, and
 * opens received media. Each outgoing message follows the same path: a row is written to the local
 * database, a classMensagem is appended to the shared mensagens list behind the adapter, and an
 * async task (enviaMensagemGrupo or UploadFileToServer) sends it to the server. Incoming updates
 * arrive through mHandleMessageReceiver, which reloads the list from the database and plays a
 * sound. Media sending goes through the loadUpload popup, numbered runtime permission requests and
 * onActivityResult. The static ActivityAtual fields name this group while the screen is in front
 * and are cleared when it leaves.
 */
package com.taldario.hiup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.taldario.hiup.Async.AtualizaMsgGrupos;
import com.taldario.hiup.Async.DownloadFileFromURL;
import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.Async.enviaMensagemGrupo;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.AdapterGrupo;
import com.taldario.hiup.model.classConversa;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class Grupo extends BaseActivity {

    /**
     * Request codes for the camera intents started by captureImage and recordVideo.
     * onActivityResult tells the two results apart by these codes, and both branches read the
     * output location from fileUri rather than from the returned Intent.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;

    /**
     * Passed to midias.getOutputMediaFileUri to choose whether the capture target is an image file
     * or a video file.
     */
    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    /**
     * Attachment popup built by loadUpload. It is also dismissed from onActivityResult and from
     * the send button of the audio dialog, and those paths start from the popup, so loadUpload has
     * run before them.
     */
    PopupWindow d;
    /**
     * ID and id both hold the group id taken from the "Grupo" intent extra in onCreate. id keys
     * the database queries, uploads and tasks, while ID is passed to other screens and used in the
     * admin check.
     */
    public String ID;
    String Tela, Foto;
    public String id;
    DatabaseHandler DH;
    Toolbar mToolBar;
    DisplayImageOptions defaultOptions;
    ImageLoaderConfiguration config;
    ImageLoader loader;
    /**
     * Output location for the camera photo or video. It is set just before the capture intent
     * starts and kept across recreation by onSaveInstanceState, because onActivityResult reads it
     * instead of the returned Intent.
     */
    private Uri fileUri;
    /**
     * Backing list for the ListView rows. Every send appends to it, the receiver clears and
     * refills it in place, and onResume replaces it together with the adapter.
     */
    private List<classMensagem> mensagens = new ArrayList<>();
    private ListView listView;
    TextView txtstatus;
    private AdapterGrupo adapter;

    /**
     * Notification sound that the receiver plays on a refresh when the ringer is in normal mode;
     * onDestroy releases it.
     */
    MediaPlayer musica;
    private AudioManager am;
    private String url;

    AbrirMidias midias;
    PermissionHandler permissionHandler;

    /**
     * Request codes that onActivityResult compares against for a picked video (103) and a picked
     * image (101).
     */
    private int REQ_CODE_PICK_VIDEO = 103;
    private int REQ_CODE_PICK_IMAGE = 101;

    private EmojiEditText editText;
    private ViewGroup rootView;
    private ImageView emojiButton;
    private EmojiPopup emojiPopup;

    /**
     * Builds the screen in a fixed order. initUIL must run before the first loader.displayImage
     * call, and the views must be found before setUpEmojiPopup and setIntegrantes use them. The
     * list is also filled from the database before the selection and click listeners that index
     * into mensagens are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tela = getIntent().getStringExtra("Tela");

        midias = new AbrirMidias(this);

        DH = new DatabaseHandler(this);
        setContentView(R.layout.activity_grupo);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        editText = (EmojiEditText) findViewById(R.id.txtMsg);
        rootView = (ViewGroup)findViewById(R.id.root);
        emojiButton = (ImageView)findViewById(R.id.main_activity_emoji);

        // The popup is created further down by setUpEmojiPopup. This listener reads emojiPopup
        // only when tapped, which happens after that.
        emojiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) {
                emojiPopup.toggle();
            }
        });

        initUIL();

        setUpEmojiPopup();

        permissionHandler = new PermissionHandler(this);

        am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        musica = MediaPlayer.create(this, R.raw.pop);

        url = URLs.SERVER+"AtualizaMensagens.php"; //local onde esta o arquivo PHP

        // Marks this group as the screen in front. onPause, onStop and onDestroy reset these
        // static fields, and onResume sets them again.
        ActivityAtual.Activity = true;

        // Cancels the notification posted with id 1; onStart cancels the one with id 2.
        int notifyID = 1;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notifyID);

        Intent i = getIntent();
        id=i.getStringExtra("Grupo");
        ID=id;
        ActivityAtual.num = id;

        final TextView titulo = (TextView) findViewById(R.id.titulo);
        RoundedImageViewFull iconImage = (RoundedImageViewFull)findViewById(R.id.imgUsuario);

        loader.displayImage(DH.getImgGrupo(id), iconImage, defaultOptions);

        // If the "Foto" or "Nome" extra is missing, getStringExtra returns null and the toString
        // call throws, so the catch block falls back to the database. For example, an intent with
        // "Foto" but no "Nome" sets Foto, throws on Nome, and the catch then shows that Foto with
        // the stored group name.
        try{
            Foto =i.getStringExtra("Foto").toString();
            final String Nome=i.getStringExtra("Nome").toString();

            // An extra that is present but empty also falls back to the stored group picture or
            // name.
            if (Foto.equals("")){
                loader.displayImage(DH.getImgGrupo(id), iconImage, defaultOptions);
            }else{
                loader.displayImage(Foto, iconImage, defaultOptions);
            }

            if (Nome.equals("")){
                titulo.setText(DH.getNomeGrupo(id));
            }else{
                titulo.setText(Nome);
            }
        }catch(Exception e){

            if (Foto==null){
                loader.displayImage(DH.getImgGrupo(id), iconImage, defaultOptions);
            }else{
                loader.displayImage(Foto, iconImage, defaultOptions);
            }

            titulo.setText(DH.getNomeGrupo(id));
        }

        listView = (ListView) findViewById(R.id.lista);

        // Loads the stored messages and builds the adapter over that list. Selecting position
        // getCount() then scrolls to the last row.
        mensagens=DH.getMensagensGrupo(id);

        adapter = new AdapterGrupo(this, mensagens);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount());

        // Modal multiple choice lets a long press open a contextual action bar, whose only handled
        // action deletes the checked messages.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean isChecked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                if (!mensagens.get(position).getTipo().equals("pula")){
                    // checkedCount is the ListView's own count of checked rows. The selection that
                    // the delete action reads is the adapter's, toggled just below.
                    int checkedCount = listView.getCheckedItemCount();

                    mode.setTitle(checkedCount + " Selecionado(s)");

                    adapter.toggleSelection(position);
                }else{
                    // A check on a "pula" divider is not added to the adapter selection. If
                    // nothing is selected yet, as when the first long press lands on a divider,
                    // the action mode closes at once.
                    SparseBooleanArray selected = adapter.getSelectedIds();
                    if(selected.size() == 0){
                        mode.finish();
                    }
                }

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.Apagar:
                        // Walks the adapter's selected positions from the highest down. If
                        // removing a row shifts later positions, the positions still to visit lie
                        // below it and keep pointing at the same messages. Each message is removed
                        // from the adapter and deleted from the database by sender, date and
                        // recipient. A failure on one row is printed and the loop continues.
                        SparseBooleanArray selected = adapter.getSelectedIds();
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                try{
                                    classMensagem selectedItem = mensagens.get(selected.keyAt(i));
                                    adapter.remove(selectedItem);
                                    DH.deleteMsgGrupo(selectedItem.getRemetente(), selectedItem.getDtA(), selectedItem.getDestinatario());
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.conversa_actions, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Here you can make any necessary updates to the activity when
                // the CAB is removed. By default, selected items are deselected/unchecked.
                adapter.removeSelection();
            }

            // Returning false tells the framework the menu did not change on invalidate.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });


        // Keeps the soft keyboard hidden when the screen opens, although the text field is on
        // screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        listView.setLongClickable(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Rows with a null type and "pula" (divider) rows cannot be deleted; the long click is still
                // consumed.
                if (mensagens.get(pos).getTipo()!=null){
                    if (!mensagens.get(pos).getTipo().equals("pula")){
                        final int positionToRemove = pos;
                        // Asks for confirmation first. On "Sim", the message is deleted from the
                        // database by sender, date and recipient, then removed from mensagens at
                        // the position captured on the long press, and the adapter redraws.
                        AlertDialog.Builder adb=new AlertDialog.Builder(Grupo.this);
                        adb.setTitle("Apagar ?");
                        adb.setMessage("Tem Certeza que deseja apagar esta Mensagem ? ");
                        adb.setNegativeButton("Não", null);
                        adb.setPositiveButton("Sim", new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DH.deleteMsgGrupo(mensagens.get(positionToRemove).getRemetente(), mensagens.get(positionToRemove).getDtA(), mensagens.get(positionToRemove).getDestinatario());
                                mensagens.remove(positionToRemove);
                                adapter.notifyDataSetChanged();
                            }});
                        adb.show();
                    }
                }

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            String nome_musica;
            // Kept across taps: a tap on an audio row plays it, the next one stops it.
            int click = 0;
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // Any exception in the handler, such as a row whose type is null, is swallowed and
                // the tap does nothing.
                try{
                    // Only media rows react to a tap; text ("T") and "pula" (divider) rows are ignored. The
                    // file name is the last path segment of the stored URL, e.g.
                    // ".../uploads/img_12345.jpg" gives "img_12345.jpg".
                    if ((!mensagens.get(position).getTipo().equals("T"))&&(!mensagens.get(position).getTipo().equals("pula"))){
                        String[] file = mensagens.get(position).getCont().split("/");
                        // A file already present locally is opened directly. This includes files
                        // copied there by onActivityResult when this device sent them.
                        File arquivo = new File(URLs.MIDIAS_PATH+file[file.length -1]);
                        if (!arquivo.exists()){
                            new DownloadFileFromURL(mensagens.get(position).getCont(), file[file.length -1], Grupo.this, mensagens.get(position).getTipo()).execute();
                        }else{
                            if (mensagens.get(position).getTipo().equals("I")){
                                String[] img = mensagens.get(position).getCont().split("/");
                                VerImgMaior(img[img.length -1]);
                            }else if (mensagens.get(position).getTipo().equals("V")){
                                String[] img = mensagens.get(position).getCont().split("/");
                                VerVideoMaior(img[img.length -1]);
                            }else if (mensagens.get(position).getTipo().equals("A")){
                                String[] nome = mensagens.get(position).getCont().split("/");
                                nome_musica = nome[nome.length -1];
                                // The first tap plays the file and the next tap stops playback.
                                // The counter is shared by all audio rows, so tapping a second row
                                // while one plays stops playback instead of starting the new file.
                                if(click==0){
                                    try{
                                        midias.play(URLs.MIDIAS_PATH+nome_musica);
                                        click ++;
                                    }catch(Exception e){};
                                }else{
                                    click = 0;
                                    try{
                                        midias.Parar();
                                    }catch(Exception e){};

                                }
                            }else if (mensagens.get(position).getTipo().equals("D")){
                                // Hands the local file to any app that views application/pdf. If
                                // none is installed, startActivity throws and a toast says a PDF
                                // viewer is needed.
                                try{
                                    String[] nome = mensagens.get(position).getCont().split("/");

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://"+URLs.MIDIAS_PATH+nome[nome.length -1]), "application/pdf");
                                    startActivity(intent);

                                }catch(Exception e){
                                    Toast.makeText(getApplicationContext(), "Você precisa de um visualizador de pdf para abrir este aqrquivo !", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }catch(Exception e){};
            }
        });

        // txtstatus must be found before setIntegrantes writes the member list into it.
        final RelativeLayout Detalhes = (RelativeLayout)findViewById(R.id.detalhes);
        txtstatus = (TextView) findViewById(R.id.status);
        setIntegrantes();

        // Opens the group details screen for ID and finishes this one.
        Detalhes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DetalhesGrupoActivity.class);
                i.putExtra("Grupo", ID);
                startActivity(i);
                finish();
            }
        });

        // Installs the toolbar as the action bar. getSupportActionBar below returns it, hides the
        // title and shows an up arrow, which onOptionsItemSelected routes to Voltar.
        setSupportActionBar(mToolBar);

        // Register custom Broadcast receiver to show messages on activity
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                CommonUtilities.DISPLAY_MESSAGE_ACTION));

        final ActionBar myactionbar = getSupportActionBar();
        myactionbar.setDisplayShowTitleEnabled(false); // disable the action bar title display
        myactionbar.setDisplayHomeAsUpEnabled(true);

        LinearLayout llMsgCompose = (LinearLayout) findViewById(R.id.llMsgCompose);
        // Colors the compose bar with the Parametros.colorPrimaryDark resource.
        llMsgCompose.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));

        // When the caller sets refreshIntegrantes, the member line is rebuilt again after the
        // setIntegrantes call above.
        if (i.getBooleanExtra("refreshIntegrantes", false)){
            setIntegrantes();
        }

        // Tapping the text field closes the emoji popup if it is showing.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
            }
        });

        // Calls util.createPathIfNeeded; an IOException is only printed.
        try {
            util.createPathIfNeeded();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the status line under the title with member names from the database, joined by ", ".
     * With more than five members, only the first five are shown, followed by "..."; seven members
     * A to G give "A, B, C, D, E...". Three members give "A, B, C". With none, the loop body never
     * runs and the line is empty.
     */
    public void setIntegrantes(){
        List<classConversa> integrantes = DH.getIntegrantesGrupo(id);
        String Integrantes = "";

        if (integrantes.size() > 5){

            for (int c = 0; c <= 4;c++){
                classConversa integrante = integrantes.get(c);
                if (c < 4){
                    Integrantes += integrante.getTitle() + ", ";
                }else{
                    Integrantes += integrante.getTitle();
                }
            }
            Integrantes += "...";
        }else{
            for (int c = 0; c <= (integrantes.size() - 1);c++){
                classConversa integrante = integrantes.get(c);
                if (c < (integrantes.size() - 1)){
                    Integrantes += integrante.getTitle() + ", ";
                }else{
                    Integrantes += integrante.getTitle();
                }
            }
        }

        txtstatus.setText(Integrantes);
    }

    /**
     * Runs each time the screen becomes visible. It cancels notification 2, scrolls to the last
     * row, calls DH.AtualizaStatusMsgGrupo for this group and starts an AtualizaMsgGrupos task for
     * it.
     */
    @Override
    public void onStart(){
        super.onStart();

        int notifyID = 2;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notifyID);

        listView.setSelection(adapter.getCount());
        DH.AtualizaStatusMsgGrupo(id);

        new AtualizaMsgGrupos(id, getApplicationContext()).execute();
    }

    @Override
    public void onPause(){
        // Clears the ActivityAtual marker as soon as the screen leaves the foreground; onResume
        // restores it.
        super.onPause();
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;
    }

    @Override
    public void onDestroy(){
        // unregisterReceiver throws when the receiver is not registered, and that exception is
        // ignored here. The sound player is released last.
        super.onDestroy();
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;
        try{
            unregisterReceiver(mHandleMessageReceiver);
        }catch(Exception e) {}
        if (musica != null){
            musica.release();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        ActivityAtual.Activity = false;
        ActivityAtual.num = null;
    }


    @Override
    public void onResume(){
        // Reloads the conversation from the database on every return. The old list is cleared,
        // mensagens is replaced by a fresh query result and a new AdapterGrupo is set on the
        // ListView, so rows stored while away appear. It then scrolls to the end and cancels
        // notification 1.
        super.onResume();
        ActivityAtual.Activity = true;
        ActivityAtual.num = id;
        mensagens.clear();
        mensagens=DH.getMensagensGrupo(id);
        adapter = new AdapterGrupo(this, mensagens);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.clearFocus();
        listView.setSelection(adapter.getCount());

        int notifyID = 1;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notifyID);

    }

    /**
     * Handles the DISPLAY_MESSAGE_ACTION broadcasts registered in onCreate. Only those whose
     * "comando" extra equals "listview_refresh" refresh the list. A broadcast with no extras makes
     * getExtras() return null, and the call on it throws before the try block.
     */
    public final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras().getString("comando").equals("listview_refresh")){
                try {
                    // Starts a server sync, then reloads from the database at once. The list is
                    // cleared and refilled in place, so the object handed to the current
                    // AdapterGrupo stays the same.
                    new AtualizaMsgGrupos(id, context).execute();

                    mensagens.clear();
                    mensagens.addAll(DH.getMensagensGrupo(id));
                    adapter.notifyDataSetChanged();
                    listView.clearFocus();
                    listView.setSelection(adapter.getCount());
                    DH.AtualizaStatusMsgGrupo(id);

                    // The sound plays only in normal ringer mode; silent and vibrate modes stay
                    // quiet.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            musica.start();
                            break;
                    }
                }catch (Exception e){
                   e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the typed text. The trimmed text is URL-encoded twice. Msg uses the platform default
     * charset; it is tested for emptiness, then decoded back for display and local storage. Msg1
     * uses UTF-8 and is what enviaMensagemGrupo sends. For "olá mundo", Msg1 is "ol%C3%A1+mundo".
     */
    public void Enviar(View V){
        try{
            String Msg = URLEncoder.encode(editText.getText().toString().trim());
            String Msg1 = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");

            // Blank input shows "Digite uma mensagem!". With no connection, the text stays in the
            // field and a toast reports it.
            if (Msg.trim().length()>0) {
                if (util.isConnected(this)) {
                    editText.setText("");
                    Msg = URLDecoder.decode(Msg, "UTF-8");
                    // Every format call uses the same Date with the pattern yyyy-MM-dd HH:mm:ss.
                    // The shown row, the send task and the database row therefore carry identical
                    // timestamps, and deletion later matches rows by that date.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();

                    classMensagem mensagem = new classMensagem();
                    mensagem.setCont(Msg);
                    mensagem.setNome(DH.getUserNome());
                    mensagem.setDestinatario(id);
                    mensagem.setRemetente(DH.getTelefone());
                    mensagem.setDta(dateFormat.format(date));
                    mensagem.setTipo("T");

                    // The row appears at once, before the network task finishes. The database row
                    // with flags "S" and "T" is written after the task is started.
                    mensagens.add(mensagem);

                    adapter.notifyDataSetChanged();
                    listView.setSelection(adapter.getCount());

                    new enviaMensagemGrupo(Msg1, id, DH.getTelefone(), dateFormat.format(date)).execute();

                    DH.addMensagemGrupo(id, Msg, DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "T");
                } else {
                    Toast.makeText(getApplicationContext(), "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Digite uma mensagem!", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.grupo, menu);

        // The add-participant item stays only when the stored group admin equals this user's phone
        // number. Any exception during the check, such as a null admin, also removes it.
        try{
            if(!DH.getGrupoAdmin(ID).equals(DH.getTelefone())){
                menu.removeItem(R.id.add_participante);
            }
        }catch (Exception e){
            menu.removeItem(R.id.add_participante);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Inside this method, id is the menu item id and shadows the group id field; ID still
        // holds the group.
        int id = item.getItemId();

        if (id == android.R.id.home){
            Voltar();
        }else if (id == R.id.upload) {
            loadUpload();
        }else if (id == R.id.add_participante){
            // Opens AdicionarAmigo for this group with "Tela" set to "Grupo", and finishes this
            // screen.
            Intent janela = new Intent(this, AdicionarAmigo.class);
            janela.putExtra("Grupo", ID);
            janela.putExtra("Tela", "Grupo");
            startActivity(janela);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to Voltar, which starts MainActivity instead of letting the framework pop
        // this activity.
        Voltar();
    }

    /**
     * Shows the attachment popup below the toolbar with six choices: gallery image, camera photo,
     * camera video, gallery video, document and voice. Each button dismisses the popup and shows a
     * toast when offline. Otherwise it calls PermissionHandler with one permission and its own
     * request code. When that call returns true, the action runs at once. When it returns false,
     * the action is left to onRequestPermissionsResult, which runs it for the same code once the
     * permission is granted.
     */
    public void loadUpload() {

        d = new PopupWindow(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.midias, null);

        ImageButton Imagem = (ImageButton) inflatedView.findViewById(R.id.image);
        Imagem.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)){
                    if (permissionHandler.requestPermission(READ_EXTERNAL_STORAGE,100))
                        midias.abrirGaleria();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton Camera = (ImageButton) inflatedView.findViewById(R.id.camera);
        Camera.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)) {
                    if (permissionHandler.requestPermission(CAMERA,200))
                        captureImage();
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton Video = (ImageButton) inflatedView.findViewById(R.id.videoCamera);
        Video.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)) {
                    if (permissionHandler.requestPermission(CAMERA,300))
                        recordVideo();
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton VideoDaGaleria = (ImageButton) inflatedView.findViewById(R.id.video);
        VideoDaGaleria.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)) {
                    if (permissionHandler.requestPermission(READ_EXTERNAL_STORAGE,400))
                        midias.abrirGaleriaVideo();
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton Documentos = (ImageButton) inflatedView.findViewById(R.id.PDF);
        Documentos.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)) {
                    if (permissionHandler.requestPermission(READ_EXTERNAL_STORAGE,500))
                        midias.abrirDocumentos(id, "G");
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton Voz = (ImageButton) inflatedView.findViewById(R.id.voz);
        Voz.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (util.isConnected(Grupo.this)) {
                    // Voice needs two permissions. Because of &&, WRITE_EXTERNAL_STORAGE with code
                    // 900 is requested only after the RECORD_AUDIO call with code 600 returns
                    // true. onRequestPermissionsResult reopens the recorder only for code 600.
                    if (permissionHandler.requestPermission(RECORD_AUDIO, 600) && permissionHandler.requestPermission(WRITE_EXTERNAL_STORAGE,900)) {
                            gravarAudio();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A focusable popup with a background drawable set can be closed by touching outside it or
        // by pressing back.
        d.setFocusable(true);
        d.setBackgroundDrawable(new BitmapDrawable());
        d.setAnimationStyle(R.style.AnimationPopup);

        // The wrap-content width is replaced below by the width reported by Size, and the popup is
        // then anchored under the toolbar.
        d.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        d.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        d.setContentView(inflatedView);
        Size size = new Size(this);
        d.setWidth(size.getWidth());
        d.showAsDropDown(mToolBar);
    }

    /**
     * Receiving activity result method will be called after closing the camera
     */

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // All four branches follow one scheme. They take the file path from getPath, check its
        // size, store a database row whose content is the server URL uploads/<name>, copy the file
        // into URLs.MIDIAS_PATH under that name, start UploadFileToServer with the original path,
        // and append the row to mensagens. The name is img_ or vid_ plus the current Unix seconds,
        // so ts 12345 gives img_12345.jpg. The local copy under that name lets a later tap open
        // the file without downloading it.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Gallery image, limited to 25,000,000 bytes counted in decimal units, unlike the camera
        // branches, which compare whole mebibytes.
        if (requestCode == REQ_CODE_PICK_IMAGE) {
            if(resultCode == RESULT_OK){
                try {
                    final Uri imageUri = imageReturnedIntent.getData();
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    Long tsLong = System.currentTimeMillis()/1000;
                    String ts = tsLong.toString();

                    // getPath returns null when the Uri yields no path, and the user is then asked
                    // to select an image.
                    if (getPath(imageUri)==null){
                        Toast.makeText(getApplicationContext(), "Selecione uma Imagem!", Toast.LENGTH_SHORT).show();
                    }else{
                        File oriegem = new File(getPath(imageUri));
                        if (oriegem.length()<=25000000){
                            DH.addMensagemGrupo(id, URLs.SERVER1+"uploads/img_"+ts+".jpg", DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "I");
                            File destino = new File(URLs.MIDIAS_PATH+"img_"+ts+".jpg");
                            // A failed copy is ignored; the upload still reads from the original
                            // path.
                            try{copy(oriegem, destino);}catch(Exception e){}

                            new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), id, "img_"+ts+".jpg", "G").execute();
                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("I");
                            mensagem.setCont(URLs.SERVER1 + "uploads/img_" + ts + ".jpg");
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setDestinatario(id);
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDta(dateFormat.format(date));
                            mensagens.add(mensagem);
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!", Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            // Camera video. Integer division turns the size into whole mebibytes, so anything
            // below 31 × 1,048,576 = 32,505,856 bytes passes; 32,000,000 bytes gives 30 and is
            // accepted. A larger video is skipped without a toast.
            if (resultCode == RESULT_OK) {
                try {
                    // The Uri comes from fileUri, set by recordVideo, because the camera wrote to
                    // the EXTRA_OUTPUT location given there.
                    final Uri imageUri = fileUri;
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String ts = Long.valueOf((System.currentTimeMillis() / 1000)).toString();

                    if (getPath(imageUri) == null) {
                        Toast.makeText(getApplicationContext(), "Selecione uma Imagem!", Toast.LENGTH_SHORT).show();
                    } else {

                        File oriegem = new File(getPath(imageUri));

                        if ((oriegem.length() / 1024) / 1024 <= 30) {
                            Log.d("Tamanho", "" + (oriegem.length() / 1024) / 1024);
                            DH.addMensagemGrupo(id, URLs.SERVER1 + "uploads/vid_" + ts + ".mp4", DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "V");
                            File destino = new File(URLs.MIDIAS_PATH + "vid_" + ts + ".mp4");
                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                            }

                            new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), id, "vid_" + ts + ".mp4", "G").execute();
                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("V");
                            mensagem.setCont(URLs.SERVER1 + "uploads/vid_" + ts + ".mp4");
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setDestinatario(id);
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDta(dateFormat.format(date));
                            mensagens.add(mensagem);
                            d.dismiss();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // Camera photo, using the same whole-mebibyte test with a limit of 25. Files below 26
            // × 1,048,576 = 27,262,976 bytes pass; 27,000,000 bytes gives 25 and is accepted.
            if (resultCode == RESULT_OK) {
                try {
                    final Uri imageUri = fileUri;
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String ts = Long.valueOf((System.currentTimeMillis() / 1000)).toString();

                    if (getPath(imageUri) == null) {
                        Toast.makeText(getApplicationContext(), "Selecione uma Imagem!", Toast.LENGTH_SHORT).show();
                    } else {
                        File oriegem = new File(getPath(imageUri));
                        if ((oriegem.length() / 1024) / 1024 <= 25) {
                            DH.addMensagemGrupo(id, URLs.SERVER1 + "uploads/img_" + ts + ".jpg", DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "I");
                            File destino = new File(URLs.MIDIAS_PATH + "img_" + ts + ".jpg");
                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                            }

                            new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), id, "img_" + ts + ".jpg", "G").execute();
                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("I");
                            mensagem.setCont(URLs.SERVER1 + "uploads/img_" + ts + ".jpg");
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setDestinatario(id);
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDta(dateFormat.format(date));
                            mensagens.add(mensagem);
                            d.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!", Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (requestCode == REQ_CODE_PICK_VIDEO) {
            // Gallery video, with the same 30-mebibyte test as the recorded video and a toast when
            // it is larger.
            if(resultCode == RESULT_OK){
                try {
                    final Uri imageUri = imageReturnedIntent.getData();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String ts = Long.valueOf((System.currentTimeMillis()/1000)).toString();

                    if (getPath(imageUri)==null){
                        Toast.makeText(getApplicationContext(), "Selecione uma Vídeo!", Toast.LENGTH_SHORT).show();
                    }else{
                        File oriegem = new File(getPath(imageUri));
                        if ((oriegem.length() / 1024)/1024 <= 30) {
                            DH.addMensagemGrupo(id, URLs.SERVER1 + "uploads/vid_" + ts + ".mp4", DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "V");
                            File destino = new File(URLs.MIDIAS_PATH + "vid_" + ts + ".mp4");
                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                            }

                            new UploadFileToServer(getPath(imageUri), getApplicationContext(), DH.getTelefone(), id, "vid_" + ts + ".mp4", "G").execute();
                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("V");
                            mensagem.setCont(URLs.SERVER1 + "uploads/vid_" + ts + ".mp4");
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setDestinatario(id);
                            mensagem.setRemetente(DH.getTelefone());
                            mensagens.add(mensagem);
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Este Video é muito grande para ser enviado!", Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Any other request code is only logged.
            Log.d("request", ""+requestCode);
        }

    }

    /**
     * Opens src and hands the stream and destination to util.copy. An IOException from opening
     * src, such as a missing file, propagates to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        util.copy(new FileInputStream(src), dst);
    }
    /**
     * Resolves a Uri to a file-system path. A content Uri is queried for its MediaStore DATA
     * column, and the value in the first row is returned. When the resolver returns no cursor, the
     * Uri's own path is used instead. A null Uri gives null. The cursor is closed in the finally
     * block even when the column lookup throws.
     */
    public String getPath(Uri uri) {
        String result=null;
        if (uri!=null){
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if(cursor != null){
                try{
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                }finally{
                    cursor.close();
                }
            }else{
                result = uri.getPath();
            }}
        return result;
    }

    /**
     * Stores the target Uri in fileUri before launching the camera, because the result for
     * CAMERA_CAPTURE_IMAGE_REQUEST_CODE is read from that field, not from the returned Intent.
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // start the image capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /**
     * Here we store the file url as it will be null after returning from camera
     * app
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save file url in bundle as it will be null on screen orientation
        // changes
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores fileUri after the activity was recreated while the camera app was open, so
        // onActivityResult still finds the capture path.
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Launches the video camera writing to a new file Uri kept in fileUri. EXTRA_VIDEO_QUALITY 0
     * selects low quality, and EXTRA_DURATION_LIMIT is in seconds, so recordings stop after 120
     * seconds.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_VIDEO);

        // set video quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name

        // start the video capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
    }

    /**
     * Shows a recording dialog. Tapping the microphone alternates midias.start and midias.stop,
     * using a click counter held in the listener, and updates the icon, status text and hint.
     * "Descartar" deletes the recorded file if there is one and clears midias.outputFile. "Enviar"
     * sends the recording only when outputFile is set and not empty.
     */
    private void gravarAudio(){
        final AlertDialog.Builder dialogoAudio = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.gravaraudio,null);

        final ImageView image = (ImageView)layout.findViewById(R.id.microfone);
        final TextView status = (TextView)layout.findViewById(R.id.status);
        final TextView dica =(TextView)layout.findViewById(R.id.dica);

        image.setOnClickListener(new AdapterView.OnClickListener() {
            int click = 0;
            @Override
            public void onClick(View v) {

                if (click == 0){
                    image.setImageResource(R.drawable.mic_rec);
                    click ++;
                    status.setText("Gravando...");
                    status.setTextColor(Color.RED);
                    dica.setText("Clique novamente para Parar");
                    midias.start();
                }else{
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
        dialogoAudio.setNegativeButton("Descartar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try{
                    if(midias.getDiretorioAudio()!=null){
                        File audio = new File(midias.getDiretorioAudio());
                        audio.delete();
                    }
                    midias.outputFile = null;
                }catch(Exception e){}
                dialog.dismiss();
            }
        });

        dialogoAudio.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
                // stop is called first, so a recording still running when send is pressed is ended
                // before upload. The audio is then stored, uploaded under midias.getNomeAudio and
                // shown in the list. outputFile is cleared so the next dialog starts with no
                // recording.
                if(midias.outputFile!= null && !midias.outputFile.equals("")){
                    midias.stop();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    DH.addMensagemGrupo(id, URLs.SERVER1 + "uploads/" + midias.getNomeAudio(), DH.getTelefone(), dateFormat.format(date), DH.getUserNome(), "S", "A");
                    new UploadFileToServer(midias.getDiretorioAudio(), getApplicationContext(), DH.getTelefone(), id, midias.getNomeAudio(), "G").execute();
                    classMensagem mensagem = new classMensagem();
                    mensagem.setTipo("A");
                    mensagem.setCont(URLs.SERVER1 + "uploads/"+ midias.getNomeAudio());
                    mensagem.setNome(DH.getUserNome());
                    mensagem.setDta(dateFormat.format(date));
                    mensagem.setDestinatario(id);
                    mensagem.setRemetente(DH.getTelefone());
                    mensagens.add(mensagem);
                    adapter.notifyDataSetChanged();
                    midias.outputFile = null;
                }else{
                    Toast.makeText(Grupo.this, "Grave um áudio para enviar!", Toast.LENGTH_LONG).show();
                }
                // This d is the attachment PopupWindow field, because the local Dialog d is
                // declared only further down.
                d.dismiss();
            }
        });

        Dialog d = dialogoAudio.create();
        d.show();
    }

    public void VerImgMaior(String img){
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://"+URLs.MIDIAS_PATH+img), "image/*");
        startActivity(intent);
    }

    public void VerVideoMaior(String nome){
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://"+URLs.MIDIAS_PATH+nome), "video/*");
        startActivity(intent);
    }

    /**
     * Starts MainActivity and finishes this screen; both the up arrow and back use it.
     */
    private void Voltar(){
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Sets up Universal Image Loader. Images are cached in memory and on disk, fade in over 500
     * ms, and show the group placeholder while loading or when the Uri is empty. The global
     * ImageLoader singleton is initialized with these options and kept in loader, which onCreate
     * uses right after this call.
     */
    private void initUIL(){


        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.grupos)
                .showStubImage(R.drawable.grupos)
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading()
                .build();

        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        //Initialize ImageLoader with created configuration. Do it once.
        ImageLoader.getInstance().init(config);
        loader=ImageLoader.getInstance();

    }

    /**
     * Builds the emoji popup over rootView, typing into editText. The button icon switches to a
     * keyboard while the popup shows and back to the emoji icon when it is dismissed. Closing the
     * soft keyboard dismisses the popup too. The backspace, emoji-click and keyboard-open
     * listeners only log.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener()
        {
            @Override public void onEmojiBackspaceClicked(final View v) {
                Log.d("MainActivity", "Clicked on Backspace");
            }
        })
                .setOnEmojiClickedListener(new OnEmojiClickedListener() {
                    @Override
                    public void onEmojiClicked(final Emoji emoji) {
                        Log.d("MainActivity", "Clicked on emoji");
                    }
                })
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
                    }
                })
                .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(final int keyBoardHeight) {
                        Log.d("MainActivity", "Opened soft keyboard");
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.emoji_people);
                    }
                })
                .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose()
                    {
                        emojiPopup.dismiss();
                    }
                })
                .build(editText);
    }

    /**
     * Resumes the action that asked for a permission, matched by the request codes used in
     * loadUpload: 100 gallery image, 200 camera photo, 300 camera video, 400 gallery video, 500
     * document and 600 voice recording. Only the first result is checked. An empty result array,
     * as when the request is cancelled, counts as denied and shows "Permissão negada!".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        try {
            Alert alert = new Alert(this);

            if (requestCode == 200) {
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    captureImage();
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 300) {
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    recordVideo();
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 100) {
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    midias.abrirGaleria();
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            } else if (requestCode == 400){
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    midias.abrirGaleriaVideo();
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            }else if (requestCode == 500){
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    midias.abrirDocumentos(id, "G");
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            }else if (requestCode == 600){
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    gravarAudio();
                } else {
                    alert.simpleLongAlert("Permissão negada!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
