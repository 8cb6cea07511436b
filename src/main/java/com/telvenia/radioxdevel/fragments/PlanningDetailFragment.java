/*
 * Shows one scheduled show on its own screen. newInstance packs the item and its day key into the
 * fragment's arguments, onCreate reads them back, and onCreateView fills the picture, title,
 * day-and-hours line and HTML description from them. While this screen is resumed it shows the
 * activity's back button and puts the planning heading in the top title; onPause hides the back
 * button again.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

/**
 * A show of the schedule: its picture, title, day and hours, and description. The day comes as the
 * schedule's key, "mon" to "sun".
 */
public class PlanningDetailFragment extends Fragment {
    public static final String TAG = PlanningDetailFragment.class.getSimpleName();

    /**
     * Set only from the arguments in onCreate, and onCreateView reads its fields directly, so the
     * fragment has to be made through newInstance.
     */
    private PlanningItem item;
    /**
     * Must be one of PlanningItem.DAYS: its index there picks the day's name out of
     * planning_fragment_tab_names, so both lists must be in the same order.
     */
    private String dayKey;

    public PlanningDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The keys "param1" and "param2" must match the ones onCreate reads. Because the values travel
     * in the arguments bundle, they are there again when the system recreates the fragment.
     */
    public static PlanningDetailFragment newInstance(PlanningItem item, String dayKey) {
        PlanningDetailFragment fragment = new PlanningDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", item);
        args.putString("param2", dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (PlanningItem) getArguments().getSerializable("param1");
            dayKey = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_planning_detail, container, false);
        AppCompatImageView imageView = rootView.findViewById(R.id.planning_detail_imageview);
        AppCompatTextView titleView = rootView.findViewById(R.id.planning_detail_title_textview);
        AppCompatTextView timeView = rootView.findViewById(R.id.planning_detail_time_textview);
        AppCompatTextView descriptionView = rootView.findViewById(R.id.planning_detail_description_textview);
        // All three texts take the activity's shared tabTextColor, so they follow the theme the
        // tabs use.
        titleView.setTextColor(MainActivity.tabTextColor);
        timeView.setTextColor(MainActivity.tabTextColor);
        descriptionView.setTextColor(MainActivity.tabTextColor);

        // The show's picture, else its fallback thumbnail, else the launcher icon.
        String url = TextUtils.isEmpty(item.imageUrl) ? item.fallbackThumbnailUrl : item.imageUrl;
        // Example: imageUrl "" and fallbackThumbnailUrl "" give an empty url, so the launcher icon
        // is set directly and no Picasso request is made.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.mipmap.ic_launcher);
        } else {
            // While loading, Picasso shows the grey background; if the load fails, it shows the
            // launcher icon. The ImageUtils transformation runs before the picture is shown.
            Picasso.with(getContext()).load(url)
                    .transform(ImageUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(imageView);
        }

        titleView.setText(item.title);

        // Any key outside DAYS makes indexOf return -1, and the array lookup below would then
        // throw. A valid key gives the key's position in DAYS, which is also the position of that
        // day's tab name.
        int day = PlanningItem.DAYS.indexOf(dayKey);
        // The result is the day's tab name, a space, then dashboard_date_range filled in with
        // startTime and endTime.
        timeView.setText(getResources().getStringArray(R.array.planning_fragment_tab_names)[day] + " "
                + getString(R.string.dashboard_date_range, item.startTime, item.endTime));

        // The description holds HTML; ImageUtils.fromHtml turns it into styled text before it is
        // shown.
        descriptionView.setText(ImageUtils.fromHtml(item.description));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each detail screen shows the back button in onResume and hides it in onPause, so the
        // button stays visible only while such a screen is in front.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        // The title is set again on every resume, because other screens write their own heading
        // into the same view.
        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.planning);
    }
}
