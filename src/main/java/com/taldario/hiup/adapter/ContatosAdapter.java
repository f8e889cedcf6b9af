/*
 * A RecyclerView adapter over a contato list supplied by the caller. Each row shows the title, a
 * thumbnail loaded by Universal Image Loader, and a check box that mirrors isSelected. A tap on
 * the box and a tap on the row both go through avisar, which looks up the row's current adapter
 * position and calls ContactSelected. The adapter never changes a contato's flag itself, so the
 * listener has to update the model and notify the adapter for the change to persist through
 * rebinding.
 */
package com.taldario.hiup.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.model.contato;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

/**
 * Friends with a check box each (photo, name) for the broadcast picker. The box shows the
 * contato's selected flag; a tap on the row or the box reports the new state to ContactSelected,
 * which updates the flag and the list.
 */
public class ContatosAdapter extends RecyclerView.Adapter<ContatosAdapter.ViewHolder> {

    /**
     * Receives the contato, the box's new state and the row's adapter position.
     */
    public interface ContactSelected {
        void onSelected(contato user, boolean checked, int position);
    }

    private Activity activity;
    /**
     * Kept by reference rather than copied, so the caller's changes show up after a notify call.
     */
    private List<contato> contatos;
    private ContactSelected listener;
    DisplayImageOptions defaultOptions;
    ImageLoader loader;

    public ContatosAdapter(Activity activity, List<contato> contatos, ContactSelected listener) {
        this.activity = activity;
        this.contatos = contatos;
        this.listener = listener;
        // Uses memory and disk caching and shows icone_usuario both while loading and for an empty
        // URL, with a 300 ms fade-in.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().showImageForEmptyUri(R.drawable.icone_usuario)
                .showStubImage(R.drawable.icone_usuario)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Only the first ImageLoader.init in the process applies.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).build();
        loader = ImageLoader.getInstance();
        loader.init(config);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.contato_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        contato Contato = contatos.get(position);
        holder.title.setText(Contato.getTitle());
        // Resets a recycled row's box to this contato's state.
        holder.selected.setChecked(Contato.isSelected());
        // The options are passed on each call, so rows use them even when an earlier init
        // configured the loader differently.
        loader.displayImage(Contato.getThumbnailUrl(), holder.thumbnail, defaultOptions);
    }

    @Override
    public int getItemCount() {
        return contatos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        CheckBox selected;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            selected = (CheckBox) itemView.findViewById(R.id.selected);

            // A click (not a checked-change listener) so binding a row never reports a change.
            selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avisar(selected.isChecked());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap flips the box first and then reports the flipped value, so both
                    // kinds of tap report the same thing.
                    selected.setChecked(!selected.isChecked());
                    avisar(selected.isChecked());
                }
            });
        }

        private void avisar(boolean checked) {
            // Uses the current position rather than the one bound, so a row that has moved reports
            // its actual index; while the position is NO_POSITION the tap is not reported.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onSelected(contatos.get(position), checked, position);
            }
        }
    }
}
