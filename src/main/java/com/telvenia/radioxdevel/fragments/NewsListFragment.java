/*
 * Shows one category of news as a scrolling list, or as a four-column grid on television.
 * newInstance stores the whole category map, an index and a category name as arguments. onCreate
 * reads them back and onAttach keeps the host, both before onCreateView builds a NewsAdapter over
 * the shared newsItems list. refreshList copies the chosen category's items into that list and
 * hands it to the adapter, and a swipe to refresh repeats this from the same argument map.
 * onResume and onPause show and hide the activity's back button.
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
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsListFragment extends Fragment {
    public static final String TAG = NewsListFragment.class.getSimpleName();

    /**
     * This instance's adapter, made again by each onCreateView. refreshList
     * casts it to NewsAdapter.
     */
    private RecyclerView.Adapter newsAdapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;

    /**
     * Stays 1, giving a linear list, unless onCreateView detects a television, where it becomes 4.
     */
    private int spanCount = 1;
    private TreeMap<String, ArrayList<NewsItem>> newsData;

    private Integer categoryIndex;
    private String category;

    private PlayerHost listener;

    /**
     * refreshList clears and refills this list in place, and the adapter receives this same list
     * object.
     */
    private ArrayList<NewsItem> newsItems;

    public NewsListFragment() {
        newsItems = new ArrayList<>();
    }

    public static NewsListFragment newInstance(TreeMap<String, ArrayList<NewsItem>> items, int position, String category) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", items);
        args.putInt("param2", position);
        args.putString("param3", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        Context context = rootView.getContext();

        if (MainActivity.isTelevision()) {
            spanCount = 4;
        }

        RecyclerView.LayoutManager layoutManager;

        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The adapter is built before refreshList, which passes the items to it. listener is
        // already set here because onAttach runs before onCreateView.
        newsAdapter = new NewsAdapter(newsItems, listener, category);

        refreshList();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_list_recycler_view);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for both layouts.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager)layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager)layoutManager).scrollToPosition(0);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(newsAdapter);
            }
        }, 50);

        // Only the event category gets row dividers.
        if(category != null && category.equals("event"))
            recyclerView.addItemDecoration(new DividerDecoration());

        return rootView;
    }

    private void hideRefresh() {
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void refreshList() {

        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);

        if (newsData != null) {

            // Clearing first keeps repeated refreshes from adding the same items twice.
            newsItems.clear();

            if (!newsData.isEmpty() && newsItems != null) {

                // TreeMap keys come in sorted order, so categoryIndex picks the key at that rank.
                // For keys Events, News and Sports, index 1 gives News, and no category title is
                // shown. An index at or beyond the key count throws
                // ArrayIndexOutOfBoundsException.
                String title = (String) newsData.keySet().toArray()[categoryIndex];

                newsItems.addAll(newsData.get(title));

                if(!title.equals("News")) {

                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);

                    AppCompatTextView titleTextView = (AppCompatTextView) rootView
                            .findViewById(R.id.news_list_category_title_textview);
                    titleTextView.setText(title);
                }

                // replaceItems receives the list that was just refilled. A NullPointerException
                // from it is logged rather than allowed to end the refresh.
                try {
                    ((NewsAdapter)newsAdapter).replaceItems(newsItems);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // The refresh spinner is stopped on every path, including when no data was passed in.
        hideRefresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so this fragment keeps no reference to the detached host. An adapter built
        // earlier still holds the reference it was given.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity's layout must contain back_imagebutton; otherwise findViewById returns null
        // and setVisibility throws.
        AppCompatImageButton backImageButton = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logFirebaseEvent("NEWS_display_list");
        AppCompatImageButton backImageButton = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PlayerHost is rejected at attach time with a
        // RuntimeException.
        if (context instanceof PlayerHost) {
            this.listener = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // The map is read back from the Serializable argument written by newInstance. Without
            // arguments, newsData stays null and refreshList leaves the list empty.
            newsData = (TreeMap<String, ArrayList<NewsItem>>) getArguments().getSerializable("param1");
            categoryIndex = getArguments().getInt("param2");
            category = getArguments().getString("param3");

        }
    }
}
