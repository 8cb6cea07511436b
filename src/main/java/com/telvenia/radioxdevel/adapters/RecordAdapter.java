/*
 * Binds a list of ChartEntry rows to RecordViewHolder, showing cover, title and artist, and sends
 * taps to the PlayerHost. One deleteMode flag is shared by all rows: setting it rebinds
 * everything, so every delete button shows or hides at once. A tap in delete mode only leaves that
 * mode; otherwise it opens the song's detail. The long press that enters delete mode is wired only
 * when the adapter was built for favorites.
 */
package com.telvenia.radioxdevel.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

/**
 * Lists songs (a chart's entries, the last songs, the favorites); a tap opens the song's detail.
 * The favorites' list also has the delete mode, started by a long press.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    /**
     * Held by reference, not copied: owners such as FavoriteFragment change this list and then
     * notify the adapter.
     */
    private final ArrayList<ChartEntry> records;
    private final PlayerHost host;
    /**
     * Fixed at construction and true only for the favorites' list; it decides whether rows get the
     * long-press handler.
     */
    private final boolean favorites;
    private boolean deleteMode;

    /**
     * A row: a cover (an empty URL shows the placeholder) and two lines; ChartAdapter's rows are
     * these too.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final AppCompatImageView cover;
        final AppCompatTextView title;
        final AppCompatTextView subtitle;
        final AppCompatImageButton deleteButton;

        /**
         * Inflates with attachToRoot false, because RecyclerView adds the view itself. The text
         * colors follow MainActivity.tabTextColor when the holder is created, and bind never
         * resets them, so a later change shows only on new holders.
         */
        RecordViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_record_item, parent, false));

            view = itemView;
            cover = (AppCompatImageView) view.findViewById(R.id.record_item_imageview);
            title = (AppCompatTextView) view.findViewById(R.id.record_item_title_textview);
            subtitle = (AppCompatTextView) view.findViewById(R.id.record_item_subtitle_textview);
            deleteButton = (AppCompatImageButton) view.findViewById(R.id.record_item_delete_button);
            title.setTextColor(MainActivity.tabTextColor);
            subtitle.setTextColor(MainActivity.tabTextColor);
        }

        void bind(String coverUrl, String titleText, String subtitleText) {
            // An empty string is turned into null before it reaches Picasso, which shows the
            // placeholder for a null path. ImageUtils' transformation is applied to every cover
            // that loads.
            Picasso.with(view.getContext()).load(TextUtils.isEmpty(coverUrl) ? null : coverUrl)
                    .transform(ImageUtils.getImageTransformation())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(cover);
            title.setText(titleText);
            subtitle.setText(subtitleText);
        }
    }

    public RecordAdapter(ArrayList<ChartEntry> records, PlayerHost host, boolean favorites) {
        this.records = records;
        this.host = host;
        this.favorites = favorites;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecordViewHolder holder, int position) {
        final ChartEntry record = records.get(position);
        holder.bind(record.coverUrl, record.title, record.artist);
        // This rebinding after setDeleteMode is what shows or hides the button on every visible
        // row.
        holder.deleteButton.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        // MainActivity asks for the confirmation, then FavoriteFragment.deleteSong(holder) deletes.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder, not the position, is passed on, so the deletion reads the row's
                // adapter position when it is confirmed, not when the row was bound.
                host.confirmDeleteSong(holder);
            }
        });
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteMode) {
                    setDeleteMode(false);
                } else {
                    host.showRecordDetail(record, false);
                }
            }
        });
        // Non-favorite lists get no long press, and because each adapter creates its own holders,
        // none of their rows carry one.
        if (favorites) {
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    host.getMainActivity().onFavoriteRecordLongClick(v);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
}
