/*
 * Compares the running app version with versions from the server and decides whether to continue,
 * offer an update or require one. checkVersion sets a static flag so overlapping checks are
 * dropped. An async task fetches the server data, and its onSuccess compares the versions and
 * either runs the caller's callback or shows a dialog. Dialog choices that go to the Play Store
 * clear the flag without running the callback.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;

import com.taltelix.app.App;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.app.model.Version;
import com.taltelix.util.L;
import com.taltelix.util.Util;

import org.json.JSONObject;

public class VersionController extends AppController {

    /**
     * Static, so the guard covers all instances; while set, checkVersion returns at once without
     * running the caller's callback.
     */
    private static boolean inChecking = false;

    public void checkVersion(final Runnable successCallback) {

        if (inChecking) {
            L.d("in checking");
            return;
        }
        inChecking = true;

        // Wraps the callback so the guard is cleared whenever checking continues normally; a null
        // callback is allowed.
        final Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                if (successCallback != null)
                    successCallback.run();
                inChecking = false;
            }
        };

        App.webApiClient.asyncRequest(new WebApiTask() {

            Version minVersion, requiredVersion, currentVersion;
            String title, message, type;

            @Override
            public String doRequest() throws Exception {
                String r = App.webApiClient.appVersion();
                L.d(r);
                JSONObject json = new JSONObject(r).getJSONObject("objects");
                String target = json.getString("target");
                // A response meant for another platform is rejected by throwing before any field
                // is set.
                if (!target.equals("Android")) {
                    throw new Exception("invalid target:" + json.getString("target"));
                }

                currentVersion = Version.parse(AppController.getVersionName());
                requiredVersion = Version.parse(json.getString("required_version"));
                minVersion = Version.parse(json.getString("min_version"));
                type = json.getString("type");
                title = json.getString("title");
                message = json.getString("message");


                return null;
            }

            @Override
            public void onSuccess(String responseText) {

                // If the current version equals or is newer than required_version, the check
                // passes silently.
                if (currentVersion.compareTo(requiredVersion) >= 0) {
                    onSuccess.run();
                    return;
                }

                final Runnable goPlayStore = new Runnable() {
                    @Override
                    public void run() {
                        startAppDetailInPlayStore();
                        inChecking = false;
                    }
                };

                Runnable showAlert = new Runnable() {
                    @Override
                    public void run() {
                        // Both the alert's button and its dismissal open the Play Store, so the
                        // caller's callback is not run on this path.
                        Util.alert(getActivity(), title, message, goPlayStore, goPlayStore);
                    }
                };


                // "force" always blocks with the alert; "optional" blocks only when the current
                // version is below min_version.
                if (type.equals("force")) {
                    showAlert.run();
                } else if (type.equals("optional")) {
                    if (minVersion.compareTo(currentVersion) > 0) {
                        showAlert.run();
                    } else {
                        // The skipped version is saved before the dialog appears, so an optional
                        // prompt for a given required_version is shown once; later checks for the
                        // same version continue silently.
                        String skippedUpdateVersion = loadConfig("SKIPPED_UPDATE_VERSION", null);
                        if (requiredVersion.toString().equals(skippedUpdateVersion))
                            onSuccess.run();
                        else {
                            saveConfig("SKIPPED_UPDATE_VERSION", requiredVersion.toString());

                            Runnable onCancel = new Runnable() {
                                @Override
                                public void run() {
                                    onSuccess.run();
                                }
                            };

                            DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goPlayStore.run();
                                }
                            };

                            // OK opens the Play Store; Cancel continues as if the app were up to
                            // date.
                            Util.confirm(getActivity(), title, message, onOK, onCancel, "OK", "Cancel");
                        }
                    }
                }
            }

            // Network or parse errors count as passing, so a failed check never stops the app.
            @Override
            public void onError(String errmsg) {
                //ignore it
                onSuccess.run();
            }
        });
    }
}
