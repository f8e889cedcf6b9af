/*
 * Fills group rows with the group picture, the group name tagged with the group's identifier, a
 * caption holding the last group message as "name: content", and the member count. The last
 * message and the member list both come from DatabaseHandler on every bind, keyed by the
 * identifier the item keeps in its telefone field. The constructor initialises the ImageLoader
 * singleton with the groups icon as the placeholder.
 */
package com.taldario.hiup.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.model.classMensagem;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.widget.RoundedImageViewFull;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class GruposAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<classConversa> grupos;
	DisplayImageOptions defaultOptions;
	ImageLoaderConfiguration config;
	ImageLoader loader;
	DatabaseHandler DH;

	public GruposAdapter(Activity activity, List<classConversa> grupos) {
		this.activity = activity;
		this.grupos = grupos;
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().showImageForEmptyUri(R.drawable.grupos)
				.showStubImage(R.drawable.grupos)

				.build();

		config = new ImageLoaderConfiguration.Builder(
				this.activity.getApplicationContext())

				.defaultDisplayImageOptions(defaultOptions).build();
		loader = ImageLoader.getInstance();

		loader.init(config);

		DH = new DatabaseHandler(this.activity);

	}

	@Override
	public int getCount() {
		return grupos.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row, null);

		classConversa m = grupos.get(position);

		RoundedImageViewFull thumbNail = (RoundedImageViewFull) convertView
				.findViewById(R.id.thumbnail);

		TextView name = (TextView) convertView.findViewById(R.id.title);
		TextView legenda = (TextView) convertView.findViewById(R.id.rating);
		TextView integrantes = (TextView) convertView.findViewById(R.id.genre);

		classMensagem mensagem = DH.getUltimaMsgTrocadaGrupo(m.getTelefone());

		loader.displayImage(m.getThumbnailUrl(), thumbNail, defaultOptions);

		name.setText(m.getTitle());
		name.setTag(m.getTelefone());
		// The caption is filled and made visible when the sender name is set and is not the text
		// "null", and hidden when the name is null; for the text "null" the text and visibility
		// stay as the recycled row had them.
		if (mensagem.getNome() != null && !mensagem.getNome().equals("null")) {
			legenda.setText(mensagem.getNome() + ": " + mensagem.getCont());
			legenda.setVisibility(View.VISIBLE);
		} else {
			if (mensagem.getNome() == null) {
				legenda.setVisibility(View.GONE);
			}
		}
		// The count is the size of the member list fetched for this group, so four members show
		// "Integrantes: 4".
		integrantes.setText("Integrantes: "
				+ DH.getIntegrantesGrupo(m.getTelefone()).size());

		return convertView;
	}
}
