/*
 * Loads chart data from the chart station's URL as a JSON request and shows it either as a list
 * or, when there is exactly one chart, as a ChartFragment inside the chart tab. The parsed entries
 * live in a static map shared by every instance. That map is handed to ChartAdapter and refilled
 * in place by the response listener. fetchData skips the network for 300000 ms of uptime after a
 * load unless forced by a swipe or the map is empty. onAttach must set listener before
 * onCreateView, because the adapter and the title check both use it.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.ChartAdapter;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment must implement
 * {@link PlayerHost} interface.
 *
 * Use the {@link PodcastCategoryFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastCategoryFragment2 extends Fragment {
	public static final String TAG = PodcastCategoryFragment2.class.getSimpleName();
	/**
	 * Uptime in milliseconds when the last request was started; null until the first fetch and
	 * shared by all instances.
	 */
	private static Long lastLoadTime;
	/**
	 * LinkedHashMap keeps the order in which ChartEntry.parseAll produced the charts; this same
	 * map object is passed to ChartAdapter and to ChartFragment.newInstance.
	 */
	private static LinkedHashMap<String, ArrayList<ChartEntry>> chartMap = new LinkedHashMap<>();
	private int columns = 1;
	private View rootView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView.Adapter adapter;
	private PlayerHost listener;
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(final JSONObject response) {
			try {
				try {
					// The map is cleared before parsing, so a parse failure leaves it empty rather
					// than holding old charts; the finally block stops the spinner in either case.
					chartMap.clear();
					chartMap.putAll(ChartEntry.parseAll(response));
				} catch (JSONException | NullPointerException e) {
					Log.e(TAG, e.toString());
				} finally {
					hideRefreshing();
				}

				// Exactly one chart replaces the list with a ChartFragment; any other size,
				// including zero after a failed parse, is pushed to the adapter.
				if(chartMap.size() == 1) {
					// The title is only changed when getSelectedTab() equals chartTabId.
					if(listener.getSelectedTab() == MainActivity.chartTabId) {
						((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title))
								.setText(R.string.tab_chart_name_1);
					}

					showChart();
				} else {
					try {
						((ChartAdapter) adapter).updateData(chartMap);
					} catch (NullPointerException e) {
						Log.e(TAG, e.toString());
					}
				}
			} catch(NullPointerException e) {
				// Catches a null listener or activity when the response arrives after the fragment
				// has detached.
				Log.e(TAG, e.toString());
			}
		}
	};
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				// getString throws IllegalStateException when the fragment is no longer attached,
				// hence the wider catch.
				Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
			} catch (NullPointerException | IllegalStateException e) {
				Log.e(TAG, e.toString());
			} finally {
				hideRefreshing();
			}
		}
	};

	/**
	 * Pops the top entry of the ChartDetailFragment's child back stack before adding a new
	 * ChartFragment for chart index 0, so repeated calls leave one ChartFragment entry instead of
	 * piling them up.
	 */
	private void showChart() {
		try {

			androidx.fragment.app.FragmentManager fragmentManager = ((ChartDetailFragment)listener.getFragmentAt(MainActivity.chartTabId)).getChildFragmentManager();
			try {
				fragmentManager.popBackStackImmediate();
			} catch(IllegalStateException e) {
				Log.e(TAG, e.toString());
			}
			androidx.fragment.app.FragmentTransaction fragmentTransaction =

					fragmentManager.beginTransaction();
			ChartFragment chartFragment = ChartFragment.newInstance(chartMap, 0);
			fragmentTransaction.replace(R.id.chart_wrapper_anchor, chartFragment, ChartFragment.TAG);
			fragmentTransaction.addToBackStack(ChartFragment.TAG);
			// commitAllowingStateLoss lets the swap go through even after the activity has saved
			// its state, for example when a response arrives in the background.
			fragmentTransaction.commitAllowingStateLoss();
		} catch(IllegalStateException | NullPointerException e) {
			Log.e(TAG, e.toString());
		}
	}

	public PodcastCategoryFragment2() {
		super();
	}

	public static PodcastCategoryFragment2 newInstance() {
		return new PodcastCategoryFragment2();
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

	private void loadData() {
		fetchData(false);
	}

	private void fetchData(Boolean forceLoad) {
		long currentTime = SystemClock.uptimeMillis();

		// Example: last load at 1000000 ms and now 1200000 ms gives 1200000 > 1300000, which is
		// false, so the cached map is reused; at 1300001 ms a new request is sent.
		if(chartMap.isEmpty() || forceLoad || lastLoadTime == null || currentTime > lastLoadTime + 300000) {
			// The timestamp is set before the request is made, so a failed request still counts as
			// a load for the next 300000 ms, unless the map is empty.
			lastLoadTime = currentTime;
		} else {
			// On a cache hit with one chart, the ChartFragment is shown again; with several charts
			// the adapter already holds the map.
			if(chartMap.size() == 1) {
				if (listener.getSelectedTab() == MainActivity.chartTabId) {
					((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title))
							.setText(R.string.tab_chart_name_1);
				}

				showChart();
			}

			return;
		}

		Station station = RadioTelveniaApplication.getRadioResult().getChart();
		// No request and no spinner when there is no chart station or it has no URL.
		if (station != null && station.url != null) {
			Log.d(TAG, "GetUrl " + station.url);

			// The spinner is set only when nothing is shown yet; a pull gesture turns on its own
			// spinner.
			if(chartMap.isEmpty()) {
				swipeRefresh.setRefreshing(true);
			}

			RadioTelveniaApplication.addJsonRequest(station.url, responseListener, errorListener);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container,
				false);

		// Set the adapter
		Context context = rootView.getContext();
		Station station = RadioTelveniaApplication.getRadioResult().getChart();

		// Grid mode gives 2 columns except on television, where gridColumns decides; 1 or less
		// means a single-column list.
		columns = (station.showGrid && ! MainActivity.isTelevision()) ? 2 : MainActivity.gridColumns;
		// The showGrid/television check picks two columns; in every other case gridColumns is
		// used, and a value of 1 or less gives a plain list.
		LinearLayoutManager layoutManager;
		if(columns <=1) {
			layoutManager = new LinearLayoutManager(context);
		} else {
			layoutManager = new GridLayoutManager(context, columns);
		}

		adapter = new ChartAdapter(chartMap, listener);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchData(true);
			}
		});

		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.scrollToPosition(0);
		// The adapter is attached 50 ms after view creation on the main thread, so the list stays
		// empty for that time even if data is already cached.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				recyclerView.setAdapter(adapter);
			}
		}, 50 );

		// A divider is drawn only in list mode off television.
		if(!station.showGrid && !MainActivity.isTelevision()) {
			recyclerView.addItemDecoration(new DividerDecoration());
		}

		// Must run after swipeRefresh is assigned, since fetchData calls setRefreshing on it
		// without a null check.
		loadData();

		return rootView;
	}

	@Override
	public void onDetach () {
		super.onDetach();
		// After detach, late responses hit a null listener, which the response listener's
		// NullPointerException catch absorbs.
		listener = null;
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
			// Arguments are read but not used
			getArguments().getString("param1");
			getArguments().getString("param2");
		}
	}
}
