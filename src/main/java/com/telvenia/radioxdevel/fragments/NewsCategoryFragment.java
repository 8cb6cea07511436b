package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.adapters.NewsCategoryAdapter;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the news categories of one category feed. The parsed news is kept in a static map for five
 * minutes and shared by every instance. When the feed holds exactly one category, the fragment
 * skips its own list and opens that category's news list.
 */
public class NewsCategoryFragment extends Fragment {
  public static final String TAG = NewsCategoryFragment.class.getSimpleName();
  // news grouped by title, shared between instances and passed to the news list
  private static TreeMap<String, ArrayList<NewsItem>> newsByTitle = new TreeMap<>();
  /**
   * SystemClock uptime of the last request start. It stays null until the first load and is shared
   * by all instances.
   */
  private static Long lastFetchTime;
  /** The category whose news the map holds. */
  private static Station cachedCategory;
  // the fragment initialization parameter key
  private static final String ARG_PARAM1 = "param1";
  private View rootView;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefresh;
  private RecyclerView.Adapter adapter;
  private PlayerHost host;
  private Station argCategory; // the category argument passed by the call.
  private Station category; // the category loaded by the call.
  private Response.Listener<String> newsLoadedListener = new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
      JSONObject object = ImageUtils.parseJson(response);
      try {
        // The map is cleared before parsing, so a parse failure leaves it empty. The next loadNews
        // call then treats the cache as expired.
        newsByTitle.clear();
        newsByTitle.putAll(NewsItem.fromJson(object));
      } catch (JSONException e) {
        Log.e(TAG, e.toString());
      } finally {
        hideRefreshing();
      }
      // An empty result has size 0, so it goes to the adapter update and not to the news list.
      if (newsByTitle.size() == 1) {
        // a single category: open its news list directly
        showNewsList();
      } else {
        try {
          ((NewsCategoryAdapter) adapter).updateCategories(newsByTitle);
        } catch (NullPointerException e) {
          Log.e(TAG, e.toString());
        }
      }

    }
  };
  /**
   * Leaves the map and lastFetchTime untouched. If data is already cached, a failed request still
   * blocks automatic reloads for five minutes.
   */
  private Response.ErrorListener newsErrorListener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      try {
        // getString throws IllegalStateException once the fragment is no longer attached to a
        // context.
        Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
      } catch (NullPointerException | IllegalStateException e) {
        Log.e(TAG, e.toString());
      } finally {
        hideRefreshing();
      }
    }
  };

  public NewsCategoryFragment() {
    // Required empty public constructor
  }

  /**
   * Puts a NewsListFragment in the menu wrapper anchor and adds it to the back stack, so Back
   * returns here. Needs host and category to be set. Otherwise the exception is logged and nothing
   * is shown.
   */
  private void showNewsList() {
    try {
      MenuWrapperFragment menu = (MenuWrapperFragment) host.getFragmentAt(MainActivity.menuTabId);
      FragmentManager fragmentManager = menu.getChildFragmentManager();
      try {
        fragmentManager.popBackStackImmediate();
      } catch (IllegalStateException e) {
        Log.e(TAG, e.toString());
      }
      FragmentTransaction ft = fragmentManager.beginTransaction();
      // Passes the shared map itself, opened at position 0.
      NewsListFragment newsList = NewsListFragment.newInstance(newsByTitle, 0, category.name);
      ft.replace(R.id.menu_wrapper_anchor, newsList, NewsListFragment.TAG);
      ft.addToBackStack(NewsListFragment.TAG);
      ft.commitAllowingStateLoss();
    } catch (NullPointerException | IllegalStateException e) {
      Log.e(TAG, e.toString());
    }

  }

  /*
    Use this factory method to create a new instance of
    this fragment with no parameters; it then shows the active category.
   */
  public static NewsCategoryFragment newInstance() {
    // With no arguments, argCategory stays null. The category then comes from the radio result and
    // the cache is not forced to reload.
    return new NewsCategoryFragment();
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param category the Category passed.
   * @return A new instance of this fragment.
   */
  public static NewsCategoryFragment newInstance(Station category) {
    NewsCategoryFragment fragment = new NewsCategoryFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_PARAM1, category);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Does nothing until onCreateView has set swipeRefresh, so either listener may call it at any
   * time.
   */
  private void hideRefreshing() {
    if (swipeRefresh != null) {
      try {
        swipeRefresh.setRefreshing(false);
      } catch (NullPointerException e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  /**
   * refresh forces a request. Without it, a request is made only when the map is empty or holds
   * another category, no fetch has happened yet, or more than 300000 ms have passed. Example:
   * after a fetch at uptime 1000000, a call at 1250000 uses the cache and one at 1300001 reloads.
   */
  private void loadNews(Boolean refresh) {

    long uptimeMillis = SystemClock.uptimeMillis();
    boolean isCacheExpired = newsByTitle.isEmpty() || !Objects.equals(category, cachedCategory)
        || lastFetchTime == null || uptimeMillis > (lastFetchTime + 5 * 60 * 1000);
    if (isCacheExpired || refresh) {
      // The timestamp is updated even when the category has no URL and no request is sent.
      lastFetchTime = uptimeMillis;
      cachedCategory = category;
      if (category != null && category.url != null) {
        Log.d(TAG, "GetUrl " + category.url);
        // The spinner is shown by hand only when there is nothing on screen yet.
        if (newsByTitle.isEmpty()) {
          swipeRefresh.setRefreshing(true);
        }
        RadioTelveniaApplication.addStringRequest(
            category.url,
            newsLoadedListener,
            newsErrorListener);
      }
    } else {
      // A cached single category behaves the same as a freshly loaded one.
      if (!newsByTitle.isEmpty() && newsByTitle.size() == 1) {
        showNewsList();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);
    // Retrieve the current display context.
    Context context = rootView.getContext();

    LinearLayoutManager layoutManager;
    // A gridColumns of 0 or 1 gives one column. Higher values give that many grid columns.
    if (MainActivity.gridColumns <= 1) {
      // vertical - 1 column
      layoutManager = new LinearLayoutManager(context);
    } else {
      layoutManager = new GridLayoutManager(context, MainActivity.gridColumns);
    }
    String category_name = "";
    if(argCategory != null) {
      // Clears news left over from another category, so it is never shown under this one.
      newsByTitle.clear();
      category_name = argCategory.name;
    }
    // News kept for another category is not shown under the default one while it loads.
    if (argCategory == null && !Objects.equals(RadioTelveniaApplication.getRadioResult().getNewsCategory(), cachedCategory)) newsByTitle.clear();
    // The adapter receives the shared map instance, which the load listener later refills.
    adapter = new NewsCategoryAdapter(
        newsByTitle, host, category_name);
    category = argCategory != null ? argCategory : RadioTelveniaApplication.getRadioResult().getNewsCategory();
    recyclerView = rootView.findViewById(R.id.news_category_list_recycler_view);
    swipeRefresh = rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadNews(true);
      }
    });
    recyclerView.setLayoutManager(layoutManager);
    // vertical
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    layoutManager.scrollToPosition(0);

    // The Handler is bound to the main looper that runs onCreateView. Until it runs 50 ms later,
    // the list has no adapter.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        recyclerView.setAdapter(adapter);
      }
    }, 50L);

    recyclerView.addItemDecoration(new DividerDecoration());
    // force a reload when a category was passed
    loadNews(argCategory != null);
    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // A response arriving after detach finds host null in showNewsList. The exception is caught
    // and logged there.
    host = null;
  }

  @Override
  public void onPause() {
    // The back button is shown only while this fragment is resumed.
    super.onPause();
    ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);

  }

  @Override
  public void onResume() {
    super.onResume();

    ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);

    AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);

    RadioTelveniaApplication.logFirebaseEvent("NEWS_display");

     // argCategory.name must be non-null. An empty title or the literal text "null" falls back to
     // the generic news title.
     if (argCategory != null && !argCategory.name.equals("")
      && !argCategory.name.equals("null")) {
      title.setText(argCategory.name);
    } else {
      title.setText(R.string.menu_news);
    }

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement PlayerHost. Otherwise attaching fails at once.
    if (context instanceof PlayerHost) {
      host = (PlayerHost) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement PlayerHost");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      argCategory = (Station) getArguments().getSerializable(ARG_PARAM1);
    }
  }
}
