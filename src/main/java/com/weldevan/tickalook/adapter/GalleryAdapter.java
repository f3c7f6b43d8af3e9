/*
 * Fills a grid with post thumbnails sized to three per screen width at a 625:875 aspect. Each cell
 * is a plain ImageView that loads the post's thumbnail through the shared downloader, and a click
 * reports the post's look id. The sizes are worked out once in the constructor.
 */
package com.weldevan.tickalook.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Only imageHeight has an explicit initializer, but the constructor sets both.
     */
    private int imageWidth, imageHeight = 0;
    private Context context;
    private CallBackListener listener;
    private ArrayList<PostItem> list;
    private ImageDownloader imageDownloader;
    private Handler handler;

    public interface CallBackListener {
        public void onItemClick(String lookId);
    }

    public GalleryAdapter(Context context, ArrayList<PostItem> list,
                          CallBackListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;

        float baseWidth = 625f;
        float baseHeight = 875f;
        float padding = GeneralUtils.convertDipToPixels(20);
        // The screen width minus 20dp is split into three. For example, on a 1080px screen where
        // 20dp is 60px: width = 340, scale = 340/625 = 0.544, and height = (int)(875 × 0.544) =
        // 476.
        float width = (GeneralUtils.getScreenSize()[0] - padding) / 3;
        float scale = width / baseWidth;
        imageWidth = (int) (width);
        imageHeight = (int) (baseHeight * scale);

        handler = new Handler();
        imageDownloader = GeneralUtils.imageDownloader;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so getCount and getView read the caller's list directly.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PostItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A new cell is built only when nothing is recycled. A recycled view is taken to be one of
        // this adapter's ImageViews and keeps the size it was given then.
        if (convertView == null) {
            imageView = new ImageView(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    imageWidth, imageHeight);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(0, 0, 0, 0);
        } else
            imageView = (ImageView) convertView;

        final String lookId = list.get(position).getLookId();
        // The listener is replaced on every call, so the captured look id always matches the
        // current position. A null listener makes the click do nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(lookId);
            }
        });

        String path = list.get(position).getPostThumbnailPath();
        // The download starts on every call, with no check for whether the view already shows this
        // path.
        imageDownloader.download(path, imageView, null, handler);
        return imageView;
    }
}
