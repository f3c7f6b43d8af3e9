/*
 * A fragment for writing a description with inline user tagging, with a row of suggested party
 * tags and, for member type "C", a guy/gal selector. Once the activity is created it asks for one
 * page of party suggestions, and each returned tag becomes a tappable item that appends its text
 * to the description. Typing in the description asks for user suggestions through getData, which
 * keeps at most one request in flight and remembers only the latest query that arrives meanwhile.
 * The one apiCallback handles both responses on the Handler created in onCreate: it removes its
 * own listener and then updates the views. Callers read the result through getDesc, getGender and
 * replaceDescMemberData.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TagUserEditText;
import com.weldevan.tickalook.view.UserSuggestionPanelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoFragment extends BaseFragment {
	private Handler handler;
	private Handler callbackHandler;
	/**
	 * True only when the profile's member type is exactly "C"; it decides whether the gender
	 * selector is shown and whether getGender returns anything.
	 */
	private boolean isBrand;
	private TextView guyBtn;
	private TextView girlBtn;
	private ArrayList<String> partiesList;
	private LinearLayout partiesItemView;
	private TagUserEditText inputDesc;
	private LoginSignupFragment.GenderMode selectedGenderMode = LoginSignupFragment.GenderMode.GUY;
	/**
	 * Page number for party suggestions; it starts at 1 and only a successful party response
	 * advances it.
	 */
	private int page = 1;
	/**
	 * Page size sent, as a string, with both the party request and the user-suggestion request.
	 */
	private final int offset = 10;
	private UserSuggestionPanelView userSuggestionPanel;
	private int userTotal = 0;
	/**
	 * Set each time a user-suggestion request is sent (true for page 1 or lower) and read when its
	 * response arrives, where it is passed to the panel's setElements.
	 */
	private boolean isRefresh;
	/**
	 * Guards the single in-flight user-suggestion request; the pending fields below hold one
	 * deferred query, and each new call overwrites them.
	 */
	private boolean isLoadingContent;
	private boolean hasPendingQuery;
	private int pendingPage;
	private String pendingTag;
	private String pendingExcludeMemberId;

	/**
	 * The handler is stored only here, so an instance built through the plain constructor has no
	 * callbackHandler and sends nothing on resume.
	 */
	public static InfoFragment newInstance(Handler handler) {
		InfoFragment fragment = new InfoFragment();
		fragment.callbackHandler = handler;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Both API callbacks post to this Handler, so it must exist before any request starts;
		// requests begin in onActivityCreated or on user input, which come later.
		handler = new Handler();
		
		
		self.getTracker().setScreenName(GATrackerData.View_Info);
		self.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_info, null);

		final RelativeLayout inputDescView = (RelativeLayout)v.findViewById(R.id.info_desc_view);
		inputDesc = (TagUserEditText)v.findViewById(R.id.info_desc_input);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)inputDesc.getLayoutParams();
		// Stretches the input to the full screen width, with 10dp margins on each side.
		lp.width = GeneralUtils.getScreenSize()[0];
		lp.setMargins(GeneralUtils.convertDipToPixels(10), 0,GeneralUtils.convertDipToPixels(10), 0);
		inputDesc.setLayoutParams(lp);

		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the suggestion panel is set up
				// once, after the first layout pass gives real view positions.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The panel's top is the description box's bottom moved up by a net 41dp; for
				// example, a bottom of 500px at density 2 gives 500 + 120 − 202 = 418.
				float y = inputDescView.getBottom() + GeneralUtils.convertDipToPixels(60) 
					- GeneralUtils.convertDipToPixels(101);

				initUserSuggestionPanel((int)y, v);
			}
		});

		inputDesc.init(new TagUserEditText.CallBack() {
			@Override
			public void onTextChanged() {
				// Typed text is left-aligned and an empty box is centred.
				if (inputDesc.getText().length() > 0) 
					inputDesc.setGravity(Gravity.LEFT);
				else 
					inputDesc.setGravity(Gravity.CENTER);
			}

			@Override
			public void hidePanel() {
				// Unregistering drops any response still in flight, and clearing both flags lets
				// the next getData send at once while any deferred query is discarded.
				ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
				isLoadingContent = false;
				hasPendingQuery = false;
				userSuggestionPanel.hidePanel();
			}

			@Override
			public void getData(int page, String tag, String excludeMemberId) {
				// While a request is busy only the newest arguments are kept; typing "a", "ab",
				// "abc" during one request leaves only "abc" to be sent afterwards.
				if (isLoadingContent) {
					hasPendingQuery = true;
					pendingPage = page;
					pendingTag = tag;
					pendingExcludeMemberId = excludeMemberId;
					return;
				}
				isRefresh = (page <= 1);
				getUserSuggestion(tag, page, excludeMemberId);
			}
		});
		inputDesc.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.tap_to_type_here)));

		partiesItemView = (LinearLayout)v.findViewById(R.id.info_parties_input_view);

		String memberType = AppSession.sharedInstance().userInfo().profile.getMemberType();
		// A null or empty member type counts as not a brand.
		isBrand = (!TextUtils.isEmpty(memberType) && memberType.equals("C")) ? true : false;
		v.findViewById(R.id.info_gender_view).setVisibility((isBrand) ? View.VISIBLE : View.GONE);

		if (isBrand) {
			RelativeLayout genderSelectorView = (RelativeLayout)v.findViewById(R.id.info_gender_selector_view);
			// The selector starts with guy selected, which matches the default selectedGenderMode.
			genderSelectorView.addView(initGuyGirlView(true), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			//add Divider
			((LinearLayout)v.findViewById(R.id.info_subview)).addView(getDivider());			
		}
		
		return v;
	}

	private void initUserSuggestionPanel(int y, View v) {
		userSuggestionPanel = (UserSuggestionPanelView)v.findViewById(R.id.user_suggestion_panel);
		// The panel starts empty; choosing an entry hands its member data to the description
		// input, and a request for another page goes back through inputDesc.getUserData.
		userSuggestionPanel.init(y, 0, 0, new ArrayList<String[]>(), new UserSuggestionPanelView.OnItemSelectedListener() {
			@Override
			public void onSelected(String[] memberData) {
				inputDesc.selectedUser(memberData);
			}

			@Override
			public void getData(int page) {
				inputDesc.getUserData(page);
			}

			@Override
			public void toUserProfile(String memberId) {

			}
		});
	}

	private void showUserSuggestionPanel(boolean isRefresh, ArrayList<String[]> list) {
		// The panel is null until the first global layout has run, so results that arrive earlier
		// are not shown.
		if (userSuggestionPanel != null) {
			userSuggestionPanel.setElements(isRefresh, list);
			userSuggestionPanel.showPanel();
		}
	}
			
	public String replaceDescMemberData() {
		return inputDesc.replaceMemberData();
	}
	
	private View getDivider() {
		int width = LayoutParams.MATCH_PARENT;
		int height = GeneralUtils.convertDipToPixels(1);
		View divider = new View(self);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		
		divider.setLayoutParams(lp);
		divider.setBackground(self.getResources().getDrawable(R.drawable.white_divider_horizontal));
		return divider;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		getSuggestionParty();
	}

	/**
	 * Returns the localized male or female string for the current selection, and an empty string
	 * when the user is not a brand.
	 */
	public String getGender() {
		String gender = "";

		if (isBrand) {
			switch (selectedGenderMode) {
				case GUY:
					gender = getString(R.string.male_str);
				break;

				case GAL:
					gender = getString(R.string.female_str);
				break;				
			}
		}

		return (isBrand) ? gender : "";
	}

	private void getSuggestionParty() {
		// The listener is registered before the request is sent; it is removed on success, on
		// failure, or in onPause.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetSuggestionPartyResponse, apiCallback);
		ApiManager.sharedInstance().getSuggestionParty(self, String.valueOf(page), String.valueOf(offset));
	}

	private void getUserSuggestion(String displayName, int page, String excludeMemberId) {
		// A call made while a request is in flight is ignored here; getData keeps such calls as
		// pending instead.
		if (isLoadingContent == false) {
			isLoadingContent = true;
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
			ApiManager.sharedInstance().nominateUserSuggestion(self, displayName, String.valueOf(page), String.valueOf(offset), excludeMemberId);
		}
	}

	/**
	 * Runs after every user-suggestion success or failure, once isLoadingContent is cleared, so
	 * the deferred query goes out at once and takes its own refresh flag from its page.
	 */
	private void sendPendingUserSuggestion() {
		if (hasPendingQuery) {
			hasPendingQuery = false;
			isRefresh = (pendingPage <= 1);
			getUserSuggestion(pendingTag, pendingPage, pendingExcludeMemberId);
		}
	}

	/**
	 * Rebuilds the whole row from partiesList; a tap appends the tag text to the description as it
	 * stands, with no separator added.
	 */
	private void genPartiesListView() {
		partiesItemView.removeAllViews();			
	    for (final String parties : partiesList) {
	    	final View v = ((LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_hashtag_view, null);
	    	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	p.gravity = Gravity.CENTER;
	    	v.setLayoutParams(p);

	    	final TextView hashtagText = (TextView)v.findViewById(R.id.hashtag_text);
	    	hashtagText.setText(parties);
	    	RelativeLayout hashtagView = (RelativeLayout)v.findViewById(R.id.hashtag_view);
	    	hashtagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			String hashtag = hashtagText.getText().toString();
					inputDesc.append(hashtag);
				}
			});

	    	partiesItemView.addView(v);
	    }

		// After layout a row wider than the screen is only centred vertically, and a narrower one
		// is also centred horizontally; these FrameLayout params require the row's parent to be a
		// FrameLayout.
		partiesItemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				partiesItemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int width = partiesItemView.getWidth();
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = (width > GeneralUtils.getScreenSize()[0]) ? Gravity.CENTER_VERTICAL : Gravity.CENTER;
				partiesItemView.setLayoutParams(lp);
			}
		});
	}

	/**
	 * Assigns guyBtn and girlBtn, which toogleGender uses, so they must be set before the first
	 * toggle call just below.
	 */
	private View initGuyGirlView(boolean isGuy) {
		View view = ((LayoutInflater)self.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_guy_girl_selector, null);
		guyBtn = (TextView)view.findViewById(R.id.guy_btn);
		girlBtn = (TextView)view.findViewById(R.id.girl_btn);
		
		toogleGender(isGuy);
		guyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleGender(true);
			}
		});
		
		girlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleGender(false);
			}
		});

		return view;
	}

	/**
	 * Keeps selectedGenderMode and the two buttons in step, with exactly one button selected.
	 */
	private void toogleGender(boolean isGuy) {
		if (isGuy) {
			selectedGenderMode = LoginSignupFragment.GenderMode.GUY;
			guyBtn.setSelected(true);
			girlBtn.setSelected(false);

		} else {
			selectedGenderMode = LoginSignupFragment.GenderMode.GAL;
			girlBtn.setSelected(true);
			guyBtn.setSelected(false);
		}
	}	

	public String getDesc() {
		return inputDesc.getText().toString();
	}

	@Override
	public void onResume() {		
		// callbackHandler is set only through newInstance; when set, it is notified on every resume.
		if (callbackHandler != null)
			callbackHandler.sendEmptyMessage(94);
		super.onResume();
	}

	@Override
	public void onPause() {		
		super.onPause();
		// Only the party listener is removed here; the user-suggestion listener stays until its
		// response, its failure, or hidePanel.
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetSuggestionPartyResponse, apiCallback);
	}

	/**
	 * Shared by both request types; each branch first removes its own listener, so every
	 * registration handles one response.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		@Override
		public void onApiCallStart(final ApiNotification type, final Map<String,Object> apiParams) {			
		}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object, final Map<String,Object> apiParams) {
			// Handling is posted to the Handler so that views are touched on the thread that
			// created the fragment.
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
						case ApiGetSuggestionPartyResponse:
		                    ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetSuggestionPartyResponse, apiCallback);
		                    partiesList = (ArrayList<String>)object;
		                    genPartiesListView();
		            		// The page advances only after a successful response, so the next
		            		// party request asks for the following page.
		            		page++;
		                break;

						case ApiGetUserSuggestionResponse:
		                    ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
		                    HashMap<String, Object> data = (HashMap<String, Object>)object;

		            		String totalStr = data.get("total").toString();
			    			// The total is read through toString and parsed; "25" gives 25, and an
			    			// empty string gives 0.
			    			userTotal = !TextUtils.isEmpty(totalStr) ? Integer.valueOf(totalStr) : 0;

        					ArrayList<String[]> userData = (ArrayList<String[]>)data.get("list");
        					// A null or empty list clears the panel and shows the not-found state
        					// instead of adding rows.
        					if (userData != null && userData.size() > 0) {
		                    	showUserSuggestionPanel(isRefresh, userData);
						    	userSuggestionPanel.showUserNotFound(false);

                            } else {
		                    	userSuggestionPanel.clearAll();
						    	userSuggestionPanel.showUserNotFound(true);
                            }

	                    	// The flag must be cleared before sendPendingUserSuggestion, or the
	                    	// guard in getUserSuggestion would drop the deferred query.
	                    	isLoadingContent = false;
		                	userSuggestionPanel.restoreLoadingStatus(userTotal);
		                	sendPendingUserSuggestion();
		                break;
                    }
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, final ApiStatus status, final Map<String,Object> apiParams) {
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
						case ApiGetSuggestionPartyResponse:
		                    // A failed party request only unregisters; the page stays the same and
		                    // nothing is retried.
		                    ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetSuggestionPartyResponse, apiCallback);
		                break;

						case ApiGetUserSuggestionResponse:
		                    ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetUserSuggestionResponse, apiCallback);
	                    	// A failure also frees the request slot, so a query deferred during
	                    	// the failed call is still sent.
	                    	isLoadingContent = false;
	                    	sendPendingUserSuggestion();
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
	
}
