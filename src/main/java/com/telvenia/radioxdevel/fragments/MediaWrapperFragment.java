package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.teleromauno.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaWrapperFragment extends Fragment {

    
    private PlayerHost host;

    View rootView;

    public MediaWrapperFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MediaWrapperFragment.
     */
    public static MediaWrapperFragment newInstance() {
        return new MediaWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);
        // A view made again keeps the screens the child manager still holds, and their back stack.
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null) return rootView;
        Fragment fragment;

        // Layout type 4 shows KissKissFragment and every other value shows MediaListFragment.
        // MenuWrapperFragment picks DashboardFragment2 for the same value 4. dashboardLayoutType is
        // unboxed, so a null value throws.
        int type = RadioTelveniaApplication.getRadioResult().getSettings().dashboardLayoutType.intValue();
        if (type != 4) {
            fragment = MediaListFragment.newInstance();
        } else {
            fragment = KissKissFragment.newInstance();
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The simple class name serves as tag and as the back stack name. For KissKiss it equals
        // KissKissFragment.TAG. KissKissFragment later opens its selfie screen into this same
        // anchor.
        transaction.replace(R.id.media_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not a PlayerHost fails right at attach.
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
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}
