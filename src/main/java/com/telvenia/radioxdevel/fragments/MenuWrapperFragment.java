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
 * Use the {@link MenuWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuWrapperFragment extends Fragment {


    View rootView;

    private PlayerHost host;

    public MenuWrapperFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MenuWrapperFragment.
     */
    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
        // A view made again keeps the screens the child manager still holds, and their back stack.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) != null) return rootView;
        Fragment fragment = null;
        // Layout types 1, 2, 3 and 5 show DashboardFragment, and 4 shows DashboardFragment2. Any
        // other value, including 0 or a negative, shows MenuFragment2. Type 4 also makes
        // MediaWrapperFragment show KissKissFragment. dashboardLayoutType is unboxed, so a null value
        // throws.
        int type = RadioTelveniaApplication.getRadioResult().getSettings().dashboardLayoutType.intValue();

        switch (type ){
            case 1:
                fragment = DashboardFragment.newInstance();
                break;
            case 2:
                fragment = DashboardFragment.newInstance();
                break;
            case 3:
                fragment = DashboardFragment.newInstance();
                break;
            case 4:
                fragment = DashboardFragment2.newInstance();
                break;
            case 5:
                fragment = DashboardFragment.newInstance();
                break;
            default:
                fragment = MenuFragment2.newInstance();
                break;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Fills R.id.menu_wrapper_anchor, the same container MenuFragment2 later replaces into.
        // The class simple name is used as tag and as the back stack name; for MenuFragment2 this
        // equals MenuFragment2.TAG.
        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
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
