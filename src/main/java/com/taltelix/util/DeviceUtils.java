/*
 * Static helpers that read device state from Android system services: screen orientation, free
 * external storage in MB, this app's memory use, free system memory in KB, whether a network is
 * connected and its type, and the music stream's mute state. Muting shares one static field.
 * setStreamVolumeMute records the state seen on its first successful read. restoreMuteSetting
 * applies that recorded state back without clearing it, so it stays the reference for later calls.
 */
package com.taltelix.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtils {

    private static Boolean mOriginalMuteSetting;

    /**
     * 横表示か否かをチェックする
     *
     * @param context Context
     * @return true：横表示、false：縦表示
     */
    public static boolean isLandscape(Context context) {
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 外部ストレージの空き容量を返す。
     */
    public static int getStorageFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long megaAvailable;

        // Before API 18 the int getters are used, and the cast to long before multiplying keeps
        // the product from overflowing: 1,000,000 blocks of 4096 bytes is 4,096,000,000, past the
        // int limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            megaAvailable = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1024 / 1024;
        } else {
            megaAvailable = ((long)stat.getAvailableBlocks() * stat.getBlockSize()) / 1024 / 1024;
        }

        L.d("DeviceUtils#getStorageFreeSpace : %d MByte", (int) megaAvailable);
        // Integer division truncates: 4,096,000,000 bytes gives 3906 MB.
        return (int) megaAvailable;
    }

    /**
     * メモリのアプリ使用容量を返す。
     */
    public static int getApplicationMemoryUsage(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // アプリケーションのPIDを取得
        int pid = 0;
        // Only a process whose name equals the package name is matched, which is the default name
        // of the main process; if none matches, pid stays 0.
        for(ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if(context.getApplicationContext().getPackageName().equals(procInfo.processName)) {
                pid = procInfo.pid;
                break;
            }
        }
        // アプリケーションのメモリ使用量を取得
        int[] memPid = new int[]{ pid };
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(memPid);

        // One pid was passed, so the result has one entry; getTotalPss reports kilobytes.
        return memoryInfo[0].getTotalPss();
    }

    /**
     * デバイスの空きメモリ容量(KB)を返す。
     */
    public static int getSystemFreeMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // メモリ情報を取得
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // availMem is in bytes; dividing by 1024 gives KB, e.g. 3,221,225,472 bytes becomes
        // 3,145,728.
        return (int)(memoryInfo.availMem / 1024);
    }

    /**
     * システム音のボリュームMUTE設定を元の状態で保存して、ボリュームをMUTEにする。
     */
    public static void setStreamVolumeMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 元のボリューム設定を保存
        if (mOriginalMuteSetting == null) {
            mOriginalMuteSetting = isMute(audioManager);
        }

        setMute(audioManager, true);
    }

    /**
     * 退避させてある元のボリューム設定に戻す。
     */
    public static void restoreMuteSetting(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mOriginalMuteSetting != null) {
            setMute(audioManager, mOriginalMuteSetting);
        }
    }

    /**
     * システム音のボリュームMUTE設定
     */
    private static void setMute(AudioManager audioManager, Boolean mute) {
        // If isMute returns null, the states compare unequal and the change is applied anyway.
        if (mute.equals(isMute(audioManager))) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Flags 0 means no volume UI is shown.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, (mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE), 0);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    /**
     * システム音のボリュームMUTE設定取得
     */
    private static Boolean isMute(AudioManager audioManager) {
        Boolean mute;
        try {
            Class<AudioManager> klass = AudioManager.class;
            // Looked up by reflection; any failure in the lookup or the call is printed and
            // reported as null, meaning unknown.
            Method method = klass.getMethod("isStreamMute", int.class);
            mute = (Boolean)method.invoke(audioManager, AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
            System.out.println(e);
            mute = null;
        }
        return mute;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager manager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Stays -1 when not connected; the ConnectivityManager TYPE_ values for connected networks
        // are 0 or above.
        int type = -1;
        if (networkInfo != null && networkInfo.isConnected()) {
            type = networkInfo.getType();
        }

        return type;
    }
}
