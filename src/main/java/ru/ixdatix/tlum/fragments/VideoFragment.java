/*
 * Shows a video's preview image and opens the video when the preview area is tapped. A caller
 * builds the fragment with newInstance, which stores the Video in the arguments bundle.
 * onCreateView looks up the preview views, and onActivityCreated, which the framework calls after
 * it, loads the image and attaches the tap handler. The handler tries a YouTube app link first and
 * the plain video URL second.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.dataobjects.Video;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

public class VideoFragment extends Fragment {

    public static final String DATA = "data";
    private ImageView mImageView;
    private RelativeLayout mLayoutVideo;

    /**
     * The Video is kept as a Parcelable argument rather than in a field, so getData can still read
     * it after the framework recreates the fragment.
     */
    public static VideoFragment newInstance(Video data) {
        VideoFragment myFragment = new VideoFragment();

        Bundle args = new Bundle();
        args.putParcelable(DATA, data);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Reads the Video back from the arguments on every call instead of caching it, including
     * inside the click handler.
     */
    public Video getData() {
        return getArguments().getParcelable(DATA);
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_video, container, false);
        mLayoutVideo = (RelativeLayout) view.findViewById(R.id.layout_preview);
        mImageView = (ImageView) view.findViewById(R.id.imageview_preview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no Video, the preview stays empty and the layout gets no click handler.
        if (getData() != null) {
            // Load the video preview image (universal image loader)
            ImageLoader.getInstance().displayImage(getData().getPreviewUrl(), mImageView, ImageLoaderOptions.getDefaultDisplayVideoOptions());

            mLayoutVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The vnd.youtube scheme with the YouTube id targets an installed app that
                        // handles it. If none does, startActivity throws ActivityNotFoundException
                        // and the catch opens the video URL instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + getData().getYoutubeId()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getData().getVideoUrl())));
                    }
                }
            });
        }

    }

}
