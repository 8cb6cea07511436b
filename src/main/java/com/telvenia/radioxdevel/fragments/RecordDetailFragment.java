/*
 * Shows one song. newInstance stores the chart entry and the web-radio flag, and onCreate reads
 * them back before the view is built. onCreateView then loads the cover through Picasso and fills
 * four text views through setText, which also applies the shared text color.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.teleromauno.R;

/**
 * A song's detail: its cover, title, artist, album and year. isWebRadio marks the song of the
 * podcast episode playing, whose cover stands in when the song has none.
 */
public class RecordDetailFragment extends Fragment {

    /**
     * Read in onCreate from the arguments without a check, so the fragment must be made through
     * newInstance.
     */
    private ChartEntry record;
    private boolean isWebRadio;

    public RecordDetailFragment() {
        // Required empty public constructor
    }

    /**
     * putBoolean unboxes the Boolean, so passing null throws a NullPointerException.
     */
    public static RecordDetailFragment newInstance(ChartEntry record, Boolean isWebRadio) {
        RecordDetailFragment fragment = new RecordDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", record);
        args.putBoolean("param2", isWebRadio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_detail, container, false);

        String coverUrl = record.coverUrl;
        // The episode's cover is used only when the song has no cover of its own, the flag is set
        // and a podcast is playing; in any other case the empty cover stays.
        if (TextUtils.isEmpty(coverUrl) && isWebRadio && RadioTelveniaApplication.playingPodcast != null) {
            coverUrl = RadioTelveniaApplication.playingPodcast.coverUrl;
        }
        // An empty string is turned into null because Picasso refuses an empty path but, for a
        // null path, just shows the placeholder without making a request.
        Picasso.with(getContext()).load(TextUtils.isEmpty(coverUrl) ? null : coverUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into((AppCompatImageView) rootView.findViewById(R.id.record_detail_cover_imageview));

        setText(rootView, R.id.record_detail_title_textview, record.title);
        setText(rootView, R.id.record_detail_artist_textview, record.artist);
        setText(rootView, R.id.record_detail_album_textview, record.album);
        setText(rootView, R.id.record_detail_year_textview, record.year);

        return rootView;
    }

    /**
     * Finds the view, sets its text and applies tabTextColor in one call, so the four fields look
     * the same.
     */
    private static void setText(View rootView, int id, String text) {
        AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(id);
        textView.setText(text);
        textView.setTextColor(MainActivity.tabTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Although it is written below onCreateView, onCreate runs first, so these fields are set
        // before the view reads them.
        record = (ChartEntry) getArguments().getSerializable("param1");
        isWebRadio = getArguments().getBoolean("param2");
    }
}
