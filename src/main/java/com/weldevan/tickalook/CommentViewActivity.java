/*
 * Shows the comments of one look and lets the user post, delete or report comments, tagging users
 * through a suggestion panel. onCreate reads the look ID, wires the views and requests the first
 * page; results come back through apiCallback, which posts each one to the main thread and
 * switches on the notification type. The single isLoadingContent flag is shared by comment
 * fetching, sending and user suggestions, so only one of these requests runs at a time. Listeners
 * for fetch and add stay registered for the activity's life, while delete, report and suggestion
 * listeners are added per request and removed when the response or failure arrives.
 */
package com.weldevan.tickalook;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.adapter.CommentListAdapter;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.CommentItem;
import com.weldevan.tickalook.data.CommentListItem;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TagUserEditText;
import com.weldevan.tickalook.view.UserSuggestionPanelView;
import com.weldevan.tickalook.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentViewActivity extends BaseFragmentActivity implements XListView.IXListViewListener {
	/**
	 * Reference to the activity for use inside the anonymous listener classes below.
	 */
	private CommentViewActivity self;
	private XListView commentListView;
	private CommentListAdapter commentListAdapter;
	private ArrayList<CommentItem> commentList;
	private TagUserEditText commentText;
	private Button sendButton;
	/**
	 * Set together with commentToDelete when a delete is requested and read by toDeleteCommentRow
	 * after the server confirms, so only one pending delete is tracked at a time.
	 */
	private View viewToDelete;
	private CommentItem commentToDelete;

	/**
	 * While true, getCommentList, the send button and getUserSuggestion do nothing; each response
	 * or failure handler resets it.
	 */
	private boolean isLoadingContent;
	/**
	 * Stays -1 until the first page arrives, and is then overwritten by each fetch response;
	 * posting a comment does not change it.
	 */
	private int totalComment = -1;
	/**
	 * commentPage is 1-based and advances only when a non-empty page arrives; commentOffset is the
	 * page size sent to getLookComment.
	 */
	private int commentPage, commentOffset = 5;
	private String lookID;
	private RelativeLayout loadMoreBtn;

	// Active
	public static ViewGroup activeEditPanel;
	public static CommentItem activeCommentItem;

	/**
	 * Pixel distance an edit panel slides; a hidden panel sits at this negative left margin.
	 */
	private static final int EDIT_PANEL_HIDDEN_OFFSET = GeneralUtils.convertDipToPixels(121);
	public static final String EXTRA_INTENT_LOOK_ID_KEY = "EXTRA_INTENT_LOOK_ID_KEY";
	private RelativeLayout rootLayout;

	// User Suggestion
	private boolean isRefresh;
	private UserSuggestionPanelView userSuggestionPanel;

	private Handler handler;
	/**
	 * Page size sent with each user suggestion request.
	 */
	private final int offset = 10;
	private int userTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		lookID = this.getIntent().getStringExtra(EXTRA_INTENT_LOOK_ID_KEY);
		// Without a look ID the activity finishes before setContentView, so none of the views or
		// listeners below are set up.
		if (TextUtils.isEmpty(lookID)) {
			finishActivity();
		} else {
			setContentView(R.layout.activity_comment_view);

			getTracker().setScreenName(GATrackerData.View_Comment);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());

			setBackBtn();
			handler = new Handler();
			rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
			// The root height is only known after layout, so the suggestion panel is set up in the
			// first layout pass, with 60dp top and bottom margins.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removed first so the panel is set up only once even when later layout passes
					// occur.
					rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					float y = rootLayout.getHeight();
					int margin = GeneralUtils.convertDipToPixels(60);
					initUserSuggestionPanel((int) y, margin, margin, rootLayout);
				}
			});
			loadMoreBtn = (RelativeLayout) findViewById(R.id.load_more_btn);
			loadMoreBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getCommentList();
					self.getTracker().send(
							new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Load_More)
									.setAction(GATrackerData.Action_Load_More).setLabel(null).build());
				}
			});
			commentText = (TagUserEditText) findViewById(R.id.comment_text);
			commentText.init(new TagUserEditText.CallBack() {

				@Override
				public void onTextChanged() {
					updateSendButtonState();
				}

				@Override
				public void hidePanel() {
					// Dropping the listener and clearing the flag makes a suggestion response
					// still in flight be ignored and lets a new request start.
					ApiManager.sharedInstance().removeApiCallListener(
							ApiConfig.ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
					isLoadingContent = false;
					userSuggestionPanel.hidePanel();
				}

				@Override
				public void getData(int page, String tag, String excludeMemberId) {
					// Page 1 or lower marks a fresh search rather than a further page.
					isRefresh = page <= 1;
					getUserSuggestion(tag, page, excludeMemberId);
				}
			});
			commentText.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.leave_comment_hint)));

			sendButton = (Button) findViewById(R.id.send_button);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String uploadComment = commentText.replaceMemberData();

					// Guards against a second tap sending the same comment while a request is in
					// progress.
					if (!isLoadingContent) {
						isLoadingContent = true;
						self.showProgressDialog();
						ApiManager.sharedInstance().addComment(self, lookID,
								ApiManager.sharedInstance().token, uploadComment);
						getTracker().send(
								new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Send_Comment)
										.setAction(GATrackerData.Action_Click_Comment).setLabel(null).build());

						updateSendButtonState();
					}
				}
			});
			updateSendButtonState();

			commentListView = (XListView) findViewById(R.id.comment_listview);
			// Pull-to-load is off; older comments are loaded through loadMoreBtn instead.
			commentListView.setPullLoadEnable(false);
			commentListView.setXListViewListener(self);
			commentListView.setBackgroundResource(0);
			commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Hides the keyboard as soon as the user starts dragging the list.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						GeneralUtils.hideKeyboard(commentText);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			commentListAdapter = new CommentListAdapter(self, new CommentListAdapter.CallBackListener() {

				@Override
				public void toggleEditPanelVisibility(LinearLayout editPanel, CommentItem commentItem) {
					toToggleEditPanelVisibility(editPanel, commentItem);
				}

				@Override
				public void reportSpamComment(CommentItem comment) {
					toReportSpamComment(comment);
				}

				@Override
				public void deleteComment(View view, CommentItem comment) {
					// The row view is kept so its slide-out can run once the server confirms the
					// delete.
					if (comment != null && view != null) {
						viewToDelete = view;
						toDeleteComment(comment);
					}
				}

				@Override
				public void setEditPanelVisibility(LinearLayout editPanel, boolean isVisible, boolean isAnimate) {
					toSetEditPanelVisibility(editPanel, isVisible, isAnimate);
				}

				@Override
				public void showProfile(String mem_id) {
					if (!TextUtils.isEmpty(mem_id)) {
						// Views are disabled before leaving; onResume enables them again.
						enableDisableView(false);
						finishActivity();
						toProfile(mem_id);
					}
				}

				@Override
				public void hashTagOnClick(String keyword) {
					toHashTagGalleryActivity(keyword);
				}
			});
			commentListView.setAdapter(commentListAdapter);

			commentList = new ArrayList<CommentItem>();
			commentPage = 1;

			// These two listeners stay registered until onDestroy removes every listener for
			// apiCallback.
			ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetLookCommentResponse, apiCallback);
			ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiAddCommentResponse, apiCallback);
			getCommentList();

			self.getTracker().send(
					new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Refresh_Data)
							.setAction(GATrackerData.Action_Refresh_Data).setLabel(null).build());
		}
	}

	private void initUserSuggestionPanel(int y, int marginTop, int marginBottom, View root) {
		userSuggestionPanel = (UserSuggestionPanelView) root.findViewById(R.id.user_suggestion_panel);
		userSuggestionPanel.init(y, marginTop, marginBottom, new ArrayList<String[]>(),
				new UserSuggestionPanelView.OnItemSelectedListener() {

					@Override
					public void onSelected(String[] values) {
						commentText.selectedUser(values);
					}

					@Override
					public void getData(int page) {
						commentText.getUserData(page);
					}

					@Override
					public void toUserProfile(String memberId) {
					}
				});
	}

	/**
	 * Each handler posts its work through handler, created on the main thread in onCreate, so list
	 * and view updates run on that thread.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback(self) {

		public void onApiCallStart(ApiConfig.ApiNotification type, Map<String, Object> args) {

		}

		public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, Map<String, Object> args) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiGetLookCommentResponse:
						self.hideProgressDialog();

						// This local shadows the commentList field; the field is only changed
						// through setCommentList.
						CommentListItem commentList = (CommentListItem) object;
						if (commentList != null) {
							totalComment = commentList.getTotalComment();
							ArrayList<CommentItem> commentArr = commentList.getCommentList();

							// A received page [A, B, C] is reversed to [C, B, A] and then inserted
							// before the comments already shown.
							if (commentArr != null && commentArr.size() > 0) {
								// Reverse the received page before prepending it to the list
								ArrayList<CommentItem> sortCommentArr = new ArrayList<CommentItem>();
								int lastIndex = commentArr.size() - 1;
								for (int i = 0; i < commentArr.size(); i++) {
									sortCommentArr.add(commentArr.get(lastIndex - i));
								}

								setCommentList(sortCommentArr);
								commentPage++;
							} else {
								// An empty page still goes through setCommentList so loadMoreBtn
								// visibility is recomputed against the new total.
								ArrayList<CommentItem> emptyArr = new ArrayList<CommentItem>();
								setCommentList(emptyArr);
							}

							isLoadingContent = false;
						}

						break;

					case ApiAddCommentResponse:
						self.hideProgressDialog();

						CommentItem comment = (CommentItem) object;
						if (comment != null) {
							// A posted comment is appended at the end of the list and the input
							// box is emptied.
							setCommentList(comment);
							commentText.setText("");
						}

						isLoadingContent = false;
						break;

					case ApiDeleteCommentResponse:
						// The delete listener is per request, so it is removed here and in the
						// failure handler.
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiDeleteCommentResponse,
								apiCallback);
						self.hideProgressDialog();

						isLoadingContent = false;
						toDeleteCommentRow();
						break;
					case ApiReportSpamCommentResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiReportSpamCommentResponse, apiCallback);
						self.hideProgressDialog();
						self.showAlertDialog(getString(R.string.report_spam_comment_sent));
						break;
					case ApiGetUserSuggestionResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> data = (HashMap<String, Object>) object;
						// An empty total string counts as zero users.
						String total = data.get("total").toString();
						userTotal = !TextUtils.isEmpty(total) ? Integer.valueOf(total) : 0;
						ArrayList<String[]> list = (ArrayList<String[]>) data.get("list");
						// A non-empty list fills the panel; otherwise the panel is cleared and
						// shows its not-found state.
						if (list != null && list.size() > 0) {
							showUserSuggestionPanel(isRefresh, list);
							userSuggestionPanel.showUserNotFound(false);
						} else {
							userSuggestionPanel.clearAll();
							userSuggestionPanel.showUserNotFound(true);
						}

						isLoadingContent = false;
						// Passes the total so the panel can set its paging state after this
						// result.
						userSuggestionPanel.restoreLoadingStatus(userTotal);
						break;
					default:
						break;
					}
				}
			});
		}

		// Failures undo the loading state and progress dialog without changing the list; a failed
		// spam report shows no alert.
		public void onApiCallFail(final ApiConfig.ApiNotification type, ApiManager.ApiStatus status, Map<String, Object> args) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiGetLookCommentResponse:
						self.hideProgressDialog();
						isLoadingContent = false;
						break;
					case ApiAddCommentResponse:
						self.hideProgressDialog();
						isLoadingContent = false;
						break;
					case ApiDeleteCommentResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiDeleteCommentResponse,
								apiCallback);
						self.hideProgressDialog();

						isLoadingContent = false;
						break;
					case ApiReportSpamCommentResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiReportSpamCommentResponse, apiCallback);
						self.hideProgressDialog();
						break;
					case ApiGetUserSuggestionResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiConfig.ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
						isLoadingContent = false;
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}

	};

	/**
	 * Does nothing until the first layout pass has set up the panel, and only shows it when the
	 * text box says a tag is being typed.
	 */
	private void showUserSuggestionPanel(boolean isRefresh, ArrayList<String[]> list) {
		if (userSuggestionPanel != null) {
			if (commentText.shouldShowPanel()) {
				userSuggestionPanel.setElements(isRefresh, list);
				userSuggestionPanel.showPanel();
			}
		}
	}

	/**
	 * The suggestion listener is added per request and removed on success, failure or hidePanel.
	 */
	private void getUserSuggestion(String displayName, int page, String excludeMemberId) {
		if (!isLoadingContent) {
			isLoadingContent = true;
			ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
			ApiManager.sharedInstance().nominateUserSuggestion(self, displayName, String.valueOf(page),
					String.valueOf(offset), excludeMemberId);
		}
	}

	/**
	 * Requests page commentPage with commentOffset items; commentPage is only advanced by the
	 * response handler.
	 */
	private void getCommentList() {
		if (!isLoadingContent) {
			isLoadingContent = true;
			self.showProgressDialog();

			ApiManager.sharedInstance().getLookComment(self, lookID, String.valueOf(commentPage),
					String.valueOf(commentOffset));
		}
	}

	/**
	 * Prepends a fetched batch. With totalComment 12, two pages of 5 give 10 and keep loadMoreBtn
	 * visible; a third page of 2 gives 12 and hides it.
	 */
	private void setCommentList(ArrayList<CommentItem> commentArr) {
		commentList.addAll(0, commentArr);
		if (commentListAdapter != null) {
			commentListAdapter.setCommentItemsList(commentList);
		}

		loadMoreBtn.setVisibility(commentList.size() >= totalComment ? View.GONE : View.VISIBLE);
	}

	/**
	 * Appends one posted comment and records the new count in AppSession. Since totalComment is
	 * not raised, having 3 of 3 loaded and posting one gives 4, not below 3, so loadMoreBtn stays
	 * hidden.
	 */
	private void setCommentList(CommentItem comment) {
		commentList.add(comment);
		if (commentListAdapter != null) {
			commentListAdapter.setCommentItemsList(commentList);
		}

		AppSession.setUpdateCommentCount(commentList.size());
		loadMoreBtn.setVisibility(commentList.size() < totalComment ? View.VISIBLE : View.GONE);
	}

	/**
	 * Unlike fetch and send, this does not check or set isLoadingContent.
	 */
	private void toDeleteComment(CommentItem comment) {
		commentToDelete = comment;
		self.showProgressDialog();
		ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiDeleteCommentResponse, apiCallback);
		ApiManager.sharedInstance().deleteComment(self, comment.getCommentId(),
				ApiManager.sharedInstance().token);
	}

	/**
	 * The comment is removed only when the 300 ms slide-out ends, so the row animates before the
	 * adapter rebuilds the list.
	 */
	private void toDeleteCommentRow() {
		if (viewToDelete != null && commentToDelete != null) {
			Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			slideAnimation.setDuration(300);
			slideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					commentList.remove(commentToDelete);
					commentListAdapter.setCommentItemsList(commentList);
					AppSession.setUpdateCommentCount(commentList.size());
				}
			});
			viewToDelete.startAnimation(slideAnimation);
		}
	}

	/**
	 * Shows the progress dialog and registers a one-off listener, removed when the report succeeds
	 * or fails.
	 */
	private void toReportSpamComment(CommentItem commentItem) {
		self.showProgressDialog();
		ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiReportSpamCommentResponse, apiCallback);
		ApiManager.sharedInstance().reportSpamComment(self, commentItem.getCommentId(),
				ApiManager.sharedInstance().token);
	}

	/**
	 * Text that is empty after trimming, such as only spaces, disables the button and draws it at
	 * alpha 100 instead of 255.
	 */
	private void updateSendButtonState() {
		final String text = commentText.getText().toString().trim();

		Drawable d = getResources().getDrawable(R.drawable.ui_comment_btn);
		d.setAlpha(TextUtils.isEmpty(text) ? 100 : 255);
		sendButton.setBackgroundDrawable(d);
		sendButton.setEnabled(!TextUtils.isEmpty(text));
	}

	/**
	 * Keeps at most one edit panel open. Tapping the open panel closes it and clears the active
	 * pair; tapping another row closes the old panel and then opens the new one.
	 */
	private void toToggleEditPanelVisibility(ViewGroup editPanel, CommentItem commentItem) {
		if (activeEditPanel != null) {
			activeEditPanel.clearAnimation();
			toSetEditPanelVisibility(activeEditPanel, false, true);
			activeCommentItem.setEditPanelShown(false);

			if (activeEditPanel == editPanel) {
				activeEditPanel = null;
				activeCommentItem = null;
				return;
			}
		} else {
			// With no active panel but a stale active item, its shown flag is reset before the
			// tapped row is handled.
			if (activeCommentItem != null) {
				activeCommentItem.setEditPanelShown(false);
			}
		}

		editPanel.clearAnimation();
		// The tapped row's own flag decides whether its panel opens or closes.
		if (commentItem.isEditPanelShown() == false) {
			toSetEditPanelVisibility(editPanel, true, true);
			activeEditPanel = editPanel;
			activeCommentItem = commentItem;
			commentItem.setEditPanelShown(true);
		} else {
			toSetEditPanelVisibility(editPanel, false, true);
			commentItem.setEditPanelShown(false);
		}
	}

	/**
	 * Non-animated calls set the final margin directly: 0 when shown, minus
	 * EDIT_PANEL_HIDDEN_OFFSET when hidden. Animated calls set the starting margin and pass a move
	 * of EDIT_PANEL_HIDDEN_OFFSET, signed by direction, to GeneralUtils.translateLeft.
	 */
	private void toSetEditPanelVisibility(ViewGroup editPanel, boolean isVisible, boolean isAnimate) {
		// Stops any running slide so a new one does not start from a half-finished position.
		editPanel.clearAnimation();

		if (isVisible) {
			if (isAnimate) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editPanel.getLayoutParams();
				params.leftMargin = -EDIT_PANEL_HIDDEN_OFFSET;

				Animation animation = GeneralUtils.translateLeft(editPanel, EDIT_PANEL_HIDDEN_OFFSET, null);
				editPanel.startAnimation(animation);
			} else {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editPanel.getLayoutParams();
				params.leftMargin = 0;
				editPanel.requestLayout();
			}
		} else {
			if (isAnimate) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editPanel.getLayoutParams();
				params.leftMargin = 0;

				Animation animation = GeneralUtils.translateLeft(editPanel, -EDIT_PANEL_HIDDEN_OFFSET, null);
				editPanel.startAnimation(animation);
			} else {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editPanel.getLayoutParams();
				params.leftMargin = -EDIT_PANEL_HIDDEN_OFFSET;
				editPanel.requestLayout();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops every listener registered for apiCallback, including per-request ones whose
		// response never came back.
		ApiManager.sharedInstance().removeAllApiCallListenersForTarget(apiCallback);
		// Compares the panel's context so another activity's open panel is left alone.
		if (activeEditPanel != null && activeEditPanel.getContext() == this) {
			activeEditPanel = null;
			activeCommentItem = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enables the views again after showProfile disabled them before leaving.
		enableDisableView(true);
	}

	/**
	 * The XListView pull callbacks do nothing here, since pull loading is turned off in onCreate.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public boolean onListViewScrollUp() {
		return false;
	}

	@Override
	public boolean onListViewScrollDown() {
		return false;
	}

	@Override
	public boolean isTopBarHide() {
		return false;
	}
}
