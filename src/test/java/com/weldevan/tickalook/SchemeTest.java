package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.weldevan.tickalook.data.AppSession;

import org.junit.Test;

/** tickalook:// links opened from outside while the member is signed in. */
public class SchemeTest extends Screens {

	/** The link as another app opens it: the manifest sends it to SchemeActivity. */
	static SchemeActivity link(HomeActivity home, String uri) {
		// The BROWSABLE category matters: each category on an intent must appear in the matching
		// intent filter, so only filters that accept links from a browser can match.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolution goes through the manifest's intent filters, so this fails as soon as the
		// filter stops routing the link to SchemeActivity, before any screen is built.
		assertEquals(SchemeActivity.class.getName(), home.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		return open(SchemeActivity.class, view);
	}

	@Test
	public void webLinkOpensTheInAppBrowser() throws Exception {
		HomeActivity home = home("Wes");
		String page = "http://localhost:8765/files/article1.html";
		// Uri.encode escapes the page address, so its ':' and '/' stay inside the value of the
		// Link parameter.
		SchemeActivity scheme = link(home, "tickalook://web?Link=" + Uri.encode(page));
		WebViewActivity web = next(scheme, WebViewActivity.class);
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// After starting the browser, SchemeActivity must be finishing, so the link leaves no
		// screen of its own behind.
		assertTrue(scheme.isFinishing());
	}

	@Test
	public void profileLinkOpensTheMemberOrOnesOwnProfileTab() throws Exception {
		HomeActivity home = home("Pat");
		assertEquals("1", extra(started(link(home, "tickalook://profile?MemberId=1"), ProfileActivity.class), "MEMBER_ID"));
		// A MemberId equal to the signed-in member's own id takes the other path: Home on its
		// profile tab rather than ProfileActivity.
		SchemeActivity own = link(home, "tickalook://profile?MemberId=" + AppSession.sharedInstance().userInfo().memberId);
		HomeActivity again = next(own, HomeActivity.class);
		assertTrue(again.findViewById(R.id.profile_tab_btn).isSelected());
	}

	@Test
	public void partyLinkOpensATopPartyOrAPartyPage() throws Exception {
		HomeActivity home = home("Max");
		// PartyId 1 leads to TopPartiesActivity and -1 to PartiesActivity; %23 is an encoded '#',
		// while the plain title denim still shows as #denim.
		show(next(link(home, "tickalook://party?PartyId=1&PartyTitle=%23summer"), TopPartiesActivity.class), "#summer|Show us your summer look.|");
		show(next(link(home, "tickalook://party?PartyId=-1&PartyTitle=denim"), PartiesActivity.class), "#denim|2|Looks|");
	}

	@Test
	public void lookLinkOpensTheLook() throws Exception {
		HomeActivity home = home("Liv");
		Intent detail = started(link(home, "tickalook://look?TheLookId=2"), PostDetailPagerActivity.class);
		// The detail intent must be tagged with list type "scheme" and carry the look with id 2,
		// whose description is checked.
		assertEquals("scheme Raw #denim, straight cut", extra(detail, "LIST_TYPE") + " " + look(detail).getPostDetail().getDescription());
	}

	@Test
	public void searchLinkSearchesInItsTab() throws Exception {
		HomeActivity home = home("Sid");
		// Type picks the search tab: for looks only the count shows, and for brands the matching
		// brand row follows the count.
		show(next(link(home, "tickalook://search?Keyword=denim&Type=looks"), SearchActivity.class), "denim|2|Matches|");
		show(next(link(home, "tickalook://search?Keyword=harbour&Type=brands"), SearchActivity.class), "harbour|1|Matches|+|Harbour Blue|");
	}
}
