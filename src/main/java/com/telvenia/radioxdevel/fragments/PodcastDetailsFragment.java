/*
 * Shows one podcast episode, picked by index from an episode list passed in the arguments, with
 * its title, cleaned description and Picasso-loaded cover. Tapping the cover opens the episode's
 * link, starts the video activity, or hands the episode to the play tab. For playback the static
 * podcasts/position pair and RadioTelveniaApplication.playingPodcast are written before the tab
 * switch, so the player can step through the same list. The back button is visible only while this
 * fragment is resumed.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PodcastDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastDetailsFragment extends Fragment {
	public static final String TAG = PodcastDetailsFragment.class.getSimpleName();
	/**
	 * Bundle keys for the episode list and the index into it.
	 */
	private static final String ARG_PARAM2 = "param2";
	private static final String ARG_PARAM3 = "param3";
	/**
	 * Static, so every instance shares the list and index of the episode being played.
	 */
	public static ArrayList<Podcast> podcasts;
	/**
	 * Index of the playing episode within podcasts; written together with podcasts when playback
	 * starts.
	 */
	public static Integer position = 0;
	private PlayerHost listener;
	/**
	 * Stays null when there are no arguments or no list, in which case onCreateView fills in only
	 * the colours and the focus listener.
	 */
	private Podcast podcast;
	private ArrayList<Podcast> episodes;
	private int index;
	private View view;
	private LinearLayout mainLayout;
	private FrameLayout overlay;
	private AppCompatImageView coverImageView;
	private AppCompatImageView playImageView;
	private AppCompatTextView titleTextView;
	private AppCompatTextView descriptionTextView;
	private LinearLayout focusLayer;


	public PodcastDetailsFragment() {
		super();
	}

	/**
	 * Stores the list and the index; the podcast shown is the one at that index, read back into
	 * episodes, index and podcast further down.
	 */
	public static PodcastDetailsFragment newInstance(ArrayList<Podcast> episodes, Integer index) {
		PodcastDetailsFragment fragment = new PodcastDetailsFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(ARG_PARAM2, episodes);
		arg.putInt(ARG_PARAM3, index);
		fragment.setArguments(arg);

		return fragment;
	}

	/**
	 * Stops current playback and marks a play request, then switches to the play tab with this
	 * podcast set as playingPodcast. The switch waits 1100 ms if progressLock is held elsewhere, and
	 * runs with no delay otherwise.
	 */
	private void playPodcast(final Podcast podcast) {
		long delay = 0;
		PlayFragment playFragment = ((PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId));
		playFragment.stopMusic();
		playFragment.autoPlayOnResume = true;

		// A tryLock probe: if the lock is free it is released at once and the delay stays 0; if it
		// is held, the switch waits 1100 ms.
		if(!playFragment.progressLock.tryLock()) {
			delay = 1100;
		} else {
			playFragment.progressLock.unlock();
		}

		//Delayed task to give the system time unlock the object
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The player's previous and next count from this episode, in its own list.
				podcasts = episodes;
				position = index;
				RadioTelveniaApplication.playingPodcast = podcast;
				// The static fields and playingPodcast are written before the tab switch and
				// reloadPages, so the play tab sees the new episode when it reloads.
				listener.setSelectedTab(MainActivity.playTabId);
				listener.reloadPages();
			}
		}, delay);
	}

	private void openVideo(final Podcast podcast) {
		PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);

		if(playFragment != null) {
			playFragment.stopMusic();
			playFragment.stopVideoPlayer();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reads the field rather than the parameter; the only caller passes that same
				// field.
				PlayVideoActivity.start(getContext(), PodcastDetailsFragment.this.podcast.mediaUrl, null);
			}
		}, 250);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_podcast_details, container, false);

		mainLayout = (LinearLayout) view.findViewById(R.id.podcast_details_main_layout);
		overlay = (FrameLayout) view.findViewById(R.id.podcast_details_overlay);
		coverImageView = (AppCompatImageView) view.findViewById(R.id.podcast_details_cover_imageview);
		playImageView = (AppCompatImageView) view.findViewById(R.id.podcast_details_play_imageview);
		titleTextView = (AppCompatTextView) view.findViewById(R.id.podcast_details_title_textview);
		descriptionTextView = (AppCompatTextView) view.findViewById(R.id.podcast_details_description_textview);
		focusLayer = (LinearLayout) view.findViewById(R.id.podcast_details_focus_layer);

		titleTextView.setTextColor(MainActivity.tabTextColor);
		descriptionTextView.setTextColor(MainActivity.tabTextColor);

		coverImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(MainActivity.isTelevision()) {
					// On television the focus layer gets a highlight background while the cover
					// has focus; resource 0 removes it again.
					focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
				}
			}
		});

		if(podcast != null) {
			titleTextView.setText(podcast.title);

			// Without a description the layout is centered and the description hidden
			if(!podcast.description.equals("")) {
				String finalDescription = ImageUtils.fromHtml(podcast.description)
						.replaceAll("\\n\\n\\uFFFC", "")
						.replaceAll("\\uFFFC", "");

				descriptionTextView.setText(finalDescription);
			} else {
				mainLayout.setGravity(Gravity.CENTER);
				descriptionTextView.setVisibility(View.GONE);
			}

			try {
				// The error drawable covers load failures that happen later; an
				// IllegalArgumentException while building the request instead sets the placeholder
				// bitmap directly.
				RequestCreator loader = Picasso.with(getContext())
						.load(podcast.imageUrl);
				loader.transform(ImageUtils.getImageTransformation());
				loader.error(new BitmapDrawable(getResources(), RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap()));
				loader.into(coverImageView);
			} catch(IllegalArgumentException e) {
				Log.e(TAG, e.toString());
				coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap());
			}

			Log.d(TAG, "mPodcast.media " + podcast.mediaUrl + " mPodcast.link " + podcast.link
					+ " mPodcast.image " + podcast.imageUrl);

			// The literal text "null" counts as a missing URL. With neither media nor link the
			// method returns early, so the cover gets no click listener and the play icon keeps
			// its layout default.
			if(podcast.mediaUrl.equals("") || podcast.mediaUrl.equals("null")) {
				if(podcast.link.equals("") || podcast.link.equals("null")) {
					return view;
				}

				// Link-only episodes show a touch icon, and a tap opens the link after 250 ms.
				playImageView.setImageResource(R.drawable.ic_touch_app_24dp);
				coverImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listener.openLink(podcast.link);
							}
						}, 250 );
					}
				});
			} else {
				coverImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A media type containing "video", such as "video/mp4", goes to the video
						// activity; anything else is played as audio through the play tab.
						if(podcast.mediaType.contains("video")) {
							openVideo(podcast);
						} else {
							playPodcast(podcast);
						}
					}
				});
			}
		}

		return view;
	}

	@Override
	public void onDetach () {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		// Hides the activity's back button once this fragment leaves the foreground; onResume
		// shows it again.
		super.onPause();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PlayerHost) {
			listener = (PlayerHost) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement PlayerHost");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The index defaults to 0 and must lie within the list, because episodes.get throws
			// for any index outside it.
			episodes = (ArrayList<Podcast>) getArguments().getSerializable(ARG_PARAM2);
			index = getArguments().getInt(ARG_PARAM3, 0);
			if (episodes != null) {
				podcast = episodes.get(index);
			}
		}
	}
}
