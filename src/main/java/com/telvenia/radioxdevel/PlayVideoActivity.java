/*
 * Builds one ExoPlayer per screen in onCreate, binds it to the layout's PlayerView and plays the
 * given url, with an optional ad tag, as soon as it is prepared. The url comes either from the
 * intent's data or from the extra that start() writes. The static ignored flag, set through
 * ignore(), gates start() for the whole process.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.teleromauno.R;

/**
 * Plays a video url full screen with ExoPlayer; the player is released when the screen closes.
 * Opens from start() and from the app's video links (the manifest's filter for /video/ paths).
 */
public class PlayVideoActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TAG_URL = "tag_url";

    /**
     * While true, start() opens nothing. The app's link and video taps call ignore(false) before
     * they open anything.
     */
    private static boolean ignored = false;

    /**
     * Created in onCreate and released in onDestroy, so it lives exactly as long as this screen.
     */
    private ExoPlayer player;

    /**
     * tagUrl is an ad tag for the video, as PlayFragment's players take; null plays the video alone.
     */
    public static void start(Context context, String url, String tagUrl) {
        // A start while ignored is dropped without error, and the caller gets no sign that nothing
        // opened.
        if (ignored) {
            return;
        }
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TAG_URL, tagUrl);
        context.startActivity(intent);
    }

    public static void ignore(boolean ignore) {
        ignored = ignore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        player = new ExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.play_video_player_view);
        playerView.setPlayer(player);

        // A video link the app opens with ACTION_VIEW (MainActivity.openLink) carries its url
        // as the intent's data; start() passes it as an extra.
        String url = getIntent().getData() != null ? getIntent().getDataString() : getIntent().getStringExtra(EXTRA_URL);
        MediaItem.Builder itemBuilder = new MediaItem.Builder();
        itemBuilder.setUri(url);
        // A video link opened through ACTION_VIEW carries no tag extra, so it plays without an ad.
        itemBuilder.setAdTagUri(getIntent().getStringExtra(EXTRA_TAG_URL));
        player.setMediaItem(itemBuilder.build());
        player.prepare();
        // Playback starts by itself once preparing finishes, because playWhenReady is set right
        // after prepare().
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops the sound when the screen is covered or left; the player keeps its
        // position.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player must not be used again, which is why this is the last step of
        // the screen's life.
        player.release();
    }
}
