/*
 * Binds a list of chat messages to list rows of five kinds: a date divider, text from another
 * member, media from another member, text sent by this device's user, and media sent by them.
 * getItemViewType picks the kind from the message's tipo and from whether its sender equals the
 * phone number that DatabaseHandler returns. getView inflates the matching layout when no recycled
 * view is given, keeps its widgets in a holder on the view's tag, then fills them. Pictures go
 * through the ImageLoader singleton, which the constructor initialises. A SparseBooleanArray of
 * positions tracks a multi-row selection, kept apart from the message list.
 */
package com.taldario.hiup.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterGrupo extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Replaced in the constructor by the caller's list, which is held rather than copied, so
     * remove also changes the caller's list.
     */
    private List<classMensagem> mensagens = new ArrayList<classMensagem>();
    DatabaseHandler DH;
    DisplayImageOptions defaultOptions, MidiaOptions;
    /**
     * Message being worked on, shared by getView and getItemViewType; both set it from the same
     * position, so the calls inside getView leave it pointing at the row being bound.
     */
    classMensagem m;
    ImageLoaderConfiguration config;
    ImageLoader loader;
    /**
     * Own profile picture address, read from the database once here, so a later change shows only
     * in a newly built adapter.
     */
    String imgPerfil;
    /**
     * The holder fields are reused for whichever row is being built or bound; each binding first
     * re-reads its holder from the view's tag, so their values between calls carry no meaning.
     */
    ViewHolderMidia holderMidia;
    ViewHolderAmigo holderAmigo;
    ViewHolderEU holderEU;
    ViewHolderMidiaEU holderMidiaEU;
    ViewHolderData holderData;
    /**
     * Keys are selected positions; only true values are stored, since selectView deletes the key
     * when a row is unselected.
     */
    private SparseBooleanArray mSelectedItemsIds;


    public AdapterGrupo(Activity activity, List<classMensagem> Items) {
        this.activity = activity;
        this.mensagens = Items;
        DH = new DatabaseHandler(activity);
        // Avatar options: cached in memory and on disk, with the user icon shown while loading or
        // when the address is empty, and the view cleared before loading so a recycled row does
        // not keep showing the previous avatar.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario).resetViewBeforeLoading()

                .build();
        // Media options show a loading picture instead and fade the bitmap in over 500 ms.
        MidiaOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageForEmptyUri(R.drawable.imageloading)
                .showStubImage(R.drawable.imageloading).displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading()

                .build();

        // Built on the application context rather than the activity, and takes the avatar options
        // as the default for display calls that pass none, such as the user's own video thumbnails
        // below.
        config = new ImageLoaderConfiguration.Builder(
                 activity.getApplicationContext())

                .defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();

        loader.init(config);
        imgPerfil = DH.getimgPerfil();
        mSelectedItemsIds = new SparseBooleanArray();

    }

    @Override
    public int getCount() {
        return mensagens.size();
    }

    @Override
    public Object getItem(int location) {
        return mensagens.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Sets the shared message field to this position's item before testing it.
        m = mensagens.get(position);
        try {

            // Order matters: a "pula" row is a divider whatever its sender, so it is tested before
            // the sender. Otherwise another member's message gives 1 for text ("T") and 3 for any
            // other type, and the user's own gives 2 and 4. Example: an "I" message whose sender
            // differs from DH.getTelefone() is type 3.
            if (m.getTipo().equals("pula")) {
                return 0;
            } else if (!m.getRemetente().equals(DH.getTelefone())) {
                if (m.getTipo().equals("T")) {
                    return 1;
                } else {
                    return 3;
                }
            } else {
                if (m.getTipo().equals("T")) {
                    return 2;
                } else {
                    return 4;
                }
            }
        } catch (Exception e) {
            // A message with a null tipo or sender throws on equals and lands here, so it is
            // treated as another member's text.
            e.printStackTrace();
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 4, so the list only hands getView a
        // recycled view that was inflated for the same kind.
        return 5;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            m = mensagens.get(position);


            // A recycled view already carries the holder for this kind, because the list reuses
            // views per view type, so inflation happens only when none is given.
            if (convertView == null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (getItemViewType(position) == 0) {
                    convertView = inflater.inflate(R.layout.datadivider, null);
                    holderData = new ViewHolderData();
                    holderData.data = (TextView) convertView
                            .findViewById(R.id.data);
                    convertView.setTag(holderData);


                } else if (getItemViewType(position) == 1) {
                    convertView = inflater.inflate(
                            R.layout.layoutconversas2, null);
                    holderAmigo = new ViewHolderAmigo();
                    holderAmigo.iconImage = (RoundedImageViewFull) convertView
                            .findViewById(R.id.selectIcon);
                    holderAmigo.msg = (EmojiTextView) convertView
                            .findViewById(R.id.mensagem);
                    holderAmigo.hora = (TextView) convertView
                            .findViewById(R.id.hora);
                    holderAmigo.NomeU = (TextView) convertView
                            .findViewById(R.id.usuario);
                    convertView.setTag(holderAmigo);

                } else if (getItemViewType(position) == 2) {
                    holderEU = new ViewHolderEU();
                    convertView = inflater
                            .inflate(R.layout.layoutconversas, null);
                    holderEU.iconImage = (RoundedImageViewFull) convertView
                            .findViewById(R.id.selectIcon);
                    holderEU.msg = (EmojiTextView) convertView
                            .findViewById(R.id.mensagem);
                    holderEU.hora = (TextView) convertView
                            .findViewById(R.id.hora);
                    convertView.setTag(holderEU);

                } else if (getItemViewType(position) == 3) {
                    convertView = inflater.inflate(
                            R.layout.imagemmsg, null);
                    holderMidia = new ViewHolderMidia();
                    holderMidia.iconImage = (RoundedImageViewFull) convertView
                            .findViewById(R.id.selectIcon);
                    holderMidia.msg = (ImageView) convertView
                            .findViewById(R.id.mensagem);
                    holderMidia.hora = (TextView) convertView
                            .findViewById(R.id.hora);
                    holderMidia.NomeU = (TextView) convertView
                            .findViewById(R.id.usuario);
                    // Keeps the picture size the layout defines, so later bindings can restore it.
                    holderMidia.tamanho = holderMidia.msg.getLayoutParams();

                    convertView.setTag(holderMidia);

                } else if (getItemViewType(position) == 4) {
                    convertView = inflater
                            .inflate(R.layout.imagemmsgeu, null);
                    holderMidiaEU = new ViewHolderMidiaEU();
                    holderMidiaEU.iconImage = (RoundedImageViewFull) convertView
                            .findViewById(R.id.selectIcon);
                    holderMidiaEU.msg = (ImageView) convertView
                            .findViewById(R.id.mensagem);
                    holderMidiaEU.hora = (TextView) convertView
                            .findViewById(R.id.hora);
                    holderMidiaEU.tamanho = holderMidiaEU.msg.getLayoutParams();
                    convertView.setTag(holderMidiaEU);

                }
            }

            // Binding repeats the tests of getItemViewType in the same order, so each holder cast
            // matches the holder stored on the tag at inflation.
            if (m.getTipo().equals("pula")) {
                holderData = (ViewHolderData) convertView.getTag();
                holderData.data.setText(m.getDtA());
            } else if (m.getRemetente().equals(DH.getTelefone())) {
                if (m.getTipo().equals("T")) {
                    holderEU = (ViewHolderEU) convertView.getTag();

                    loader.displayImage(imgPerfil,
                            holderEU.iconImage, defaultOptions);
                    holderEU.msg.setText(m.getCont());
                    // For the user's own text the tag uses the device phone, which equals the
                    // sender here because this branch matched on it.
                    holderEU.msg.setTag(DH.getTelefone() + "_" + m.getDtA());
                    // The time is the part of getDtA after the first space, cut to hours and
                    // minutes: a value whose second field is 14:05:33 shows 14:05. A value without
                    // a space or colon throws, and the row is returned as filled so far.
                    String[] horasC = m.getDtA().split(" ")[1].split(":");
                    holderEU.hora.setText(horasC[0] + ":" + horasC[1]);
                } else {
                    holderMidiaEU = (ViewHolderMidiaEU) convertView
                            .getTag();
                    loader.displayImage(imgPerfil,
                            holderMidiaEU.iconImage, defaultOptions);
                    // A row last bound to audio gets the layout's own size back.
                    holderMidiaEU.msg.setLayoutParams(holderMidiaEU.tamanho);
                    if (m.getTipo().equals("I")) {
                        loader.displayImage(m.getCont(),
                                holderMidiaEU.msg, MidiaOptions);
                    } else if (m.getTipo().equals("V")) {
                        // A video is shown by the file in the local media folder named like the
                        // last path segment of its address.
                        String[] nome = m.getCont().split("/");
                        loader.displayImage(
                                "file:///" + URLs.MIDIAS_PATH + nome[nome.length - 1], holderMidiaEU.msg);
                    } else if (m.getTipo().equals("A")) {
                        // Audio shows a fixed 100 by 100 pixel note icon in place of a picture;
                        // any type other than "I", "V" or "A" falls through to the document icon.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
                        holderMidiaEU.msg.setLayoutParams(layoutParams);
                        holderMidiaEU.msg.setImageResource(
                                R.drawable.music);
                    } else {
                        holderMidiaEU.msg
                                .setImageResource(R.drawable.ic_pdf);
                    }
                    // The tag joins sender and timestamp with an underscore, the same shape set on
                    // every message row.
                    holderMidiaEU.msg.setTag(m.getRemetente() + "_"
                            + m.getDtA());
                    String[] horasC = m.getDtA().split(" ")[1].split(":");
                    holderMidiaEU.hora.setText(horasC[0] + ":" + horasC[1]);
                }
            } else {
                if (m.getTipo().equals("T")) {
                    holderAmigo = (ViewHolderAmigo) convertView
                            .getTag();
                    holderAmigo.NomeU.setText(m.getNome());
                    loader.displayImage(
                            DH.getImgIntegrante(m.getRemetente()), holderAmigo.iconImage,
                            defaultOptions);
                    holderAmigo.msg.setText(m.getCont());
                    holderAmigo.msg.setTag(m.getRemetente() + "_"
                            + m.getDtA());
                    String[] horasC = m.getDtA().split(" ")[1].split(":");
                    holderAmigo.hora.setText(horasC[0] + ":" + horasC[1]);
                } else {
                    holderMidia = (ViewHolderMidia) convertView
                            .getTag();
                    holderMidia.NomeU.setText(m.getNome());
                    loader.displayImage(
                            DH.getImgIntegrante(m.getRemetente()),
                            holderMidia.iconImage, defaultOptions);
                    holderMidia.msg.setLayoutParams(holderMidia.tamanho);
                    if (m.getTipo().equals("I")) {
                        loader.displayImage(m.getCont(),
                                holderMidia.msg, MidiaOptions);
                    } else if (m.getTipo().equals("V")) {
                        String[] nome = m.getCont().split("/");
                        // For another member's video the local file is checked first, and a
                        // clapboard picture stands in when it is absent. split returns no elements
                        // only for an address made of slashes alone, which also gets the
                        // clapboard.
                        if (nome.length > 0) {

                            File f = new File(URLs.MIDIAS_PATH + nome[nome.length - 1]);

                            if (f.exists()) {
                                loader.displayImage("file:///" + URLs.MIDIAS_PATH + nome[nome.length - 1], holderMidia.msg);
                            } else {
                                holderMidia.msg.setImageResource(R.drawable.clapboard);
                            }
                        } else {
                            holderMidia.msg
                                    .setImageResource(R.drawable.clapboard);
                        }

                    } else if (m.getTipo().equals("A")) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
                        holderMidia.msg.setLayoutParams(layoutParams);
                        // Another member's audio uses the microphone icon, while the user's own
                        // audio uses the note icon.
                        holderMidia.msg.setImageResource(
                                R.drawable.microfone);
                    } else {
                        holderMidia.msg
                                .setImageResource(R.drawable.ic_pdf);
                    }
                    holderMidia.msg.setTag(m.getRemetente() + "_"
                            + m.getDtA());
                    String[] horasC = m.getDtA().split(" ")[1].split(":");
                    holderMidia.hora.setText(horasC[0] + ":" + horasC[1]);
                }
            }
        } catch (Exception e) {

        }

        // Any exception while binding is swallowed, so the view is returned as far as it was
        // filled.
        return convertView;
    }

    /**
     * Flips one position; an absent key reads as false, so the first toggle selects the row.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Replaces the array rather than clearing it, so an array obtained earlier from getSelectedIds
     * keeps its old keys.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    /**
     * Equals the number of selected rows, because only selected positions are stored.
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Removes the first element equal to the given message from the shared list and asks the list
     * to redraw.
     */
    public void remove(classMensagem object) {
        mensagens.remove(object);
        notifyDataSetChanged();
    }

    public static class ViewHolderData {

        TextView data;
    }

    public static class ViewHolderAmigo {

        RoundedImageViewFull iconImage;
        EmojiTextView msg;
        TextView hora, NomeU;
    }

    public static class ViewHolderMidia {

        RoundedImageViewFull iconImage;
        ImageView msg;
        TextView hora, NomeU;
        /** The picture's size from the layout, which the audio rows replace. */
        ViewGroup.LayoutParams tamanho;
    }

    public static class ViewHolderEU {

        RoundedImageViewFull iconImage;
        EmojiTextView msg;
        TextView hora;
    }

    public static class ViewHolderMidiaEU {

        RoundedImageViewFull iconImage;
        ImageView msg;
        TextView hora;
        /** The picture's size from the layout, which the audio rows replace. */
        ViewGroup.LayoutParams tamanho;
    }
}
