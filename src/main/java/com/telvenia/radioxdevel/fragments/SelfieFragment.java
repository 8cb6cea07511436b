/*
 * The camera app writes each shot into one fixed file in the app's cache, reached through a
 * FileProvider content URI. The result callback reloads that file into the image view and reveals
 * the share button. Sharing sends the same URI with read permission and the radio's name. On
 * resume the screen shows the back button and the selfie title; on pause it hides the button.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.teleromauno.R;

import java.io.File;

/**
 * Takes a selfie with the camera app, shows it in place of the radio's logo and shares it. The
 * photo is kept in the cache and handed out through the app's FileProvider.
 */
public class SelfieFragment extends Fragment {
    public static final String TAG = SelfieFragment.class.getSimpleName();

    /**
     * Built again in each onCreateView, always for the same file path, so every shot overwrites
     * the last one.
     */
    private Uri photoUri;
    private AppCompatImageView photoView;
    /**
     * Made visible only after a shot succeeds, so there is always a photo to share.
     */
    private View shareButton;

    /**
     * As a field initializer, this registration runs when the fragment is constructed, which meets
     * AndroidX's rule that result callers be registered before the fragment is started.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean taken) {
                    // taken is false when the user cancels the camera; the view and the share
                    // button then stay as they were.
                    if (taken) {
                        // Every shot rewrites the same file, so the view is cleared to load it again.
                        photoView.setImageURI(null);
                        photoView.setImageURI(photoUri);
                        shareButton.setVisibility(View.VISIBLE);
                    }
                }
            });

    public SelfieFragment() {
        // Required empty public constructor
    }

    public static SelfieFragment newInstance() {
        return new SelfieFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selfie, container, false);
        // The authority, the package name plus ".selfie", must match a FileProvider declared in
        // the manifest whose paths include the cache directory; otherwise getUriForFile throws.
        photoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".selfie",
                new File(getContext().getCacheDir(), "selfie.jpg"));

        photoView = rootView.findViewById(R.id.selfie_imageview);
        // The radio's logo fills the view until the first shot is taken; the view is empty if the
        // logo couldn't be downloaded.
        photoView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getLogo());

        rootView.findViewById(R.id.selfie_take_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // launch throws ActivityNotFoundException when no app can take pictures; the
                    // error is only logged, and nothing else happens.
                    takePicture.launch(photoUri);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        shareButton = rootView.findViewById(R.id.selfie_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, photoUri);
                share.putExtra(Intent.EXTRA_TEXT, RadioTelveniaApplication.getRadioResult().getRadioName());
                // The receiving app gets no file path, only the content URI, so this flag is what
                // lets it read the photo.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Wrapping the intent in a chooser lets the user pick the target app each time,
                // titled with share_msg.
                startActivity(Intent.createChooser(share, getString(R.string.share_msg)));
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.selfie);
    }
}
