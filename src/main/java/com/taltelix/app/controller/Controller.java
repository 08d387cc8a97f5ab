/*
 * Gives controller classes static access to one shared FragmentActivity for views, resources,
 * preferences, dialogs, toasts and storage paths. init must run first: it stores the activity and
 * its default SharedPreferences in static fields. Many helpers dereference that activity directly,
 * so calling them before init throws a NullPointerException; findFragmentById instead returns
 * null. The static handler is shared by all subclasses for posting work. Views built through
 * setContentView and createView get Util.applyFonts before they are used.
 */
package com.taltelix.app.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.taltelix.util.L;
import com.taltelix.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class Controller {
    /**
     * Created with the no-argument constructor when the class loads, so it posts to the looper of
     * the thread that loaded the class.
     */
    protected static final Handler handler = new Handler();
    private static FragmentActivity act;
    protected static SharedPreferences pref;

    public static FragmentActivity getActivity() {
        return act;
    }

    /**
     * Replaces the shared activity for every controller at once, since the helpers read the static
     * field each time they run.
     */
    public static void init(FragmentActivity a) {
        act = a;
        pref = PreferenceManager.getDefaultSharedPreferences(act);
    }

    protected Fragment findFragmentById(int id) {
        if (act == null) return null;
        FragmentManager fm = act.getSupportFragmentManager();
        return fm.findFragmentById(id);
    }

    protected void setContentView(int resId) {
        act.setContentView(resId);
        ViewGroup vg = Util.findRootViewGroup(act);
        Util.applyFonts(vg);
    }

    /**
     * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
     * assigns the result; an id with no view gives null.
     */
    protected static <T extends View> T findViewById(int id) {
        return (T) act.findViewById(id);
    }

    protected Object getSystemService(String id) {
        return act.getSystemService(id);
    }

    protected Context getApplicationContext() {
        return act.getApplicationContext();
    }

    public static Drawable getDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= 21) {
            return act.getDrawable(resId);
        } else {
            return act.getResources().getDrawable(resId);
        }
    }

    public static int getColor(int id) {
        return act.getResources().getColor(id);
    }

    protected static Animation loadAnimation(int id) {
        return AnimationUtils.loadAnimation(act, id);
    }

    /**
     * A missing target activity is only logged, so callers get no signal that nothing was started.
     */
    protected static void startActivity(Intent intent) {
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(e);
        }
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is ignored.
     */
    protected static void saveConfig(String name, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor e = sp.edit();
        e.putString(name, value);
        e.commit();
    }

    /**
     * Resolves the resource string and uses it as the preference key.
     */
    protected static String loadConfig(int resId, String defValue) {
        return loadConfig(act.getResources().getString(resId), defValue);
    }

    protected static String loadConfig(String name, String defValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        return sp.getString(name, defValue);
    }

    protected static String getString(int resId) {
        return act.getResources().getString(resId);
    }

    protected static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(act);
    }

    /**
     * Inflates with attachToRoot false so the parent's layout params apply without attaching,
     * applies fonts, then adds the view to the parent by hand; with a null parent the view comes
     * back detached.
     */
    public static ViewGroup createView(int id, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (ViewGroup) inflater.inflate(id, parent, false);

        // フォント設定を反映
        Util.applyFonts(v);

        if (parent != null) {
            parent.addView(v);
        }
        return v;
    }

    public static ViewGroup createView(int id) {
        return createView(id, null);
    }
    /**
     * Detaches the view so it can be added elsewhere; this works only when viewId is a direct
     * child of the layout's root, because removeView is called on that root.
     */
    public static View createViewById(int layoutId, int viewId) {
        ViewGroup vg = createView(layoutId);
        View view = vg.findViewById(viewId);
        vg.removeView(view);
        return view;
    }

    /**
     * Reads one char at a time, decoding with the platform default charset; closing the reader in
     * finally also closes the asset stream, and a read error is rethrown unchanged.
     */
    protected static String readAllTextFromAssetsFile(String filename) throws IOException {
        InputStream in = act.getAssets().open(filename);
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    protected static void alert(String message, String title) {
        Util.alert(getActivity(), message, title);
    }

    public void confirm(String title, String message, DialogInterface.OnClickListener onClickListener, Runnable onCancel) {
        Util.confirm(getActivity(), title, message, onClickListener, onCancel);
    }

    protected void toast(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    protected void toast(String message, int duration) {
        Toast.makeText(act, message, duration).show();
    }

    /**
     * Builds external storage, package name, then today's local date as eight yyyyMMdd digits,
     * ending in a slash so a file name can be appended directly.
     */
    protected static String getDailyDirectoryName() {
        String packageName = getActivity().getPackageName();
        Calendar calendar = Calendar.getInstance();
        String dt = DateFormat.format("yyyyMMdd", calendar).toString();
        return Environment.getExternalStorageDirectory() + "/" + packageName + "/" + dt + "/";
    }

    protected static String getTempDirectoryName() {
        String packageName = getActivity().getPackageName();
        return Environment.getExternalStorageDirectory() + "/" + packageName + "/tmp/";
    }

    /**
     * Whitespace-only text counts as empty; value must not be null.
     */
    protected boolean isEmpty(String value) {
        return value.trim().length() == 0;
    }

    protected boolean isEmpty(EditText et) {
        return isEmpty(et.getText().toString());
    }

    protected boolean isEmpty(TextView t) {
        return isEmpty(t.getText().toString());
    }

    /**
     * An id that resolves to no view, or to a view that is not a TextView, counts as not empty.
     * EditText is a subclass of TextView, so both branches reach the same string check.
     */
    protected boolean isEmpty(int resId) {
        View view = findViewById(resId);
        if (view instanceof EditText) {
            return isEmpty((EditText) view);
        } else if (view instanceof TextView) {
            return isEmpty((TextView) view);
        }
        return false;
    }
}
