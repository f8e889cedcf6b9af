package com.taldario.hiup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.mylibrary.HttpRequest.RequestHandler;
import com.taldario.hiup.util.URLs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import servidor.Servidor;

/** Starts the backend replacement (stubs/servidor) once and points URLs at it. */
public class Backend {
    public static Servidor servidor;

    public static synchronized String start() {
        if (servidor == null) servidor = Servidor.start(0);
        URLs.SERVER = servidor.base() + "/~app/V2/";
        URLs.SERVER1 = servidor.base() + "/~app/";
        URLs.getMyInfo = URLs.SERVER + "getMyInfo.php";
        return servidor.base();
    }

    /** POSTs name/value pairs to SERVER + endpoint (e.g. "registrar.php"); returns the body. */
    public static String post(String endpoint, String... kv) {
        start();
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i + 1 < kv.length; i += 2) params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return new RequestHandler().makeServiceCall(URLs.SERVER + endpoint, RequestHandler.POST, params);
    }

    /** Runs the main looper until pronto holds; fails after 10 s. */
    public static void espera(Callable<Boolean> pronto) throws Exception {
        long fim = System.currentTimeMillis() + 10000;
        while (!pronto.call()) {
            assertTrue("timeout", System.currentTimeMillis() < fim);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
