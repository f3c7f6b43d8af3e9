package com.weldevan.tickalook.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.TickalookApplication;
import com.weldevan.tickalook.data.AppSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide statics set in TickalookApplication.onCreate, and small helpers. Methods without a
 * Context argument use applicationContext and density, so those must be set first.
 */
public class GeneralUtils {

	public static TickalookApplication tickalookApp;
	public static Context applicationContext;
	public static LocationUtils locationUtils;
	public static float density;
	public static ImageDownloader imageDownloader;

	private static final int MAX_PASSWORD_LENGTH = 20;
	private static final int TRANSLATE_DURATION = 300;

	// Profile pictures from DownloadImage, keyed by member id, a space and the URL.
	private static final LruCache<String, Bitmap> profileCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public interface CallBack {
		public void OnHashTagClick(String keyword);
		public void OnUserTagClick(String memberId);
	}

	public static int convertDipToPixels(float dp) {
		return (int) (dp * density + 0.5f);
	}

	public static float convertPixelsToDip(float px) {
		return px / density;
	}

	/**
	 * { width, height } in px, without the system bars.
	 */
	public static int[] getScreenSize() {
		DisplayMetrics dm = applicationContext.getResources().getDisplayMetrics();
		return new int[]{ dm.widthPixels, dm.heightPixels };
	}

	/**
	 * The whole display height in px, system bars included.
	 */
	public static int getRealScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * The text is the field's placeholder: it is hidden while the field has focus (and cleared
	 * when the field holds it as text) and shown as the hint again on blur.
	 */
	public static View.OnFocusChangeListener editTextOnFocus(final String text) {
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (hasFocus) {
					editText.setHint("");
					if (editText.getText().toString().equals(text))
						editText.setText("");
				} else {
					editText.setHint(text);
				}
			}
		};
	}

	/**
	 * Shows value, or an empty field with the placeholder as hint when value is empty or "null".
	 */
	public static void checkEditTextStringEmpty(EditText editText, String value, String placeholder) {
		if (TextUtils.isEmpty(value) || value.equals("null")) {
			editText.setText("");
			editText.setHint(placeholder);
		} else {
			editText.setText(value);
		}
	}

	public static String stringByTrimmingSpaceCharacter(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * Loads the animation, with the listener when it is not null; the caller starts it.
	 */
	public static Animation startAnimation(int animResId, Animation.AnimationListener listener) {
		Animation animation = AnimationUtils.loadAnimation(applicationContext, animResId);
		if (listener != null)
			animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * Returns a sideways slide of view for the caller to start. When margins written without a
	 * layout pass (the view's own leftMargin, or those of the shown children before it in a
	 * horizontal LinearLayout) will move the view, it slides by the size of distance in that
	 * direction; otherwise it slides right by distance (left when negative). The leftMargin that
	 * keeps the view where the slide ends is laid out when the slide ends.
	 */
	public static Animation translateLeft(final View view, int distance, final Animation.AnimationListener listener) {
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int pending = pendingShift(view);
		int move = pending == 0 ? distance : (pending > 0 ? Math.abs(distance) : -Math.abs(distance));
		final int endMargin = params.leftMargin + move - pending;
		Animation animation = new TranslateAnimation(0, move, 0, 0);
		animation.setDuration(TRANSLATE_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null) listener.onAnimationRepeat(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.leftMargin = endMargin;
				view.requestLayout();
				if (listener != null) listener.onAnimationEnd(animation);
			}
		});
		return animation;
	}

	// How far the next layout moves the view's left edge from where the last layout put it. In a
	// horizontal LinearLayout the view follows the previous shown child, so that child's pending
	// move counts too.
	private static int pendingShift(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		int start = parent == null ? 0 : parent.getPaddingLeft();
		int shift = 0;
		if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
			for (int i = parent.indexOfChild(view) - 1; i >= 0; i--) {
				View prev = parent.getChildAt(i);
				if (prev.getVisibility() != View.GONE) {
					start = prev.getRight() + ((ViewGroup.MarginLayoutParams) prev.getLayoutParams()).rightMargin;
					shift = pendingShift(prev);
					break;
				}
			}
		}
		return shift + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin - (view.getLeft() - start);
	}

	/**
	 * True when the date stored for key (AppSession.getUpdatedDate) is the same as or later than
	 * date. Both use AppConfig.UPDATE_DATE_FORMAT; a missing or unreadable date counts as stale.
	 */
	public static boolean checkUpdatedDate(Context context, String date, String key) {
		String stored = AppSession.getUpdatedDate(context, key);
		if (TextUtils.isEmpty(stored) || TextUtils.isEmpty(date))
			return false;
		SimpleDateFormat format = new SimpleDateFormat(AppConfig.UPDATE_DATE_FORMAT, Locale.US);
		try {
			return !format.parse(stored).before(format.parse(date));
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Sets text with "#word" hash tags and user tags (R.string.member_info_regular, e.g.
	 * "@[memberId:name]", shown as "@name") as clickable spans in their colours. The movement
	 * method is left to the caller.
	 */
	public static void setTextWithTag(Activity activity, TextView textView, String text, int textColor,
			int userTagColor, int hashTagColor, CallBack callBack) {
		String format = activity.getString(R.string.member_info_regular);
		int id = format.indexOf("%1$s"), name = format.indexOf("%2$s");
		Pattern pattern = Pattern.compile(Pattern.quote(format.substring(0, id)) + "(.+?)"
				+ Pattern.quote(format.substring(id + 4, name)) + "(.+?)"
				+ Pattern.quote(format.substring(name + 4)) + "|#[\\p{L}\\p{N}_]+");

		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (text != null) {
			Matcher m = pattern.matcher(text);
			int last = 0;
			while (m.find()) {
				sb.append(text, last, m.start());
				int start = sb.length();
				String memberId = m.group(1);
				sb.append(memberId != null ? "@" + m.group(2) : m.group());
				sb.setSpan(tagSpan(memberId, m.group(), memberId != null ? userTagColor : hashTagColor, callBack),
						start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				last = m.end();
			}
			sb.append(text, last, text.length());
		}
		textView.setTextColor(textColor);
		textView.setText(sb);
	}

	// A user tag span when memberId is set, else a hash tag span for keyword.
	private static ClickableSpan tagSpan(final String memberId, final String keyword, final int color,
			final CallBack callBack) {
		return new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (memberId != null)
					callBack.OnUserTagClick(memberId);
				else
					callBack.OnHashTagClick(keyword);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(color);
				ds.setUnderlineText(false);
			}
		};
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A blank list header or footer dp high.
	 */
	public static View marginForListView(Context context, int dp) {
		View view = new View(context);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, convertDipToPixels(dp)));
		return view;
	}

	/**
	 * Applies the language's locale to the app's resources; saving it is left to the caller.
	 */
	public static void changeLanguage(Context context, AppSession.SupportedLanguage language) {
		Locale locale = language.getLocale();
		Locale.setDefault(locale);
		for (Context c : new Context[]{ context, context.getApplicationContext() }) {
			Resources res = c.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	public static boolean isVaildEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True while the password is no longer than MAX_PASSWORD_LENGTH.
	 */
	public static boolean isMaxPassword(String password) {
		return password != null && password.length() <= MAX_PASSWORD_LENGTH;
	}

	/**
	 * The view drawn at its own size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Deletes the file behind a file Uri; other Uris (gallery picks) are left alone.
	 */
	public static void deleteTempImage(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()))
			FileAccessHelper.deleteFile(new File(uri.getPath()));
	}

	/**
	 * Drops the cached pictures of one member, or of all members for null.
	 */
	public static void cleanProfileCacheArr(String memberId) {
		if (memberId == null) {
			profileCache.evictAll();
		} else {
			for (String key : profileCache.snapshot().keySet()) {
				if (key.startsWith(memberId + " "))
					profileCache.remove(key);
			}
		}
	}

	public static int getMaxSupportedAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static void enableDisableView(View view, boolean enabled) {
		if (view == null)
			return;
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				enableDisableView(group.getChildAt(i), enabled);
		}
	}

	/**
	 * Lower-case 32-char hex.
	 */
	public static String toMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The manifest's versionName, e.g. "1.0".
	 */
	public static String getAppVersion() {
		try {
			return applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * execute(url, imageView, memberId) sets the picture on the view; null when it cannot be had.
	 * Pictures stay cached per member until cleanProfileCacheArr. Tasks run one at a time in
	 * order, so the last request for a view is set last.
	 */
	public static class DownloadImage extends AsyncTask<Object, Void, Bitmap> {
		private ImageView imageView;

		@Override
		protected Bitmap doInBackground(Object... params) {
			String url = (String) params[0];
			imageView = (ImageView) params[1];
			String key = params[2] + " " + url;
			Bitmap bitmap = profileCache.get(key);
			if (bitmap == null && !TextUtils.isEmpty(url)) {
				bitmap = HttpConnectionHelper.getImageFromURL(url);
				if (bitmap != null)
					profileCache.put(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * execute(url, directory ending with a separator) saves the file under the URL's last path
	 * segment and gives onFinish its absolute path. The callbacks run on the UI thread.
	 */
	public static class DownloadFile extends AsyncTask<String, Void, String> {

		public interface Callback {
			public void onPreExecute();
			public void onFinish(String filePath);
			public void onFail();
		}

		private final Callback callback;

		public DownloadFile(Context context, Callback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			callback.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream in = HttpConnectionHelper.openHttpConnection(params[0]);
			if (in == null)
				return null;
			String name = Uri.parse(params[0]).getLastPathSegment();
			File file = new File(params[1], name != null ? name : "download");
			try {
				byte[] data = FileAccessHelper.convertInputStreamToByteArray(in);
				return FileAccessHelper.writeBytesToFile(data, file) ? file.getAbsolutePath() : null;
			} catch (IOException e) {
				DebugLogger.e(e.getMessage());
				return null;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				callback.onFinish(result);
			else
				callback.onFail();
		}
	}

	/**
	 * execute(url): like DownloadFile, but onFinish gets the text fetched from the URL (the
	 * JSON), not a path; onFail when nothing could be fetched.
	 */
	public static class JSONParseFromUrl extends DownloadFile {

		public JSONParseFromUrl(Context context, Callback callback) {
			super(context, callback);
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpConnectionHelper.getStringFromURL(params[0]);
		}
	}
}
