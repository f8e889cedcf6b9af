/*
 * Sends one text, image, video, document or voice message to every phone number in the shared
 * Parametros.enviarPara list. The screen is either opened for a saved list, identified by "title"
 * and "id" intent extras, or opened without a title. Input arrives three ways: the text box with
 * its emoji popup, the media popup opened from the toolbar, or the audio dialog. Picker and camera
 * results come back through onActivityResult, which copies the file into the local media folder
 * and builds a classMensagem. Both sendMessage overloads then show the message, write it to the
 * local database once per recipient, and start one SendTransmission for the whole list.
 */
package com.taldario.hiup.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mylibrary.Design.Size;
import com.example.mylibrary.Tools.Connections;
import com.example.mylibrary.Tools.PermissionHandler;
import com.example.mylibrary.UI.Alert;
import com.taldario.hiup.Async.SendTransmission;
import com.taldario.hiup.R;
import com.taldario.hiup.adapter.AdapterConversas;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.AbrirMidias;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.taldario.hiup.widget.RoundedImageViewFull;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BroadCastActivity extends BaseActivity {
    private AbrirMidias midias;
    /**
     * Save-list dialog, kept as a field so the Salvar button's listener can dismiss it after
     * storing the list.
     */
    Dialog dialog;
    /**
     * Backing list for the adapter; it starts empty and only grows through adapter.add when
     * messages are sent from this screen.
     */
    private List<classMensagem> mensagens = new ArrayList<>();
    private AdapterConversas adapter;

    private Uri fileUri; // file url to store image/video
    /**
     * Media popup created by loadUpload. onActivityResult and the audio Enviar button call dismiss
     * on it, so those paths expect loadUpload to have run first.
     */
    private PopupWindow d;

    /**
     * Request codes matched in onActivityResult, alongside REQ_CODE_PICK_VIDEO and the literals
     * 101 and 999.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private ListView listView;
    /**
     * Pop sound replayed after each text send in normal ringer mode; released in onDestroy.
     */
    private MediaPlayer musica;
    private AudioManager am;
    DatabaseHandler DH;
    private Toolbar toolbar;
    private EmojiPopup emojiPopup;
    private ViewGroup rootView;
    private TextView status;
    private TextView titulo;
    private ImageView Background;
    private String TEMP_PHOTO_FILE = "wallPaper";
    private ImageView emojiButton;
    private EmojiEditText editText;
    private PermissionHandler permissionHandler;
    /**
     * Request code for a video picked from the gallery; its result reads the URI from the returned
     * intent rather than from fileUri.
     */
    private int REQ_CODE_PICK_VIDEO = 103;
    /**
     * Filled from the "title" and "id" extras when the screen is opened for a saved list; Detalhes
     * forwards both to the edit screen.
     */
    String title = "";
    String transmissionId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversa);

        Intent i = getIntent();

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create prepares the sound once here so Enviar only has to call start.
        musica=MediaPlayer.create(this, R.raw.pop);

        listView = (ListView)findViewById(R.id.lista);
        // Adapter over the empty mensagens list; sent messages are appended later through
        // adapter.add.
        adapter = new AdapterConversas(this, mensagens, "");
        listView.setAdapter(adapter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titulo = (TextView) findViewById(R.id.titulo);
        status = (TextView) findViewById(R.id.status);
        // A broadcast has no single contact, so the status line is hidden and the title is centred
        // vertically in its place.
        status.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)titulo.getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;
        titulo.setLayoutParams(params);

        // With a title extra the header shows the list name and recipient count; for example,
        // title Família with three numbers in enviarPara gives "Família (3)". Without the extra it
        // reads "Encaminhar (3)".
        if (i.getStringExtra("title")!=null) {
            title = i.getStringExtra("title");
            transmissionId = i.getStringExtra("id");
            titulo.setText(title + " (" + Parametros.enviarPara.size() + ")");
        } else {
            titulo.setText("Encaminhar (" + Parametros.enviarPara.size() + ")");
        }


        RoundedImageViewFull iconImage = (RoundedImageViewFull) findViewById(R.id.imgUsuario);
        iconImage.setImageResource(R.drawable.grupos);
        iconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A fixed icon from R.drawable.grupos is drawn centred inside a white circle background.
        iconImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_white));

        RelativeLayout Detalhes = (RelativeLayout)findViewById(R.id.detalhes);
        Detalhes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens the list editor only for a saved list, detected by the
                // same title extra that onCreateOptionsMenu checks.
                if(getIntent().getStringExtra("title")!=null) {
                    Detalhes();
                }
            }
        });

        setSupportActionBar(toolbar);
        // The title is drawn by the custom titulo view, so the action bar's own title is turned
        // off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        permissionHandler  = new PermissionHandler(this);

        midias         = new AbrirMidias(this);
        DH             = new DatabaseHandler(this);
        Background     = (ImageView) findViewById(R.id.background);

        // setWallPaper reads from DH, so it must run after the handler is created above.
        setWallPaper();


        editText  = (EmojiEditText) findViewById(R.id.txtMsg);
        rootView = (ViewGroup) findViewById(R.id.root);

        emojiButton = (ImageView) findViewById(R.id.main_activity_emoji);
        // emojiPopup is only assigned in setUpEmojiPopup below; this listener reads it at click
        // time, after onCreate has finished.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle(); // Toggles visibility of the Popup.
            }
        });


        setUpEmojiPopup();
    }

    /**
     * Opens EncaminharActivity in edit mode with the current list name and id, then finishes this
     * screen.
     */
    private void Detalhes() {
        Intent i = new Intent(this, EncaminharActivity.class);
        i.putExtra("edit", true);
        i.putExtra("title", title);
        i.putExtra("id", transmissionId);
        startActivity(i);
        finish();
    }

    private void setUpEmojiPopup() {
        // The popup attaches to rootView and types into editText, so both must be looked up before
        // this runs. The shown and dismiss listeners swap the button icon between keyboard and
        // emoji, and closing the soft keyboard also closes the popup.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClicked(final View v) {
                        Log.d("Conversa", "Clicked on Backspace");
                    }
                })
                .setOnEmojiClickedListener(new OnEmojiClickedListener() {
                    @Override
                    public void onEmojiClicked(final Emoji emoji) {
                        Log.d("Conversa", "Clicked on emoji");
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
                        Log.d("Conversa", "Opened soft keyboard");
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
                    public void onKeyboardClose() {
                        emojiPopup.dismiss();
                    }
                })
                .build(editText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MediaPlayer.create returns null when the sound cannot be loaded, hence the check before
        // release.
        if (musica != null) {
            musica.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji popup. Only when none is showing does it start
        // MainActivity and finish, whereas the toolbar home button only finishes.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_broadcast, menu);
        // Saved lists (title extra present) keep Edit and lose Save; recipient sets opened without
        // a title keep Save and lose Edit.
        if(getIntent().getStringExtra("title")!=null) {
            menu.removeItem(R.id.save);
        }else {
            menu.removeItem(R.id.edit);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item still falls through to super.onOptionsItemSelected, whose result is
        // returned.
        if (id == R.id.upload) {
            loadUpload();
        }else if(id == android.R.id.home) {
            finish();
        }else if(id == R.id.edit) {
            Detalhes();
        }else if (id == R.id.save) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v  = getLayoutInflater().inflate(R.layout.dialog_save_list, null);


            RelativeLayout bar = (RelativeLayout)v.findViewById(R.id.bar);
            // Parametros.colorPrimary is used as a color resource id for both the dialog bar and
            // the Salvar button.
            bar.setBackgroundColor(getResources().getColor(Parametros.colorPrimary));

            final EditText nome = (EditText)v.findViewById(R.id.nome);

            Button salvar = (Button)v.findViewById(R.id.salvar);
            salvar.setBackgroundColor(getResources().getColor(Parametros.colorPrimary));
            salvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = new Alert(BroadCastActivity.this);
                    // An empty name leaves the dialog open with a prompt. A non-empty name stores
                    // the recipients' toString form under that name, closes the dialog and shows a
                    // confirmation.
                    if(nome.getText().length() > 0) {
                        DH.addTransmissao(Parametros.enviarPara.toString(), nome.getText().toString());
                        dialog.dismiss();
                        alert.simpleLongAlert("Lista salva");
                    }else{
                        alert.simpleLongAlert("Informe um nome para lista");
                    }
                }
            });


            builder.setView(v);


            // Stored in the dialog field so the Salvar listener above can close it.
            dialog =  builder.create();
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Upload
     */
    public void loadUpload(){
        // Builds a full-width popup of media choices under the toolbar and also stores it in field
        // d, so later result handlers can close it.
        PopupWindow popupWindow = this.d  = new PopupWindow(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.midias, null);

        ImageButton Imagem = (ImageButton)layout.findViewById(R.id.image);
        Imagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // Each choice closes the popup first, then proceeds only if requestPermission
                // returns true; every permission request passes its own code.
                if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 100)) {
                    midias.abrirGaleria();
                }
            }
        });

        ImageButton Camera = (ImageButton)layout.findViewById(R.id.camera);
        Camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // Image capture needs both CAMERA and WRITE_EXTERNAL_STORAGE. The && skips the
                // second request when the first returns false.
                if (permissionHandler.requestPermission(Manifest.permission.CAMERA, 200) && permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1000)) {
                    captureImage();
                }
            }
        });

        ImageButton Video = (ImageButton)layout.findViewById(R.id.videoCamera);
        Video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (permissionHandler.requestPermission(Manifest.permission.CAMERA, 300)) {
                    recordVideo();
                }
            }
        });

        ImageButton VideoDaGaleria = (ImageButton)layout.findViewById(R.id.video);
        VideoDaGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 400)) {
                    midias.abrirGaleriaVideo();
                }
            }
        });

        ImageButton Documentos = (ImageButton)layout.findViewById(R.id.PDF);
        Documentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                if (permissionHandler.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 500)) {
                    // The document picker replies to request code 999 with the chosen file path in
                    // its "result" extra.
                    Intent i = new Intent(BroadCastActivity.this, DocumentPicker.class);
                    startActivityForResult(i, 999);
                }
            }
        });

        ImageButton Voz = (ImageButton)layout.findViewById(R.id.voz);
        Voz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // Voice recording needs RECORD_AUDIO and then WRITE_EXTERNAL_STORAGE, checked in
                // that order with short-circuit.
                if (permissionHandler.requestPermission(Manifest.permission.RECORD_AUDIO, 600) && permissionHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 900)) {
                    gravarAudio();
                }
            }
        });

        popupWindow.setFocusable(true);
        // A background drawable is set so the focusable popup can be dismissed by touching outside
        // it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.AnimationPopup);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(layout);
        // Overrides the WRAP_CONTENT width set above with the screen width from Size.
        popupWindow.setWidth(new Size(this).getWidth());

        popupWindow.showAsDropDown(toolbar);

    }

    public void setWallPaper(){
        // "Padrao" selects the bundled background; any other value is a file name under
        // URLs.Wallpaper_PATH. If that file cannot be decoded, decodeFile returns null and the
        // view is left without an image.
        if(DH.getWallpaper().equals("Padrao")){
            Background.setImageResource(R.drawable.bkg);
        }else{
            Bitmap bmp = BitmapFactory.decodeFile(URLs.Wallpaper_PATH + DH.getWallpaper());
            Background.setImageBitmap(bmp);
        }
    }

    /**
     * ABRIR DA GALERIA
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        // Two separate if chains follow, one for code 101 and the video camera, and one for the
        // image camera, gallery video and documents. The codes are distinct, so at most one branch
        // handles a result.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Code 101 carries a gallery image whose content URI is in the returned intent's data.
        if(requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    createPathIfNeeded();
                    Uri imageUri = imageReturnedIntent.getData();
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    // Seconds since the epoch name both the local copy and the server file; for
                    // example, ts 42 gives img_42.jpg.
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();

                    // getPath returns null for a null URI; in that case nothing is copied or sent
                    // and no message appears.
                    if (getPath(imageUri) != null) {

                        File oriegem = new File(getPath(imageUri));
                        // Size is checked in whole megabytes using integer division. 27,000,000
                        // bytes becomes 26367 KB, then 25 MB, and passes; 27,262,976 bytes is
                        // exactly 26 MB and is rejected.
                        if(oriegem.length()/1024/1024 <= 25) {

                            File destino = new File(URLs.MIDIAS_PATH + "img_" + ts + ".jpg");

                            try {
                                // createPathIfNeeded above makes sure the destination folder
                                // exists. A failed copy is only printed, and the message is still
                                // sent from the original path.
                                copy(oriegem, destino);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String fileName = "img_" + ts + ".jpg";

                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("I");
                            // The message shows the server URL the file will have after upload,
                            // while sendMessage receives the local path to upload from.
                            mensagem.setCont(URLs.SERVER1 + "uploads/" + fileName);
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDestinatario("");

                            sendMessage(mensagem, getPath(imageUri), fileName);
                            // Closes the media popup opened by loadUpload.
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!" , Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE){
            // The recorded video is at fileUri, which recordVideo set and the saved instance state
            // keeps across recreation; it is not in the returned intent.
            if (resultCode == RESULT_OK) {

                try {
                    createPathIfNeeded();
                    Uri imageUri = fileUri;
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();

                    if (getPath(imageUri) != null) {

                        File oriegem = new File(getPath(imageUri));
                        // Videos are allowed up to 30 whole megabytes, against 25 for images.
                        if(oriegem.length()/1024/1024 <= 30) {

                            File destino = new File(URLs.MIDIAS_PATH + "vid_" + ts + ".mp4");

                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String fileName = "vid_" + ts + ".mp4";

                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("V");
                            mensagem.setCont(URLs.SERVER1 + "uploads/" + fileName);
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDestinatario("");

                            sendMessage(mensagem, getPath(imageUri), fileName);
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Este Vídeo é muito grande para ser enviado!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /*============================ CAMERA =========================== */
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE){
            if (resultCode == RESULT_OK){
                try {
                    createPathIfNeeded();
                    // As in the video case, the camera wrote the photo to the fileUri that
                    // captureImage set.
                    Uri imageUri = fileUri;
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();

                    if (getPath(imageUri) != null) {

                        File oriegem = new File(getPath(imageUri));
                        if(oriegem.length()/1024/1024 <= 25) {
                            File destino = new File(URLs.MIDIAS_PATH + "img_" + ts + ".jpg");

                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("I");
                            mensagem.setCont(URLs.SERVER1 + "uploads/img_" + ts + ".jpg");
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDestinatario("");

                            sendMessage(mensagem, getPath(imageUri), "img_" + ts + ".jpg");
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Esta Imagem é muito grande para ser enviada!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == REQ_CODE_PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                try {
                    createPathIfNeeded();
                    // Gallery video: the URI comes from the returned intent, as with request code
                    // 101.
                    Uri imageUri = imageReturnedIntent.getData();
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();

                    if (getPath(imageUri) != null) {
                        File oriegem = new File(getPath(imageUri));
                        if(oriegem.length()/1024/1024 <= 30) {

                            String fileName = "vid_" + ts + ".mp4";

                            File destino = new File(URLs.MIDIAS_PATH + fileName);

                            try {
                                copy(oriegem, destino);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            classMensagem mensagem = new classMensagem();
                            mensagem.setTipo("V");
                            mensagem.setCont(URLs.SERVER1 + "uploads/" + fileName);
                            mensagem.setDta(dateFormat.format(date));
                            mensagem.setNome(DH.getUserNome());
                            mensagem.setRemetente(DH.getTelefone());
                            mensagem.setDestinatario("");

                            sendMessage(mensagem, getPath(imageUri), fileName);
                            d.dismiss();
                        }else{
                            Toast.makeText(getApplicationContext(), "Este Video é muito grande para ser enviado!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }else if(requestCode == 999) {
            if (resultCode == RESULT_OK) {

                // The picker returns a plain file path string rather than a URI, so this branch
                // does no getPath lookup and no size check.
                final String file = imageReturnedIntent.getStringExtra("result");

                final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();

                // Every document is given a .pdf name, whatever the source file's extension.
                String nomeArquivo = "doc_"+ts+".pdf";

                File original = new File(file);
                createPathIfNeeded();
                // Builds the same folder path that createPathIfNeeded creates, rather than using
                // URLs.MIDIAS_PATH.
                File destino = new File(Environment.getExternalStorageDirectory().getPath()+"/Hiup/Midia/"+nomeArquivo);

                try {
                    System.out.println("Original exitse = "+original.exists());
                    copy(original, destino);
                }catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println("Documento => "+file);

                classMensagem mensagem = new classMensagem();
                mensagem.setTipo("D");
                mensagem.setCont(URLs.SERVER1 + "uploads/" + nomeArquivo);
                mensagem.setDta(dateFormat.format(date));
                mensagem.setNome(DH.getUserNome());
                mensagem.setRemetente(DH.getTelefone());
                mensagem.setDestinatario("");

                // The original path, not the copy, is handed to the upload.
                sendMessage(mensagem, file, nomeArquivo);
                d.dismiss();
            }
        }
        /*===============================================================*/
    }

    /**
     * Opens src as a stream and lets util.copy write it to dst; a missing src throws
     * FileNotFoundException here, before util.copy runs.
     */
    public void copy(File src, File dst) throws IOException {
        util.copy(new FileInputStream(src), dst);
    }


    @SuppressLint("NewApi")
    public String getPath(Uri uri) {
        String s = null;
        if( uri==null ) {
            // TODO perform some logging or show user feedback
        } else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if( cursor!=null ) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first row is read; the finally block closes the cursor even when
                    // the column lookup throws.
                    cursor.moveToFirst();
                    s = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            } else
                s = uri.getPath();
        }

        return s;
    }

    /*================================== FUNÇÕES DE AUDIO =========================================*/
    private void gravarAudio(){
        createPathIfNeeded();
        AlertDialog.Builder dialogoAudio = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.gravaraudio, null);

        final ImageView image = (ImageView)layout.findViewById(R.id.microfone);
        final TextView status = (TextView)layout.findViewById(R.id.status);
        final TextView dica   = (TextView)layout.findViewById(R.id.dica);

        image.setOnClickListener(new View.OnClickListener() {
            // Per-dialog toggle: 0 means idle and the next tap starts recording; 1 means recording
            // and the next tap stops it.
            int click = 0;

            @Override
            public void onClick(View v) {

                if (click == 0) {
                    image.setImageResource(R.drawable.mic_rec);
                    click += 1;

                    status.setText("Gravando...");
                    status.setTextColor(Color.RED);

                    dica.setText("Clique novamente para Parar");
                    midias.start();

                } else {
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Stops any running recording before deleting its file, then clears outputFile
                    // so Enviar sees no recording.
                    midias.stop();
                    if (midias.getDiretorioAudio() != null) {
                        File audio = new File(midias.getDiretorioAudio());
                        audio.delete();
                    }
                    midias.outputFile = null;
                }catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        dialogoAudio.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A null or empty outputFile means nothing was recorded; the toast shows, and
                    // the dialog still closes because AlertDialog buttons dismiss it.
                    if (midias.outputFile == null || midias.outputFile.equals("")) {
                        Toast.makeText(BroadCastActivity.this, "Grave um áudio para enviar!", Toast.LENGTH_LONG).show();
                    } else {
                        // Stops recording in case Enviar was pressed without tapping the
                        // microphone again.
                        midias.stop();
                        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();

                        final String fileName = midias.getNomeAudio();

                        classMensagem mensagem = new classMensagem();
                        mensagem.setTipo("A");
                        mensagem.setCont(URLs.SERVER1 + "uploads/" + fileName);
                        mensagem.setDta(dateFormat.format(date));
                        mensagem.setNome(DH.getUserNome());
                        mensagem.setRemetente(DH.getTelefone());
                        mensagem.setDestinatario("");

                        sendMessage(mensagem, midias.getDiretorioAudio(), fileName);
                        // Clearing outputFile means a later dialog needs a new recording before
                        // Enviar sends anything.
                        midias.outputFile = null;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // This d is the media popup field, because the local Dialog d is declared only
                // after this listener.
                d.dismiss();
            }

        });

        Dialog d = dialogoAudio.create();
        d.show();
    }

    /**
     * ============================================================================================
     * Metodos de Camera
     * ============================================================================================
     */

    /**
     * Captura uma imagem atraves da camera
     */
    private void captureImage() {
        // The camera writes the photo to fileUri through EXTRA_OUTPUT, and the result handler
        // reads that field rather than the returned intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /**
     * Salva Url da camera na vriavel file_uri
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save file url in bundle as it will be null on screen orientation
        // changes
        super.onSaveInstanceState(outState);
        // The key "file_uri" must match the one read back in onRestoreInstanceState.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * =================================== Metodos para video =============================
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        fileUri = midias.getOutputMediaFileUri(MEDIA_TYPE_VIDEO);

        // set video quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Quality 0 in the extra above requests low quality, and recording stops at 120 seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // start the video capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
    }

    /* ========================================== Metodos da Conversa ========================================*/
    public void send(String type, String content) {

        // Formats the current time and logs each recipient's name, falling back to getNomeAmigo2
        // when getNomeAmigo returns null. It then fills a classMensagem with type, content, date,
        // sender name and phone.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        final String data = dateFormat.format(date);

        System.out.println("---------------------------------");
        for (int i=0; i <= Parametros.enviarPara.size()-1; i++) {
            String Telefone = Parametros.enviarPara.get(i);
            if (DH.getNomeAmigo(Telefone) != null) {
                System.out.println("Inserindo para "+ DH.getNomeAmigo(Telefone));


            } else {
                System.out.println("Inserindo para "+ DH.getNomeAmigo2(Telefone));


            }
        }
        System.out.println("---------------------------------");


        classMensagem mensagem = new classMensagem();
        mensagem.setTipo(type);
        mensagem.setCont(content);
        mensagem.setDta(data);
        mensagem.setNome(DH.getUserNome());
        mensagem.setRemetente(DH.getTelefone());

    }

    public void Enviar(View V){

        try {
            // Whitespace-only input counts as empty and only shows a prompt.
            if (editText.getText().toString().trim().length() > 0) {
                // Text is URL-encoded as UTF-8 before sending; for example, "olá mundo" becomes
                // "ol%C3%A1+mundo", and sendMessage decodes it back for display.
                String Msg = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
                // The box is cleared only after the connection check, so text typed while offline
                // stays in place.
                if(Connections.hasInternet(this)) {

                    editText.setText("");

                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();

                    classMensagem mensagem = new classMensagem();
                    mensagem.setCont(Msg);
                    mensagem.setNome(DH.getUserNome());
                    mensagem.setDestinatario("");
                    mensagem.setRemetente(DH.getTelefone());
                    mensagem.setDta(dateFormat.format(date));
                    mensagem.setTipo("T");

                    sendMessage(mensagem);

                    // The pop sound plays only in normal ringer mode; silent and vibrate modes
                    // play nothing.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            musica.start();
                            break;
                    }

                }else{
                    Toast.makeText(getApplicationContext(), "Sem conexão com a internet!" , Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Digite uma mensagem!" , Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* ==================================== ENVIAR ================================================  */

    public void sendMessage(classMensagem mensagem) {
        // Msg captures the content before it is overwritten, so the encoded form still reaches
        // SendTransmission at the end.
        String Msg = mensagem.getCont();
        if(mensagem.getTipo().equals("T")) {
            // decoded text is shown and stored locally; the encoded text is sent
            String Msg2 = Msg;
            try {
                Msg2 = URLDecoder.decode(Msg, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mensagem.setCont(Msg2);
        }

        // The message is shown once, then stored once per recipient, then transmitted once with
        // the whole recipient list.
        adapter.add(mensagem);
        // Moves the list to its end so the new message is visible.
        listView.setSelection(adapter.getCount());

        // Each recipient's conversation is updated with the message time and gets its own stored
        // copy, with this user as sender.
        for(int i=0; i <= Parametros.enviarPara.size()-1; i++){
            System.out.println("Adicionando mensagem para "+ Parametros.enviarPara.get(i));
            DH.updateConversa(mensagem.getDtA(), Parametros.enviarPara.get(i));
            DH.addMensagem(Parametros.enviarPara.get(i), DH.getTelefone(), mensagem.getDtA(), mensagem.getCont(), DH.getUserNome(), mensagem.getTipo());
        }

        // One transmission carries all recipients as the list's toString, together with the
        // encoded text and the type.
        new SendTransmission(this, DH.getTelefone(), Parametros.enviarPara.toString(), Msg, mensagem.getTipo()).execute();
    }


    /**
     * Media overload: the message content is already the server URL, and SendTransmission receives
     * the local file path and upload file name instead of text.
     */
    public void sendMessage(classMensagem mensagem, String path, String fileName) {

        adapter.add(mensagem);
        listView.setSelection(adapter.getCount());

        for(int i=0; i <= Parametros.enviarPara.size()-1; i++) {
            System.out.println("Adicionando mensagem para " + Parametros.enviarPara.get(i));
            DH.updateConversa(mensagem.getDtA(), Parametros.enviarPara.get(i));
            DH.addMensagem(Parametros.enviarPara.get(i), DH.getTelefone(), mensagem.getDtA(), mensagem.getCont(), DH.getUserNome(), mensagem.getTipo());
        }

        new SendTransmission(this, DH.getTelefone(), Parametros.enviarPara.toString(), path, mensagem.getTipo(), fileName).execute();
    }

    public void createPathIfNeeded(){
        // mkdirs also creates the Hiup parent folder. Its boolean result is not checked, so a
        // failure only shows later as a copy exception that gets printed.
        File path = new File(Environment.getExternalStorageDirectory()+"/Hiup/Midia/");
        if(!path.exists()){
            path.mkdirs();
        }


    }


}
