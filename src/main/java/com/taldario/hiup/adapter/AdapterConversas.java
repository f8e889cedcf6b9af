/*
 * Feeds a chat ListView from a list of classMensagem, showing each entry as one of five row kinds:
 * a divider for type "pula", or a text or media row for either the sender telAmigo or any other
 * sender. getItemViewType picks the kind from the message's type and sender. getView inflates that
 * kind's layout only when no recycled view is given, keeps its widgets in a holder stored as the
 * view's tag, and then fills them. Avatars and "I" images load through the shared ImageLoader,
 * videos and audio come from files under URLs.MIDIAS_PATH, and any other media shows an icon
 * chosen by file extension. A selection set keyed by position, and add and remove methods that
 * notify the list, complete the adapter.
 */
package com.taldario.hiup.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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

import nl.changer.audiowife.AudioWife;

public class AdapterConversas extends BaseAdapter {

    /**
     * Holder fields hold whichever holder getView last created or read; each row's own holder
     * lives in its view's tag, so these carry no state between rows.
     */
    ViewHolderEU holderEU;
    ViewHolderAmigo holderAmigo;
    ViewHolderMidia holderMidia;
    ViewHolderMidiaEU holderMidiaEU;
    ViewHolderData holderData;
    /**
     * Written by both getItemViewType and getView; getView only calls getItemViewType for the same
     * position, so the message it binds stays the one it fetched.
     */
    classMensagem mensagemAtual;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's list itself, so add and remove change that
     * same list object.
     */
    private List<classMensagem> mensagens = new ArrayList<>();
    DatabaseHandler DH;
    ImageLoader loader;
    String FotoAmigo, MinhaFoto;
    /**
     * Phone number that marks a message as the friend's: a sender equal to it gets the friend
     * layouts, any other sender gets the own layouts.
     */
    String telAmigo;
    DisplayImageOptions defaultOptions, MidiaOptions;
    ImageLoaderConfiguration config;
    /**
     * Holds true only for selected positions, since deselecting deletes the key, so its size is
     * the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public AdapterConversas(Activity activity, List<classMensagem> msgs, String tel) {
        this.activity = activity;
        this.mensagens = msgs;
        telAmigo = tel;
        DH = new DatabaseHandler(activity.getApplicationContext());
        // The friend's picture comes from getImgAmigo, or from getImgAmigo2 when the first returns
        // null; both are strings the ImageLoader takes as URIs.
        if (DH.getImgAmigo(tel) != null) {
            FotoAmigo = DH.getImgAmigo(tel);
        } else {
            FotoAmigo = DH.getImgAmigo2(tel);
        }
        MinhaFoto = DH.getimgPerfil();

        // Avatar options: the icone_usuario drawable shows for an empty URI and while loading, and
        // resetViewBeforeLoading clears a recycled view so the previous row's picture is not shown
        // first.
        defaultOptions = new DisplayImageOptions.Builder()

                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .resetViewBeforeLoading()

                .build();
        // Media options use the imageloading placeholder and fade each loaded bitmap in over 500
        // milliseconds.
        MidiaOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageForEmptyUri(R.drawable.imageloading)
                .showStubImage(R.drawable.imageloading)
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading()

                .build();

        //Cria novo loader das imagens para adicionar ao Layout
        config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();

        // ImageLoader is a process-wide singleton, so this config, with defaultOptions as its
        // default, belongs to the shared instance and not just this adapter.
        loader = ImageLoader.getInstance();
        loader.init(config);

        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public int getCount() {

        return mensagens.size();
    }

    @Override
    public classMensagem getItem(int location) {

        return mensagens.get(location);
    }

    @Override
    public long getItemId(int position) {

        // The position serves as the id, so an id names a place in the list and not a message;
        // after add or remove the same id can refer to another message.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Kinds: 0 divider, 1 friend text, 2 own text, 3 friend media, 4 own media. For example, a
        // message of type "V" from a sender other than telAmigo has a type other than "T", so it
        // returns 4.
        mensagemAtual = mensagens.get(position);
        if (mensagemAtual.getTipo().equals("pula")) {
            return 0;
        } else if (mensagemAtual.getRemetente().equals(telAmigo)) {
            if (mensagemAtual.getTipo().equals("T")) {
                return 1;
            } else {
                return 3;
            }
        } else {
            if (mensagemAtual.getTipo().equals("T")) {
                return 2;
            } else {
                return 4;
            }
        }

    }

    @Override
    public int getViewTypeCount() {
        // ListView expects each value from getItemViewType to be below this count; the five kinds
        // are 0 to 4.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            mensagemAtual = mensagens.get(position);
            // A non-null convertView comes from a row of the same view type, so its holder already
            // matches and only the binding below runs.
            if (convertView == null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (getItemViewType(position) == 0) {
                    // Inflating with a null parent means the root layout's layout_* attributes are
                    // not applied; the ListView gives the row its own layout params.
                    convertView = inflater.inflate(R.layout.datadivider, null);
                    holderData = new ViewHolderData();
                    holderData.data = (TextView) convertView.findViewById(R.id.data);
                    convertView.setTag(holderData);

                } else if (getItemViewType(position) == 1) {
                    convertView = inflater.inflate(R.layout.layoutconversas2, null);
                    holderAmigo = new ViewHolderAmigo();
                    holderAmigo.iconImage = (RoundedImageViewFull) convertView.findViewById(R.id.selectIcon);
                    holderAmigo.msg = (EmojiTextView) convertView.findViewById(R.id.mensagem);
                    holderAmigo.hora = (TextView) convertView.findViewById(R.id.hora);
                    holderAmigo.NomeU = (TextView) convertView.findViewById(R.id.usuario);
                    convertView.setTag(holderAmigo);
                } else if (getItemViewType(position) == 2) {
                    holderEU = new ViewHolderEU();
                    convertView = inflater.inflate(R.layout.layoutconversas, null);
                    holderEU.iconImage = (RoundedImageViewFull) convertView.findViewById(R.id.selectIcon);
                    holderEU.msg = (EmojiTextView) convertView.findViewById(R.id.mensagem);
                    holderEU.hora = (TextView) convertView.findViewById(R.id.hora);
                    convertView.setTag(holderEU);
                } else if (getItemViewType(position) == 3) {
                    convertView = inflater.inflate(R.layout.imagemmsg, null);
                    holderMidia = new ViewHolderMidia();
                    holderMidia.iconImage = (RoundedImageViewFull) convertView.findViewById(R.id.selectIcon);
                    holderMidia.msg = (ImageView) convertView.findViewById(R.id.mensagem);
                    holderMidia.hora = (TextView) convertView.findViewById(R.id.hora);
                    holderMidia.NomeU = (TextView) convertView.findViewById(R.id.usuario);

                    holderMidia.pause = (ImageView) convertView.findViewById(R.id.pause);
                    holderMidia.play = (ImageView) convertView.findViewById(R.id.play);
                    holderMidia.mediaSeek = (SeekBar) convertView.findViewById(R.id.media_seekbar);
                    holderMidia.messageContainer = (LinearLayout) convertView.findViewById(R.id.message_container);
                    holderMidia.plabackTime = (TextView) convertView.findViewById(R.id.playback_time);
                    holderMidia.player = (ViewGroup) convertView.findViewById(R.id.audio_player);
                    convertView.setTag(holderMidia);
                } else if (getItemViewType(position) == 4) {
                    convertView = inflater.inflate(R.layout.imagemmsgeu, null);
                    holderMidiaEU = new ViewHolderMidiaEU();
                    holderMidiaEU.iconImage = (RoundedImageViewFull) convertView.findViewById(R.id.selectIcon);
                    holderMidiaEU.msg = (ImageView) convertView.findViewById(R.id.mensagem);
                    holderMidiaEU.hora = (TextView) convertView.findViewById(R.id.hora);

                    holderMidiaEU.player = (ViewGroup) convertView.findViewById(R.id.audio_player);
                    holderMidiaEU.play = (ImageView) convertView.findViewById(R.id.play);
                    holderMidiaEU.pause = (ImageView) convertView.findViewById(R.id.pause);
                    holderMidiaEU.mediaSeek = (SeekBar) convertView.findViewById(R.id.media_seekbar);
                    holderMidiaEU.plabackTime = (TextView) convertView.findViewById(R.id.playback_time);
                    holderMidiaEU.messageContainer = (LinearLayout) convertView.findViewById(R.id.message_container);
                    convertView.setTag(holderMidiaEU);
                }
            }

            // The holder casts below rest on this sender test being the one getItemViewType uses
            // to choose the layout for this position.
            if (mensagemAtual.getTipo().equals("pula")) {
                // Divider rows show the raw DtA text as it stands, with no time parsing.
                holderData = (ViewHolderData) convertView.getTag();
                holderData.data.setText(mensagemAtual.getDtA());
            } else if (!mensagemAtual.getRemetente().equals(telAmigo)) {

                if (mensagemAtual.getTipo().equals("T")) {
                    holderEU = (ViewHolderEU) convertView.getTag();
                    loader.displayImage(MinhaFoto, holderEU.iconImage, defaultOptions);
                    holderEU.msg.setText(mensagemAtual.getCont());
                    // Own text rows tag the message view with DH.getTelefone() joined to DtA by
                    // "_", where the other branches use the message's sender number.
                    holderEU.msg.setTag(DH.getTelefone() + "_" + mensagemAtual.getDtA());
                    // The time is the text after the first space, cut at colons with the first two
                    // parts kept: a DtA whose second space-separated part is "14:05:33" shows
                    // "14:05".
                    String horasC[] = mensagemAtual.getDtA().split(" ")[1].split(":");
                    holderEU.hora.setText(horasC[0] + ":" + horasC[1]);

                } else {
                    holderMidiaEU = (ViewHolderMidiaEU) convertView.getTag();

                    // A recycled own-media row may last have shown audio, so every media bind
                    // first hides the player and shows the image view; the audio branch then
                    // reverses that.
                    holderMidiaEU.player.setVisibility(View.GONE);
                    holderMidiaEU.msg.setVisibility(View.VISIBLE);
                    loader.displayImage(MinhaFoto, holderMidiaEU.iconImage, defaultOptions);
                    //If Imagem - usa o imageloader para pegar imagem da rede
                    if (mensagemAtual.getTipo().equals("I")) {
                        loader.displayImage(mensagemAtual.getCont(), holderMidiaEU.msg, MidiaOptions);
                    } else if (mensagemAtual.getTipo().equals("V")) {
                        //nome do vídeo para salvar
                        String nome[] = mensagemAtual.getCont().split("/");

                        // The own-side video thumbnail is read from the media folder under the
                        // last path segment of the content, with no existence check and default
                        // options, so a missing file shows the default placeholder.
                        loader.displayImage("file:///" + URLs.MIDIAS_PATH + nome[nome.length - 1], holderMidiaEU.msg);
                    } else if (mensagemAtual.getTipo().equals("A")) {

                        holderMidiaEU.msg.setVisibility(View.GONE);

                        String nome[] = mensagemAtual.getCont().split("/");
                        File audio = new File(URLs.MIDIAS_PATH + nome[nome.length - 1]);
                        // The row keeps its player while it shows the same file, so a refresh of
                        // the list leaves what plays alone. For another file the row's former
                        // player is released and a new one built, with play, pause and seek
                        // controls wired to the file named by the content's last path segment.
                        // The same TextView shows both the total and the running time.
                        if (!audio.equals(holderMidiaEU.audio)) {
                            if (holderMidiaEU.audioWife != null) {
                                holderMidiaEU.audioWife.release();
                            }
                            holderMidiaEU.audio = audio;
                            holderMidiaEU.audioWife = new AudioWife();
                            holderMidiaEU.audioWife.init(activity, Uri.fromFile(audio))
                                    .setPauseView(holderMidiaEU.pause)
                                    .setPlayView(holderMidiaEU.play)
                                    .setSeekBar(holderMidiaEU.mediaSeek)
                                    .setTotalTimeView(holderMidiaEU.plabackTime)
                                    .setRuntimeView(holderMidiaEU.plabackTime);
                        }
                        // Audio rows are set not focusable as a whole, after the player is wired
                        // to the row's play, pause and seek views.
                        convertView.setFocusable(false);
                        holderMidiaEU.player.setVisibility(View.VISIBLE);
                    } else {
                        //ícone do documento conforme a extensão
                        int icon = R.drawable.ic_pdf;
                        // The extension is the text after the last dot of the last path segment:
                        // "a/b/report.final.docx" gives "docx" and the ic_word drawable, while a
                        // name with no dot yields the whole name and keeps ic_pdf.
                        String f_tmp[] = mensagemAtual.getCont().split("/");
                        String name_tmp[] = f_tmp[f_tmp.length - 1].split("\\.");
                        String ext = name_tmp[name_tmp.length - 1];
                        if (ext.equals("doc") || ext.equals("docx")) {
                            icon = R.drawable.ic_word;
                        } else if (ext.equals("xls") || ext.equals("xlsx")) {
                            icon = R.drawable.ic_excel_icon;
                        } else if (ext.equals("ppt") || ext.equals("pptx")) {
                            icon = R.drawable.ic_powerpoint_icon;
                        }
                        holderMidiaEU.msg.setImageResource(icon);
                    }
                    // The tag joins sender number and DtA with "_", so it is set on text, image,
                    // video, audio and document rows alike.
                    holderMidiaEU.msg.setTag(mensagemAtual.getRemetente() + "_" + mensagemAtual.getDtA());
                    String horasC[] = mensagemAtual.getDtA().split(" ")[1].split(":");
                    holderMidiaEU.hora.setText(horasC[0] + ":" + horasC[1]);
                }
            } else {
                if (mensagemAtual.getTipo().equals("T")) {
                    holderAmigo = (ViewHolderAmigo) convertView.getTag();
                    holderAmigo.NomeU.setText(mensagemAtual.getNome());
                    loader.displayImage(FotoAmigo, holderAmigo.iconImage, defaultOptions);
                    holderAmigo.msg.setText(mensagemAtual.getCont());
                    holderAmigo.msg.setTag(mensagemAtual.getRemetente() + "_" + mensagemAtual.getDtA());
                    String horasC[] = mensagemAtual.getDtA().split(" ")[1].split(":");
                    holderAmigo.hora.setText(horasC[0] + ":" + horasC[1]);
                } else {
                    holderMidia = (ViewHolderMidia) convertView.getTag();

                    // Same reset as the own-media branch: the image view is shown and the player
                    // hidden, because this holder may come from a row that last played audio.
                    holderMidia.msg.setVisibility(View.VISIBLE);
                    holderMidia.player.setVisibility(View.GONE);
                    // Only friend rows set the sender name, since the own layouts have no name
                    // view.
                    holderMidia.NomeU.setText(mensagemAtual.getNome());
                    loader.displayImage(FotoAmigo, holderMidia.iconImage, defaultOptions);
                    //If Imagem - usa o imageloader para pegar imagem da rede
                    if (mensagemAtual.getTipo().equals("I")) {
                        loader.displayImage(mensagemAtual.getCont(), holderMidia.msg, MidiaOptions);
                    } else if (mensagemAtual.getTipo().equals("V")) {
                        //nome do vídeo para salvar
                        String nome[] = mensagemAtual.getCont().split("/");

                        // A friend's video shows its thumbnail only if a file with the content's
                        // last path segment already exists in the media folder; otherwise it shows
                        // the clapboard drawable, as it also does when splitting on "/" leaves no
                        // parts.
                        if (nome.length > 0) {
                            //se já existe o vídeo na pasta então usa ele
                            //senão fica com o icone padrão
                            File file = new File(URLs.MIDIAS_PATH + nome[nome.length - 1]);
                            if (file.exists()) {
                                loader.displayImage("file:///" + URLs.MIDIAS_PATH + nome[nome.length - 1], holderMidia.msg);
                            } else {
                                holderMidia.msg.setImageResource(R.drawable.clapboard);
                            }
                        } else {
                            holderMidia.msg.setImageResource(R.drawable.clapboard);
                        }

                    } else if (mensagemAtual.getTipo().equals("A")) {
                        holderMidia.msg.setVisibility(View.GONE);

                        String nome[] = mensagemAtual.getCont().split("/");
                        File audio = new File(URLs.MIDIAS_PATH + nome[nome.length - 1]);
                        // Same reuse rule as the own audio branch: a player is rebuilt only when
                        // the row's file changes, and the former one is released first.
                        if (!audio.equals(holderMidia.audio)) {
                            if (holderMidia.audioWife != null) {
                                holderMidia.audioWife.release();
                            }
                            holderMidia.audio = audio;
                            holderMidia.audioWife = new AudioWife();
                            holderMidia.audioWife.init(activity, Uri.fromFile(audio))
                                    .setPauseView(holderMidia.pause)
                                    .setPlayView(holderMidia.play)
                                    .setSeekBar(holderMidia.mediaSeek)
                                    .setTotalTimeView(holderMidia.plabackTime)
                                    .setRuntimeView(holderMidia.plabackTime);
                        }
                        convertView.setFocusable(false);
                        holderMidia.player.setVisibility(View.VISIBLE);
                    } else {
                        //ícone do documento conforme a extensão
                        int icon = R.drawable.ic_pdf;
                        String f_tmp[] = mensagemAtual.getCont().split("/");
                        String name_tmp[] = f_tmp[f_tmp.length - 1].split("\\.");
                        String ext = name_tmp[name_tmp.length - 1];
                        if (ext.equals("doc") || ext.equals("docx")) {
                            icon = R.drawable.ic_word;
                        } else if (ext.equals("xls") || ext.equals("xlsx")) {
                            icon = R.drawable.ic_excel_icon;
                        } else if (ext.equals("ppt") || ext.equals("pptx")) {
                            icon = R.drawable.ic_powerpoint_icon;
                        }
                        holderMidia.msg.setImageResource(icon);
                    }
                    // Friend media rows are tagged with the message's sender number, which equals
                    // telAmigo on this branch.
                    holderMidia.msg.setTag(mensagemAtual.getRemetente() + "_" + mensagemAtual.getDtA());
                    String horasC[] = mensagemAtual.getDtA().split(" ")[1].split(":");
                    holderMidia.hora.setText(horasC[0] + ":" + horasC[1]);
                }
            }

        } catch (Exception e) {
            // Any exception while binding, such as a DtA with no space before the time, is printed
            // and the row is returned with whatever was already set on it.
            e.printStackTrace();
        }
        return convertView;
    }

    public void toggleSelection(int position) {
        // A missing key reads as false, so toggling an unselected position stores true and
        // toggling a selected one deletes it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array takes the place of the old one, so an array obtained earlier from
        // getSelectedIds keeps its entries. Neither this nor the other selection methods calls
        // notifyDataSetChanged.
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public void selectView(int position, boolean value) {
        // Only true is stored; passing false deletes the key, which keeps getSelectedCount equal
        // to the number of selected positions.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array and not a copy, so later toggles show through it until
        // removeSelection replaces it.
        return mSelectedItemsIds;
    }

    public void remove(classMensagem object) {
        // The list's remove uses equals, so only the first element equal to the given one is taken
        // out; positions after it shift down by one and selection keys are not moved.
        mensagens.remove(object);
        notifyDataSetChanged();
    }

    public void add(classMensagem mensagem) {
        // Appends at the end and refreshes the ListView; a new divider would need its own "pula"
        // message added before it.
        mensagens.add(mensagem);
        notifyDataSetChanged();
    }

    /**
     * Widgets of an own text row: avatar, message text and time.
     */
    public static class ViewHolderEU {
        RoundedImageViewFull iconImage;
        EmojiTextView msg;
        TextView hora;
    }

    /**
     * Widgets of a friend text row, which adds the sender name view.
     */
    public static class ViewHolderAmigo {
        RoundedImageViewFull iconImage;
        EmojiTextView msg;
        TextView hora;
        TextView NomeU;
    }

    /**
     * Widgets of a friend media row: the image view shows images, video thumbnails or document
     * icons, and the player group holds the play and pause buttons, seek bar and time text for
     * audio.
     */
    public static class ViewHolderMidia {
        RoundedImageViewFull iconImage;
        ImageView msg, pause, play;
        TextView hora;
        TextView NomeU;
        ViewGroup player;
        SeekBar mediaSeek;
        LinearLayout messageContainer;
        TextView plabackTime;
        /** The player of the audio the row shows, and its file. */
        AudioWife audioWife;
        File audio;
    }

    /**
     * Widgets of an own media row; like the friend media holder but with no name view.
     */
    public static class ViewHolderMidiaEU {
        RoundedImageViewFull iconImage;
        ImageView msg, pause, play;
        TextView hora;
        ViewGroup player;
        SeekBar mediaSeek;
        LinearLayout messageContainer;
        TextView plabackTime;
        /** The player of the audio the row shows, and its file. */
        AudioWife audioWife;
        File audio;
    }

    /**
     * Widget of a divider row, which shows DtA as its only text.
     */
    public static class ViewHolderData {
        TextView data;
    }
}
