/*
 * AppController is the shared base for screen controllers. It runs the wizard overlay
 * (lRootWizard): a new lContainer is inserted, and the previous one fades out behind a click guard
 * first. It runs the header bar and three content slots (lHeader, lMiddle, lFooter).
 * selectContents pushes a snapshot of the visible slot children onto a static stack before
 * switching, and closeContents pops snapshots to restore an earlier screen. It keeps per-user
 * flags and "don't show again" choices in SharedPreferences, with entries prefixed by a user id
 * stored encrypted with Conceal. It also has web API calls that refresh the user option and
 * tickets into App.userOption and poll the latest SOC.
 */
package com.taltelix.app.controller;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.AppUtil;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.fragment.TicketStatusBoxFragment;
import com.taltelix.app.model.ChargingTicket;
import com.taltelix.app.model.DiamondTicket;
import com.taltelix.app.model.ITicket;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.repository.SiteRepository;
import com.taltelix.util.Consts;
import com.taltelix.util.Event;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls findViewById, getActivity, getString, createViewById, handler and similar members
 * unqualified, including from static methods, so these are inherited static members of Controller.
 */
public class AppController extends Controller {
	/**
	 * Milliseconds. showContainer passes this value to handler.postDelayed as its delay, and it is
	 * also the fade length used by the one-argument overloads and by selectContent.
	 */
	protected static final int DEFAULT_FADE_DURATION = 200;
	/**
	 * Charset name used to turn strings into bytes before encryption and to turn decrypted bytes
	 * back into strings.
	 */
	private static final String UTF8 = "utf-8";
	/**
	 * The stack is static, so saved screen states are shared by all instances;
	 * resetContentIdSetStack replaces it with an empty stack.
	 */
	private static Stack<ContentIdSet> contentIdSetStack = new Stack<>();
	/**
	 * Preference key of a string set holding the user ids that ticked "Don't show this message
	 * again" in the Google Maps navigation dialog.
	 */
	private static String GMAP_NAV_PERMISSION_USERS = "GMAP_NAV_PERMISSION_USERS";
	/**
	 * Preference key of a string set whose entries are "<userId>:<hashKey>", one for each
	 * confirmIfNeeded dialog a user opted out of.
	 */
	private static String CONFIRM_IF_NEEDED_CHECKED_LIST = "CONFIRM_IF_NEEDED_CHECKED_LIST";
	/**
	 * Preference key of a string set of "<userId>:<userKey>" flags. clearKeyByUser empties it for
	 * every user at once.
	 */
	private static String KEY_LIST_BY_USER = "KEY_LIST_BY_USER";

	/**
	 * Snapshot of one screen: the header bar visibility plus the id of the first shown child in
	 * each slot, where 0 means no child is shown. equals compares all four fields, so
	 * selectContents can skip pushing a snapshot identical to the top of the stack, and
	 * closeContents can skip one identical to the current screen.
	 */
	private class ContentIdSet{
		int headerBarVisibility;
		int headerId;
		int middleId;
		int footerId;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ContentIdSet that = (ContentIdSet) o;

			if (headerBarVisibility != that.headerBarVisibility) return false;
			if (headerId != that.headerId) return false;
			if (middleId != that.middleId) return false;
			return footerId == that.footerId;
		}

		/**
		 * Used only for debug logging. An id of 0 is printed as an empty string because
		 * getResourceName throws Resources.NotFoundException for an id it cannot resolve.
		 */
		public String toString(Context context){
			String headerName = this.headerId ==0?"" : context.getResources().getResourceName(this.headerId);
			String middleName = this.middleId ==0?"" : context.getResources().getResourceName(this.middleId);
			String footerName = this.footerId ==0?"" : context.getResources().getResourceName(this.footerId);
			return "ContentIdSet{" +
					"headerBarVisibility=" + headerBarVisibility +
					", headerId=" + headerName +
					", middleId=" + middleName +
					", footerId=" + footerName +
					'}';
		}
	}

	public static void resetContentIdSetStack(){
		contentIdSetStack = new Stack<ContentIdSet>();
	}

	/**
	 * Replaces the whole content view and applies the app fonts under lRoot when that view exists.
	 * When fadeDuration is 0 or negative, the new lContainer simply appears at once.
	 */
	protected void setLayoutById(int id, int fadeDuration) {
		setContentView(id);

		View root = findViewById(R.id.lRoot);
		if (root != null) {
			Util.applyFonts(root);
		}
		// lContainer is set to GONE first so that the fade starts from hidden rather than flashing
		// in fully drawn.
		if(fadeDuration>0) {
			View lContainer = findViewById(R.id.lContainer);
			if (lContainer != null) {
				lContainer.setVisibility(View.GONE);
				Util.fadeIn(lContainer, fadeDuration);
			}
		}
	}

	/**
	 * Shows a new wizard page. It hides the settings panel, blocks touches, slides the wizard root
	 * in if it is hidden, and fades out any old page. It then inflates layoutId as the new
	 * lContainer, adds it hidden, and after a delay either fades it in or runs the given
	 * animation. Touches are re-enabled and callback runs only in the completion runnable of that
	 * fade or animation.
	 */
	protected void showContainer(int layoutId, final int fadeDuration, final Runnable callback, final Animation animation) {
		if(App.settingController != null){
			App.settingController.hide();
		}

		setDisplayClickable(false);
		final ViewGroup lRoot = findViewById(R.id.lRootWizard);
		lRoot.setBackgroundColor(getColor(R.color.wizard_bg));
		lRoot.clearAnimation();
		// The default slide is used only when the root is hidden and no custom animation is given.
		// With a custom animation, the root is animated later, inside the delayed runnable below.
		if(lRoot.getVisibility()!=View.VISIBLE && animation==null){
			Util.startAnimations(lRoot, AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_show), new Runnable() {
				@Override
				public void run() {
					lRoot.setVisibility(View.VISIBLE);
				}
			});
		}
		// removeContainer clears the old container's ids before its fade, so the new view inflated
		// with the id lContainer is the only one that later findViewById(R.id.lContainer) calls
		// can return.
		boolean prevContainerExists = removeContainer(fadeDuration, null); //1既存の画面を(あれば)削除

		final View lContainer = createViewById(layoutId, R.id.lContainer);
		lRoot.addView(lContainer);
		lContainer.setVisibility(View.GONE);

		// Example: with the default 200 and an old page present, the new page waits 200 ms while
		// the old one fades out, then fades in over 200 ms. With no old page, the delay is 0.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(animation==null) {
					Util.fadeIn(lContainer, fadeDuration, new Runnable() {
						@Override
						public void run() {
							setDisplayClickable(true);
							if(callback != null) callback.run();
						}
					});
				}else {
					if(lRoot.getVisibility() != View.VISIBLE) {
						Util.startAnimations(lRoot, animation);
					}
					Util.startAnimations(lContainer, animation, new Runnable() {
						@Override
						public void run() {
							setDisplayClickable(true);
							if(callback != null) callback.run();
						}
					});
				}
			}
		}, prevContainerExists ? fadeDuration : 0); //2既存の画面を削除した場合には、fadeDuration後に表示する
	}

	//showContainerのスイッチ版
	protected void showContainer(int layoutId) {
		showContainer(layoutId, DEFAULT_FADE_DURATION, null, null);
	}

	/**
	 * Uses the default fade-in with no callback and no custom animation; only the duration is
	 * taken from the caller.
	 */
	protected void showContainer(int layoutId, int fadeDuration) {
		showContainer(layoutId, fadeDuration, null, null);
	}

	//showContainerのスイッチ版
	protected void showContainer(int layoutId, Runnable callback) {
		showContainer(layoutId, DEFAULT_FADE_DURATION,callback, null);
	}

	/**
	 * Returns false and does nothing when there is no lContainer. Otherwise it returns true at
	 * once, before the fade-out has finished. The view is detached from its parent, callback runs
	 * and the navigation drawer is notified, all only when the fade-out ends.
	 */
	protected boolean removeContainer(final int fadeDuration, final Runnable callback){
		final View lContainer = findViewById(R.id.lContainer);
		if(lContainer == null) return false;
		// Every descendant's id, and then the container's own id, is set to 0. During the
		// fade-out, lookups by id then reach only views of the next page, and the departing page
		// is never captured by getVisibleContentId or found as lContainer.
		Util.walkViewGroup(lContainer, new Util.WalkViewGroupListener(){
			@Override
			public void callback(View v) {
				v.setId(0);
			}
		});
		lContainer.setId(0);
		Util.fadeOut(lContainer, fadeDuration, new Runnable(){
			@Override
			public void run() {
				((ViewGroup)lContainer.getParent()).removeView(lContainer);
				if(callback != null) callback.run();
				App.navigationDrawerController.notifyChange();
			}
		});
		return true;
	}

	/**
	 * The ticket refresh of the station info panel runs right away, not after the slide-out
	 * started by the call above has ended.
	 */
	protected void closeContainer(){
		closeContainer(DEFAULT_FADE_DURATION, null, null);
		View lStationInfo = findViewById(R.id.lStationInfo);
		if(lStationInfo != null && lStationInfo.isShown()){
			App.stationInfoController.onChangeTicketInformation();
		}
	}

	/**
	 * Slides lRootWizard out with the given animation, or with slide_right_hide when none is
	 * given. Only when that animation ends is the root hidden and the container removed with a 0
	 * ms fade, passing callback on to removeContainer.
	 */
	protected void closeContainer(int fadeDuration, final Runnable callback, Animation animation){
		final View lRootWizard = findViewById(R.id.lRootWizard);
		Runnable hideEnd = new Runnable(){
			@Override
			public void run() {
				lRootWizard.clearAnimation();
				lRootWizard.setVisibility(View.GONE);
				removeContainer(0, callback);
			}
		};
		if(animation != null){
			Util.startAnimations(lRootWizard, animation, hideEnd);
		}else {
			Util.startAnimations(lRootWizard, AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_hide), hideEnd);
		}
	}

	/**
	 * A null title keeps the existing header text. The background is always reset to the default
	 * color, and the back arrow is shown only when backListener is non-null.
	 */
	public void showHeaderBar(String title, final Runnable backListener) {
		showHeaderBar();

		if(title != null){
			TextView tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
			tvHeaderTitle.setText(title);
			adjustTextViewSize(tvHeaderTitle);
		}
		setHeaderBackgroundColor(getColor(R.color.header_bar_background_default));

		View ivHeaderBack = findViewById(R.id.ivHeaderBack);
		// When backListener is null the earlier click listener stays attached, but the arrow is
		// set to GONE on the next line, so it cannot be tapped.
		if(backListener != null) {
			ivHeaderBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backListener.run();
				}
			});
		}
		ivHeaderBack.setVisibility(backListener == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Starts at 20 dip and steps down by 0.5 until the text's natural width fits within 280 dp
	 * converted to pixels. measure(0, 0) uses an unspecified width spec, so the measurement is the
	 * full single-line text width. Width scales roughly with text size: text measuring 320 px at
	 * 20 dip on a density-1 screen ends near 17.5 dip after about five steps.
	 */
	protected void adjustTextViewSize(TextView textView) {
		String text = textView.getText().toString();
		L.d("text length ="+text.length()+" text="+text);
		float textSize = 20;
		for(;;) {
			L.d("setting text size = "+textSize);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			textView.measure(0, 0);
			int measuredWidth = textView.getMeasuredWidth();
			L.d("getMeasuredWidth="+measuredWidth);
			if(measuredWidth > Util.dpToPixels(getActivity(), 280)){
				textSize -= 0.5;
				continue;
			}
			return;
		}
	}

	/**
	 * The back action is delegated to Util.performClickIfVisible with viewId, so pressing back
	 * acts like a click on that view.
	 */
	public void showHeaderBar(String title, final int viewId){
		showHeaderBar(title, new Runnable(){
			@Override
			public void run() {
				Util.performClickIfVisible(getActivity(), viewId);
			}

		});
	}

	/**
	 * Animates only when the bar is not yet visible, so repeated calls do not restart the
	 * slide-in.
	 */
	protected void showHeaderBar() {
		final View lHeaderBar = findViewById(R.id.lHeaderBar);
		if(lHeaderBar.getVisibility() != View.VISIBLE) {
			Animation slideRightShow = loadAnimation(R.anim.slide_right_show);
			lHeaderBar.setVisibility(View.VISIBLE);
			lHeaderBar.startAnimation(slideRightShow);
		}
	}

	/**
	 * Does nothing when the bar is already not visible. The bar is set to GONE in onAnimationEnd
	 * rather than here, so it stays on screen while it slides out.
	 */
	public void closeHeaderBar() {
		final View lHeader = findViewById(R.id.lHeaderBar);
		if(lHeader.getVisibility() != View.VISIBLE) return;
		Animation slideRightHide = loadAnimation(R.anim.slide_right_hide);
		slideRightHide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lHeader.setVisibility(View.GONE);
				lHeader.clearAnimation();
				App.navigationDrawerController.notifyHeaderChange();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		Util.startAnimation(lHeader, slideRightHide);
	}

	protected void setHeaderBackgroundColor(int color) {
		findViewById(R.id.lHeaderBar).setBackgroundColor(color);
	}

	/**
	 * Each slot records the first child whose isShown() is true, which requires that child and all
	 * of its ancestors to be visible.
	 */
	private ContentIdSet getCurrentContentIdSet(){
		ContentIdSet actualContentIdSet = new ContentIdSet();
		actualContentIdSet.headerBarVisibility = findViewById(R.id.lHeaderBar).getVisibility();
		actualContentIdSet.headerId = getVisibleContentId(R.id.lHeader);
		actualContentIdSet.middleId = getVisibleContentId(R.id.lMiddle);
		actualContentIdSet.footerId = getVisibleContentId(R.id.lFooter);
		return actualContentIdSet;
	}

	/**
	 * Saves the current screen and then switches each slot whose id is non-null; a null id leaves
	 * that slot unchanged. callback is handed to the fade-in of each slot that actually switches,
	 * so it can be reached zero to three times.
	 */
	protected void selectContents(Integer headerId, Integer middleId, Integer footerId, Runnable callback) {
		ContentIdSet actualContentIdSet = getCurrentContentIdSet();

		{
			ContentIdSet topOfContentIdSetStack = !contentIdSetStack.empty() ? contentIdSetStack.peek() : null;
			if(topOfContentIdSetStack == null || !topOfContentIdSetStack.equals(actualContentIdSet)){
				//重複しない場合のみ保存する
				contentIdSetStack.push(actualContentIdSet);
				L.d("contentIdSetStack.push("+actualContentIdSet.toString(getActivity())+")");
			}
		}

		if (headerId != null) selectContent(R.id.lHeader, headerId, callback);
		if (middleId != null) selectContent(R.id.lMiddle, middleId, callback);
		if (footerId != null) selectContent(R.id.lFooter, footerId, callback);
	}

	protected void closeContents(){
		closeContents(false);
	}

	/**
	 * Pops snapshots until one is usable. It skips those whose footer is lSiteTypeSelect, those
	 * equal to the current screen, and, when skipStationInfo is set, those showing station info in
	 * the middle or header slot. If the stack runs out, a default main screen is built: header bar
	 * GONE, search box header, empty middle, and the charging footer while charging, otherwise the
	 * default footer.
	 */
	protected void closeContents(boolean skipStationInfo) {
		final ContentIdSet actualContentIdSet = getCurrentContentIdSet();
		ContentIdSet finalContentIdSet;
		for(;;) {
			if(contentIdSetStack.size() == 0){
				finalContentIdSet = new ContentIdSet();
				finalContentIdSet.headerBarVisibility = View.GONE;
				finalContentIdSet.headerId = R.id.lHeaderSearchBox;
				finalContentIdSet.middleId = 0;
				finalContentIdSet.footerId = App.activateChargerController.isCharging() ? R.id.lCharging : R.id.lDefaultFooter;
				break;
			}
			ContentIdSet topOfContentIdSetStack = contentIdSetStack.pop();
			if(topOfContentIdSetStack.footerId == R.id.lSiteTypeSelect) continue; //スキップ
			if(actualContentIdSet.equals(topOfContentIdSetStack) //現在と同じならスキップ
					|| (skipStationInfo && (topOfContentIdSetStack.middleId == R.id.lStationInfo  ||
				topOfContentIdSetStack.headerId == R.id.lHeaderStationInfo))) continue; //本当はstationInfoはmiddleだが
			finalContentIdSet = topOfContentIdSetStack;
			break;
		}
		L.d("restoring:"+finalContentIdSet.toString(getActivity()));

		// Applies the chosen snapshot. A middleId of 0 fades out every middle child, leaving that
		// slot empty.
		final Runnable runnable = new Runnable(){
			@Override
			public void run() {
				findViewById(R.id.lHeaderBar).setVisibility(finalContentIdSet.headerBarVisibility);
				selectContent(R.id.lHeader, finalContentIdSet.headerId, null);
				selectContent(R.id.lMiddle, finalContentIdSet.middleId, null);
				selectContent(R.id.lFooter, finalContentIdSet.footerId, null);
			}
		};
		// This checks the stack after popping, so both the default screen and a restore of the
		// last saved entry first refresh the user option. Example: stack [A, B] with B equal to
		// the current screen pops B, then A, leaves the stack empty, and therefore applies A only
		// after getUserOption, which runs its callback even on error.
		if(contentIdSetStack.size()==0){
			getUserOption(new Runnable(){
				@Override
				public void run() {
					runnable.run();
					Event.trigger("ON_CLOSE_CONTENT");
				}
			}, true);
		}else{
			runnable.run();
		}
	}

	//デスティネーションエリア設定
	protected void setupFooterDestination(String destinationName, String destinationAddress) {
		// Does nothing on screens without lSearchResult. A null name hides the whole destination
		// area.
		View container=findViewById(R.id.lSearchResult);
		if(container == null) return;
		if(destinationName == null) {
			container.setVisibility(View.GONE);
		}
		else{
			container.setVisibility(View.VISIBLE);
			((TextView)container.findViewById(R.id.tvDestinationName)).setText(destinationName);
			((TextView)container.findViewById(R.id.tvDestinationAddress)).setText(destinationAddress);
		}
	}

	/**
	 * When selectId is non-zero and that child is already visible, nothing is faded and callback
	 * is not used. Otherwise every child of the slot fades out except the one whose id matches,
	 * which fades in with callback. Any change to the header slot notifies the navigation drawer.
	 */
	private void selectContent(int parentId, Integer selectId, Runnable callback) {
		ViewGroup parent = findViewById(parentId);
		// This starting value matters only when selectId is 0. In that case a missing parent skips
		// the fade loop, and an existing parent fades out all of its children.
		boolean selectedIdViewExists = parent == null;
		if(selectId == 0){
		}else {
			View viewById = parent.findViewById(selectId);
			if (Util.isVisible(viewById)) {
				selectedIdViewExists = true;
			} else {
				selectedIdViewExists = false;
			}
		}
		if(!selectedIdViewExists) {
			for (int i = 0, l = parent.getChildCount(); i < l; i++) {
				View c = parent.getChildAt(i);
				if (c.getId() == selectId) {
					Util.fadeIn(c, DEFAULT_FADE_DURATION, callback);
				} else {
					Util.fadeOut(c);
				}
			}
		}
		if(parentId==R.id.lHeader){
			App.navigationDrawerController.notifyHeaderChange();
		}
	}

	/**
	 * Returns 0 when no child is shown, including when the slot itself is hidden, because isShown
	 * also checks ancestors.
	 */
	private int getVisibleContentId(int id) {
		ViewGroup parent = findViewById(id);
		for (int i = 0, l = parent.getChildCount(); i < l; i++) {
			View c = parent.getChildAt(i);
			if (c.isShown()) {
				return c.getId();
			}
		}
		return 0;
	}

	/**
	 * Sets the text and click listener of the left footer button and returns the view so the
	 * caller can adjust it further.
	 */
	protected View setupFooterLeftButton(String title, View.OnClickListener listener) {
		return setupButton(R.id.tvFooterLeftButton, title, listener);
	}

	/**
	 * Same as the left button, applied to tvFooterRightButton.
	 */
	protected View setupFooterRightButton(String title, View.OnClickListener listener) {
		return setupButton(R.id.tvFooterRightButton, title, listener);
	}

	protected View setupButton(int buttonId, String title, View.OnClickListener listener) {
		TextView button = findViewById(buttonId);
		button.setText(title);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Loads the local loading animation page into wvLoading, with a transparent background and the
	 * scroll bar turned off.
	 */
	protected void prepareLoading() {
		WebView wvLoading = findViewById(R.id.wvLoading);
		wvLoading.loadUrl("file:///android_asset/loading.html");
		wvLoading.setBackgroundColor(0);
		wvLoading.setVerticalScrollBarEnabled(false);
		wvLoading.setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Same setup for wvLoading2, using loading2.html.
	 */
	protected void prepareLoading2() {
		WebView wvLoading = findViewById(R.id.wvLoading2);
		wvLoading.loadUrl("file:///android_asset/loading2.html");
		wvLoading.setBackgroundColor(0);
		wvLoading.setVerticalScrollBarEnabled(false);
		wvLoading.setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Same setup for wvLoading3, which also uses loading2.html.
	 */
	protected void prepareLoading3() {
		WebView wvLoading = findViewById(R.id.wvLoading3);
		wvLoading.loadUrl("file:///android_asset/loading2.html");
		wvLoading.setBackgroundColor(0);
		wvLoading.setVerticalScrollBarEnabled(false);
		wvLoading.setHorizontalFadingEdgeEnabled(false);
	}

	//音声の設定値を取得する (0, 1, 2 のいずれか。不明な値は 1)
	public static int getSpeechSetting(){
		// A missing preference keeps the default. A stored value that cannot be parsed, such as
		// "abc", throws inside Integer.valueOf, is logged, and falls back to the default. After
		// parsing, only SPEECH_OFF and SPEECH_ALWAYS pass through; any other number becomes
		// SPEECH_DEFAULT.
		String prefString = null;
		int speechSetting = Consts.SPEECH_DEFAULT;
		try{
			prefString = pref.getString(getString(R.string.key_speech_setting), null);
			L.d("prefString="+prefString);
			if(prefString != null){
				speechSetting = Integer.valueOf(prefString);
			}
		} catch (Exception e) {
			L.e(e);
			speechSetting = Consts.SPEECH_DEFAULT;
		}
		switch(speechSetting){
		case Consts.SPEECH_OFF:
			return Consts.SPEECH_OFF;
		case Consts.SPEECH_ALWAYS:
			return Consts.SPEECH_ALWAYS;
		}
		return Consts.SPEECH_DEFAULT;
	}


	/**
	 * The preference key is also used as the Conceal entity, so the value can only be decrypted by
	 * asking for the same key. The ciphertext is Base64-encoded into the private preferences and
	 * committed synchronously.
	 */
	protected void saveStringWithEncryption(String key, String value) throws Exception {
		Crypto crypto = getCrypto();
		Entity entity = Entity.create(key);
		String encrypedString = Base64.encodeToString(crypto.encrypt(value.getBytes(UTF8), entity), Base64.DEFAULT);
		SharedPreferences.Editor editor = getPrivateSharedPreferences(getActivity()).edit();
		editor.putString(key,encrypedString);
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored under key. Throws when crypto is unavailable or
	 * decryption fails, and callers such as loadUserId and confirmIfNeeded catch this and fall
	 * back.
	 */
	public static String loadStringWithDecryption(String key) throws Exception {
		Crypto crypto = getCrypto();
		Entity entity = Entity.create(key);
		SharedPreferences sharedPreferences = getPrivateSharedPreferences(getActivity());
		String encrypedString = sharedPreferences.getString(key, null);
		if(encrypedString == null) return null;
		byte[] decryptedBytes  = crypto.decrypt(Base64.decode(encrypedString, Base64.DEFAULT), entity);
		return new String(decryptedBytes, UTF8);
	}

	/**
	 * Builds a new shared-preferences-backed key chain with a 256-bit config on every call. It
	 * throws when the Conceal native code is unavailable, so every encrypted read and write can
	 * fail this way.
	 */
	private static Crypto getCrypto() throws Exception {
		// Create a new KeyChain which implements the KeyChain interface.
		SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(getActivity(), CryptoConfig.KEY_256);
		// Create an instance of Conceal.
		Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

		// Check for whether the crypto functionality is available.
		// This might fail if Android does not load libaries correctly.
		if (!crypto.isAvailable()) {
			throw new Exception("Crypto is not available.");
		}
		return crypto;
	}

	/**
	 * Opens a private preferences file named after the package with the suffix "_preferences", the
	 * same file name the platform uses for default preferences.
	 */
	public static SharedPreferences getPrivateSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	//表示するが有効にするかを制御するView
	public static void setDisplayClickable(boolean b) {
		// Passing false makes the lClickGuard overlay visible, which is how the screen is marked
		// as not clickable. Either way the navigation drawer is notified.
		findViewById(R.id.lClickGuard).setVisibility(b ? View.GONE : View.VISIBLE);
		App.navigationDrawerController.notifyChange();
	}

	/**
	 * Returns true when the guard view does not exist or is not VISIBLE, so both GONE and
	 * INVISIBLE count as clickable.
	 */
	public static boolean isDisplayClickable() {
		View view = findViewById(R.id.lClickGuard);
		if(view == null) return true;
		return findViewById(R.id.lClickGuard).getVisibility() == View.VISIBLE ? false : true;
	}

	//メイン画面にもどる
	public void showMain() {
		// The header bar slides out, the wizard container closes with its default animation, and
		// then the content slots are restored from the snapshot stack.
		closeHeaderBar();
		closeContainer();
		closeContents();
	}

	/**
	 * With this overload, callback runs only on success and never on error or for a guest.
	 */
	public static void getUserOption(final Runnable callback) {
		getUserOption(callback, false);
	}

	//ユーザーのコンテキスト（ext_userOption）とチケット（diamond_ticket,charging_ticket）
	public static void getUserOption(final Runnable callback, final boolean enableCallbackOnError) {
		// Guests make no request. Their callback runs only when enableCallbackOnError is set.
		if(App.isLogined == false){
			if(enableCallbackOnError && callback != null) callback.run();
			return;
		}
		App.webApiClient.asyncRequest(new WebApiTask() {
			@Override
			public String doRequest() throws Exception {
				String response = App.webApiClient.userOption();
				L.d("user option = " + response);

				// Any required field that is missing makes getString, getDouble or getBoolean
				// throw, ending doRequest part way through. The fields assigned before the failing
				// one stay updated in App.userOption.
				JSONObject ext_userOptionJson = new JSONObject(response);

				JSONObject objectsJson = ext_userOptionJson.getJSONObject("objects");

				App.userOption.userId = objectsJson.getString("user_id");
				App.userOption.carId = objectsJson.getString("car_id");
				App.userOption.electricRange = objectsJson.getDouble("electric_range");
				App.userOption.flgChademo =  objectsJson.getString("flg_chademo").equals("1");
				App.userOption.flgConnected = objectsJson.getString("flg_connected").equals("1");
				App.userOption.evgoCollab = objectsJson.getBoolean("evgo_collab");
				App.userOption.vin = objectsJson.getString("vin");
				// This check comes after the assignment, so an invalid range is still left in
				// App.userOption. setMilesWhenSoc100 is skipped and the rest of the response is
				// not parsed.
				if (App.userOption.electricRange <= 0) {
					throw new Exception("electricRange is invalid value. (0 or less) : " + App.userOption.electricRange);
				}

				AppUtil.setMilesWhenSoc100(App.userOption.electricRange);

				//Reservationの取り出し
				ReservationInfo reservationInfo = new ReservationInfo();
				// Cleared first so a response without a reservation removes the previous one.
				// optString returns "" for a missing key, so a missing charger_id also counts as
				// no reservation.
				App.userOption.reservationInfo = null;
				JSONObject reservationJson = objectsJson.optJSONObject("reservation");
				if(reservationJson != null) {
					L.d("reservation:" + reservationJson.toString());
					reservationInfo.siteId = reservationJson.optString("site_id");
					reservationInfo.stationId = reservationJson.optString("charger_id");
					reservationInfo.assetId = reservationJson.optString("asset_id");
					reservationInfo.stationName = reservationJson.optString("station_name");
					reservationInfo.startTs = reservationJson.optLong("start_ts");
					reservationInfo.endTs = reservationJson.optLong("end_ts");
					reservationInfo.status = reservationJson.optInt("status");
					if(!reservationInfo.stationId.equals("")) { // charger_idが空文字の場合には、reservationなし同様となる
						App.userOption.reservationInfo = reservationInfo;
					}
				}

				//ChargingTicketの取り出し
				JSONObject json_chargingTicket = objectsJson.optJSONObject("charging_ticket");
				if(json_chargingTicket != null) {
					L.d("charging_ticket:" + json_chargingTicket.toString());
					ChargingTicket chargingTicket = new ChargingTicket();
					chargingTicket.siteId = json_chargingTicket.optString("site_id");
					chargingTicket.description = json_chargingTicket.optString("description");
					// time and expires are read as strings and parsed. A missing key gives "0",
					// which becomes 0, and a numeric JSON value is converted to its string form
					// first. A fractional or non-numeric value such as "1.5" makes Long.parseLong
					// throw and ends doRequest.
					chargingTicket.time = Long.parseLong(json_chargingTicket.optString("time", "0"));
					chargingTicket.expires = Long.parseLong(json_chargingTicket.optString("expires", "0"));
					chargingTicket.discountRate = json_chargingTicket.optInt("discount_rate");
					chargingTicket.setSpecialDiscount(json_chargingTicket.optBoolean("special_discount", false));
					App.userOption.chargingTicket = chargingTicket;
				}else{
					App.userOption.chargingTicket = null;
				}

				//DiamondTicketの取り出し
				JSONArray json_diamondTicket = objectsJson.optJSONArray("diamond_ticket");
				// The list is always replaced: it is empty when diamond_ticket is absent. A ticket
				// without a valid field counts as valid.
				List<DiamondTicket> diamondTicketList = new ArrayList<>();
				if(json_diamondTicket != null) {
					for (int i = 0, l = json_diamondTicket.length(); i < l; i++) {
						L.d("diamond_ticket:" + json_diamondTicket.getJSONObject(i).toString());
						JSONObject json = json_diamondTicket.getJSONObject(i);
						DiamondTicket diamondTicket = new DiamondTicket();
						diamondTicket.siteId = json.optString("site_id_to");
						diamondTicket.ticketId = json.optLong("ticket_id");
						diamondTicket.valid = json.optBoolean("valid", true);
						diamondTicket.time = Long.parseLong(json.optString("time", "0"));
						diamondTicket.discountRate = json.optInt("discount_rate");
						diamondTicket.expires = Long.parseLong(json.optString("expires", "0"));
						diamondTicketList.add(diamondTicket);
					}
				}
				App.userOption.diamondTicketList = diamondTicketList;

				// The drawer badge counts the tickets returned by getMyTicketsExcludeEVgo.
				int ticketSize = App.userOption.getMyTicketsExcludeEVgo().size();
				App.navigationDrawerController.updateMyTicketCount(ticketSize);

				// Marker updates are posted to handler, so they run on the handler's thread rather
				// than inside doRequest.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (App.siteRepository != null) {
							App.siteRepository.updateMarkers();
						}
					}
				});
				
				return null;
			}

			@Override
			public void onSuccess(String response) {
				// UpdateTicket
				final Runnable showTicketStatus = new Runnable() {
					@Override
					public void run() {
						ITicket ticket = App.userOption.getLatestTicket();

						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						if (ticket == null) {
							Fragment fragment = fm.findFragmentById(R.id.status_box_container);
							if (fragment != null) {
								ft.remove(fragment);
							}
						} else {
							ft.replace(R.id.status_box_container, new TicketStatusBoxFragment());
						}
						ft.commit();
					}
				};
				if(App.siteRepository == null){
					SiteRepository.setOnPreparedSite(showTicketStatus);
				}else {
					showTicketStatus.run();
				}

				// The callback runs right away, without waiting for a deferred ticket status
				// update.
				if(callback != null)callback.run();
			}

			@Override
			public void onError(String message) {
				L.e(message);
				if(enableCallbackOnError && callback != null) callback.run();
			}
		});
	}

	/**
	 * soc is the SOC series value truncated to an int, and time is that sample's t value.
	 */
	public interface OnLatestSOCListener{
		void onSuccess(int soc, double time);
	}

	/**
	 * Reads the first sample of the SOC, latitude and longitude series from the "objects" array.
	 * The listener is called only when an SOC sample with a non-zero t was found, and nothing is
	 * reported on error apart from a log line.
	 */
	public void getLatestSOC(final OnLatestSOCListener onLatestSocListener) {
		App.webApiClient.asyncRequest(true, new WebApiTask() {
			private double time = 0;
			private int latestSOC = 0;
			@Override
			public String doRequest() throws Exception {
				String response = App.webApiClient.socLatest();
				L.d("soc="+response);

				JSONObject ext_soc = new JSONObject(response);
				JSONArray objectsJson = ext_soc.getJSONArray("objects");
				Datum soc = fetchDatum(objectsJson, "SOC");
				if(soc != null){
					this.time = soc.t;
					// The cast truncates, so an SOC of 57.9 is reported as 57.
					this.latestSOC = (int)soc.v;
				}
				Datum lat = fetchDatum(objectsJson, "latitude");
				double latitude = lat != null ? lat.v : 0;
				Datum lng = fetchDatum(objectsJson, "longitude");
				double longitude = lng != null ? lng.v : 0;
				// 0 stands for "no value" here, so a position exactly on the equator or prime
				// meridian is not stored.
				if(latitude != 0 && longitude != 0) {
					L.d("latest soc=" + this.latestSOC + " gps lat=" + latitude + " lng=" + longitude);
					App.setSocPosition(latitude, longitude);
				}
				return null;
			}

			@Override
			public void onSuccess(String response) {
				if(time != 0) {
					onLatestSocListener.onSuccess(latestSOC, time);
				}
			}

			@Override
			public void onError(String message) {
				L.e(message);
			}
		});
	}

	/**
	 * One sample: t and v taken from the first element of a series' "d" array.
	 */
	private class Datum{
		public double t;
		public double v;
	}

	/**
	 * Linear search by "id". A matching series with an empty "d" does not stop the search, so a
	 * later entry with the same id can still supply the sample. An element without "id" or "d"
	 * makes the call throw JSONException.
	 */
	private Datum fetchDatum(JSONArray objectsJson, String fetchKey) throws JSONException {
		for (int i = 0, l = objectsJson.length(); i < l; i++) {
			JSONObject objectJson = objectsJson.getJSONObject(i);
			if (objectJson.getString("id").equals(fetchKey)) {
				JSONArray dJson = objectJson.getJSONArray("d");
				if (dJson.length() > 0) {
					JSONObject dataJson = dJson.getJSONObject(0);
					Datum datum = new Datum();
					datum.t = dataJson.getDouble("t");
					datum.v = dataJson.getDouble("v");
					return datum;
				}
			}
		}
		return null;
	}

	/**
	 * Set once by startGetLatestSOC and not cleared anywhere here, so each instance starts at most
	 * one poller.
	 */
	private Runnable startGetLatestSOCRunnable;
	/**
	 * Polls every 3 * 60 * 1000 = 180000 ms, that is every 3 minutes. Each tick fetches only when
	 * App.userOption.flgConnected is true at that moment.
	 */
	public void startGetLatestSOC(final OnLatestSOCListener onLatestSocListener) {
		if(startGetLatestSOCRunnable != null) return; // すでにセットされていたらsetIntervalは実行しない
		startGetLatestSOCRunnable = Util.setInterval(new Runnable() {
			@Override
			public void run() {
				if(App.userOption.flgConnected){
					getLatestSOC(onLatestSocListener);
				}
			}
		}, 3 * 60 * 1000);
	}

	private static Set<String> loadSharedStringSet(String key) {
		// Copies the set, because the platform does not allow the instance returned by
		// getStringSet to be modified. Callers can then add entries and save later.
		return new HashSet<String>(getSharedPreferences().getStringSet(key, new HashSet<String>()));
	}

	private void saveSharedStringSet(String key, Set<String> stringSet) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putStringSet(key, stringSet);
		editor.commit();
	}

	/**
	 * If SOC has not been entered, an error is shown and callback never runs. A user already in
	 * the opt-out set goes straight to callback. Otherwise a dialog is shown: OK runs callback and
	 * saves the opt-out only when the box is ticked, while Cancel does nothing.
	 */
	protected void confirmLaunchGoogleMapIfNeeded(final Runnable callback) {
		if(!confirmSOCentered()) return;

		final Set<String> gmapNavPermissionUsers = loadSharedStringSet(GMAP_NAV_PERMISSION_USERS);
		boolean alreadyPermittedByUser = false;
		try {
			String encryptedUserId = loadStringWithDecryption("ENCRYPTED_USER_ID");
			// The id is added only to the local copy. It is persisted by the OK handler, and only
			// when "Don't show this message again" is ticked.
			if (gmapNavPermissionUsers.contains(encryptedUserId)) {
				alreadyPermittedByUser = true;
			}else{
				gmapNavPermissionUsers.add(encryptedUserId);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}
		if(alreadyPermittedByUser){
			callback.run();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Navigation with Google Maps");
		View dialog = createView(R.layout.dialog_with_checkbox);
		builder.setView(dialog);
		final CheckBox neverShowAgain = dialog.findViewById(R.id.checkBox);
		neverShowAgain.setText("Don't show this message again.");
		((TextView)dialog.findViewById(R.id.textView)).setText(
				"Navigation with Google Maps will start.\n" +
						"After arrival at the selected DRIVEtheARC station, you will need to manually reopen DRIVEtheARC app."
		);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(neverShowAgain.isChecked()) {
					saveSharedStringSet(GMAP_NAV_PERMISSION_USERS, gmapNavPermissionUsers);
				}
				dialog.cancel();
				callback.run();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Empties KEY_LIST_BY_USER for all users and removes "<userId>:READ_INFORMATION". If the user
	 * id cannot be decrypted, only the set is cleared, and the edit is committed either way.
	 */
	public static void clearKeyByUser() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putStringSet(KEY_LIST_BY_USER, new HashSet<String>());
		try {
			editor.remove(loadStringWithDecryption("ENCRYPTED_USER_ID") + ":READ_INFORMATION");
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
	}

	public void confirmIfNeeded(final String hashKey, final String title, final String message, final Runnable callback){
		confirmIfNeeded(hashKey, title, message, callback, true);
	}

	/**
	 * Works like the Google Maps dialog but is keyed by "<userId>:<hashKey>", so each user opts
	 * out of each message separately. If the id cannot be decrypted, the dialog is still shown,
	 * and ticking the box saves the set without a new entry. When showCancel is false, OK is the
	 * only button.
	 */
	public void confirmIfNeeded(final String hashKey, final String title, final String message, final Runnable callback, boolean showCancel){
		final Set<String> checkedHash = loadSharedStringSet(CONFIRM_IF_NEEDED_CHECKED_LIST);
		boolean alreadyCheckedByUser = false;
		try {
			String hashKeyWithUserId = loadStringWithDecryption("ENCRYPTED_USER_ID") + ":" + hashKey;
			if (checkedHash.contains(hashKeyWithUserId)) {
				alreadyCheckedByUser = true;
			}else{
				checkedHash.add(hashKeyWithUserId);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}
		if(alreadyCheckedByUser){
			callback.run();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		View dialog = createView(R.layout.dialog_with_checkbox);
		builder.setView(dialog);
		final CheckBox neverShowAgain = dialog.findViewById(R.id.checkBox);
		neverShowAgain.setText("Don’t show this message next time.");
		((TextView)dialog.findViewById(R.id.textView)).setText(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(neverShowAgain.isChecked()) {
					saveSharedStringSet(CONFIRM_IF_NEEDED_CHECKED_LIST, checkedHash);
				}
				dialog.cancel();
				callback.run();
			}
		});
		if(showCancel) {
			builder.setCancelable(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The OK button is disabled until "Got it" is ticked. That wiring is done in onShow because
	 * getButton returns the dialog's buttons only once the dialog is shown. Nothing is persisted,
	 * so the dialog appears on every call.
	 */
	protected void confirmWithGotItCheckBox(final String title, final String message, final Runnable callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		View dialog = createView(R.layout.dialog_with_checkbox);
		builder.setView(dialog);
		final CheckBox checkBox = dialog.findViewById(R.id.checkBox);
		checkBox.setText("Got it");
		((TextView)dialog.findViewById(R.id.textView)).setText(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				callback.run();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setEnabled(false);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						positiveButton.setEnabled(isChecked);
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * True only when "<userId>:<userKey>" is in KEY_LIST_BY_USER. A decryption failure is logged
	 * and returns false.
	 */
	protected static boolean loadFlagByUser(String userKey){
		Set<String> stringSet = loadSharedStringSet(KEY_LIST_BY_USER);
		try {
			String userIdKey = loadStringWithDecryption("ENCRYPTED_USER_ID") + ":" + userKey;
			return stringSet.contains(userIdKey);
		}catch(Exception e){
			Crashlytics.logException(e);
		}
		return false;
	}

	/**
	 * Returns without writing when the flag is already set. On a decryption failure, the unchanged
	 * set is still written back.
	 */
	protected void saveFlagByUser(String userKey) {
		Set<String> stringSet = loadSharedStringSet(KEY_LIST_BY_USER);
		try {
			String userIdKey = loadStringWithDecryption("ENCRYPTED_USER_ID") + ":" + userKey;
			if (stringSet.contains(userIdKey)) {
				return;
			} else {
				stringSet.add(userIdKey);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}
		saveSharedStringSet(KEY_LIST_BY_USER, stringSet);
	}

	//SOCが未設定のときにエラーを表示し、Wizardを開く。
	protected boolean confirmSOCentered() {
		// -1 from App.getSoc means SOC has not been entered. The dialog's positive button opens
		// SOC input in the wizard, and false tells the caller to stop.
		if(App.getSoc() != -1) return true;
		confirm("SOC Data Error", getString(R.string.soc_not_entered_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.wizardController.initInputSoc();
			}
		}, null);
		return false;
	}

	protected void openURL(String url) {
		try {
			// URI_INTENT_SCHEME lets "intent:" URIs carry a full Intent, and plain URLs are parsed
			// as well. A malformed URI is only logged.
			startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
		} catch (URISyntaxException e) {
			L.e(e);
		}
	}

	/**
	 * Same as the four-argument overload with needsLogin false, so the item is never dimmed and
	 * never asks for login.
	 */
	protected void appendMenuItem(ViewGroup menuList, final String title, final View.OnClickListener listener){
		appendMenuItem(menuList, title, listener, false);
	}

	/**
	 * Inflates a menu row and appends it to menuList. With needsLogin, guests see the row at alpha
	 * 0.5, and tapping it opens the login prompt instead of the listener.
	 */
	protected void appendMenuItem(final ViewGroup menuList, final String title, final View.OnClickListener listener, final boolean needsLogin) {
		final ViewGroup view = (ViewGroup)createViewById(R.layout.menu_item, R.id.lItem);
		menuList.addView(view);
		TextView tvItemTitle = view.findViewById(R.id.lItemTitle);
		tvItemTitle.setText(title);
		Runnable disableItem = new Runnable(){
			public void run() {
				disableWhenGuest(view, 0.5F);
			}
		};

		if(needsLogin) {
			disableItem.run();
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if(needsLogin && App.isLogined == false) {
					// disableItem becomes the post-login listener, so once login succeeds the
					// row's alpha is recomputed and returns to 1.
					loginConfirm(title, null, disableItem);
				}else{
					if(listener != null) listener.onClick(button);
				}
			}
		});
	}

	/**
	 * Also caches the version in App.version. Returns "" when the package info cannot be found.
	 */
	public static String getVersionName(){
		String versionName = "";
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionName = packageInfo.versionName;
			App.version = versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(e);
		}
		return versionName;
	}

	/**
	 * Returns "Guest" both when no user id is stored and when decryption fails.
	 */
	protected String loadUserId(){
		try {
			String userId = loadStringWithDecryption("ENCRYPTED_USER_ID");
			return userId != null ? userId : "Guest";
		} catch (Exception e) {
			L.e(e);
			return "Guest";
		}
	}

	protected void startAppDetailInPlayStore(){
		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Crashlytics.logException(anfe);
		}
	}

	/**
	 * The runnable is stored in App.loginListener before the login wizard opens, so it is
	 * available when login completes.
	 */
	protected static void openLoginForm(Runnable runnable){
		App.loginListener = runnable;
		App.wizardController.initLogin();
	}
	/**
	 * A null message is replaced with the default login prompt. "Login" opens the login form with
	 * runnable, and "Close" has no listener.
	 */
	public static void loginConfirm(String title, String message, final Runnable runnable) {
		if(message == null){
			message = "Log in to your DRIVEtheARC account to start using this feature.";
		}
		Util.confirm(getActivity(), title, message, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 openLoginForm(runnable);
			 }
		 }, null, "Login", "Close");
	}

	public static void notificationBuilderSetup(Notification.Builder notificationBuilder, final String notificationChannelId) {
		// Sets a transparent accent color on API 21 and later. The builder is changed in place, so
		// reassigning the parameter has no effect outside.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder = notificationBuilder.setColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
		}
		// On API 26 and later a notification needs a channel id, so it is set only there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId(notificationChannelId);
		}
	}

	/**
	 * Returns an uncommitted transaction on the activity's support fragment manager; the caller
	 * must commit it.
	 */
	protected FragmentTransaction beginTransaction() {
		return getActivity().getSupportFragmentManager().beginTransaction();
	}

	/**
	 * Prefixes the key with the user id. For a guest, getUserId returns null and concatenation
	 * yields "null:<key>", so all guests share one entry. Throws when the id cannot be decrypted.
	 */
	protected Set<String> loadSharedStringSetByUser(String key) throws Exception {
		return new HashSet<String>(getSharedPreferences().getStringSet(getUserId() + ":" + key, new HashSet<String>()));
	}

	/**
	 * Writes under the same "<userId>:<key>" name that loadSharedStringSetByUser reads, and
	 * commits synchronously.
	 */
	protected void saveSharedStringSetByUser(String key, Set<String> stringSet) throws Exception {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putStringSet(getUserId() + ":" + key, stringSet);
		editor.commit();
	}

	protected String getUserId() throws Exception {
		// Guests get null without touching crypto. A logged-in user's id is decrypted each time.
		if(App.isLogined == false){
			return null;
		}
		return loadStringWithDecryption("ENCRYPTED_USER_ID");
	}


	/**
	 * Only changes alpha. The view stays clickable, so callers check App.isLogined themselves, as
	 * appendMenuItem does.
	 */
	protected void disableWhenGuest(View button, float alpha) {
		button.setAlpha(App.isLogined ? 1F : alpha);
	}

	protected String getResourceName(int resourceId){
		return "";
	}
}
