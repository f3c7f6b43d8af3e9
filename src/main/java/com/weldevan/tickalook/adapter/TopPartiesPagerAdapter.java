/*
 * Builds one image page per HLPartiesDetail. instantiateItem makes a vertical LinearLayout holding
 * an ImageView of the given size, starts the shared downloader, adds the page to the container,
 * and returns the page itself as its key. isViewFromObject compares that key by identity, and
 * destroyItem removes it. Tapping a page passes the party id as a string to CallBack.
 */
package com.weldevan.tickalook.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;

import java.util.ArrayList;

public class TopPartiesPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<HLPartiesDetail> list;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private CallBack listener;
    /**
     * The downloader is shared through GeneralUtils. The Handler is bound to the thread that
     * builds the adapter and is passed along with each download.
     */
    private ImageDownloader imageDownloader = GeneralUtils.imageDownloader;
    private Handler handler = new Handler();

    public TopPartiesPagerAdapter(Context context, ArrayList<HLPartiesDetail> list, int imageWidth, int imageHeight, CallBack listener) {
        this.context = context;
        this.list = list;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // list must be non-null.
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HLPartiesDetail parties = list.get(position);
        final int partiesId = parties.getHLPartyId();
        final String imagePath = parties.getImagePath();

        LinearLayout view = new LinearLayout(context);
        // The page and its image take the same width and height given to the constructor.
        view.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
        view.setOrientation(LinearLayout.VERTICAL);

        ImageView lookImage = new ImageView(context);
        lookImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        view.addView(lookImage);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numeric id is sent as text, so 42 becomes "42".
                listener.onItemClick(String.valueOf(partiesId));
            }
        });

        imageDownloader.download(imagePath, lookImage, null, handler);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the LinearLayout returned by instantiateItem.
        container.removeView((LinearLayout) object);
    }

    public interface CallBack {
        public void onItemClick(String partyId);
    }
}
