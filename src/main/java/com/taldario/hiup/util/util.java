package com.taldario.hiup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mylibrary.Tools.Connections;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.taldario.hiup.Async.alteraSenha;
import com.taldario.hiup.Async.getMessagesOfWeb;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.ImportContactActivity;
import com.taldario.hiup.helper.ServiceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens (static), and the dialogs and fetches started from menus
 * and scans (instance: `new util().X(...)`). Dates are kept as "yyyy-MM-dd HH:mm:ss" everywhere.
 */
public class util {

    private static final String FORMATO_DATA = "yyyy-MM-dd HH:mm:ss";

    public static boolean isConnected(Context context) {
        return Connections.hasInternet(context);
    }

    /**
     * versionName of the installed app, "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getAndroidVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * The device id, "" when the phone has none or refuses it (no permission, newer Androids).
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Dialling code of the SIM's (else the network's) country, e.g. "55"; "0" when unknown.
     */
    public static String getCountryCode(Context context) {
        String pais = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            pais = tm.getSimCountryIso();
            if (pais == null || pais.length() != 2) {
                pais = tm.getNetworkCountryIso();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int codigo = pais == null ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(pais.toUpperCase(Locale.US));
        return String.valueOf(codigo);
    }

    public static String getOnlyNumbers(String texto) {
        return texto.replaceAll("[^0-9]", "");
    }

    /**
     * true for plain digits (a twitcode id), false for anything else, null included.
     */
    public static boolean isInteger(String texto) {
        return texto != null && texto.matches("[0-9]+");
    }

    /**
     * "First Last": the first and last words of a longer name; a one-word name and null stay.
     */
    public static String arrumaNome(String nome) {
        if (nome == null) {
            return null;
        }
        String[] partes = nome.trim().split("\\s+");
        if (partes.length < 2) {
            return nome;
        }
        return partes[0] + " " + partes[partes.length - 1];
    }

    /**
     * For list rows: "HH:mm" for today, "dd/MM/yyyy" for another day; the text as given when it is
     * not a date.
     */
    public static String formataData(String data) {
        try {
            Date d = new SimpleDateFormat(FORMATO_DATA).parse(data);
            String dia = new SimpleDateFormat("yyyy-MM-dd").format(d);
            if (dia.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                return new SimpleDateFormat("HH:mm").format(d);
            }
            return new SimpleDateFormat("dd/MM/yyyy").format(d);
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * A stored date as "dd/MM/yyyy HH:mm"; the text as given when it is not a date.
     */
    public static String formataDataSqlite(String data) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat(FORMATO_DATA).parse(data));
        } catch (Exception e) {
            return data;
        }
    }

    public static String NOW() {
        return new SimpleDateFormat(FORMATO_DATA).format(new Date());
    }

    /**
     * Creates the media folder (URLs.MIDIAS_PATH) the chats copy their files into.
     */
    public static void createPathIfNeeded() throws IOException {
        File pasta = new File(URLs.MIDIAS_PATH);
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("Não foi possível criar " + URLs.MIDIAS_PATH);
        }
    }

    /**
     * The picture at caminho, decoded at a fraction of its size (at most about 1024 pixels a side
     * are kept), as a full-size one can exhaust the memory. Null when the file cannot be read.
     */
    public static Bitmap decodeReduzido(String caminho) {
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        opcoes.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminho, opcoes);
        opcoes.inSampleSize = Math.max(1, Math.max(opcoes.outWidth, opcoes.outHeight) / 1024);
        opcoes.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(caminho, opcoes);
    }

    /**
     * Copies in into dst, overwriting it, and closes both.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        try (InputStream origem = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = origem.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * A stored phone (area code + number, digits) in international form, e.g. "+55 11 98765-4321".
     * A number without "+" is Brazilian, the country Registrar falls back to.
     */
    public static String getInternationalPhoneNumber(String telefone) {
        String numeros = getOnlyNumbers(telefone);
        if (!telefone.trim().startsWith("+")) {
            numeros = "55" + numeros;
        }
        String formatado = PhoneNumberUtils.formatNumber("+" + numeros, "BR");
        return formatado == null ? "+" + numeros : formatado;
    }

    /**
     * A scanned hicard holds "<phone>;<token>": opens ImportContactActivity, which fetches and
     * stores the contact. A cancelled scan (null) does nothing.
     */
    public void addContact(Activity activity, String hicard) {
        if (hicard == null) {
            return;
        }
        String[] partes = hicard.split(";");
        if (partes.length != 2 || !isInteger(partes[0])) {
            Toast.makeText(activity, "HiCard inválido!", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(activity, ImportContactActivity.class);
        i.putExtra("celphone", partes[0]);
        i.putExtra("token", partes[1]);
        activity.startActivity(i);
    }

    /**
     * Dialog asking the current and the new password. The dialog stays open until the server
     * accepts the change (alteraSenha closes it).
     */
    public void AlterarSenha(final Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_alterar_senha, null);
        final EditText senhaAtual = (EditText) layout.findViewById(R.id.senhaAtual);
        final EditText novaSenha = (EditText) layout.findViewById(R.id.novaSenha);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Alterar senha")
                .setView(layout)
                .setPositiveButton("Alterar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String senha1 = senhaAtual.getText().toString();
                String senha2 = novaSenha.getText().toString();
                if (senha1.equals("") || senha2.equals("")) {
                    Toast.makeText(activity, "Preencha a senha atual e a nova senha!", Toast.LENGTH_SHORT).show();
                } else {
                    new alteraSenha(activity, senha1, senha2, dialog).execute();
                }
            }
        });
    }

    /**
     * Dialog asking the PIN that LockerActivity will ask for when the screen goes off.
     */
    public void DefinirLocker(final Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_locker, null);
        final EditText pin = (EditText) layout.findViewById(R.id.pin);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Definir locker")
                .setView(layout)
                .setPositiveButton("Salvar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.getText().length() == 0) {
                    Toast.makeText(activity, "Digite o PIN!", Toast.LENGTH_SHORT).show();
                } else {
                    new DatabaseHandler(activity).updateLocker(pin.getText().toString());
                    Toast.makeText(activity, "Locker definido!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * What the two group types of NovoGrupo mean.
     */
    public void InfoGrupo(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Tipos de grupo")
                .setMessage("Grupo Simples: uma conversa com os amigos que você escolher.\n\n"
                        + "Grupo GeoLocation: um grupo ligado a um endereço, que aparece no mapa de "
                        + "grupos para quem procurar grupos por perto.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Fetches and stores the pending direct messages (getMessagesOfWeb).
     */
    public void ListMensagens(Context context) {
        new getMessagesOfWeb(context).execute();
    }

    /**
     * Fetches the pending messages of the user's groups and stores them as unread. Runs the call
     * on the calling thread: call it off the main thread.
     */
    public void MensagensGrupos(Context context) {
        MensagensGrupos(context, null);
    }

    /**
     * Fetches and stores the pending messages of the user's groups, or of group id alone when id
     * is not null: that group is open on screen, so its messages are stored as seen ("S"). Runs
     * the call on the calling thread; returns how many messages it stored.
     */
    public static int MensagensGrupos(Context context, String id) {
        int guardadas = 0;
        DatabaseHandler DH = new DatabaseHandler(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Telefone", DH.getTelefone()));
        if (id != null)
            params.add(new BasicNameValuePair("ID", id));

        String json = new ServiceHandler().makeServiceCall(URLs.SERVER + "getMensagensGrupo.php", ServiceHandler.POST, params);
        try {
            JSONArray mensagens = new JSONArray(json);
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject obj = mensagens.getJSONObject(i);
                // Texts arrive URL-encoded, as the app sent them; stored decoded like direct ones.
                String cont = URLDecoder.decode(obj.getString("Cont"), "UTF-8");
                if (id != null)
                    DH.addMensagemGrupo(obj.getString("ID"), cont, obj.getString("Remetente"), obj.getString("Data"), obj.getString("Nome"), "S", obj.getString("Tipo"));
                else
                    DH.addMensagemGrupo(obj.getString("ID"), cont, obj.getString("Remetente"), obj.getString("Data"), obj.getString("Nome"), obj.getString("Tipo"));
                guardadas++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guardadas;
    }

    /**
     * Shows the QR code of a text (a twitcode id) in a dialog.
     */
    public void generateQRCode_general(Context context, String texto) throws WriterException {
        int tamanho = 400;
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, tamanho, tamanho);
        int[] pixels = new int[tamanho * tamanho];
        for (int y = 0; y < tamanho; y++) {
            for (int x = 0; x < tamanho; x++) {
                pixels[y * tamanho + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, tamanho, tamanho, Bitmap.Config.ARGB_8888);

        ImageView imagem = new ImageView(context);
        imagem.setImageBitmap(bitmap);
        new AlertDialog.Builder(context)
                .setTitle("Twitcode")
                .setView(imagem)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows a read twitcode: the message, who wrote it, when, and their photo.
     */
    public void handleTwitCode(Activity activity, String mensagem, String nome, String data, String foto) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_twitcode, null);
        ((TextView) layout.findViewById(R.id.twitMensagem)).setText(mensagem);
        ((TextView) layout.findViewById(R.id.twitNome)).setText(nome);
        ((TextView) layout.findViewById(R.id.twitData)).setText(formataDataSqlite(data));

        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(activity));
        }
        loader.displayImage(foto, (ImageView) layout.findViewById(R.id.twitFoto));

        new AlertDialog.Builder(activity)
                .setTitle("Twitcode")
                .setView(layout)
                .setPositiveButton("OK", null)
                .show();
    }
}
