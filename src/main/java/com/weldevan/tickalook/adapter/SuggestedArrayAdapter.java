/*
 * Fills a list of users or brands from maps keyed by the public *_KEY strings, each row showing a
 * picture, a name, a detail line, a follow toggle and, in self-rank mode, a rank number. getView
 * inflates a row once, keeps its ViewHolder inside a BucketViewHolder tag, and bindView fills it.
 * Tapping the toggle records the member in activeMap with its holder, row and old follow state,
 * then passes the request to the listener with a callback that dims and re-enables the button
 * through updateBtnColor. refreshRow flips IS_FOLLOW_KEY for that member's row, rebinds it and
 * drops the activeMap entry.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuggestedArrayAdapter extends BucketListAdapter<HashMap<String, Object>> {

    /**
     * Full opacity out of 255. ALPHA_50 is 128, about half, and dims the toggle while a follow
     * request is pending.
     */
    private final int ALPHA_100 = 255;
    private final int ALPHA_50 = 128;

    /**
     * Maps a member id to its pending follow request. An entry is added on each toggle click and
     * removed by onFail or refreshRow. While a key is present, bindView shows that member's button
     * dimmed and disabled.
     */
    private HashMap<String, ActiveViewData> activeMap;
    private boolean isSelfRank;
    private String profileMemberId;
    private OnItemClickListener listener;
    /**
     * Picks the picture's corner radius in bindView: 100dp for User, which gives a circle, and 8dp
     * for Brand.
     */
    private SuggestedMode suggestType = SuggestedMode.User;
    /**
     * Layout resource inflated for every row. It must contain the ids looked up in newView, and
     * users_rank_num when isSelfRank is true.
     */
    private int layoutID;

    /**
     * Keys each row map must carry. bindView calls toString on the member id, image path, name and
     * detail, and on RANK_KEY in self-rank mode, so a missing key throws NullPointerException.
     * IS_FOLLOW_KEY must hold a Boolean because it is cast directly.
     */
    public static String MEMBER_ID_KEY = "MEMBER_ID_KEY";
    public static String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
    public static String NAME_KEY = "NAME_KEY";
    public static String DETAIL_KEY = "DETAIL_KEY";
    public static String IS_FOLLOW_KEY = "IS_FOLLOW_KEY";
    public static String RANK_KEY = "RANK_KEY";

    public SuggestedArrayAdapter(
            Activity c,
            int id,
            List<HashMap<String, Object>>  array,
            SuggestedMode type,
            boolean isSelfRank,
            String profileMemberId,
            OnItemClickListener listener) {
        super(c, array);
        suggestType = type;
        this.listener = listener;
        this.layoutID = id;
        this.isSelfRank = isSelfRank;
        this.profileMemberId = profileMemberId;

        this.activeMap = new HashMap<String, ActiveViewData>();

    }

    @Override
    public void setElements(List<HashMap<String, Object>> elements) {
        if (elements != null){
            this.elements.addAll(elements);
            this.notifyDataSetChanged();
        }
    }

    public void clearAll() {
        this.elements.clear();
        this.notifyDataSetChanged();
    }

    private View newView(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

        BucketViewHolder bucketHolder = new BucketViewHolder();
        ViewHolder views = new ViewHolder();
        views.rootView = itemView;

        views.userImage = (RoundedImageView) itemView.findViewById(R.id.users_brands_pic);
        // userRank is looked up and shown only in self-rank mode. Otherwise it stays null, and
        // bindView touches it only under the same flag.
        if(isSelfRank) {
            views.userRank = (TextView) itemView.findViewById(R.id.users_rank_num);
            views.userRank.setVisibility(View.VISIBLE);
        }
        views.displayName = (TextView) itemView.findViewById(R.id.users_brands_name);
        views.detail = (TextView) itemView.findViewById(R.id.users_brands_detail);
        views.addBtn = (TextView) itemView.findViewById(R.id.add_btn);


        // getView reads viewItems.get(0), so this single holder must sit at index 0.
        bucketHolder.viewItems.add(views);
        itemView.setTag(bucketHolder);

        return itemView;
    }

    private void bindView(final ViewHolder views, final HashMap<String, Object> data, final int position) {

        // The comparison is by reference. A recycled row given a different map instance is
        // rebound, but the same map object is skipped even if its contents changed.
        if(views.data == null || views.data != data) { // Prevent multiple unnecessary binding
            views.data = data;

            final String memberId = data.get(MEMBER_ID_KEY).toString();
            final String imagePath = data.get(IMAGE_PATH_KEY).toString();
            String nameStr = data.get(NAME_KEY).toString();
            String detailStr = data.get(DETAIL_KEY).toString();

            // Clears the previous member's picture so a recycled row does not show it while the
            // new download runs.
            views.userImage.setImageBitmap(null);
            views.userImage.setCornerRadius(suggestType == SuggestedMode.User ? GeneralUtils.convertDipToPixels(100.0f) : GeneralUtils.convertDipToPixels(8.0f));
            new GeneralUtils.DownloadImage().execute(imagePath, views.userImage, memberId);
            views.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.toUserProfile(memberId);
                }
            });
            views.displayName.setText(nameStr);
            views.detail.setText(detailStr);

            // Hides the follow toggle on the signed-in user's own row.
            if (memberId.equals(AppSession.sharedInstance().userInfo().memberId)) {
                views.addBtn.setVisibility(View.GONE);
            } else {
                views.addBtn.setVisibility(View.VISIBLE);
                // The follow state is read from elements by position rather than from data. true
                // shows remove_icon and false shows add_icon.
                views.addBtn.setText(ctx.getString(
                        (Boolean) elements.get(position).get(IS_FOLLOW_KEY) ?
                                R.string.remove_icon : R.string.add_icon));

                // A member with a request in flight keeps a dimmed, disabled button even when
                // scrolled back into a recycled row. This prevents a second request for the same
                // member.
                if (activeMap != null && !activeMap.containsKey(memberId)) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            views.addBtn.setTextColor(views.addBtn.getTextColors().withAlpha(ALPHA_100));
                            views.addBtn.setEnabled(true);
                        }
                    });
                } else if (activeMap != null && activeMap.containsKey(memberId)){
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            views.addBtn.setTextColor(views.addBtn.getTextColors().withAlpha(ALPHA_50));
                            views.addBtn.setEnabled(false);
                        }
                    });

                }

                views.addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vx) {
                        // The follow state is read at click time, so a value already flipped by
                        // refreshRow is used. The entry stores the holder and position so that the
                        // callbacks and refreshRow can reach this row later.
                        boolean oldFollowed = (Boolean) elements.get(position).get(IS_FOLLOW_KEY);
                        activeMap.put(memberId, new ActiveViewData(views, position, oldFollowed));
                        // The listener performs the actual request and must call the callback's
                        // onStart, onFinish or onFail with the same member id to update the
                        // button.
                        listener.toFollowUser(oldFollowed, memberId, new ApiManager.FollowUserCallBack() {
                            @Override
                            public void onStart(String memberId) {
                                // onFinish re-enables the button but keeps the entry so refreshRow
                                // can still find it. onFail re-enables the button and drops
                                // the entry.
                                updateBtnColor(memberId, ALPHA_50, false, false);
                            }
                            @Override
                            public void onFinish(String memberId) {
                                updateBtnColor(memberId, ALPHA_100, true, false);
                            }
                            @Override
                            public void onFail(String memberId) {
                                updateBtnColor(memberId, ALPHA_100, true, true);
                            }
                        });
                    }
                });
            }

            // The background is set on every bind, not only for a match. Otherwise a recycled row
            // would keep the blue highlight meant for profileMemberId.
            if (isSelfRank) {

                int backGroundColor = Color.TRANSPARENT;
                if(!TextUtils.isEmpty(profileMemberId) && memberId.equals(profileMemberId))
                    backGroundColor = ctx.getResources().getColor(R.color.blue);
                views.rootView.setBackgroundColor(backGroundColor);


                String rankStr = data.get(RANK_KEY).toString();
                // Integer.valueOf throws NumberFormatException on non-numeric text. A positive
                // rank is shown as given. Zero or a negative value falls back to the row number,
                // for example a rank of 0 on the third row shows "3".
                int rank = Integer.valueOf(rankStr);
                if (rank > 0) {
                    views.userRank.setText(rankStr);
                } else {
                    views.userRank.setText(String.valueOf(position + 1));
                }
            }
        }
    }

    /**
     * Does nothing unless memberId is in activeMap. It posts the alpha and enabled state to the
     * stored holder on the UI thread. When delete is true, the entry is removed right after
     * posting.
     */
    private void updateBtnColor(final String memberId, final int alpha, final boolean enable, boolean delete) {
        if(activeMap != null && activeMap.containsKey(memberId)) {
            final ViewHolder activeViewHolder = activeMap.get(memberId).getActiveHolder();

            if(activeViewHolder != null) {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeViewHolder.addBtn.setTextColor(activeViewHolder.addBtn.getTextColors().withAlpha(alpha));
                        activeViewHolder.addBtn.setEnabled(enable);
                    }
                });
            }
            if (delete) {
                activeMap.remove(memberId);
            }
        }
    }

    /**
     * The new state is the opposite of the one recorded at click time. It is applied only if the
     * stored position is still in range and still holds the same member id, which guards against
     * the list changing since the click. The entry is removed in every case.
     */
    public void refreshRow(String memberId) {
        if((activeMap != null) && (activeMap.containsKey(memberId))) {
            final ViewHolder activeViewHolder = activeMap.get(memberId).getActiveHolder();
            final int activePosition = activeMap.get(memberId).getActivePos();
            boolean newFollowBtn = activeMap.get(memberId).getOldFollowed();
            // For example, oldFollowed true becomes false, so the button shows add_icon.
            newFollowBtn = newFollowBtn ? false : true;

            if(activeViewHolder != null && activePosition > -1 && activePosition < elements.size()
                    && memberId.equals(elements.get(activePosition).get(MEMBER_ID_KEY).toString())) {
                activeViewHolder.addBtn.setText(ctx.getString(newFollowBtn ? R.string.remove_icon : R.string.add_icon));
                elements.get(activePosition).put(IS_FOLLOW_KEY, newFollowBtn);
                notifyDataSetChanged();
                bindView(activeViewHolder, elements.get(activePosition), activePosition);
            }
            activeMap.remove(memberId);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewRow;
        // A recycled view without a tag cannot supply a holder, so a fresh row is inflated.
        if (convertView == null || convertView.getTag() == null) viewRow = newView(parent, position);
        else viewRow = convertView;

        BucketViewHolder bucketHolder = (BucketViewHolder) viewRow.getTag();
        ViewHolder viewHolder = bucketHolder.viewItems.get(0);

        bindView (viewHolder, elements.get(position), position);

        return viewRow;
    }

    @Override
    public int getCount() {
        // A null element list counts as empty.
        return elements != null ? elements.size() : 0;
    }

    @Override
    public HashMap<String, Object>  getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when rows are added or removed.
        return position;
    }

    /**
     * Snapshot of a pending follow toggle: the holder and row it was clicked on, and the follow
     * state before the click.
     */
    class ActiveViewData {
        private ViewHolder activeViewHolder;
        private int activePosition = -1;
        private boolean oldFollowed;

        public ActiveViewData(ViewHolder holder, int activePosition, boolean oldFollowed) {
            this.activeViewHolder = holder;
            this.activePosition = activePosition;
            this.oldFollowed = oldFollowed;
        }

        public ViewHolder getActiveHolder() {
            return activeViewHolder;
        }

        public int getActivePos() {
            return activePosition;
        }

        public boolean getOldFollowed() {
            return oldFollowed;
        }
    }

    // Custom ViewHolder to display Bucket
    class BucketViewHolder {
        /**
         * Holds one ViewHolder per row, read at index 0.
         */
        ArrayList<ViewHolder> viewItems;

        BucketViewHolder() {
            viewItems = new ArrayList<ViewHolder>();
        }
    }

    // Top Level ViewHolder
    class ViewHolder {
        public View rootView;
        public RoundedImageView userImage;
        public TextView userRank;
        public TextView displayName;
        public TextView detail;
        public TextView addBtn;

        /**
         * The map last bound to this holder, compared by reference in bindView.
         */
        public HashMap<String, Object> data;
    }

    /**
     * toUserProfile fires on a picture tap. toFollowUser receives the follow state before the
     * toggle and drives the callback.
     */
    public interface OnItemClickListener {
        public void toUserProfile(String memberId);
        public void toFollowUser(final boolean followState, String memberId, ApiManager.FollowUserCallBack callBack);
    }

    public enum SuggestedMode {
        User,
        Brand
    }


}
