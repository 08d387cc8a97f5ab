/*
 * Static Android helpers for file I/O, view animation, fonts, dialogs, timers, permissions and
 * small conversions, used from activities and views. Most of the UI work is routed through the
 * shared main-thread handler: sequenced animations, repeating timers, dialog display and the
 * results of wget all post to it. mIntervalTasks holds the timers that are still live, and
 * assetsFonts holds the typefaces loaded from assets. onRequestPermissionsResultListener keeps one
 * pending permission callback, which fireOnRequestPermissionsResultListener must deliver after a
 * permission request.
 */
package com.taltelix.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final public class Util {
	/**
	 * Blocks the calling thread; if interrupted, the exception is logged and the method returns
	 * early without finishing the wait.
	 */
	public static void sleep(final int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
		    L.e(e);
		}
	}

	/**
	 * Creates any missing parent directories so the following create or write can succeed; a file
	 * with no parent path needs nothing.
	 */
	static private void prepareFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent == null) return;
		if (!parent.exists()) {
			if(!parent.mkdirs()) {
				throw(new IOException("failed to make dir:"+parent.getAbsolutePath()));
			}
		}
	}
	/**
	 * Replaces the file's contents by deleting and recreating it; the string is encoded with the
	 * platform default charset. IO failures are logged, not thrown.
	 */
	public static void putFileContents(File file, String data) {
		try {
			prepareFile(file);
			if (file.exists()) {
				if (!file.delete()) {
					Log.e("NEDO","file delete failed="+file.getAbsolutePath());
				}
			}
			file.createNewFile();
			// try-with-resources closes the stream even if the write fails.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data.getBytes());
			}
		} catch (IOException e) {
			Log.e("NEDO", "error", e);
		}
	}

	/**
	 * Appended after every line read by getFiledata, including the last one, so all line endings
	 * come out as CRLF.
	 */
	static private final String EOL = "\r\n";

	/**
	 * Opens a FileWriter in append mode, so existing contents are kept; the file is created first
	 * if absent.
	 */
	public static void appendFileContents(File file, String data) {
		try {
			prepareFile(file);
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileWriter fw = new FileWriter(file,true)) {
				fw.write(data);
			}
		} catch (IOException e) {
			Log.e("NEDO", "error", e);
		}
	}
	// Paths starting with '/' are read from the file system, all others from the assets.
	public static String getFiledata(Context context, String filepath) {
		// filepath must be non-empty, because its first character is read below. If opening fails,
		// an empty string is returned; if reading fails partway, the finally block still keeps the
		// lines read so far.
		String res = "";
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		try {
			try {
				InputStream is ;
				if (filepath.charAt(0) == '/') {
					File file = new File(filepath);
					is = new FileInputStream(file);
				}
				else {
					is = context.getAssets().open(filepath);
				}
				reader = new BufferedReader(new InputStreamReader(is));
				String buf;
				while ((buf = reader.readLine()) != null) {
					data.append(buf).append(EOL);
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
				// Runs after close, so an exception from close skips this assignment and the
				// method returns an empty string.
				res = new String(data);
			}
		} catch (IOException e) {
			Log.e("NEDO","exception",e);
		}
		return(res);
	}


	/**
	 * Seconds since the epoch, truncated: 1999 ms gives 1.
	 */
	public static long getUnixTime() {
		return(System.currentTimeMillis()/1000);
	}

	/**
	 * The id must name an EditText inside view; otherwise the lookup or cast fails.
	 */
	public static String getEditTextString(View view, int id) {
		EditText et = view.findViewById(id);
		return(et.getText().toString());
	}
	public static void toast(Context context, String message) {
		Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the source file name inside dstDir; the result is renameTo's success flag.
	 */
	public static boolean move(File src, File dstDir) {
		if (!dstDir.isDirectory()) {
			Log.e("NEDO","not directory->"+dstDir.getAbsolutePath());
			return(false);
		}
		String name = src.getName();
		return(src.renameTo(new File(dstDir, name)));
	}

	public static void moveFiles(File srcDir, File dstDir) {
		if (!dstDir.isDirectory()) {
			Log.e("NEDO","not directory->"+dstDir.getAbsolutePath());
			return;
		}
		// listFiles returns null when srcDir is not a readable directory, and then nothing is
		// moved. Only plain files are moved, and a failed move of one file is ignored.
		File files[] = srcDir.listFiles();
		if (files == null) return;
		for (File file: files) {
			if (file.isFile()) {
				move(file, dstDir);
			}
		}
	}

	/**
	 * Forces the view visible and drops any running animation before starting, so the new
	 * animation always plays from its first frame; fill-after keeps its final state.
	 */
	public static void startAnimation(View view, Animation animation) {
		animation.setFillAfter(true);
		view.setVisibility(View.VISIBLE);
		view.clearAnimation();
		view.startAnimation(animation);
	}

	/**
	 * Each argument may be an Integer delay in milliseconds, an Animation or a Runnable, and they
	 * run one after another. Nulls are dropped first, so a conditional step can be passed as null.
	 */
	public static void startAnimations(final View view, final Object... animations) {
		List<Object> objs = new ArrayList<Object>();
		for (Object obj : animations) if( obj != null) objs.add(obj);
		doNextAnimation(view, objs.iterator());
	}
	/**
	 * Takes one step from the shared iterator and schedules the rest of the chain after it. A
	 * delay reposts through handler, an Animation continues from its end callback, and a Runnable
	 * continues at once; an unknown type ends the chain.
	 */
	private static void doNextAnimation(
			final View view,
			final Iterator<Object> iterator)
	{
		if (!iterator.hasNext()) {
			return;
		}
		final Object animation;

		synchronized (iterator) {
			animation = iterator.next();
		}

		if (animation instanceof Integer) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doNextAnimation(view, iterator);
				}
			}, (Integer)animation);
			return;
		}

		if (animation instanceof Animation) {
			((Animation)animation).setAnimationListener(new Animation.AnimationListener() {
				// Guards against the end callback firing more than once, which would advance the
				// shared iterator twice and skip a step.
				private boolean alreadyExecuted = false;

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (alreadyExecuted) return;
					alreadyExecuted = true;
					doNextAnimation(view, iterator);
				}
			});

			startAnimation(view, (Animation)animation);
			return;
		}

		if (animation instanceof Runnable) {
			((Runnable)animation).run();
			doNextAnimation(view, iterator);
			return;
		}

		L.e("Unknown Animation class.16843213");
	}

	/**
	 * Packs the 128 UUID bits big-endian into 16 bytes and encodes them URL-safe with padding, so
	 * '+' and '/' become '-' and '_'.
	 */
	public static String uuidToBase64(String uuidString) {
		UUID uuid = UUID.fromString(uuidString);
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return Base64.encodeToString(bb.array(), Base64.URL_SAFE);
	}

	/**
	 * Reverses uuidToBase64: the first 8 decoded bytes are the most significant half, the next 8
	 * the least significant.
	 */
	public static String uuidFromBase64(String base64) {
		ByteBuffer bb = ByteBuffer.wrap(Base64.decode(base64, Base64.URL_SAFE));
		return (new UUID(bb.getLong(), bb.getLong())).toString();
	}
	public static String generateMQTTClientIdByUUID(String prefix)
	{
		UUID uuid = UUID.randomUUID();
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		// 16 bytes encode to 22 Base64 characters when padding is omitted.
		String str = Base64.encodeToString(bb.array(), Base64.URL_SAFE | Base64.NO_PADDING);
		String clientId = prefix + str;
		// Caps the id at 23 characters; a 5-character prefix therefore keeps only the first 18
		// encoded characters.
		if (clientId.length() >= 23) {
			clientId = clientId.substring(0,23);
		}
		return clientId;
	}
	/**
	 * Default fades last 100 ms.
	 */
	public static void fadeOut(final View view) {
		fadeOut(view, 100);
	}
	public static void fadeOut(final View view, final int millisec) {
		fade(false, view, millisec, null);
	}
	public static void fadeOut(final View view, final int millisec, final Runnable callback) {
		fade(false, view, millisec, callback);
	}
	public static void fadeIn(final View view) {
		fadeIn(view, 100);
	}
	public static void fadeIn(final View view, final int millisec) {
		fade(true, view, millisec, null);
	}
	public static void fadeIn(final View view, final int millisec, final Runnable callback) {
		fade(true, view, millisec, callback);
	}
	/**
	 * Fades in to VISIBLE or out to GONE. If the view is already at the target visibility, the
	 * callback runs at once and nothing is animated.
	 */
	public static void fade(final boolean in, final View view, final int millisec, final Runnable callback) {
		final int visibility = in? View.VISIBLE : View.GONE;

		if (view.getVisibility() == visibility) {
			if (callback != null) callback.run();
			return;
		}

		Animation anim;

		if (in) {
			anim = new AlphaAnimation(0.0f, 1.0f);
		} else {
			anim = new AlphaAnimation(1.0f, 0.0f);
		}
		anim.setDuration(millisec);
		anim.setFillAfter(true);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) { }
			@Override
			public void onAnimationEnd(Animation anim) {
				// The visibility is set only at the end so the fade-out stays visible while it
				// runs; clearing the animation then drops the filled alpha.
				view.setVisibility(visibility);
				view.clearAnimation();

				if (callback != null) callback.run();
			}
			@Override
			public void onAnimationRepeat(Animation anim) { }
		});

		// A fade-in must make the view visible first, or the animation would play on a hidden
		// view.
		if (in) view.setVisibility(View.VISIBLE);
		view.clearAnimation();

		view.startAnimation(anim);
	}
	/**
	 * The \A delimiter matches only at the start of the input, so a single next() returns the
	 * whole stream, decoded with the default charset. An empty stream yields "", and the stream is
	 * left open.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException{
		Scanner scanner = new Scanner(is).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
	/**
	 * Runs the GET on a new thread, but join makes wget return only after the request has
	 * finished. The callbacks are posted to handler, so they run on the handler's thread after
	 * that. Codes 1, 2 and 3 report a malformed URL, an IO failure and an interrupted wait;
	 * otherwise the HTTP status is passed.
	 */
	public static void wget(final String urlString, final WgetCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(urlString);
					connection = (HttpURLConnection)url.openConnection();

					// The connect timeout is 3 s and the read timeout 5 s; exceeding either ends
					// in the IOException branch with code 2.
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(5000);

					final int code = connection.getResponseCode();
					boolean errorResponse = false;
					InputStream is;

					try {
						is = connection.getInputStream();
					} catch (FileNotFoundException e) {
						// 失败了 - 这会触发一个FileNotFoundException
						is = connection.getErrorStream();
						errorResponse = true;
					}
					final String result = convertStreamToString(is);

					// The connection is handed over before disconnect runs in finally.
					callback.setConnection(connection);

					final boolean fErrorResponse = errorResponse;
					handler.post(new Runnable() { @Override public void run() {
						if (!fErrorResponse)
							callback.onSuccess(code, result);
						else
							callback.onError(code, result);
					}});

				} catch (final MalformedURLException e) {
					handler.post(new Runnable() { @Override public void run() {
						callback.onError(1, e.getMessage());
					}});
					L.e(e);
				} catch (final IOException e) {
					handler.post(new Runnable() { @Override public void run() {
						callback.onError(2, e.getMessage());
					}});
					L.e(e);
				}
				finally {
					if (connection != null)
						connection.disconnect();
				}
			}
		});
		thread.start();

		try {
			thread.join();
		} catch (final InterruptedException e) {
			handler.post(new Runnable() { @Override public void run() {
				callback.onError(3, e.getMessage());
			}});
			L.e(e);
		}
	}


	/**
	 * Created with the Looper of the thread that first initializes Util, which must have one;
	 * every post in this class runs there.
	 */
	public static final Handler handler = new Handler();
	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static SSLSocketFactory getIgnoreValidateCertificationSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		// Use the platform's default trust managers
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, null, new SecureRandom());

		return  sslContext.getSocketFactory();
	}

	public static AlphaAnimation createAlphaAnimation(float from, float to , long duration) {
		AlphaAnimation anime = new AlphaAnimation(from, to);
		anime.setDuration(duration);
		return  anime;
	}

	static private final List<Runnable> mIntervalTasks = new ArrayList<Runnable>();
	/**
	 * Runs task first after firstTime ms and then repeatedly every interval ms. The returned
	 * wrapper is the handle to pass to clearInterval.
	 */
	public static Runnable setInterval(final Runnable task, final long interval, final long firstTime) {
		// The repost happens after task.run returns, so the period is measured from the end of
		// each run. A clearInterval issued from inside task stops the repost. If task throws,
		// nothing is reposted.
		final Runnable intervalTask = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Only a wrapper still listed in mIntervalTasks reschedules itself.
				if (mIntervalTasks.contains(this)) handler.postDelayed(this, interval);
			}
		};

		handler.postDelayed(intervalTask, firstTime);

		mIntervalTasks.add(intervalTask);
		return intervalTask;
	}

	/**
	 * The first run comes after one full interval.
	 */
	public static Runnable setInterval(final Runnable task, final long interval) {
		return setInterval(task, interval, interval);
	}

	/**
	 * Removing the wrapper from the list also stops a reschedule from a run that is already in
	 * progress.
	 */
	public static void clearInterval(final Runnable intervalTask) {
		handler.removeCallbacks(intervalTask);
		mIntervalTasks.remove(intervalTask);
	}

	/**
	 * Cancels every pending timer and empties the registry, so running wrappers do not reschedule.
	 */
	public static void clearIntervalAll() {
		for (Runnable intervalTask : mIntervalTasks) {
			handler.removeCallbacks(intervalTask);
		}
		mIntervalTasks.clear();
	}

	public static void hideChildren(ViewGroup parent) {
		setVisibilityChildren(parent, View.GONE);
	}

	/**
	 * Only direct children are changed; grandchildren keep their own visibility.
	 */
	public static void setVisibilityChildren(ViewGroup parent, int visibility) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			parent.getChildAt(i).setVisibility(visibility);
		}
	}

	private static final String ASSETS_FONT_DIR = "fonts";

	/**
	 * Maps asset font file names, extension included, to loaded typefaces; it is filled by
	 * loadAssetsFonts and read by applyFonts.
	 */
	private static Map<String, Typeface> assetsFonts = newHashMap();
	public static Map<String, Typeface> AssetsFonts() {
		return assetsFonts;
	}

	/**
	 * Loads every file under assets/fonts. A name already loaded is replaced, and a listing
	 * failure propagates as IOException.
	 */
	public static void loadAssetsFonts(Context context) throws IOException {
		for (String filename : context.getAssets().list(ASSETS_FONT_DIR)) {
			String fontName = new File(filename).getName();
			assetsFonts.put(
					fontName,
					Typeface.createFromAsset(
							context.getAssets(),
							ASSETS_FONT_DIR + "/" + filename));
		}
	}

	/**
	 * Children are handled before the view itself. A view's content description names its font;
	 * views without one ask for "default", and a view whose name matches no font keeps its
	 * typeface.
	 */
	public static void applyFonts(View view, Map<String, Typeface> fonts) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				applyFonts(child, fonts);
			}
		}

		// A null view passes the ViewGroup check above because instanceof is false for null, so it
		// is rejected only here.
		if (view == null) return;

		CharSequence description = view.getContentDescription();

		Typeface typeFace = findFont((description == null) ? "default" : description.toString(), fonts);

		if (typeFace != null) {
			applyFont(view, typeFace);
		}
	}

	/**
	 * Tries an exact key first, then a case-insensitive match on the part of a key before its
	 * first dot: "Roboto.ttf" matches "roboto". If several keys match, the map's iteration order
	 * decides. A missing "default" is not logged.
	 */
	public static Typeface findFont(String fontname, Map<String, Typeface> fonts) {
		if (fontname == null) { fontname = "default"; }

		if (fonts.containsKey(fontname)) {
			return(fonts.get(fontname));
		}

		for (String key : fonts.keySet()) {
			if (key.toLowerCase().split("\\.")[0].equals(fontname.toString().toLowerCase())) {
				return(fonts.get(key));
			}
		}

		if(!fontname.equals("default")) {
			L.e("Not found font=" + fontname);
		}
		return(null);
	}

	/**
	 * Views that are not TextView-based are left unchanged.
	 */
	private static void applyFont(View view, Typeface typeFace) {
		if (view instanceof TextView) {
			TextView v = (TextView) view;
			v.setTypeface(typeFace);
			v.setIncludeFontPadding(false);
		} else if (view instanceof EditText) {
			EditText v = (EditText) view;
			v.setTypeface(typeFace);
			v.setIncludeFontPadding(false);
		} else if (view instanceof RadioButton) {
			RadioButton v = (RadioButton) view;
			v.setTypeface(typeFace);
			v.setIncludeFontPadding(false);
		}
	}

	/**
	 * Uses the fonts loaded by loadAssetsFonts, so that must have run first for anything to
	 * change.
	 */
	public static void applyFonts(View view) {
		applyFonts(view, AssetsFonts());
	}
	/**
	 * Renders the view at its natural size through the drawing cache; the copy is taken before the
	 * cache is switched off.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		v.setDrawingCacheEnabled(true);

		// Without it the view will have a dimension of 0,0 and the bitmap will be null
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Lays the view out at the origin with the size just measured, so the drawing cache has
		// nonzero bounds.
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		v.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		return b;
	}

	/**
	 * Null and empty input count as valid, so a blank email field passes; anything else must match
	 * the platform email pattern.
	 */
	public static boolean isValidEmail(CharSequence candidate) {
		if (candidate == null) return(true);
		if (candidate.length() == 0) return(true);
		return Patterns.EMAIL_ADDRESS.matcher(candidate).matches();
	}
	/**
	 * Selects the first item whose toString equals str, or index 0 when none does; an empty
	 * adapter leaves the spinner unchanged.
	 */
	public static void setSpinnerSelection(Spinner spinner, String str) {
		SpinnerAdapter adapter = spinner.getAdapter();
		if (adapter.getCount() == 0) {
			return;
		}
		int selectedIndex = 0;
		for (int i = 0; i  < adapter.getCount(); i++) {
			if (adapter.getItem(i).toString().equals(str)) {
				selectedIndex = i;
				break;
			}
		}
		spinner.setSelection(selectedIndex);
	}

	/**
	 * Uses the active network only; no network at all gives false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * The root itself is not changed. With disableAll set, every descendant becomes unclickable
	 * and unfocusable; otherwise only views that were already unclickable lose focusability.
	 */
	public static void disableClickableAndFocusable(ViewGroup root, final boolean disableAll) {
		walkViewGroup(root, new WalkViewGroupListener() {
			@Override
			public void callback(View view) {
				if (disableAll || !view.isClickable()) {
					view.setClickable(false);
					view.setFocusable(false);
				}
			}
		});
	};

	/**
	 * Depth-first and pre-order: each child is passed to the listener before its own children, and
	 * the starting view is never passed.
	 */
	public static void walkViewGroup(View view, WalkViewGroupListener listener) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				listener.callback(child);
				walkViewGroup(child, listener);
			}
		}
	};

	public static void setUnderline(TextView textView) {
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * Returns the top of the window's visible frame, which equals the status bar height when the
	 * window extends under it.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	public static boolean performClickIfVisible(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null)
			return false;

		if (isVisible(view)) {
			view.performClick();
			return true;
		}

		return false;
	}

	/**
	 * Requires VISIBLE on the view and every View ancestor. A detached view, whose parent is null,
	 * counts as not visible, and the walk stops with true at a parent that is not a View.
	 */
	public static boolean isVisible(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return false;

		ViewParent parent = view.getParent();
		if (parent == null)
			return false;

		if (parent instanceof View)
			return isVisible((View)parent);

		return true;
	}

	public static void alert(Context context, String title, String message) {
		alert(context, title, message, null, null);
	}

	/**
	 * Dialog display is posted to handler, so this can be called from any thread, and a failure to
	 * show is logged to Crashlytics instead of thrown.
	 */
	public static void alert(final Context context, final String title, final String message, final Runnable onOkListener, final Runnable onCancelListener) {
		final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				L.d("AlertDialog:Positive which :" + which);
				if (onOkListener != null) onOkListener.run();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancelListener != null) onCancelListener.run();
			}
		});
		handler.post(new Runnable() { @Override public void run() {
			try {
				alertDialog.show();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}});
	}

	/**
	 * Same as the five-argument alert, but with a caller-chosen positive button label.
	 */
	public static void alert(final Context context, final String title, final String message, final Runnable onOkListener, final Runnable onCancelListener, final String pButton) {
		final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(pButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				L.d("AlertDialog:Positive which :" + which);
				if (onOkListener != null) onOkListener.run();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancelListener != null) onCancelListener.run();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					alertDialog.show();
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
	}

	/**
	 * Cancelling with the negative button runs cancelCallback, but back or an outside touch does
	 * not, because no cancel listener is set. Here, unlike alert, a failure to show is not caught.
	 */
	public static void confirm(final Context context,
							   final String title,
							   final String message,
							   final DialogInterface.OnClickListener yesListener,
							   final Runnable cancelCallback,
							   final String yesLabel,
							   final String noLabel) {

		final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(yesLabel, yesListener);
		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (cancelCallback != null) cancelCallback.run();
			}
		});

		handler.post(new Runnable() { @Override public void run() {
			alertDialog.show();
		}});
	}

	public static void confirm(final Context context,
							   final String title,
							   final String message,
							   final DialogInterface.OnClickListener yesListener,
							   final Runnable cancelCallback) {
		confirm(context, title, message, yesListener, cancelCallback, "YES", "NO");
	}

	/**
	 * Returns the container that holds the activity's content view.
	 */
	public static ViewGroup findRootViewGroup(Activity activity) {
		return (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	/**
	 * Gives the buttons exclusive selection without a RadioGroup: clicking one unchecks all the
	 * others, and the clicked button checks itself.
	 */
	public static void makeRadioButtonsGroup(final RadioButton[] buttons) {
		for (final RadioButton button : buttons) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (RadioButton b : buttons) {
						if (!b.equals(button)) {
							b.setChecked(false);
						}
					}
				}
			});
		}
	}

	/**
	 * Divides by the font scale factor: 30 px at a scaledDensity of 1.5 is 20 sp.
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px/scaledDensity;
	}

	/**
	 * Multiplies by the display density: 10 dp at a density of 2.0 is 20 px.
	 */
	public static float dpToPixels(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, so the following toggle always ends in the shown state.
		im.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * サービスの有効チェック
	 *
	 * @param activity
	 */
	public static boolean checkGPSService(final Activity activity) {
		// Either the GPS or the network provider is enough. Otherwise a dialog offering the
		// location settings is shown, and false is returned without waiting for the user.
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}

		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		// サービスが有効でない
		new androidx.appcompat.app.AlertDialog.Builder(activity)
				.setTitle("Location Services Setting")
				.setMessage(activity.getString(R.string.gps_setting_message))
				.setPositiveButton(activity.getString(R.string.move_to_setting), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// close
					}
				})
				.create()
				.show();
		return false;
	}
	/**
	 * Returns the permissions declared by this package, or null when none are declared or the
	 * package lookup fails.
	 */
	public static String[] getPermissionList(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String[] requestedPermissions = null;
		try {
			PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			requestedPermissions = info.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return(requestedPermissions);
	}

	public static void openAppSettings(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		context.startActivity(intent);
	}

	/**
	 * Holds the single pending permission callback; each checkPermissions call replaces the
	 * previous one.
	 */
	private static Util.OnRequestPermissionsResultListener onRequestPermissionsResultListener = null;

	public static boolean checkPermission(Activity activity, final String permission, final Util.OnRequestPermissionsResultListener listener) {
		return(checkPermissions(activity, new String[] { permission }, listener));
	}

	/**
	 * Below API 23, or when every permission is already granted, the listener fires with true and
	 * true is returned. Otherwise only the missing permissions are requested, and false is
	 * returned. The result must then be passed to fireOnRequestPermissionsResultListener. With a
	 * null listener, nothing is requested.
	 */
	public static boolean checkPermissions(Activity activity, final String[] permissions, final Util.OnRequestPermissionsResultListener listener) {
		onRequestPermissionsResultListener = listener;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> notAllowed = new ArrayList<String>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					notAllowed.add(permission);
				}
			}

			if (notAllowed.size() > 0) {
				if (listener != null)
					ActivityCompat.requestPermissions(activity, notAllowed.toArray(new String[0]), Consts.REQ_CD_REQUEST_PERMISSIONS);

				return(false);
			}
		}

		fireOnRequestPermissionsResultListener(true);

		return(true);
	}

	/**
	 * Delivers the result at most once, then clears the listener so a later call does nothing.
	 */
	public static void fireOnRequestPermissionsResultListener(boolean isAllAllowd) {
		if (onRequestPermissionsResultListener != null) {
			onRequestPermissionsResultListener.onResult(isAllAllowd);
			onRequestPermissionsResultListener = null;
		}
	}

	static public interface OnRequestPermissionsResultListener {
		public void onResult(boolean isAllAllowd);
	}

	/**
	 * The button clears the text and is shown only while the text is non-empty. It starts hidden
	 * even when the field already has text, until the first edit.
	 */
	static public void setClearEditTextButton(final EditText editText, final View button, final Util.OnChangeTextListener onChangeTextListener) {

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		button.setVisibility(View.GONE);

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				button.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				if (onChangeTextListener != null)
					onChangeTextListener.OnChangeText(s.toString());
			}
		});
	}

	/**
	 * Hour precision with a literal T between date and hour, so minutes and seconds are not kept.
	 */
	public static final String HOUR_STRING_FORMAT = "yyyy-MM-dd'T'HH";
	public static String formatHourString(Calendar calendar) {
		return DateFormat.format(HOUR_STRING_FORMAT, calendar).toString();
	}
	/**
	 * Parses with the default locale and time zone, and fills in zero minutes and seconds.
	 */
	public static Date parseHourString(String str) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(HOUR_STRING_FORMAT);
		return sdf.parse(str);
	}

	static public interface WalkViewGroupListener {
		void callback(View view);
	}

	static public interface OnChangeTextListener {
		void OnChangeText(String text);
	}

	static public interface RingRunnable {
		void run(Runnable task);
	}

	/**
	 * Shrinks the text by 0.5 px per step until its unconstrained measured width fits within
	 * maxWidthDp. At a density of 2.0, a value of 100 gives a 200 px limit.
	 */
	static public void adjustTextViewSize(TextView text, int maxWidthDp) {
		L.d("text length =" + text.getText().length() + " text=" + text.getText());
		float size =text.getTextSize();
		while(true) {
			L.d("setting text size = " + size);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			text.measure(0, 0);
			int width = text.getMeasuredWidth();
			L.d("getMeasuredWidth=" + width);
			if (width > Util.dpToPixels(text.getContext(), maxWidthDp)) {
				size -= 0.5f;
			} else{
				return;
			}
		}
	}

	/**
	 * Replaces the top alpha byte with apha in the range 0 to 1: 0x00FF0000 with 0.5 gives
	 * (int)127.5 = 0x7F, so the result is 0x7FFF0000.
	 */
	public static int setAlpha(int color, double apha) {
		return (color & 0x00FFFFFF) | ((int) (apha * 0xff) << 24);
	}
}
