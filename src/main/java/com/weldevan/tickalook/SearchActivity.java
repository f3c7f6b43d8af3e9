/*
 * Runs a keyword search across five result tabs, each backed by its own fragment created on first
 * use. The launching intent picks the starting tab and may carry a keyword that starts a search at
 * once. onSearch reads the text field and calls setSearchMode, which shows or creates the fragment
 * for currentMenuIndex, gives it the keyword and sends an analytics event. Choosing another tab
 * reruns setSearchMode with the last submitted keyword. The menu is kept in a static field so
 * blockMenuSelect can reach it from outside.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.HorizontalMenuView;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

public class SearchActivity extends BaseFragmentActivity {

	public final static String EXTRA_INTENT_SEARCH_TYPE_KEY = "EXTRA_INTENT_SEARCH_TYPE_KEY";
	public final static String EXTRA_INTENT_SEARCH_KEYWORD_KEY = "EXTRA_INTENT_SEARCH_KEYWORD_KEY";
	
	/**
	 * The constant order matches menu indexes 0 to 4 and the order of the menu labels.
	 */
	public static enum SearchMode {USERS, BRANDS, LOOKS, ARTICLES, PARTIES}
	
	private SearchUsersFragment usersFragment;
	/**
	 * Brands use the same fragment class as users, set apart by the mode passed to newInstance.
	 */
	private SearchUsersFragment brandsFragment;
	private SearchLooksFragment looksFragment;
	private SearchArticlesFragment articleFragment;
	private SearchPartiesFragment hashtagFragment;
	
	private EditText keywordInput;
	/**
	 * Last submitted text. It changes only on submit, so a tab switch before any search finds it
	 * null and searches nothing.
	 */
	private String keywordStr;
	
	/**
	 * Static so blockMenuSelect can reach it. It holds the menu of the most recently created
	 * instance, until that one is destroyed.
	 */
	private static HorizontalMenuView menuView;
	/**
	 * Index of the selected tab, 0 to 4, shared by the menu listener and setSearchMode.
	 */
	private int currentMenuIndex = 0;
	public XListViewHiddenHeader xListViewHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		initTobBar();

		setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		}, TopBarView.MenuMode.Text, getString(R.string.search_text), TopBarView.ButtonMode.Null, null, null);
		
		// The keyboard stays hidden when the screen opens, even though the text field is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		SearchMode type = (SearchMode) getIntent().getSerializableExtra(EXTRA_INTENT_SEARCH_TYPE_KEY);
        // Each mode maps to its menu index, so BRANDS opens with tab 1 selected.
        switch (type) {
		case USERS:
			currentMenuIndex = 0;
			break;
			
		case BRANDS:
			currentMenuIndex = 1;
			break;
			
		case LOOKS:
			currentMenuIndex = 2;
			break;
			
		case ARTICLES:
			currentMenuIndex = 3;
			break;
			
		case PARTIES:
			currentMenuIndex = 4;
			break;

		default:
			currentMenuIndex = 0;
			break;
		}
		
        xListViewHeader = (XListViewHiddenHeader)findViewById(R.id.xlistview_header);
        LinearLayout listviewLayout = (LinearLayout)findViewById(R.id.xlistview_layout);
        // Views are appended in order, so the tab menu sits above the results container.
        listviewLayout.addView(initHeaderMenuView());
        
        /** CONTAINER FOR THE SEARCH RESULT FRAGMENTS **/
        FrameLayout contentView = new FrameLayout(self);
        // The container made in code gets the realtabcontent id so it can be found by that id.
        contentView.setId(R.id.realtabcontent);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listviewLayout.addView(contentView);
        
		keywordInput = (EditText) findViewById(R.id.search_text);
		keywordInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Because && binds tighter than ||, a search or done action, or an Enter key-down,
				// submits. Returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					onSearch();
					return true;
				}
				return false;
			}
		});
		
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
		
		// A preset keyword is put into the field and searched at once, on the tab chosen from the
		// intent.
		String keyword = getIntent().getStringExtra(EXTRA_INTENT_SEARCH_KEYWORD_KEY);
		if (TextUtils.isEmpty(keyword) == false) {
			keywordInput.setText(keyword);
			onSearch();
		}
	}
	
	private void onSearch() {
		keywordStr = keywordInput.getText().toString();
		GeneralUtils.hideKeyboard(keywordInput);
		setSearchMode(keywordStr);
	}
	
	private void setSearchMode(String keyword) {
		if (TextUtils.isEmpty(keyword) == true) { return; }
		// Writing the keyword back means that after a tab switch the field shows the text
		// searched, not any unsent edits.
		keywordInput.setText(keyword);
		// An index outside 0 to 4 stops here, before any fragment or analytics call.
		if (currentMenuIndex < 0 || currentMenuIndex > 4) { return; }
		
		SearchMode mode = SearchMode.USERS;
		switch (currentMenuIndex) {
		case 0: /** USERS **/
			// The first visit to a tab creates and adds its fragment. Later visits only show the
			// kept one, so each tab keeps its fragment for the life of the activity.
			if (usersFragment == null) {
				usersFragment = SearchUsersFragment.newInstance(xListViewHeader, SearchMode.USERS);
		        addFragment(usersFragment);
			} else {
				showFragment(usersFragment);
			}
			currentFragment = usersFragment;
			mode = SearchMode.USERS;
			usersFragment.onSearch(keyword);
			break;
			
		case 1: /** BRANDS **/
			if (brandsFragment == null) {
				brandsFragment = SearchUsersFragment.newInstance(xListViewHeader, SearchMode.BRANDS);
		        addFragment(brandsFragment);
			} else {
				showFragment(brandsFragment);
			}
			currentFragment = brandsFragment;
			mode = SearchMode.BRANDS;
			brandsFragment.onSearch(keyword);
			break;

		case 2: /** LOOKS **/
			if (looksFragment == null) {
				looksFragment = SearchLooksFragment.newInstance(xListViewHeader);
		        addFragment(looksFragment);
			} else {
				showFragment(looksFragment);
			}
			currentFragment = looksFragment;
			mode = SearchMode.LOOKS;
			looksFragment.onSearch(keyword);
			break;
			
		case 3: /** ARTICLES **/
			if (articleFragment == null) {
				articleFragment = SearchArticlesFragment.newInstance(xListViewHeader);
		        addFragment(articleFragment);
			} else {
				showFragment(articleFragment);
			}
			currentFragment = articleFragment;
			mode = SearchMode.ARTICLES;
			articleFragment.onSearch(keyword);
			break;
			
		case 4: /** PARTIES **/
			if (hashtagFragment == null) {
				hashtagFragment = SearchPartiesFragment.newInstance(xListViewHeader);
		        addFragment(hashtagFragment);
			} else {
				showFragment(hashtagFragment);
			}
			mode = SearchMode.PARTIES;
			currentFragment = hashtagFragment;
			hashtagFragment.onSearch(keyword);
			break;

		default:
			break;
		}
		
		// The event action is built from the lowercase mode name and the keyword, so LOOKS gives
		// "looks". An event is sent on every submit and on every tab switch that has a keyword.
		String actionWithKeyword = String.format(GATrackerData.Action_Search_Keywords, mode.toString().toLowerCase(), keyword);
        getTracker().send(new HitBuilders.EventBuilder()
        .setCategory(GATrackerData.Category_Search_Keywords)
        .setAction(actionWithKeyword)
        .setLabel(null)
        .build());
        
	}
	
	/**
	 * Does nothing when no live instance holds a menu.
	 */
	public static void blockMenuSelect(boolean i_isBlock) {
		if (menuView != null) {
			menuView.blockMenuSelect(i_isBlock);
		}
	}
	
	private View initHeaderMenuView() {
		// If 10dp comes to 30 pixels on a 1080-pixel-wide screen, the menu is 1020 pixels wide,
		// with 20dp above it and 10dp below.
		int horizontalMargin = GeneralUtils.convertDipToPixels(10);
		int topMargin = GeneralUtils.convertDipToPixels(20);
		int bottomMargin = horizontalMargin;
		int[] screenSize = GeneralUtils.getScreenSize();
		float menuWidth = screenSize[0] - horizontalMargin * 2;
		menuView = new HorizontalMenuView(self, new String[] {getString(R.string.users), getString(R.string.all_brands), 
				getString(R.string.looks), getString(R.string.articles), getString(R.string.parties)}, 
		menuWidth, new HorizontalMenuView.OnMenuItemSelectedListener() {
			
			@Override
			public void onMenuItemSelected(int index) {
				// Choosing the tab that is already selected is ignored, so no repeat search or
				// event is sent.
				if (currentMenuIndex == index) {	return;	}
				GeneralUtils.hideKeyboard(keywordInput);
				currentMenuIndex = index;
				setSearchMode(keywordStr);
			}
		});
		
		// The menu first highlights the tab chosen from the intent.
		menuView.setMenuItemSelected(currentMenuIndex);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
		menuView.setLayoutParams(layoutParams);
		
		return menuView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		enableDisableView(true);
	}
	
	@Override
	public void onDestroy() {
		// The context check clears the field only when it holds this instance's menu. That way,
		// destroying an older instance later does not clear a newer instance's menu.
		if (menuView != null && menuView.getContext() == self) {
			menuView = null;
		}
		super.onDestroy();
	}
}
