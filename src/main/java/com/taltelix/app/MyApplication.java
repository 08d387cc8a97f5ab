/*
 * Application subclass that adds nothing; platform defaults apply.
 */
package com.taltelix.app;

import android.app.Application;

public class MyApplication extends Application {

}
