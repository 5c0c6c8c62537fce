/*
 * Shows one media item as a zoomable page, built by newInstance from the item it stores in the
 * arguments. onAttach requires the host to implement PickerListener, and single taps on the image
 * are forwarded to its toggleBars. Videos get a play button that opens an external viewer.
 * resetImage lets the hosting activity reset a page it has left.
 */
package app.picker.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import entity.Config;
import entity.MediaItem;

import util.MediaUtils;

import listener.PickerListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import res.Ids;
import res.Layouts;
import res.Strings;

public class PreviewFragment extends Fragment {
    private PickerListener listener;

    /**
     * The item travels as a Parcelable under args_item, the same key onViewCreated reads back.
     */
    public static PreviewFragment newInstance(MediaItem item) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that are not a PickerListener fail with a RuntimeException at attach time.
        if (context instanceof PickerListener) {
            listener = (PickerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.FRAGMENT_PREVIEW, container, false);
    }

    @Override
    public void d0() {
        super.d0();
        // Once the listener is cleared, the tap handler's null check skips toggleBars.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = volatile_();
        MediaItem item = args.getParcelable("args_item");
        // Without an item the view stays as inflated, with no listeners set and no image loaded.
        if (item == null) {
            return;
        }

        View playButton = view.findViewById(Ids.VIDEO_PLAY);
        if (item.isVideo()) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(item.uri, "video/*");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(protected_(), Strings.NO_APP_FOR_VIDEO,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            playButton.setVisibility(View.GONE);
        }

        ImageViewTouch imageViewTouch = (ImageViewTouch) view.findViewById(Ids.IMAGE);
        imageViewTouch.setDisplayType(it.sephiroth.android.library.imagezoom.l_2.e_2.FIT_TO_SCREEN);
        imageViewTouch.setSingleTapListener(new ImageViewTouch.v_2() {
            @Override
            public void do_() {
                if (listener != null) {
                    listener.toggleBars();
                }
            }
        });

        // Bitmap dimensions read from the file path are passed to the loader as target width and
        // height; GIFs go through loadGif and every other item through loadImage.
        Point size = MediaUtils.getBitmapSize(item.getPath(), package_());
        if (item.isGif()) {
            Config.getInstance().imageLoader
                    .loadGif(protected_(), size.x, size.y, imageViewTouch, item.getPath());
        } else {
            Config.getInstance().imageLoader
                    .loadImage(protected_(), size.x, size.y, imageViewTouch, item.getPath());
        }
    }

    public void resetImage() {
        // Acts only while the fragment still has a view.
        if (z() != null) {
            ((ImageViewTouch) z().findViewById(Ids.IMAGE)).switch_();
        }
    }

}
