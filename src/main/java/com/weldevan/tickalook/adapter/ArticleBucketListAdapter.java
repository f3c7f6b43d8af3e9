/*
 * Backs a list of articles with one row per article. Each row holds a cover image scaled to the
 * screen width and a title, and tapping the image hands the article's link to the Listener.
 * setElements appends to the superclass's elements list and clearAll empties it. getView reuses
 * tagged rows or builds new ones with newView, then calls bindView, which refills a row only when
 * that row's article object has changed. Images load through the shared GeneralUtils downloader
 * and a Handler made on the constructing thread.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.ArticleDetail;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ArticleBucketListAdapter extends BucketListAdapter<ArticleDetail> {
    private Listener listener;
    private ImageDownloader imageDownloader;
    private Handler handler;

    public interface Listener {
        public void OnItemClick(String articleLink);
    }

    class ViewHolder {
        public ArticleDetail data;
        public RelativeLayout layout;
        public LinearLayout itemLayout;
        public ImageView articleImage;
        public TextView titleTxt;
    }

    /**
     * Holds a list of row holders, but newView always adds exactly one, and getView reads index 0.
     */
    class BucketViewHolder {
        ArrayList<ViewHolder> viewItems;

        public BucketViewHolder() {
            viewItems = new ArrayList<ViewHolder>();
        }
    }

    public ArticleBucketListAdapter(Activity context,
                                    List<ArticleDetail> list, Listener listener) {
        super(context, list);
        this.listener = listener;
        imageDownloader = GeneralUtils.imageDownloader;
        // new Handler() binds to the Looper of the thread that runs the constructor, so the
        // adapter must be built on a thread that has one.
        handler = new Handler();
    }

    @Override
    public void setElements(List<ArticleDetail> elements) {
        // A null list is ignored. Otherwise the new articles are appended after the existing ones
        // rather than replacing them.
        if (elements != null) {
            this.elements.addAll(elements);
            notifyDataSetChanged();
        }
    }

    public void clearAll() {
        elements.clear();
        notifyDataSetChanged();
    }

    private View newView(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_article_list_item, parent, false);
        BucketViewHolder bucketHolder = new BucketViewHolder();
        ViewHolder vh = new ViewHolder();

        // The image spans the screen width minus a 10dp margin on each side and keeps a 725:520
        // aspect. For example, on a 1080px screen where 10dp is 30px: width = 1020, scale =
        // 1020/725 ≈ 1.407, and height = (int)(520 × 1.407) = 731.
        int margin = GeneralUtils.convertDipToPixels(10);
        int topMargin = GeneralUtils.convertDipToPixels(20);
        float baseWidth = 725f;
        float baseHeight = 520f;
        float width = (float) GeneralUtils.getScreenSize()[0] - 2 * margin;
        float scale = width / baseWidth;
        int imageWidth = (int) width;
        int imageHeight = (int) (baseHeight * scale);

        vh.layout = (RelativeLayout) view.findViewById(R.id.article_layout);
        // The whole row is given the image's height. The 20dp top padding is applied inside that
        // height.
        vh.layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
        vh.layout.setPadding(margin, topMargin, margin, 0);
        vh.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        // -1 is RelativeLayout.TRUE, so the item layout is centred in the row.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        vh.itemLayout.setLayoutParams(params);

        // The image view is created in code with the superclass's ctx and fills item_layout.
        vh.articleImage = new ImageView(ctx);
        vh.articleImage.setBackground(ctx.getResources().getDrawable(
                R.drawable.background_post_image));
        vh.articleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vh.itemLayout.addView(vh.articleImage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vh.titleTxt = (TextView) view.findViewById(R.id.article_title);
        bucketHolder.viewItems.add(vh);
        view.setTag(bucketHolder);
        return view;
    }

    private void bindView(final ViewHolder vh, ArticleDetail v, int position) {
        // The check compares object identity. The same ArticleDetail instance skips the rebind, so
        // changes made inside an already bound object do not appear until a different object is
        // bound.
        if (vh.data == null || vh.data != v) {
            final String articleLink = v.getArticleLink();
            String imagePath = v.getImagePath();
            String title = v.getTitle();

            vh.data = v;
            // The old bitmap is cleared first, so a recycled row does not show the previous
            // article's image while the new one downloads.
            vh.articleImage.setImageBitmap(null);
            imageDownloader.download(imagePath, vh.articleImage, null, handler);
            vh.articleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.OnItemClick(articleLink);
                }
            });
            vh.titleTxt.setText(title);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView without a tag is discarded and a new row is inflated in its place.
        convertView = (convertView != null && convertView.getTag() != null) ? convertView
                : newView(parent, position);
        BucketViewHolder bucketHolder = (BucketViewHolder) convertView.getTag();
        ViewHolder vh = bucketHolder.viewItems.get(0);
        bindView(vh, (ArticleDetail) elements.get(position), position);
        return convertView;
    }

    @Override
    public int getCount() {
        return elements != null ? elements.size() : 0;
    }

    @Override
    public ArticleDetail getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
