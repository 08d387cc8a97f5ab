/*
 * Builds the help screen in the shared header bar and container, and wires each row to an external
 * page, a support email draft or a video link. Closing the header removes both the header bar and
 * the container.
 */
package com.taltelix.app.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.R;

public class HelpController extends AppController {
	public void show() {

		showHeaderBar("Help", new Runnable() {
			@Override
			public void run() {
				closeHeaderBar();
				closeContainer();
			}
		});
		showContainer(R.layout.help);
		
		findViewById(R.id.lAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openURL("https://www.voltroute.example/#sec-about");
			}
		});
		
		findViewById(R.id.lFAQ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openURL("https://www.voltroute.example/#sec-faq");
			}
		});
		
		findViewById(R.id.lHowtoUsetheApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openURL("https://www.voltroute.example/how-to-use-the-app/");
			}
		});

		View mailHelpButton = findViewById(R.id.lMail);
		// Dimmed for guests; the click handler below repeats the login check, so a tap from a
		// guest does nothing.
		disableWhenGuest(mailHelpButton, 0.5f);
		mailHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!App.isLogined) {
					return;
				}

				// The email body is prefilled with the app version, the Android release and the
				// device model, and leaves the description for the user to write.
				try {
					Intent email = new Intent();
					email.setAction(Intent.ACTION_SENDTO);
					email.setType("text/plain");
					email.setData(Uri.parse("mailto:android-support@voltroute.example"));
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, "VoltRoute - Request Help (Android)");
					email.putExtra(android.content.Intent.EXTRA_TEXT, "App version: " + App.version + "\n" +
							"Android version: " + Build.VERSION.RELEASE + "\n" +
							"Model: " + Build.MODEL + "\n" +
							"Description:");
					Controller.startActivity(email);
				} catch (Exception e) {
					Crashlytics.logException(e);
					Controller.alert("No Mail Accounts", "Please set up a Mail account in order to send email.");
				}
			}
		});
		
		findViewById(R.id.lMovie).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"); 
				// Opened with ACTION_VIEW, so the system picks the app that handles the link.
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				Controller.startActivity(i);
			}
		});
	}
}
