/*
 * Drives the Highlight tab of the home screen and what its sections open, under Robolectric. Each
 * test starts from highlight() and finds a view by its text, id or parent type. It taps that view
 * and then checks the extras of the intent that was started, or opens that activity and checks
 * what it shows. The counts, tags and ids expected here (2 looks, #denim and #summer, members 1
 * and 2, looks 2 and 3) are the data these screens show in the tests, so a change to that data
 * means changing these expectations.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.view.LooksHorizontalScrollView;

import org.junit.Test;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Highlight tab and what it opens: parties, brands, articles, galleries. */
public class HighlightTest extends Screens {

	/**
	 * Finds the look strip that lies near the given section title, so Most Ticked and Editor's
	 * Pick each get their own strip even though both use the same view class.
	 */
	static View looksOf(HomeActivity home, String section) {
		return near(text(home, section), v -> v instanceof LooksHorizontalScrollView);
	}

	/** Taps the party's first look: its detail opens within the party's looks. */
	static void opensALookOf(Activity party, String tag) throws Exception {
		tap(firstLook(party));
		Intent detail = started(party, PostDetailPagerActivity.class);
		// For tag "summer" the opened look's description must contain "#summer".
		assertTrue(look(detail).getPostDetail().getDescription().contains("#" + tag));
		// Both extras are joined with a space so that one assertion checks both, as in
		// "hashtag_look summer".
		assertEquals("hashtag_look " + tag, extra(detail, "LIST_TYPE") + " " + extra(detail, "KEYWORD"));
	}

	@Test
	public void highlightShowsItsSectionsAndEachOpensItsScreen() throws Exception {
		HomeActivity home = highlight();
		String s = screen(home);
		// Each entry is matched as one substring of the screen text, so its pieces must appear
		// next to each other and in this order, not just somewhere on the screen.
		for (String part : new String[] {"Popular Parties|2|→|#denim|#summer|", "Suggested Brands|2|", "Popular Articles|2|→|Denim care|Five ways",
				"Most Ticked|3|", "Editor's Pick|2|"}) {
			// Passing the screen text as the message puts the whole screen in the failure report.
			assertTrue(s, s.contains(part));
		}
		// The only tappable child of a ViewPager on the tab is the top party banner, which must
		// start party 1.
		tap(find(home, v -> v.getParent() instanceof ViewPager));
		assertEquals("1", extra(started(home, TopPartiesActivity.class), "PARTY_ID"));
		back(home);
		tap(home, "#denim");
		assertEquals("denim", extra(started(home, PartiesActivity.class), "PARTY_TAG"));
		back(home);
		// The first view with this id must open the profile of member 1.
		tap(find(home, v -> v.getId() == R.id.rounded_image));
		assertEquals("1", extra(started(home, ProfileActivity.class), "MEMBER_ID"));
		back(home);
		tap(home, "Five ways to wear linen");
		// Only the end of the link is checked, so the host it is served from does not matter.
		assertTrue(extra(started(home, ArticleDetailActivity.class), "ARTICLE_LINK").endsWith("/article1.html"));
		back(home);
		tap(looksOf(home, "Most Ticked"));
		assertEquals("most_tick", extra(started(home, PostDetailPagerActivity.class), "LIST_TYPE"));
		back(home);
		tap(looksOf(home, "Editor's Pick"));
		Intent pick = started(home, PostDetailPagerActivity.class);
		// The Editor's Pick detail must open on look 3 within the weekly_editor_pick list.
		assertEquals("weekly_editor_pick|3", extra(pick, "LIST_TYPE") + "|" + look(pick).getLookId());
		// These two arrays run in parallel: the "show all" entry of titles[i] must start lists[i].
		// The last two titles both open the gallery activity.
		Class<?>[] lists = {PopularPartiesListActivity.class, UserListActivity.class, ArticlesListActivity.class, LooksGalleryActivity.class, LooksGalleryActivity.class};
		String[] titles = {"Popular Parties", "Suggested Brands", "Popular Articles", "Most Ticked", "Editor's Pick"};
		for (int i = 0; i < lists.length; i++) {
			// On the first pass this returns from the Editor's Pick detail, and on later passes it
			// returns from the list started by the previous pass.
			back(home);
			showAll(home, titles[i]);
			started(home, lists[i]);
		}
	}

	@Test
	public void topPartyShowsItsLooks() throws Exception {
		HomeActivity home = highlight();
		tap(find(home, v -> v.getParent() instanceof ViewPager));
		TopPartiesActivity party = next(home, TopPartiesActivity.class);
		// The header must show the tag, the description, a count of 2 and "Looks", in that order.
		show(party, "#summer|Show us your summer look.|2|Looks|");
		opensALookOf(party, "summer");
	}

	@Test
	public void partyPageShowsTheLooksOfItsTag() throws Exception {
		HomeActivity home = highlight();
		tap(home, "#denim");
		PartiesActivity party = next(home, PartiesActivity.class);
		show(party, "#denim|2|Looks|");
		opensALookOf(party, "denim");
	}

	@Test
	public void allPopularParties() throws Exception {
		HomeActivity home = highlight();
		showAll(home, "Popular Parties");
		PopularPartiesListActivity list = next(home, PopularPartiesListActivity.class);
		show(list, "#denim|#summer|");
		tap(list, "#summer");
		show(next(list, PartiesActivity.class), "#summer|2|Looks|");
		back(list);
		topRight(list);
		// The search button on this list must open search in parties mode, which is passed as a
		// serializable enum extra.
		assertEquals(SearchActivity.SearchMode.PARTIES, started(list, SearchActivity.class).getSerializableExtra("EXTRA_INTENT_SEARCH_TYPE_KEY"));
	}

	@Test
	public void suggestedBrands() throws Exception {
		HomeActivity home = highlight();
		showAll(home, "Suggested Brands");
		UserListActivity list = next(home, UserListActivity.class);
		show(list, "Acme|2 Looks · 0 Followers|+|Harbour Blue|1 Looks");
		// The picture is found from the "Harbour Blue" text, so the second brand is tapped rather
		// than Acme, and member 2 must open.
		tap(near(text(list, "Harbour Blue"), v -> v.getId() == R.id.users_brands_pic));
		assertEquals("2", extra(started(list, ProfileActivity.class), "MEMBER_ID"));
	}

	@Test
	public void readAnArticleAndFollowItsLink() throws Exception {
		HomeActivity home = highlight();
		showAll(home, "Popular Articles");
		ArticlesListActivity list = next(home, ArticlesListActivity.class);
		show(list, "Denim care|Five ways to wear linen|");
		topRight(list);
		assertEquals(SearchActivity.SearchMode.ARTICLES, started(list, SearchActivity.class).getSerializableExtra("EXTRA_INTENT_SEARCH_TYPE_KEY"));
		back(list);
		tap(list, "Denim care");
		ArticleDetailActivity article = next(list, ArticleDetailActivity.class);
		WebView web = article.findViewById(R.id.webview);
		// The page is read back from the URL the WebView last loaded and decoded as UTF-8, so the
		// test checks the served content rather than the WebView.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("Denim care"));
		// The page's link, tapped: the WebView asks the app's client first, as a device's does.
		Matcher link = Pattern.compile("href=\"(tickalook://[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		// A return value of true means the client handled the URL itself, so the WebView does not
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		Intent implicit = shadowOf(article).getNextStartedActivity();
		// The package manager must resolve the implicit intent to SchemeActivity, which is what a
		// real tap would reach.
		assertEquals(SchemeActivity.class.getName(), article.getPackageManager().resolveActivity(implicit, 0).activityInfo.name);
		SchemeActivity scheme = open(SchemeActivity.class, implicit);
		assertEquals("2", extra(started(scheme, ProfileActivity.class), "MEMBER_ID"));
	}

	@Test
	public void mostTickedAndEditorsPickGalleries() throws Exception {
		HomeActivity home = highlight();
		// Ticking look 2 first is what makes it the first look of Most Ticked in this test.
		api(ApiNotification.ApiTickLookResponse, () -> ApiManager.sharedInstance().tickLook(home, ApiManager.sharedInstance().token, "2", "tick"));
		showAll(home, "Most Ticked");
		LooksGalleryActivity most = next(home, LooksGalleryActivity.class);
		tap(firstLook(most));
		Intent detail = started(most, PostDetailPagerActivity.class);
		assertEquals("most_tick|2", extra(detail, "LIST_TYPE") + "|" + look(detail).getLookId());
		back(home);
		showAll(home, "Editor's Pick");
		LooksGalleryActivity picks = next(home, LooksGalleryActivity.class);
		tap(firstLook(picks));
		detail = started(picks, PostDetailPagerActivity.class);
		assertEquals("weekly_editor_pick|3", extra(detail, "LIST_TYPE") + "|" + look(detail).getLookId());
	}

	@Test
	public void aMembersParties() throws Exception {
		HomeActivity home = highlight();
		tap(find(home, v -> v.getId() == R.id.rounded_image));
		ProfileActivity acme = next(home, ProfileActivity.class);
		// The profile must show a "My Parties" section with a count of 1.
		show(acme, "My Parties|1|");
		showAll(acme, "My Parties");
		UserPartiesListActivity list = next(acme, UserPartiesListActivity.class);
		show(list, "#summer|");
		tap(list, "#summer");
		show(next(list, TopPartiesActivity.class), "#summer|Show us your summer look.|2|Looks|");
	}
}
