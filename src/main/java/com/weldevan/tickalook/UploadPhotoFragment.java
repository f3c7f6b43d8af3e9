/*
 * Shows the upload screen, which places one tag view for each tag item on a photo layout at that
 * item's stored position, and reports the screen view to the analytics tracker. newInstance keeps
 * a callback handler and the tag list. onCreate sends the screen-view hit. onCreateView inflates
 * the layout and passes the list to attachTagItems, which builds and positions the TagViews.
 * onResume posts an empty message to the handler.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TagView;

import java.util.ArrayList;

public class UploadPhotoFragment extends BaseFragment {
    /**
     * Starts as an empty list and is replaced by the one newInstance receives. It is read only
     * when the view is created.
     */
    private ArrayList<TagItem> tagItemArr = new ArrayList<TagItem>();
    /**
     * Only grows: attachTagItems appends each TagView it creates, in list order, and nothing here
     * removes entries.
     */
    private ArrayList<TagView> tagViewList = new ArrayList<TagView>();
    private RelativeLayout tagLayout;
    /**
     * May be null; onResume is its only reader and checks for that.
     */
    private Handler callbackHandler;

    /**
     * Both arguments are kept by reference. tagArr must be non-null, because attachTagItems calls
     * size() on it. onResume sends to handler when it is set.
     */
    public static UploadPhotoFragment newInstance(Handler handler,
                                                  ArrayList<TagItem> tagArr) {
        UploadPhotoFragment cropFragment = new UploadPhotoFragment();
        cropFragment.callbackHandler = handler;
        cropFragment.tagItemArr = tagArr;
        return cropFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen name is set before the hit is built, so the screen-view hit carries the
        // upload screen's name.
        self.getTracker().setScreenName(GATrackerData.View_Upload);
        self.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container is not used and the root's
        // layout_* attributes from the XML are not applied.
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_upload_photo, null);
        tagLayout = (RelativeLayout) v.findViewById(R.id.tag_layout);
        // tagLayout has to be assigned first, because attachTagItems takes its context from it and
        // adds the tag views into it.
        attachTagItems(tagItemArr);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * An empty list returns at once. Otherwise each item's tag point becomes pixel margins,
     * truncated toward zero. For example, a point of (120.7, 45.2) gives leftMargin 120 and
     * topMargin 45.
     */
    private void attachTagItems(ArrayList<TagItem> tagItemsList) {
        if (tagItemsList.size() == 0)
            return;

        // Every tag is 30dp tall, converted to pixels. Its width follows its content.
        int tagHeight = GeneralUtils.convertDipToPixels(30.0f);
        for (TagItem item : tagItemsList) {
            TagView.Orientation orientation = item.getTagOrientation();
            final TagView tagView = new TagView(tagLayout.getContext(), orientation, item);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            float x = item.getTagPoint().x;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, tagHeight);
            // Aligning to the parent's left and top edges makes the two margins absolute offsets
            // from the layout's top-left corner.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = (int) x;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = (int) item.getTagPoint().y;
            tagLayout.addView(tagView, params);
            tagView.setState(TagView.State.Show, false);
            tagViewList.add(tagView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is sent on every resume, not only the first one, when a handler is set.
        if (callbackHandler != null)
            callbackHandler.sendEmptyMessage(93);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
