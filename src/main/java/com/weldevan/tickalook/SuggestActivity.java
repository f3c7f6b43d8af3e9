/*
 * Hosts the suggestion steps: opens a suggested-users fragment, then sets the title, the back
 * button and the next fragment from the message codes that fragments send to
 * fragmentCallBackHandler.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SuggestActivity extends BaseFragmentActivity {
	private boolean haveFragment;
	
	Handler fragmentCallBackHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 4:
					goToHomePage();
					break;
				case 1:
					showBackBtn(true);
					changeTitle(self.getString(R.string.suggested_brands));
					break;
				case 2:
					showBackBtn(false);
					changeTitle(self.getString(R.string.suggested_users));
					break;
				case 6:
					replaceFragmentFromRight(SuggestedBrandsFragment.newInstance(this),true);
					break;
				case 10:
					// Message 10 carries the alert text in obj, so obj must be non-null.
					showAlertDialog(msg.obj.toString());
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onBackPressed() {
		if(haveFragment)
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);	
		setBackBtn();
		setOnUIChangeListener(new OnUIChangeListener() {
			@Override
			public void onBackStackChanged(int backCount) {
				haveFragment = backCount > 0;
			}
		});
		// After a recreate the system brings back the step it kept.
		if (savedInstanceState == null)
			addFragment(SuggestedUsersFragment.newInstance(fragmentCallBackHandler));
	}
}
