package com.taldario.hiup.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.taldario.hiup.Async.UploadFileToServer;
import com.taldario.hiup.activity.DocumentPicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Media of a chat screen: gallery pickers (results 101 image, 103 video, handled by the screen),
 * camera file names, the document picker (this class sends the chosen document itself), and
 * recording and playing voice messages in URLs.MIDIAS_PATH.
 */
public class AbrirMidias {
    private static final int REQ_GALERIA = 101;
    private static final int REQ_GALERIA_VIDEO = 103;
    private static final int REQ_DOCUMENTO = 999;

    Activity activity;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private String nomeAudio;

    /**
     * Full path of the recording not yet sent, null before the first one; the screens' voice
     * dialogs set it back to null once they send or discard it.
     */
    public String outputFile;

    public AbrirMidias(Activity activity) {
        this.activity = activity;
    }

    public void abrirGaleria() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(i, REQ_GALERIA);
    }

    public void abrirGaleriaVideo() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(i, REQ_GALERIA_VIDEO);
    }

    /**
     * Opens DocumentPicker and sends the chosen file to destino: a phone when tipo is "C", a group
     * id when tipo is "G". The screens have no result branch for documents, so a headless fragment
     * receives the picker's result (extra "result" = the file's path) and does the send; the
     * screen's onResume reloads its list from the database.
     */
    public void abrirDocumentos(String destino, String tipo) {
        FragmentManager fm = activity.getFragmentManager();
        EnvioDocumento envio = new EnvioDocumento();
        Bundle args = new Bundle();
        args.putString("destino", destino);
        args.putString("tipo", tipo);
        envio.setArguments(args);
        // Also called from onRequestPermissionsResult, which may come after the state was saved.
        fm.beginTransaction().add(envio, "EnvioDocumento").commitAllowingStateLoss();
        fm.executePendingTransactions();
        envio.startActivityForResult(new Intent(activity, DocumentPicker.class), REQ_DOCUMENTO);
    }

    /**
     * A file:// Uri for the camera to write a new photo (tipo 1) or video (tipo 2) to, in the
     * pictures folder under "Hiup".
     */
    public Uri getOutputMediaFileUri(int tipo) {
        File pasta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hiup");
        pasta.mkdirs();
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File arquivo;
        if (tipo == 2) {
            arquivo = new File(pasta, "VID_" + ts + ".mp4");
        } else {
            arquivo = new File(pasta, "IMG_" + ts + ".jpg");
        }
        return Uri.fromFile(arquivo);
    }

    /**
     * Starts recording a voice message into URLs.MIDIAS_PATH as "aud_<seconds>.3gp".
     */
    public void start() {
        stop();
        try {
            util.createPathIfNeeded();
            nomeAudio = "aud_" + (System.currentTimeMillis() / 1000) + ".3gp";
            outputFile = URLs.MIDIAS_PATH + nomeAudio;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Não foi possível gravar o áudio!", Toast.LENGTH_SHORT).show();
            recorder = null;
            outputFile = null;
        }
    }

    /**
     * Ends the recording; nothing happens when none is running, so it may be called twice.
     */
    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped right after start: the file has no audio
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    /** Full path of the last recording (outputFile). */
    public String getDiretorioAudio() {
        return outputFile;
    }

    /** File name of the last recording, the name it gets on the server. */
    public String getNomeAudio() {
        return nomeAudio;
    }

    /**
     * Plays an audio file, stopping what played before.
     */
    public void play(String caminho) throws IOException {
        Parar();
        player = new MediaPlayer();
        player.setDataSource(caminho);
        player.prepare();
        player.start();
    }

    public void Parar() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Receives DocumentPicker's result for abrirDocumentos and sends the document like the other
     * media: a copy in URLs.MIDIAS_PATH, a local message pointing at SERVER1 + "uploads/<name>",
     * and UploadFileToServer.
     */
    public static class EnvioDocumento extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQ_DOCUMENTO && resultCode == Activity.RESULT_OK && data != null
                    && data.getStringExtra("result") != null) {
                enviar(data.getStringExtra("result"));
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        private void enviar(String caminho) {
            Context context = getActivity().getApplicationContext();
            String destino = getArguments().getString("destino");
            String tipo = getArguments().getString("tipo");
            File original = new File(caminho);

            // Same limit as a picture.
            if ((original.length() / 1024) / 1024 > 25) {
                Toast.makeText(context, "Este documento é muito grande para ser enviado!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The name keeps the extension, which tells the chat the document's icon and type.
            String[] partes = original.getName().split("\\.");
            String extensao = partes.length > 1 ? partes[partes.length - 1] : "pdf";
            String nome = "doc_" + (System.currentTimeMillis() / 1000) + "." + extensao;
            String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            try {
                util.createPathIfNeeded();
                util.copy(new FileInputStream(original), new File(URLs.MIDIAS_PATH + nome));
            } catch (IOException e) {
                e.printStackTrace();
            }

            DatabaseHandler DH = new DatabaseHandler(context);
            if ("G".equals(tipo)) {
                DH.addMensagemGrupo(destino, URLs.SERVER1 + "uploads/" + nome, DH.getTelefone(), data, DH.getUserNome(), "S", "D");
                new UploadFileToServer(caminho, context, DH.getTelefone(), destino, nome, "G").execute();
            } else {
                DH.updateConversa(data, destino);
                DH.addMensagem(destino, DH.getTelefone(), data, URLs.SERVER1 + "uploads/" + nome, DH.getUserNome(), "D", "S");
                new UploadFileToServer(caminho, context, DH.getTelefone(), destino, nome).execute();
            }
        }
    }
}
