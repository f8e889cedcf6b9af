package com.taldario.hiup.adapter;

import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Maps info window showing the picture and name taken from the marker title.
 */
public class InfoWindowCustomAdapter implements GoogleMap.InfoWindowAdapter {

	LayoutInflater inflater = null;
	ImageView thumbNail;
	TextView Nome;
	DisplayImageOptions defaultOptions ;
	ImageLoaderConfiguration config ;
	ImageLoader loader ;
	

	public InfoWindowCustomAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageForEmptyUri(R.drawable.icone_usuario)
		.showStubImage(R.drawable.icone_usuario)
		.build();
		
		
		config = new ImageLoaderConfiguration.Builder(
				inflater.getContext())
				
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		loader = ImageLoader.getInstance();
		
		
		loader.init(config);

	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated on every call, so thumbNail and Nome always refer to the latest
		// window.
		View convertView = inflater.inflate(R.layout.infowindow, null);
		if (marker != null) {
			try {
				// marker title is "imageUrl-name", or "imageUrl-name-number" (phone or group id) on
				// the people and groups maps. The address ends at the first hyphen after the dot of
				// its last path segment (or after that segment's slash when it has no dot; an empty
				// address ends at the first hyphen), so hyphens inside the address or the name stay.
				String titulo = marker.getTitle();
				int barra = titulo.lastIndexOf("/");
				int fim = titulo.indexOf("-", barra < 0 ? 0 : Math.max(barra, titulo.indexOf(".", barra)));
				thumbNail = (ImageView) convertView.findViewById(R.id.imgP);
				Nome = (TextView) convertView.findViewById(R.id.NomeP);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				// The name is the rest, less a trailing "-number". A title with no hyphen throws,
				// and the uncaptioned layout is returned.
				String url = titulo.substring(0, fim);
				loader.displayImage(url, thumbNail, defaultOptions);

				Nome.setText(titulo.substring(fim + 1).replaceFirst("-\\d+$", ""));

			} catch (Exception e) {

			}
		}

		return convertView;
	}

	/**
	 * Maps calls this only when getInfoWindow returns null, and getInfoWindow here always returns
	 * a view.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
