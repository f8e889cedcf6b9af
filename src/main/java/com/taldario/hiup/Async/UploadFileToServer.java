package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.taldario.hiup.activity.Grupo;
import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.ParametrosGrupo;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends a file (when there is one) with its form fields as multipart/form-data. One class for the
 * five uses, picked by the constructor: a chat or group media message (uploadArquivo.php), a new
 * group (criaGrupo.php), a group edit (editaGrupo.php) and the user's profile (atualizaPerfil.php).
 */
public class UploadFileToServer extends AsyncTask<String, String, String> {

    private static final int MIDIA = 0, CRIA_GRUPO = 1, EDITA_GRUPO = 2, PERFIL = 3;

    private int tipo;
    private String path;
    private Context context;
    private Activity activity;
    private ProgressDialog pDialog;
    private String url;
    private List<NameValuePair> params = new ArrayList<NameValuePair>();
    /** Name the file gets on the server; for media it is the name the stored message points at. */
    private String fileName;
    /** The file that went with the request, null when none did. */
    private File arquivo;

    // kept for onPostExecute
    private String grupoId, Nome, Empresa, Profissao, Localizar, Lema, Email;

    /**
     * Media of a direct chat: the message friend receives points at SERVER1 + "uploads/" + fileName.
     */
    public UploadFileToServer(String path, Context context, String me, String friend, String fileName) {
        this(path, context, me, friend, fileName, "");
    }

    /**
     * Media of a group chat when grupo is "G" (friend is then the group id).
     */
    public UploadFileToServer(String path, Context context, String me, String friend, String fileName, String grupo) {
        this.tipo = MIDIA;
        this.path = path;
        this.context = context;
        this.fileName = fileName;
        url = URLs.SERVER + "uploadArquivo.php";
        params.add(new BasicNameValuePair("Remetente", me));
        params.add(new BasicNameValuePair("Destinatario", friend));
        params.add(new BasicNameValuePair("Grupo", grupo));
        params.add(new BasicNameValuePair("Tipo", getTipo(fileName)));
        params.add(new BasicNameValuePair("Data", util.NOW()));
    }

    /**
     * Creates a group with its image, members ("[a, b]"), type and creator, at the place chosen in
     * SelecionarEndereco when there is one.
     */
    public UploadFileToServer(String path, Activity activity, String nome, String integrantes, String tipoGrupo, String criador) {
        this.tipo = CRIA_GRUPO;
        this.path = path;
        this.activity = activity;
        this.context = activity;
        url = URLs.SERVER + "criaGrupo.php";
        params.add(new BasicNameValuePair("Nome", nome));
        params.add(new BasicNameValuePair("Integrantes", integrantes));
        params.add(new BasicNameValuePair("Tipo", tipoGrupo));
        params.add(new BasicNameValuePair("Admin", criador));
        params.add(new BasicNameValuePair("Latitude", ParametrosGrupo.Latitude == null ? "" : ParametrosGrupo.Latitude.toString()));
        params.add(new BasicNameValuePair("Longitude", ParametrosGrupo.Longitude == null ? "" : ParametrosGrupo.Longitude.toString()));
    }

    /**
     * Renames a group, and changes its image when path is not null.
     */
    public UploadFileToServer(String path, Activity activity, String grupoId, String nome) {
        this.tipo = EDITA_GRUPO;
        this.path = path;
        this.activity = activity;
        this.context = activity;
        this.grupoId = grupoId;
        this.Nome = nome;
        url = URLs.SERVER + "editaGrupo.php";
        params.add(new BasicNameValuePair("ID", grupoId));
        params.add(new BasicNameValuePair("Nome", nome));
    }

    /**
     * Saves the user's profile; the photo is sent when photoPath names a file. Localizar is the
     * privacy code N, A or S.
     */
    public UploadFileToServer(String photoPath, Activity activity, String Nome, String Empresa, String Profissao, String Localizar, String Lema, String Email) {
        this.tipo = PERFIL;
        this.path = photoPath;
        this.activity = activity;
        this.context = activity;
        this.Nome = Nome;
        this.Empresa = Empresa;
        this.Profissao = Profissao;
        this.Localizar = Localizar;
        this.Lema = Lema;
        this.Email = Email;
        url = URLs.SERVER + "atualizaPerfil.php";
        params.add(new BasicNameValuePair("Login", new DatabaseHandler(activity).getTelefone()));
        params.add(new BasicNameValuePair("Nome", Nome));
        params.add(new BasicNameValuePair("Empresa", Empresa));
        params.add(new BasicNameValuePair("Profissao", Profissao));
        params.add(new BasicNameValuePair("Localizar", Localizar));
        params.add(new BasicNameValuePair("Lema", Lema));
        params.add(new BasicNameValuePair("Email", Email));
    }

    /**
     * Message type from the app's file names: img_ image, vid_ video, the recorder's audio, else a
     * document.
     */
    public static String getTipo(String fileName) {
        if (fileName.startsWith("img_"))
            return "I";
        else if (fileName.startsWith("vid_"))
            return "V";
        else if (fileName.startsWith("aud_"))
            return "A";
        return "D";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Media go in the background; the other uses wait on their screen.
        if (activity != null) {
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage(tipo == CRIA_GRUPO ? "Criando grupo..." : "Salvando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... args) {
        arquivo = (path == null || path.equals("")) ? null : new File(path);
        if (arquivo != null && !arquivo.isFile()) {
            Log.d("UploadFileToServer", "arquivo não encontrado: " + path);
            // A media message is nothing without its file; the other uses go on without it.
            if (tipo == MIDIA)
                return null;
            arquivo = null;
        }
        if (arquivo != null && fileName == null)
            fileName = arquivo.getName();
        return postMultipart(url, params, arquivo, fileName);
    }

    @Override
    protected void onPostExecute(String json_str) {
        if (pDialog != null)
            pDialog.dismiss();
        Log.d("json", String.valueOf(json_str));

        JSONObject json = null;
        try {
            json = new JSONObject(json_str);
            if (json.getInt("success") != 1)
                json = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tipo == MIDIA) {
            if (json == null)
                Toast.makeText(context, "Falha ao enviar o arquivo!", Toast.LENGTH_LONG).show();
        } else if (tipo == CRIA_GRUPO) {
            if (json != null) {
                Toast.makeText(context, "Grupo criado com sucesso!", Toast.LENGTH_LONG).show();
                // The place belonged to this group only.
                ParametrosGrupo.Latitude = null;
                ParametrosGrupo.Longitude = null;
                // MainActivity opens on the group list, which loads the new group from the server.
                Parametros.Fragment = "grupos";
                Intent i = new Intent(activity, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                activity.finish();
            } else {
                Toast.makeText(context, "Falha ao criar o grupo!", Toast.LENGTH_LONG).show();
            }
        } else if (tipo == EDITA_GRUPO) {
            if (json != null) {
                DatabaseHandler DH = new DatabaseHandler(activity);
                if (arquivo != null && json.optString("Foto").length() > 0)
                    DH.updateGrupo(Nome, grupoId, json.optString("Foto"), DH.getGrupoAdmin(grupoId));
                else
                    DH.updateNomeGrupo(Nome, grupoId);
                Toast.makeText(context, "Grupo alterado com sucesso!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(activity, Grupo.class);
                i.putExtra("Grupo", grupoId);
                activity.startActivity(i);
                activity.finish();
            } else {
                Toast.makeText(context, "Falha ao alterar o grupo!", Toast.LENGTH_LONG).show();
            }
        } else if (tipo == PERFIL) {
            if (json != null) {
                DatabaseHandler DH = new DatabaseHandler(activity);
                if (arquivo != null && json.optString("Foto").length() > 0)
                    DH.updatePerfil(Nome, json.optString("Foto"), Lema, Email, Empresa, Profissao, Localizar);
                else
                    DH.updatePerfil(Nome, Lema, Email, Empresa, Profissao, Localizar);
                Toast.makeText(context, "Perfil atualizado com sucesso!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Falha ao atualizar o perfil!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * POSTs the fields, and the file as part "arquivo" named fileName when arquivo is not null, as
     * multipart/form-data (UTF-8). Returns the response body, or null when the call fails.
     */
    public static String postMultipart(String url, List<NameValuePair> campos, File arquivo, String fileName) {
        String fronteira = "----HiupUpload" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            ByteArrayOutputStream inicio = new ByteArrayOutputStream();
            for (NameValuePair campo : campos) {
                inicio.write(("--" + fronteira + "\r\nContent-Disposition: form-data; name=\"" + campo.getName()
                        + "\"\r\n\r\n" + (campo.getValue() == null ? "" : campo.getValue()) + "\r\n").getBytes("UTF-8"));
            }
            if (arquivo != null) {
                inicio.write(("--" + fronteira + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\""
                        + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            }
            byte[] fim = ((arquivo != null ? "\r\n" : "") + "--" + fronteira + "--\r\n").getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + fronteira);
            conn.setFixedLengthStreamingMode(inicio.size() + (arquivo != null ? arquivo.length() : 0) + fim.length);

            OutputStream os = conn.getOutputStream();
            inicio.writeTo(os);
            byte[] buffer = new byte[8192];
            int n;
            if (arquivo != null) {
                InputStream in = new FileInputStream(arquivo);
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
                in.close();
            }
            os.write(fim);
            os.close();

            if (conn.getResponseCode() >= 400)
                return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            while ((n = is.read(buffer)) != -1) {
                corpo.write(buffer, 0, n);
            }
            is.close();
            return corpo.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
