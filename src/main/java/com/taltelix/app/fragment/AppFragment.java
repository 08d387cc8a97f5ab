/*
 * Base fragment that the app's screens extend, with shared helpers. inflateRootView() stores the
 * inflated layout in rootView, and findViewById() then searches that view, so inflation must come
 * first. It also opens URLs in an outside viewer and reads values that are encrypted with Conceal
 * and Base64-encoded in the app's private preferences file.
 */
package com.taltelix.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

public class AppFragment extends Fragment {

	/**
	 * Charset name used to turn decrypted bytes back into text.
	 */
	private static final String UTF8 = "utf-8";
	protected ViewGroup rootView;

	/**
	 * Needs an attached activity, because getActivity() supplies the fragment manager.
	 */
	protected FragmentTransaction beginTransaction() {
		return getActivity().getSupportFragmentManager().beginTransaction();
	}

	protected View findViewById(int id) {
		return rootView.findViewById(id);
	}

	/**
	 * Stores the inflated view in rootView without attaching it to container, and applies the app
	 * fonts to the whole tree.
	 */
	protected void inflateRootView(LayoutInflater inflater, ViewGroup container, int layoutId) {
		rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
		Util.applyFonts(rootView);
	}

	/**
	 * If no app can handle the URL, the ActivityNotFoundException is logged and the call returns
	 * quietly.
	 */
	protected void openURL(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			L.e(e);
		}
	}

	private Crypto getCrypto() throws Exception {
		// Creates a key chain that stores the keys in Shared Preferences
		SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(getActivity(), CryptoConfig.KEY_256);

		// Creates a Crypto object with default implementations of everything
		Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

		// Check for whether the crypto functionality is available
		if (!crypto.isAvailable()) {
			throw new Exception("Crypto is not available.");
		}
		return crypto;
	}

	/**
	 * The file name is the package name plus "_preferences", opened in private mode; the encrypted
	 * values are read from this file.
	 */
	public static SharedPreferences getPrivateSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the crypto object first, so unavailable crypto throws even when nothing is stored. A
	 * missing key returns null. Otherwise the stored text is Base64-decoded, decrypted with an
	 * Entity named after the same key, and read as UTF-8.
	 */
	protected String loadStringWithDecryption(String name) throws Exception {
		Crypto crypto = getCrypto();
		Entity entity = Entity.create(name);

		String encrypted = AppFragment.getPrivateSharedPreferences(getActivity()).getString(name, null);
		if (encrypted == null)
			return null;
		byte [] bytes = crypto.decrypt(Base64.decode(encrypted, Base64.DEFAULT), entity);
		return new String(bytes, UTF8);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Logs the concrete subclass name, so each destroyed screen can be told apart.
		L.d(getClass().getName() + ".onDestroy");
	}
}
