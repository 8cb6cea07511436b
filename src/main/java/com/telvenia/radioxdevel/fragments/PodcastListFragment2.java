/*
 * Shows the videos of one podcast category as a vertical list or grid. newInstance stores the
 * category list and selected index in the arguments, onCreate reads them back, and
 * updatePodcastVideoList copies the selected category's videos into videoList, the same list
 * object given to NewsAdapter2. Pull-to-refresh reruns that copy. While resumed the fragment shows
 * the host activity's back button and sets its title; onPause hides the button again.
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
import com.telvenia.radioxdevel.adapters.NewsAdapter2;
import com.telvenia.radioxdevel.models.NewsItem2;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class PodcastListFragment2 extends Fragment {

    public static final String TAG = PodcastListFragment2.class.getSimpleName();

    private View rootView;
    private AppCompatTextView categoryTitleText;
    private ArrayList<Podcast> categories;

    private PlayerHost listener;

    /**
     * Boxed so null means never set; onCreate fills it with getInt, which gives 0 when the key is
     * missing.
     */
    private Integer selectedIndex;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Shared with the adapter, so it is cleared and refilled in place instead of being replaced.
     */
    private ArrayList<NewsItem2> videoList = new ArrayList<>();

    /**
     * categories is the category list and selectedIndex an index into it. The list is stored in the
     * Bundle by serialization.
     */
    public static PodcastListFragment2 newInstance(ArrayList<Podcast> categories, int selectedIndex) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    //-------------------------------------------
    private void hideRefreshing() {
        // Null on the first call from onCreateView, because updatePodcastVideoList runs there
        // before the refresh layout is looked up.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void updatePodcastVideoList() {
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");

        //--- Hide title category
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        Log.d(TAG, "updatePodcastVideoListFromSubList 2");

        //--- clear previous videoList
        videoList.clear();
        // selectedIndex must lie inside categories; categories.get throws for an index past the
        // end.
        if (!categories.isEmpty() && selectedIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            //--- Prepare videoList
            Podcast selectedCategory = categories.get(selectedIndex);
            videoList.addAll(selectedCategory.getVideos());

            //--- Show title category
            if (!selectedCategory.title.equals("Podcast")) {
                rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                categoryTitleText.setText(selectedCategory.title);
            }
        }
        hideRefreshing();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        categoryTitleText = rootView.findViewById(R.id.podcast_list_category_title_textview);

        //-----------------------------------
        Context ctx = rootView.getContext();
        int gridColumns = MainActivity.gridColumns;
        RecyclerView.LayoutManager layoutManager;
        // A gridColumns value of 0 or 1 gives a single-column list. Larger values become the grid
        // span, so 3 gives three columns.
        if (gridColumns <= 1)
            layoutManager = new LinearLayoutManager(ctx);
        else
            layoutManager = new GridLayoutManager(ctx, gridColumns);

        // Fills videoList before the adapter is built, so the adapter starts with the selected
        // category's videos.
        updatePodcastVideoList();
        // listener was set in onAttach, which runs before onCreateView.
        adapter = new NewsAdapter2(videoList, listener);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updatePodcastVideoList();
            }
        });

        // Both branches produce a LinearLayoutManager, since GridLayoutManager extends it, so the
        // casts below hold for either column count.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);

        // The Handler uses the main thread's looper, and the adapter is attached 50 ms after the
        // view is returned, so the first frame shows an empty list.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // getActivity() must be non-null and its layout must contain back_imagebutton for this
        // lookup to succeed.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        // Runs on every resume, so the title is reset each time this screen comes back to the
        // front.
        mainTitle.setText(R.string.video_podcast);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categories = (ArrayList<Podcast>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
        }
    }
}
