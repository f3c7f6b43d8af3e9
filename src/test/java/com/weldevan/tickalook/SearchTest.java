/*
 * Tests the search screen that Home's Highlight tab opens through its top-right button.
 * searchScreen() registers a member and returns the SearchActivity that Home starts. The main test
 * registers Quinn first, so a user search has a known match, then steps through the tabs. On each
 * tab it checks the texts screen() reads and the extras of the activity a result opens, and back()
 * returns to the search screen between steps.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;

import org.junit.Test;

/** Search from the Highlight tab, in each of its five tabs. */
public class SearchTest extends Screens {

	static SearchActivity searchScreen(String name) throws Exception {
		HomeActivity home = home(name);
		tap(home.findViewById(R.id.highlight_tab_btn));
		topRight(home);
		return next(home, SearchActivity.class);
	}

	static void avatar(SearchActivity s, String name) {
		// near widens from the name's TextView to its parents until it finds an avatar, so it taps
		// the picture in the same row as that name.
		tap(near(text(s, name), v -> v.getId() == R.id.users_brands_pic));
	}

	@Test
	public void searchEachKindAndOpenTheResult() throws Exception {
		MainActivity main = main();
		// Registering Quinn before searchScreen matters, because that later registration signs in
		// Sol.
		api(ApiNotification.ApiRegisterResponse, () -> ApiManager.sharedInstance().registerAccount(main, "quinn@example.com", "secret", "Quinn Rivers", "male", ""));
		// Read while Quinn is still the signed-in member, so this is Quinn's id.
		String quinn = AppSession.sharedInstance().userInfo().memberId;
		SearchActivity s = searchScreen("Sol");
		search(s, "quinn");
		show(s, "quinn|1|Matches|+|Quinn Rivers|");
		avatar(s, "Quinn Rivers");
		assertEquals(quinn, extra(started(s, ProfileActivity.class), "MEMBER_ID"));
		// Pausing and resuming the search screen stands for returning to it from the opened
		// profile.
		back(s);
		// A tab searches the last keyword again; a search sent while one loads is dropped, so the user waits.
		tap(s, "All Brands");
		show(s, "quinn|0|Matches|");
		search(s, "harbour");
		show(s, "harbour|1|Matches|+|Harbour Blue|");
		avatar(s, "Harbour Blue");
		// The brand Harbour Blue also opens ProfileActivity, here with member id 2.
		assertEquals("2", extra(started(s, ProfileActivity.class), "MEMBER_ID"));
		back(s);
		tap(s, "Looks");
		show(s, "harbour|1|Matches|");
		search(s, "linen");
		show(s, "linen|1|Matches|");
		tap(firstLook(s));
		Intent detail = started(s, PostDetailPagerActivity.class);
		// The detail must carry list type search_look, the keyword linen and look 1.
		assertEquals("search_look linen 1", extra(detail, "LIST_TYPE") + " " + extra(detail, "KEYWORD")
				+ " " + look(detail).getLookId());
		back(s);
		tap(s, "Articles");
		show(s, "linen|1|Matches|Five ways to wear linen|");
		tap(s, "Five ways to wear linen");
		started(s, ArticleDetailActivity.class);
		back(s);
		tap(s, "Parties");
		show(s, "linen|0|Matches|");
		search(s, "sum");
		show(s, "sum|1|Matches|#summer|");
		tap(s, "#summer");
		Intent party = started(s, PartiesActivity.class);
		// A party result opens with id -1 and the tag without its '#'.
		assertEquals("-1 summer", extra(party, "PARTY_ID") + " " + extra(party, "PARTY_TAG"));
	}

	@Test
	public void aSearchWithNoResultSaysSo() throws Exception {
		SearchActivity s = searchScreen("Una");
		tap(s, "Looks");
		search(s, "tweed");
		// An empty result still shows the keyword and a count of 0.
		show(s, "tweed|0|Matches|");
	}
}
