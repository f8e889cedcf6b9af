/*
 * Background task that downloads a URL into a fixed hidden directory on external storage and names
 * the file after the URL's last path segment. It replaces any existing file of that name and
 * refuses names that resolve outside the directory. It returns null in every case, so the result
 * never tells callers whether the download worked.
 */
package com.taldario.hiup.Async;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//AsynTask que faz o dwnload do HiCard
public class DownloadHiCard extends AsyncTask<String, String, String> {

    public String NomeImg = null, URL = null, Dir;

    public DownloadHiCard(String url) {
        String[] nome = url.split("/");
        NomeImg = nome[nome.length-1];
        URL = url;
        Dir = "/sdcard/.Hiup/Hicard/";
        File midiaDirectory = new File(Dir);
        midiaDirectory.mkdirs();
    }

    @Override
    public String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try{
            URL url = new URL(URL);
            URLConnection conection = url.openConnection();
            conection.connect();

            int length = conection.getContentLength();

            input = new BufferedInputStream(url.openStream(), 8192);
            File file = new File(new File(Dir), NomeImg);

            // A rejected name closes the input and writes nothing.
            if (!isInsideDir(file)) {
                input.close();
                return null;
            }

            if(file.exists())
                file.delete();

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            
            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

        }

        catch (Exception e) {
            // Errors are only logged; the method returns null either way.
            Log.e("Error: ", e.getMessage());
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
        String base = new File(Dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
