/*
 * Checks GeneralUtils and AppSession rules through the calls the app makes: the config download's
 * date comparison, failed URL fetches, email and password-length checks, the password hash
 * ApiManager sends, obscured stored credentials, persisted lists, image download into a view, and
 * clickable tag text. Asynchronous results are caught in one-element arrays or lists and polled
 * with waitFor.
 */
package com.weldevan.tickalook;

import static com.weldevan.tickalook.Units.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.TagType;
import com.weldevan.tickalook.utils.GeneralUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the utils, through the code as the app calls them. */
public class UtilsTest extends AppTest {

	/**
	 * A stored date equal to or later than the server's reports isLatestVersion. An earlier one
	 * reports refreshAPI and is reset to the server's date. CONFIG_COUNTRY has no stored date, and
	 * checkUpdatedDate must return false for it.
	 */
	@Test
	public void configDownloadKeepsTheDomainOnlyWhileItsStoredDateIsCurrent() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		String serverDate = AppSession.getUpdatedDate(main, AppSession.CONFIG_API_URL);
		assertNotNull(serverDate);

		assertEquals("isLatestVersion", download(main));
		AppSession.setUpdatedDate(main, "2999-01-01 00:00:00", AppSession.CONFIG_API_URL);
		assertEquals("isLatestVersion", download(main));
		AppSession.setUpdatedDate(main, "2000-01-01 00:00:00", AppSession.CONFIG_API_URL);
		assertEquals("refreshAPI", download(main));
		assertEquals(serverDate, AppSession.getUpdatedDate(main, AppSession.CONFIG_API_URL));
		assertFalse("no date stored", GeneralUtils.checkUpdatedDate(main, serverDate, AppSession.CONFIG_COUNTRY));
	}

	/**
	 * Records which listener method fired in a one-element array, which the anonymous class can
	 * write, and waits until one has fired.
	 */
	private static String download(BaseFragmentActivity activity) throws Exception {
		final String[] heard = new String[1];
		activity.downloadAppConfFile(new BaseFragmentActivity.OnAppConfChangeListener() {
			public void refreshAPI() { heard[0] = "refreshAPI"; }
			public void retryDownload() { heard[0] = "retryDownload"; }
			public void isLatestVersion() { heard[0] = "isLatestVersion"; }
		});
		waitFor(() -> heard[0] != null);
		return heard[0];
	}

	/** The text it fetches reaches onFinish in the config download above; here the fetch fails. */
	@Test
	public void jsonParseFromUrlFailsWhenNothingCanBeFetched() throws Exception {
		// The backend port is up but the path does not exist, so onFail must be called and
		// onFinish never.
		final boolean[] failed = new boolean[1];
		new GeneralUtils.JSONParseFromUrl(ctx(), new GeneralUtils.DownloadFile.Callback() {
			public void onPreExecute() { }
			public void onFinish(String json) { throw new AssertionError(json); }
			public void onFail() { failed[0] = true; }
		}).execute("http://localhost:8765/no-such.json");
		waitFor(() -> failed[0]);
	}

	@Test
	public void emailAndPasswordChecksOfTheLoginAndSignUpForms() {
		for (String ok : Arrays.asList("ann@example.com", "ann.lee+look@mail.example.co.uk")) {
			assertTrue(ok, GeneralUtils.isVaildEmailAddress(ok));
		}
		for (String bad : Arrays.asList("ann", "ann@", "@example.com", "ann@example", "ann lee@example.com", "")) {
			assertFalse(bad, GeneralUtils.isVaildEmailAddress(bad));
		}
		// A 20-character password is accepted and a 21-character one rejected.
		assertTrue(GeneralUtils.isMaxPassword("12345678901234567890"));
		assertFalse(GeneralUtils.isMaxPassword("123456789012345678901"));
	}

	@Test
	public void apiManagerSendsThePasswordAsLowerCaseMd5Hex() throws Exception {
		// The params captured at onApiCallStart already carry the hashed password. The two other
		// hashes pin the empty string and text with a non-ASCII letter, whose result depends on
		// the byte encoding used.
		Units.Call login = Units.api(ApiNotification.ApiLoginResponse,
				() -> ApiManager.sharedInstance().login(ctx(), "nobody@example.com", "pass354"));
		assertEquals("00bbba2145982479274edd0405d72fbd", login.params.get("password"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", GeneralUtils.toMD5(""));
		assertEquals("e813a7f3d4bbf7de22effd07ae2944d1", GeneralUtils.toMD5("Pässwort"));
	}

	@Test
	public void storedCredentialsReadBackObscuredAndGoAtLogout() throws Exception {
		AppSession.setAccountEmail(ctx(), "ann@example.com");
		AppSession.setAccountPassword(ctx(), "Pässwort 1");
		assertEquals("ann@example.com", AppSession.getAccountEmail(ctx()));
		assertEquals("Pässwort 1", AppSession.getAccountPassword(ctx()));

		// Reads the raw preferences XML to confirm that neither value is stored as plain text;
		// logout must then remove both.
		File secure = new File(ctx().getApplicationInfo().dataDir, "shared_prefs/Tickalook_Secure_Data.xml");
		String stored = new String(Files.readAllBytes(secure.toPath()), "UTF-8");
		assertFalse(stored, stored.contains("ann@example.com") || stored.contains("Pässwort"));

		AppSession.sharedInstance().logout(ctx());
		assertNull(AppSession.getAccountEmail(ctx()));
		assertNull(AppSession.getAccountPassword(ctx()));
	}

	@Test
	public void storedListsReadBackWhole() {
		// The tag type's font is a private-use character and must survive the round trip.
		// getItemStr reads back the first of the three strings set.
		LookItemTag group = new LookItemTag();
		group.setGroup("Tops");
		group.setTagType(new ArrayList<TagType>(Arrays.asList(new TagType(3, "Shirt", "\ue003"))));
		AppSession.setTagItemList(ctx(), new ArrayList<LookItemTag>(Arrays.asList(group)));
		GeneralTagItem country = new GeneralTagItem();
		country.setValue("TW");
		country.setItemStr("Taiwan", "台灣", "台湾");
		AppSession.setCountryList(ctx(), new ArrayList<GeneralTagItem>(Arrays.asList(country)));

		List<LookItemTag> tags = AppSession.getTagItemList(ctx());
		assertEquals("Tops", tags.get(0).getGroup());
		assertEquals("Shirt", tags.get(0).getTagType().get(0).getName());
		assertEquals("\ue003", tags.get(0).getTagType().get(0).getFont());
		List<GeneralTagItem> countries = AppSession.getCountryList(ctx());
		assertEquals("TW", countries.get(0).getValue());
		assertEquals("Taiwan", countries.get(0).getItemStr());

		// An emptied list reads back empty, and a list never stored reads back as empty rather
		// than null.
		AppSession.setCountryList(ctx(), new ArrayList<GeneralTagItem>());
		assertTrue(AppSession.getCountryList(ctx()).isEmpty());
		assertTrue("nothing stored yet", AppSession.getZodiacList(ctx()).isEmpty());
	}

	@Test
	public void downloadImageSetsThePictureOnTheView() throws Exception {
		ImageView view = new ImageView(ctx());
		new GeneralUtils.DownloadImage().execute("http://localhost:8765/files/brand1.png", view, "7");
		waitFor(() -> view.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Width 186 matches the image the backend serves at that path.
		assertEquals(186, bitmap.getWidth());
	}

	@Test
	public void setTextWithTagMakesHashAndUserTagsClickable() {
		// The @[id:name] form is shown as @ and the name, and exactly two spans become clickable,
		// the first covering the mention. Clicking them in span order reports member id 12, then
		// the hashtag with its # and underscore kept.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView text = new TextView(activity);
		final List<String> clicks = new ArrayList<String>();
		GeneralUtils.setTextWithTag(activity, text, "Hi @[12:Ann Lee] at the #summer_2015 party", Color.BLACK,
				Color.BLUE, Color.GREEN, new GeneralUtils.CallBack() {
					public void OnHashTagClick(String keyword) { clicks.add("hash " + keyword); }
					public void OnUserTagClick(String memberId) { clicks.add("user " + memberId); }
				});

		assertEquals("Hi @Ann Lee at the #summer_2015 party", text.getText().toString());
		Spanned shown = (Spanned) text.getText();
		ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		assertEquals("@Ann Lee", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
		for (ClickableSpan span : spans) {
			span.onClick(text);
		}
		assertEquals(Arrays.asList("user 12", "hash #summer_2015"), clicks);
	}
}
