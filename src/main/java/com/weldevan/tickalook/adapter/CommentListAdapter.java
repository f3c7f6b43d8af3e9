/*
 * Backs a comment list. Each row shows the author's name and thumbnail, the message with clickable
 * hashtags and user tags, the post time, and an edit panel with delete and report buttons that a
 * horizontal swipe toggles. The adapter keeps its own list of comments, which setCommentItemsList
 * replaces. getView reuses tagged rows, and bindView rebinds a row only when its CommentItem
 * object changes. Every user action goes out through CallBackListener, and delete and report each
 * ask for confirmation in an AlertDialog first. bindView also writes CommentViewActivity's static
 * activeEditPanel and activeCommentItem so that they follow the open panel as rows are recycled.
 */
package com.weldevan.tickalook.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevan.tickalook.CommentViewActivity;
import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.CommentItem;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TextViewFixTouchConsume;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
    class ViewHolder {
        CommentItem data;
        LinearLayout editPanel;
        Button deleteButton;
        Button reportButton;
        ImageView userImage;
        TextView displayName;
        TextView comment;
        TextView postTime;
    }

    class BucketViewHolder {
        ArrayList<ViewHolder> viewItems;

        public BucketViewHolder() {
            viewItems = new ArrayList<CommentListAdapter.ViewHolder>();
        }
    }

    public interface CallBackListener {
        void showProfile(String memberId);

        void toggleEditPanelVisibility(LinearLayout panel, CommentItem commentItem);

        void setEditPanelVisibility(LinearLayout panel, boolean show, boolean delay);

        void hashTagOnClick(String keyword);

        void deleteComment(View view, CommentItem comment);

        void reportSpamComment(CommentItem comment);
    }

    private Context context;
    /**
     * The adapter's own list. Its contents are copied in from the caller, so later changes to the
     * caller's list do not reach it.
     */
    private ArrayList<CommentItem> commentItemsList;
    private CallBackListener listener;

    public CommentListAdapter(Context context, CallBackListener listener) {
        this.context = context;
        this.listener = listener;
        commentItemsList = new ArrayList<CommentItem>();
    }

    public void setCommentItemsList(ArrayList<CommentItem> itemsList) {
        // A null argument leaves the current comments in place. An empty list clears them.
        if (itemsList != null) {
            commentItemsList.clear();
            commentItemsList.addAll(itemsList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return commentItemsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return position < commentItemsList.size() ? commentItemsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private View newView(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.comment_item_row, parent, false);
        BucketViewHolder bucketHolder = new BucketViewHolder();
        ViewHolder vh = new ViewHolder();

        vh.editPanel = (LinearLayout) view.findViewById(R.id.edit_panel);
        View commentPanel = view.findViewById(R.id.comment_panel);
        // The comment panel is set to the list's width at the time the row is inflated, not to the
        // width given in the layout.
        commentPanel.getLayoutParams().width = parent.getWidth();

        vh.deleteButton = (Button) view.findViewById(R.id.delete_button);
        vh.reportButton = (Button) view.findViewById(R.id.report_button);

        vh.userImage = (ImageView) view.findViewById(R.id.user_image);
        vh.displayName = (TextView) view.findViewById(R.id.display_name);
        vh.comment = (TextView) view.findViewById(R.id.comment);
        vh.postTime = (TextView) view.findViewById(R.id.post_time);
        bucketHolder.viewItems.add(vh);
        view.setTag(bucketHolder);
        return view;
    }

    /**
     * Runs only when the row now holds a different CommentItem object. It resets every listener
     * and every piece of state that a recycled row might still carry from its previous comment.
     */
    private void bindView(final View view, final ViewHolder vh, final CommentItem data, final int position) {
        if (vh.data == null || vh.data != data) {
            vh.data = data;

            final LinearLayout editPanel = vh.editPanel;

            // A new touch listener replaces the old one on each rebind. Swipes in either
            // horizontal direction toggle the panel for this comment, and vertical swipes do
            // nothing.
            view.setOnTouchListener(new SwipeDetector(view.getContext(),
                    new SwipeDetector.SwipeInterface() {
                        @Override
                        public void top2bottom(View v) {
                        }

                        @Override
                        public void right2left(View v) {
                            listener.toggleEditPanelVisibility(editPanel, data);
                        }

                        @Override
                        public void left2right(View v) {
                            listener.toggleEditPanelVisibility(editPanel, data);
                        }

                        @Override
                        public void bottom2top(View v) {
                        }
                    }));

            // Panel visibility is stored on each CommentItem and restored here with no delay, so a
            // recycled row shows the state of the comment it now holds, not that of its previous
            // one.
            listener.setEditPanelVisibility(editPanel, data.isEditPanelShown(), false);
            // A shown panel becomes the active one. If a hidden panel was recorded as active, the
            // record is cleared, because that recycled panel now belongs to a comment whose panel
            // is closed.
            if (data.isEditPanelShown()) {
                CommentViewActivity.activeEditPanel = editPanel;
                CommentViewActivity.activeCommentItem = data;
            } else if (editPanel == CommentViewActivity.activeEditPanel)
                CommentViewActivity.activeEditPanel = null;

            vh.displayName.setText(data.getDisplayName());
            // The context is cast to Activity, so the adapter has to be built with an Activity.
            // Any other Context throws ClassCastException here.
            GeneralUtils.setTextWithTag((Activity) context, vh.comment, data.getMessage(), Color.BLACK,
                    context.getResources().getColor(R.color.user_tag_color),
                    context.getResources().getColor(R.color.label_green),
                    new GeneralUtils.CallBack() {
                        @Override
                        public void OnHashTagClick(String keyword) {
                            listener.hashTagOnClick(keyword);
                        }

                        @Override
                        public void OnUserTagClick(String memberId) {
                            listener.showProfile(memberId);
                        }
                    });
            // The link movement method lets the tag spans in the message take clicks. A
            // transparent highlight hides the selection colour when a span is pressed.
            vh.comment.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance_2());
            vh.comment.setHighlightColor(Color.TRANSPARENT);
            vh.postTime.setText(data.getCreateDate());

            // Drawables loaded from the same resource share state. The disabled branch calls
            // mutate() before setAlpha so that the dimming applies only to this button.
            final Drawable deleteDrawable = context.getResources().getDrawable(R.drawable.ui_lookdetails_comment_deletet);
            if (data.isAllowDelete()) {
                vh.deleteButton.setBackground(deleteDrawable);
                // A recycled row may have had its button disabled and dimmed. Enabling it again
                // and setting a fresh drawable undoes that.
                vh.deleteButton.setEnabled(true);
                vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                v.getContext())
                                .setMessage(context.getString(R.string.delete_comment))
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Passes the row view along with the comment, and
                                                // the dialog closes only after the callback returns.
                                                listener.deleteComment(view, data);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                        builder.create().show();
                    }
                });
            } else {
                deleteDrawable.mutate();
                // An alpha of 100 out of 255 dims the icon. The button is also disabled, so an old
                // click listener left from a previous binding gets no clicks.
                deleteDrawable.setAlpha(100);
                vh.deleteButton.setBackground(deleteDrawable);
                vh.deleteButton.setEnabled(false);
            }

            vh.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            v.getContext())
                            .setMessage(context.getString(R.string.report_spam_comment))
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            listener.reportSpamComment(data);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                    builder.create().show();
                }
            });

            // The member id is captured once and used both for the profile click and for the
            // thumbnail download task. A new download task starts on every rebind.
            final String memberId = data.getMemberId();
            vh.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showProfile(memberId);
                }
            });

            new GeneralUtils.DownloadImage().execute(data.getThumbnailUrl(), vh.userImage, memberId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = (convertView != null && convertView.getTag() != null) ? convertView
                : newView(parent, position);
        BucketViewHolder bucketHolder = (BucketViewHolder) convertView.getTag();
        ViewHolder vh = bucketHolder.viewItems.get(0);
        // The row view is passed along so that the delete callback can be given the row that
        // belongs to the comment.
        bindView(convertView, vh, commentItemsList.get(position), position);
        return convertView;
    }
}
