/*
 * Lets the user page left and right through a list of news items, one NewsDetailsFragment per
 * page, starting at a given index. newInstance packs the items, start index, category and
 * subcategory as arguments, and onCreate reads them back. onCreateView then builds a
 * NewsPagerAdapter on the child fragment manager and jumps to the stored position. Each page
 * selection writes its index back to position, so a view rebuilt for the same instance reopens on
 * the last page shown.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class NewsPagerFragment extends Fragment {
    public static final String TAG = NewsPagerFragment.class.getSimpleName();

    private ViewPager viewPager;

    private NewsPagerAdapter pagerAdapter;

    private int position;
    private String category;
    private String subcategory;
    private PlayerHost listener;
    private View rootView;
    /**
     * onCreate replaces this with the argument list, which is then handed unchanged to the pager
     * adapter.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();

    public static NewsPagerFragment newInstance(ArrayList<NewsItem> items, int position, int pos, String category, String subcategory) {
        NewsPagerFragment fragment = new NewsPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", items);
        args.putInt("param2", position);
        args.putInt("param3", pos);
        args.putString("param4", category);
        args.putString("param5", subcategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_view_pager, container, false);

        // The child fragment manager ties the detail pages to this fragment rather than to the
        // activity.
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), items);
        viewPager = (ViewPager) rootView.findViewById(R.id.news_details_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                setPosition(i);
            }
        });
        // This comes after setAdapter; ViewPager clamps an index past the last page to the last
        // page and a negative index to 0.
        viewPager.setCurrentItem(position);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

            items = (ArrayList<NewsItem>) getArguments().getSerializable("param1");
            position = getArguments().getInt("param2");
            int pos = getArguments().getInt("param3");
            category = getArguments().getString("param4");
            subcategory = getArguments().getString("param5");
        }
    }

    /**
     * Builds each detail page on demand from the shared item list and the outer fragment's
     * category and subcategory.
     */
    class NewsPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment;
        ArrayList<NewsItem> items = new ArrayList<>();

        public NewsPagerAdapter(FragmentManager fm, ArrayList<NewsItem> items) {
            super(fm);
            // Uses the outer fragment's list object, so that list's size sets the page count.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every existing page is gone whenever
            // notifyDataSetChanged runs, so all pages are removed and instantiated again.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the ViewPager reports as current; getCurrentFragment returns it.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its fragment manager holds no page for
            // this position yet. The new page receives the item at that index.
            return NewsDetailsFragment.newInstance(items.get(position), category, subcategory);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
