/*
 * Shows one image full screen in a zoomable TouchImageView: the image address comes from the
 * "foto" extra and the toolbar title from the "title" extra. Universal Image Loader is configured
 * here with memory and disk caching and a 100 ms fade-in, then loads the image into the view; the
 * toolbar's up arrow closes the activity.
 */
package com.taldario.hiup.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.taldario.hiup.R;
import com.taldario.hiup.widget.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Classe responsavel por exibir em tela cheia uma imagem enviada como parametro
 */
public class ViewPhotoFullScreen extends AppCompatActivity {

    ImageLoaderConfiguration config;
    ImageLoader loader;
    DisplayImageOptions defaultOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_view_photo_full_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Colour 0 is fully transparent ARGB, so the image shows through the toolbar.
        toolbar.setBackgroundColor(0);
        setSupportActionBar(toolbar);

        String title = getIntent().getStringExtra("title");
        String foto = getIntent().getStringExtra("foto");

        // A missing "title" extra gives a null title.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.img);

        // resetViewBeforeLoading clears the view before the new bitmap fades in over 100 ms.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new FadeInBitmapDisplayer(100))
                .resetViewBeforeLoading()
                .build();

        config = new ImageLoaderConfiguration.Builder(ViewPhotoFullScreen.this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // The loader is a process-wide singleton, so the configuration set here also serves other
        // screens that use ImageLoader.getInstance().
        loader = ImageLoader.getInstance();
        loader.init(config);

        loader.displayImage(foto,imageView,defaultOptions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the menu empty while the toolbar still
        // shows the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; finish returns to the previous screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
