/*
 * Lists podcast episodes through PodcastEpisodeAdapter as a list or a grid with dividers. It works
 * in one of two modes, chosen by factory. In plain mode a given episode list is shown as is. In
 * category mode updateList takes the categoryIndex-th key of a sorted category map, refills the
 * podcasts list with that category's episodes and shows the key as a header. Pull-to-refresh only
 * re-runs updateList on the same arguments and never fetches anything. The back button is visible
 * only while the fragment is resumed.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.adapters.PodcastEpisodeAdapter;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must implement
 * {@link PlayerHost} interface.
 *
 * Use the {@link PodcastListFragment#newInstanceForCategories} factory method to
 * create an instance of this fragment.
 */
public class PodcastListFragment extends Fragment {
	public static final String TAG = PodcastListFragment.class.getSimpleName();
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String ARG_PARAM3 = "param3";
	/**
	 * A TreeMap, so the keys that categoryIndex counts into are in sorted order.
	 */
	private TreeMap<String, ArrayList<Podcast>> categoryMap;
	private Integer categoryIndex;
	private View rootView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView.Adapter adapter;
	private AppCompatTextView categoryTitle;
	private PlayerHost listener;
	/**
	 * The adapter is built with this list object; in plain mode onCreate replaces it with the
	 * argument list first.
	 */
	private ArrayList<Podcast> podcasts = new ArrayList<>();

	public PodcastListFragment() {
		super();
	}

	public static PodcastListFragment newInstance(ArrayList<Podcast> podcasts) {
		PodcastListFragment fragment = new PodcastListFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(ARG_PARAM3, podcasts);
		fragment.setArguments(arg);

		return fragment;
	}

	public static PodcastListFragment newInstanceForCategories(TreeMap<String, ArrayList<Podcast>> categories, int categoryIndex) {
		PodcastListFragment fragment = new PodcastListFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(ARG_PARAM1, categories);
		arg.putInt(ARG_PARAM2, categoryIndex);
		fragment.setArguments(arg);

		return fragment;
	}

	private void hideRefreshing() {
		if(swipeRefresh != null) {
			try {
				swipeRefresh.setRefreshing(false);
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	private void updateList() {
		// The header starts hidden and is shown only for a category key other than "Podcast".
		rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
		if (categoryMap != null) {
			// In category mode the list is emptied even when the map is empty, in which case the
			// adapter is not told and keeps its previous items.
			podcasts.clear();
			if(!categoryMap.isEmpty() && categoryIndex != null) {
				// Example: keys {"Comedy", "News", "Podcast"} with index 1 give "News". The index
				// must be below the key count, or the array access throws.
				String key = (String) categoryMap.keySet().toArray()[categoryIndex];
				podcasts.addAll(categoryMap.get(key));
				if (!key.equals("Podcast")) {
					rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
					categoryTitle.setText(key);
				}
				try {
					((PodcastEpisodeAdapter) adapter).replaceEpisodes(podcasts);
				} catch(NullPointerException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		// The spinner is always stopped; in plain mode this is all a refresh does.
		hideRefreshing();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_podcast_list, container,
				false);

		categoryTitle = (AppCompatTextView) rootView.findViewById(R.id.podcast_list_category_title_textview);

		// Set the adapter
		Context context = rootView.getContext();
		// Only gridColumns decides the layout here; 1 or less gives a single-column list.
		int columns = MainActivity.gridColumns;
		LinearLayoutManager layoutManager;
		if (columns <= 1) {
			layoutManager = new LinearLayoutManager(context);
		} else {
			layoutManager = new GridLayoutManager(context, columns);
		}

		adapter = new PodcastEpisodeAdapter(podcasts, listener);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList();
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.scrollToPosition(0);
		// The adapter is attached 50 ms later, so the first updateList call fills the list before
		// it is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				recyclerView.setAdapter(adapter);
			}
		}, 50 );
		recyclerView.addItemDecoration(new DividerDecoration());

		// Runs last because it needs rootView, categoryTitle and adapter to be assigned.
		updateList();

		return rootView;
	}

	@Override
	public void onDetach () {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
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
			categoryMap = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable(ARG_PARAM1);
			// getInt returns 0 when the key is missing, so in plain mode categoryIndex is 0, but
			// categoryMap is null there and updateList skips the category branch.
			categoryIndex = getArguments().getInt(ARG_PARAM2);

			// Only the plain-mode factory stores this key; otherwise the initial empty list is
			// kept.
			if(getArguments().getSerializable(ARG_PARAM3) != null) {
				podcasts = (ArrayList<Podcast>) getArguments().getSerializable(ARG_PARAM3);
			}
		}
	}
}
