/*
 * Fills contact rows from conversation items, each with an avatar, a title tagged with the item's
 * phone number, and a caption whose content depends on the screen mode given to the constructor.
 * With an empty mode the row shows the date and the "name: content" of the last message exchanged
 * with that number, read from DatabaseHandler. Mode "DG" marks the group administrator in red, and
 * any other mode shows the friend's lema. Every constructor initialises the ImageLoader singleton
 * with its own avatar options.
 */
package com.taldario.hiup.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.util;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class CustomListAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<classConversa> itens;
	DisplayImageOptions defaultOptions;
	ImageLoaderConfiguration config;
	ImageLoader loader;
	DatabaseHandler DH;
	/**
	 * Tela selects the caption mode and Admin holds the administrator's phone, compared only in
	 * mode "DG"; both start empty, which is the conversation-list mode.
	 */
	String Tela = "", Admin = "";

	public CustomListAdapter(Activity ac, List<classConversa> itens) {
		this.activity = ac;
		this.itens = itens;
		// The two-argument form fades avatars in over 300 ms and clears the view before loading;
		// the other two forms fade over 500 ms and do not clear it.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
				.showStubImage(R.drawable.icone_usuario)
				.displayer(new FadeInBitmapDisplayer(300))

				.resetViewBeforeLoading().build();

		config = new ImageLoaderConfiguration.Builder(this.activity)

		.defaultDisplayImageOptions(defaultOptions).build();
		loader = ImageLoader.getInstance();

		loader.init(config);
		DH = new DatabaseHandler(this.activity);

	}

	public CustomListAdapter(Activity activity, List<classConversa> itens,
			String tela) {
		this.activity = activity;
		this.itens = itens;
		this.Tela = tela;
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
				.showStubImage(R.drawable.icone_usuario)
				.displayer(new FadeInBitmapDisplayer(500))

				.build();

		config = new ImageLoaderConfiguration.Builder(
				this.activity.getApplicationContext())

				.defaultDisplayImageOptions(defaultOptions).build();
		loader = ImageLoader.getInstance();

		loader.init(config);

		DH = new DatabaseHandler(this.activity);

	}

	public CustomListAdapter(Activity activity, List<classConversa> itens,
			String tela, String admin) {
		this.activity = activity;
		this.itens = itens;
		this.Tela = tela;
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
				.showStubImage(R.drawable.icone_usuario)
				.displayer(new FadeInBitmapDisplayer(500))

				.build();

		config = new ImageLoaderConfiguration.Builder(
				this.activity.getApplicationContext())

				.defaultDisplayImageOptions(defaultOptions).build();
		loader = ImageLoader.getInstance();

		loader.init(config);

		DH = new DatabaseHandler(this.activity);
		this.Admin = admin;

	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public Object getItem(int location) {
		return itens.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inflater is fetched on first use and kept for later rows.
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row, null);

		RoundedImageViewFull thumbNail = (RoundedImageViewFull) convertView
				.findViewById(R.id.thumbnail);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView legenda = (TextView) convertView.findViewById(R.id.rating);
		TextView data = (TextView) convertView.findViewById(R.id.releaseYear);

		classConversa m = itens.get(position);

		loader.displayImage(m.getThumbnailUrl(), thumbNail, defaultOptions);

		title.setText(m.getTitle());
		title.setTag(m.getTelefone());
		Log.d("tel", m.getTelefone());
		if (this.Tela.equals("")) {
		// The date and the message line start empty, so a recycled row shows neither of the
		// contact it showed before. The timestamp is formatted only when it is neither null nor empty.
		data.setText("");
		legenda.setText("");
		if (this.DH.getUltimaMsgTrocada(m.getTelefone()).getDtA() != null
				&& !this.DH.getUltimaMsgTrocada(m.getTelefone()).getDtA()
						.equals("")) {
			data.setText(util.formataData(this.DH
					.getUltimaMsgTrocada(m.getTelefone()).getDtA()));
		}
		// The caption is set only when the last message has a sender name that is neither empty
		// nor the text "null" and a non-empty content: name N with content C shows "N: C".
		classMensagem mensagem = this.DH.getUltimaMsgTrocada(m.getTelefone());

		if (mensagem.getNome() != null && !mensagem.getNome().equals("null")
				&& !mensagem.getNome().equals("")) {
			if (mensagem.getCont() != null && !mensagem.getCont().equals("")) {
				legenda.setText(mensagem.getNome() + ": " + mensagem.getCont());
			}
		}
		
		}else{
			// In "DG" mode both text and colour are set in each branch, since a recycled row could
			// still carry the red administrator label.
			if(this.Tela.equals("DG")){
				if(m.getTelefone().equals(this.Admin)){
					legenda.setText("Administrador do grupo");
					legenda.setTextColor(Color.RED);
				}else{
					legenda.setText("");
					legenda.setTextColor(activity.getResources().getColor(R.color.textoSecundario));
				}
				
			}else{
			   // In any other non-empty mode only the text is set, leaving the colour the layout
			   // gives.
			   legenda.setText(DH.getLemaAmigo(m.getTelefone()));
			}
		}
		
		return convertView;
	}

}
