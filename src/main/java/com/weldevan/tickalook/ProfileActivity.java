/*
 * Shows one member's profile in a fragment, keyed by a member id read from the launching intent.
 * onCreate ends early when that id is missing or empty. Otherwise it inflates the layout, finds
 * the hidden list header and passes the id and header to ProfileFragment. A top bar is then set
 * whose back icon closes the screen.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

public class ProfileActivity extends BaseFragmentActivity {

	public final static String EXTRA_INTENT_MEMBER_ID_KEY = "EXTRA_INTENT_MEMBER_ID_KEY";
	
	private ProfileFragment profileFragment;

	private String memberId;
	public XListViewHiddenHeader xListViewHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		memberId = getIntent().getStringExtra(EXTRA_INTENT_MEMBER_ID_KEY);
		// Finishing before setContentView means no layout or fragment is built for a missing id,
		// and return skips the rest of onCreate.
		if (TextUtils.isEmpty(memberId)) { self.finish(); return;}
		setContentView(R.layout.activity_profile);
		xListViewHeader = (XListViewHiddenHeader)findViewById(R.id.xlistview_header);
		
		initTobBar();
		initFragment();
	}
	
	private void initFragment() {
		profileFragment = ProfileFragment.newInstance(memberId, xListViewHeader);
        addFragment(profileFragment);
        
        setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		}, TopBarView.MenuMode.Text, "", TopBarView.ButtonMode.Null, null, null);
	}
}
