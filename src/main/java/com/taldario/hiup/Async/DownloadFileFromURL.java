/*
 * Background task that downloads one URL into a named file under a target directory and refuses
 * names that resolve outside that directory. Each constructor records the URL, file name and
 * directory and creates the directory. Only the five-argument constructor turns on progress mode;
 * in that mode onPreExecute shows a dialog, and onPostExecute dismisses it, reports the outcome in
 * a toast and asks the system to open the file as a PDF. doInBackground returns the saved path, or
 * null on rejection or error.
 */
package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.taldario.hiup.util.URLs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//AsynTask pra download de arquivo
public class DownloadFileFromURL extends AsyncTask<String, String, String> {

    /**
     * "S" enables the dialog, the toasts and the viewer launch; any other value keeps the task
     * silent.
     */
    private String comProgresso = "N";
    /**
     * Dir is joined to NomeImg by plain concatenation for the returned path and the viewer URI, so
     * it should end with a separator.
     */
    public String NomeImg = null, URL = null, Dir;
    private ProgressDialog pDialog;
    private Activity activity;

    //contructors
    public DownloadFileFromURL(String url, String imgNome) {
        NomeImg = imgNome;
        URL = url;
        Dir = URLs.MIDIAS_PATH;
        File midiaDirectory = new File(Dir);
        // If the directory cannot be created, opening the output stream in doInBackground fails
        // and is caught there.
        midiaDirectory.mkdirs();
    }

    public DownloadFileFromURL(String url, String ImgNome, String dir) {
        NomeImg = ImgNome;
        URL = url;
        Dir = dir;
        File wallpaperDirectory = new File(dir);
        wallpaperDirectory.mkdirs();

    }

    public DownloadFileFromURL(String url, String ImgNome, Activity a, String p) {
        NomeImg = ImgNome;
        URL = url;
        Dir = URLs.MIDIAS_PATH;
        File midiaDirectory = new File(Dir);
        midiaDirectory.mkdirs();
        this.comProgresso = "N";
        activity = a;
    }

    public DownloadFileFromURL(String url, String ImgNome, String dir, Activity a, String p) {
        NomeImg = ImgNome;
        URL = url;
        Dir = dir;
        this.comProgresso = "S";
        activity = a;
        File wallpaperDirectory = new File(dir);
        wallpaperDirectory.mkdirs();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (comProgresso.equals("S")) {
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Fazendo Download...");
            pDialog.setIndeterminate(false);
            // Backing out of the dialog only closes it; the task keeps running and still reaches
            // onPostExecute.
            pDialog.setCancelable(true);
            pDialog.show();
        }
    }

    @Override
    public String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        File file = null;
        try{
            URL url = new URL(URL);
            URLConnection conection = url.openConnection();
            conection.connect();

            int length = conection.getContentLength();

            // openStream opens a second connection, separate from the one opened above.
            input = new BufferedInputStream(url.openStream(), 8192);
            file = new File(new File(Dir), NomeImg);

            // Canonical paths resolve ".." and links, so a name such as "../x" lands outside Dir
            // and the task returns null without writing anything.
            if (!isInsideDir(file)) {
                input.close();
                return null;
            }

            // An existing file is removed first so the new content fully replaces it.
            if(file.exists())
                file.delete();

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            
            long total = 0;

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // For Dir "/sdcard/m/" and name "a.pdf", this returns "/sdcard/m/a.pdf".
            return Dir + NomeImg;
        }

        catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // A partial file would later pass for the downloaded one.
            if (output != null)
                file.delete();
        }
        finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {}
        }
        return null;
    }

    private boolean isInsideDir(File file) throws IOException {
        // Appending the separator stops a sibling such as "/sdcard/m2/x" from matching the base
        // "/sdcard/m/".
        String base = new File(Dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    protected void onProgressUpdate(String... progress) {


    }

    @Override
    protected void onPostExecute(String file_url) {

        if (comProgresso.equals("S")) {
            pDialog.dismiss();
            // null covers both a rejected name and any download error.
            if (file_url == null) {
                Toast.makeText(activity.getApplicationContext(), "Falha no Download!", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity.getApplicationContext(), "Download Concluído!", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The MIME type is always application/pdf, whatever the downloaded file holds.
            intent.setDataAndType(Uri.parse("file://" + Dir + NomeImg), "application/pdf");
            activity.startActivity(intent);
        }

    }

}
