/*
 * Shows one news item. onCreate reads the item and its type from the arguments, and onCreateView
 * then fills the view: a Glide-loaded cover with a placeholder, a date, a tinted title, a
 * cleaned-up description, and a share button. For the date, non-event items show a reformatted
 * pubDate and event items show eventDate as given. Android runs onAttach and onCreate before
 * onCreateView, so news and type are already set when the view is built.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.NewsCategoryAdapter;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.teleromauno.R;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsDetailsFragment extends Fragment {

  public final static String TAG = NewsDetailsFragment.class.getSimpleName();
  // the fragment initialization parameter keys
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private static final String ARG_PARAM3 = "param3";
  private static final String ARG_PARAM4 = "param4";
  private NewsItem news;
  private String type;
  View rootView;
  ImageView coverImageView;
  ImageView shareImageView;
  TextView dateTextView;
  TextView titleTextView;
  TextView descriptionTextView;
  private PlayerHost host;
  /**
   * Parses the feed's date text and rewrites it as a long day-and-date string. If the text
   * contains GMT or PDT, the zone is read as a name with "z"; otherwise it is read as a numeric
   * offset with "Z". If parsing fails, the input string comes back unchanged apart from
   * capitalization.
   */
  private String formatDate(String newsDate) {
    String datePattern = "EEE, dd MMM yyyy hh:mm:ss ";

    if (!newsDate.contains("GMT") && !newsDate.contains("PDT")) {
      datePattern = datePattern + "Z";
    } else {
      datePattern = datePattern + "z";
    }
    // Locale.US lets English day and month names in the source parse on a device set to any
    // language.
    SimpleDateFormat sourceFormat = new SimpleDateFormat(datePattern, Locale.US);
    try {
      Date date = sourceFormat.parse(newsDate);
      // No locale is passed, so the day and month names come out in the device's default language.
      SimpleDateFormat targetFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
      newsDate = targetFormat.format(date);
    } catch (ParseException e) {
      Log.e(TAG, e.toString());
    }
    // Only the first character is uppercased, so a lowercase day name from the default locale
    // still starts with a capital.
    return StringUtils.capitalize(newsDate);
  }
  public NewsDetailsFragment() {
    // Required empty public constructor
  }

  /*
    Use this factory method to create a new instance of
    this fragment using the provided parameters.
    @param news the item to be displayed.
    @param category the category of the item.
    @param type the kind of news (event, news)
    @return A new instance of this fragment.
   */
  public static NewsDetailsFragment newInstance(
      NewsItem news,
      String category,
      String type
  ) {
    // The item, category and type are stored under param1, param3 and param4.
    NewsDetailsFragment fragment = new NewsDetailsFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_PARAM1, news);
    args.putString(ARG_PARAM3, category);
    args.putString(ARG_PARAM4, type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_news_details, container, false);


    coverImageView = rootView.findViewById(R.id.news_details_cover_imageview);
    shareImageView = rootView.findViewById(R.id.news_details_share_imageview);
    dateTextView = rootView.findViewById(R.id.news_details_date_textview);
    titleTextView = rootView.findViewById(R.id.news_details_title_textview);
    descriptionTextView = rootView.findViewById(R.id.news_details_description_textview);

    ImageView playImageView = rootView.findViewById(R.id.news_details_play_button);
    TextView textView = rootView.findViewById(R.id.news_details_dark_layer);

    // The app's placeholder bitmap is used when present, and the station logo otherwise.
    Bitmap icon = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
    if (icon == null) {
      icon = RadioTelveniaApplication.getRadioResult().getLogo();
    }
    BitmapDrawable placeholder = new BitmapDrawable(getResources(), icon);
    // load the cover icon using Glide
    String coverUrl = NewsCategoryAdapter.getCoverUrl(news);
    // Glide shows the placeholder until the cover URL loads, and keeps it if the URL yields
    // nothing.
    Glide
        .with(getContext())
        .load(coverUrl).placeholder(placeholder)
        .into(coverImageView);
    // Any type other than "event", including "news", takes the pubDate branch. type must be
    // non-null here. When the chosen date is empty, the date view is removed from the layout.
    if (!type.equals("event")) {
      if (!TextUtils.isEmpty(news.pubDate)) {
        dateTextView.setText(formatDate(news.pubDate));
      } else {
        dateTextView.setVisibility(View.GONE);
      }
    } else {
      if (!TextUtils.isEmpty(news.eventDate)) {
        dateTextView.setText(news.eventDate);
      } else {
        dateTextView.setVisibility(View.GONE);
      }
    }

    titleTextView.setText(news.title);
    titleTextView.setTextColor(MainActivity.navColor);


    // SRC_IN replaces the colour of the icon's visible pixels and keeps its transparent areas.
    shareImageView.setColorFilter(MainActivity.volumeIconBaseColor,
        android.graphics.PorterDuff.Mode.SRC_IN);

    String body = news.description;

    // Removes the object replacement character U+FFFC left by embedded images. Matches preceded by
    // two newlines go first, so no blank gap remains where an image was. The next lines then
    // remove any U+FFFC that is left.
    body = body.replaceAll("\\n\\n\\uFFFC", "");
    body = body.replaceAll("\\uFFFC", "");
    body = body.replaceAll("\uFFFC", "");
    body = body.trim(); // remove surrounding whitespace
    descriptionTextView.setText(body);
    // The share button is shown only when the item has a non-empty link. Otherwise it is made
    // INVISIBLE, which keeps its space in the layout.
    if (news != null && !news.link.equals("")) {
      shareImageView.setVisibility(View.VISIBLE);
      shareImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          StringBuilder buf = new StringBuilder();

          // The shared text is the current program title, if one is set, then a newline and the
          // link. With no title, the text starts with the newline.
          if (PlayFragment.programTitle != null) {
            buf.append(PlayFragment.programTitle);
          }
          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT,
              buf.toString() + '\n' + news.link);
          startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
        }
      });
    } else {
      shareImageView.setVisibility(View.INVISIBLE);
    }

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement PlayerHost; any other context makes attaching fail with a
    // RuntimeException.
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
      news = (NewsItem) getArguments().getSerializable(ARG_PARAM1);
      getArguments().getInt(ARG_PARAM2);
      getArguments().getString(ARG_PARAM3);
      // type must be stored here, because onCreateView compares it against "event".
      type = getArguments().getString(ARG_PARAM4);
    }
  }
}
