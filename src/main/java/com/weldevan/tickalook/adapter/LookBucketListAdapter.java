/*
 * Lays out posts in rows of three thumbnails. Each row is a horizontal LinearLayout whose cells
 * are inflated from view_looks_item and sized from the screen width. getView maps a row position
 * to the element indexes from position×bucketSize onward, binds the indexes that exist and hides
 * cells past the end. bindPostItemView rebinds a cell only when its PostItem object changes.
 * setElements appends and clearAll empties the superclass's elements list.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class LookBucketListAdapter extends BucketListAdapter<PostItem> {
    private static final int ITEM_TYPE_POST_BUCKET = 0;

    public interface Listener {
        public void onItenClick(String lookId);
    }

    class PostItemViewHolder {
        public PostItem data;
        public View rootView;
        public ImageView postImage;
        /**
         * Records the element index the cell last showed. It is updated on every bind, even when
         * the data is unchanged.
         */
        public int itemIndex;
    }

    class BucketViewHolder {
        ArrayList<PostItemViewHolder> postItems;

        public BucketViewHolder() {
            postItems = new ArrayList<PostItemViewHolder>();
        }
    }

    private ImageDownloader imageDownloader;
    private Handler handler;
    /**
     * Read only when a row is built, so setBucketPadding has to be called before rows are created
     * for the new value to reach them.
     */
    private int padding;
    private Listener listener;

    public LookBucketListAdapter(Activity ctx, ArrayList<PostItem> postDetails, Listener listener) {
        super(ctx, postDetails);
        // bucketSize is a superclass field. Setting it to 3 fixes the cells per row and the index
        // arithmetic in getView.
        bucketSize = 3;
        imageDownloader = GeneralUtils.imageDownloader;
        handler = new Handler();
        this.listener = listener;
    }

    @Override
    public void setElements(List<PostItem> elements) {
        // A null list is ignored. Otherwise new posts are appended after the existing ones.
        if (elements != null) {
            this.elements.addAll(elements);
            notifyDataSetChanged();
        }
    }

    public void clearAll() {
        elements.clear();
        notifyDataSetChanged();
    }
    
    public void setBucketPadding(int padding) {
        this.padding = padding;
    }

    private ViewGroup newBucketCellsForRow(int viewWidth) {
        float baseWidth = 625f;
        float baseHeight = 875f;
        // The width subtracts one padding more than there are cells. For example, with a 1080px
        // screen and 10px padding: allPadding = 40, width = 1040/3 ≈ 346.67, so postWidth = 346
        // and postHeight = (int)(875 × 0.5547) = 485.
        float allPadding = (float) padding * (bucketSize + 1);
        float width = (GeneralUtils.getScreenSize()[0] - allPadding)
                / bucketSize;
        float scale = width / baseWidth;
        int postWidth = (int) (width);
        int postHeight = (int) (baseHeight * scale);

        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        BucketViewHolder bucketHolder = new BucketViewHolder();
        for (int i = 0; i < bucketSize; i++) {
            PostItemViewHolder view = new PostItemViewHolder();
            LinearLayout postItemView = (LinearLayout) LayoutInflater.from(ctx)
                    .inflate(R.layout.view_looks_item, null);
            // Each cell has only left and top padding. The three left paddings plus the extra one
            // counted in allPadding leave room at the right edge.
            postItemView.setPadding(padding, padding, 0, 0);
            // The inflated look_image's existing layout params are changed in place. The cast
            // holds only while its parent in the layout is a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postItemView.findViewById(R.id.look_image)
                    .getLayoutParams();
            params.width = postWidth;
            params.height = postHeight;
            view.postImage = (ImageView) postItemView.findViewById(R.id.look_image);
            view.rootView = postItemView;
            bucketHolder.postItems.add(view);
            linearLayout.addView(postItemView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        linearLayout.setTag(bucketHolder);
        return linearLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_TYPE_POST_BUCKET:
                // A recycled view is reused only if its tag is a BucketViewHolder. Otherwise a new
                // row is built.
                convertView = (convertView != null && convertView.getTag().getClass() == BucketViewHolder.class) ? convertView
                        : newBucketCellsForRow(parent.getWidth());
                BucketViewHolder bucketHolder = (BucketViewHolder) convertView.getTag();
                // For example, row 2 covers indexes 6 to 8. With 7 elements only index 6 is shown,
                // and the cells for 7 and 8 are set to GONE. i % bucketSize picks cell 0, 1 or 2.
                int startIndex = position * bucketSize;
                int endIndex = startIndex + bucketSize;
                for (int i = startIndex; i < endIndex; i++) {
                    PostItemViewHolder v = bucketHolder.postItems.get(i % bucketSize);
                    if (i < elements.size()) {
                        v.rootView.setVisibility(View.VISIBLE);
                        bindPostItemView(i, v, (PostItem) elements.get(i));
                    } else
                        v.rootView.setVisibility(View.GONE);
                }
                return convertView;
            default:
                return convertView;
        }
    }

    private void bindPostItemView(final int itemIndex,
                                  final PostItemViewHolder postViewHolder, PostItem data) {
        // Compares by identity, so binding the same PostItem again leaves the image and listener
        // as they are.
        if (postViewHolder.data == null || postViewHolder.data != data) {
            postViewHolder.data = data;
            postViewHolder.itemIndex = itemIndex;
            // The old bitmap is cleared so a recycled cell does not show another post while its
            // thumbnail downloads.
            postViewHolder.postImage.setImageBitmap(null);
            postViewHolder.postImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler reads the holder's current data at click time rather than a
                    // captured value, so it follows whatever post is bound when the click happens.
                    if (postViewHolder.data != null) {
                        listener.onItenClick(postViewHolder.data.getLookId());
                    }
                }
            });

            imageDownloader.download(data.getPostThumbnailPath(),
                    postViewHolder.postImage, null, handler);

        } else
            postViewHolder.itemIndex = itemIndex;
    }

    @Override
    public int getCount() {
        return elements != null ? elements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same single view type, so getView always takes the bucket branch.
        return ITEM_TYPE_POST_BUCKET;
    }
}
