/*
 * Shows an account-link screen for a charging network account, and the sign-in form reached from
 * it, both inside the shared header bar and container. show() renders the linked or unlinked state
 * from App.userOption.evgoCollab. Signing in or unlinking goes through
 * App.webApiClient.asyncRequest and updates that flag on success. Internal returns to the link
 * screen pass updateOnClose=false, so the onClose callback given by the outside caller survives
 * navigation between the two screens. close() either hands control to that callback or tears down
 * the screens itself.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.app.api.WebApiTask;
import com.taltelix.util.Event;
import com.taltelix.util.Util;

public class EvgoAccountController extends AppController {
	private static final String HEADER_TITLE = "EVgo Account";
	/**
	 * Set only by show() calls that come from outside; null means close() does its own teardown.
	 */
	private Runnable onClose;

	public void show() {
		show(null, true);
	}

	public void show(Runnable onClose) {
		show(onClose, true);
	}

	private void show(Runnable onClose, boolean updateOnClose) {
		// When false, the stored callback is kept, and the internal re-renders rely on this.
		if (updateOnClose) this.onClose = onClose;
		showHeaderBar(HEADER_TITLE, new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
		showContainer(R.layout.evgo_account__linkage);
		ViewGroup lContainer = findViewById(R.id.lContainer);

		// Views are looked up by tag inside the freshly inflated container, so each show() binds
		// listeners to new views.
		final ImageView linkStatus = (ImageView) lContainer.findViewWithTag("link_status");
		final TextView signInOutButton = (TextView) lContainer.findViewWithTag("sing_in_out_button");
		final TextView noEvgoAccountView = (TextView) lContainer.findViewWithTag("no_evgo_account");
		final TextView signUpLink = (TextView) lContainer.findViewWithTag("sign_up_link");
		Util.setUnderline(signUpLink);
		signUpLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openURL("https://account.evgo.com/signUp");
			}
		});

		TextView back = (TextView) lContainer.findViewWithTag("back");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Read once per render, and the listeners below use this captured value, so the screen
		// must be shown again to reflect a change.
		final boolean evgoCollab = App.userOption.evgoCollab;
		linkStatus.setImageResource(evgoCollab ? R.drawable.linked : R.drawable.unlinked);
		signInOutButton.setText(evgoCollab ? "Sign out" : "Sign in");
		signInOutButton.setBackgroundResource(evgoCollab ?
				R.drawable.evgo_linkage__sign_out : R.drawable.evgo_linkage__sign_in);
		noEvgoAccountView.setVisibility(evgoCollab ? View.GONE : View.VISIBLE);
		signUpLink.setVisibility(evgoCollab ? View.GONE : View.VISIBLE);

		/* When linked, unlink after confirmation; otherwise show the sign-in form */
		signInOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (evgoCollab) {
					Util.confirm(getActivity(),
							"Cancellation for EVgo account link",
							"This action will…\n" +
									"- disconnect the link between your EVgo account and VoltRoute mobile app,\n" +
									"- disable the capability to start VoltRoute chargers using this mobile app.\n" +
									"Are you sure you want to proceed?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// On success the flag is cleared and the link screen rebuilt,
									// which turns it to the sign-in state; on error the current
									// screen stays and only an alert appears.
									App.webApiClient.asyncRequest(new WebApiTask() {
										@Override
										public String doRequest() throws Exception {
											App.webApiClient.chargeLinkageEvgoAccountDelete();
											return null;
										}

										@Override
										public void onSuccess(String response) {
											App.userOption.evgoCollab = false;
											show(null, false);
										}

										@Override
										public void onError(String errorMessage) {
											Controller.alert("Error", errorMessage);
										}
									});
								}
							}, null, "OK", "Cancel");
				} else {
					showInput();
				}
			}
		});
	}

	/**
	 * With a callback, closing the header bar and container is left to that callback, and
	 * ON_MAP_READY is not triggered here.
	 */
	private void close() {
		if (onClose != null) {
			onClose.run();
		} else {
			closeHeaderBar();
			closeContainer();
			Event.trigger(getString(R.string.ON_MAP_READY));
		}
	}

	private void showInput() {
		// Both the header close and the back link return to the link screen rather than closing,
		// and they keep the stored callback.
		showHeaderBar(HEADER_TITLE, new Runnable() {
			@Override
			public void run() {
				Util.hideKeyboard(getActivity());
				show(null, false);
			}
		});
		showContainer(R.layout.evgo_account__input);
		ViewGroup lContainer = findViewById(R.id.lContainer);

		TextView back = (TextView) lContainer.findViewWithTag("back");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(null, false);
			}
		});

		final EditText etEmail = (EditText) lContainer.findViewWithTag("email");
		final EditText etPassword = (EditText) lContainer.findViewWithTag("password");
		final TextView tvConnect = (TextView) lContainer.findViewWithTag("connect");
		final View textOnSuccess = lContainer.findViewWithTag("text_on_success");
		final TextView textOnError = (TextView) lContainer.findViewWithTag("text_on_error");

		tvConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(getActivity());
				textOnSuccess.setVisibility(View.GONE);
				textOnError.setVisibility(View.GONE);
				// The field values are read inside doRequest, at request time rather than at click
				// time.
				App.webApiClient.asyncRequest(new WebApiTask() {

					@Override
					public String doRequest() throws Exception {
						String email = etEmail.getText().toString();
						String password = etPassword.getText().toString();

						App.webApiClient.chargeLinkageEvgoAccount(email, password);
						return null;
					}

					@Override
					public void onSuccess(String response) {
						// The form is not rebuilt on success: the fields are locked and the
						// connect button is hidden but keeps its space. The updated flag shows
						// once the user goes back to the link screen.
						textOnSuccess.setVisibility(View.VISIBLE);
						App.userOption.evgoCollab = true;
						tvConnect.setVisibility(View.INVISIBLE);
						etEmail.setEnabled(false);
						etPassword.setEnabled(false);
					}

					@Override
					public void onError(String errorMessage) {
						// Both messages are hidden at the start of each attempt, so only the
						// latest result is shown.
						textOnError.setVisibility(View.VISIBLE);
						textOnError.setText(errorMessage);
					}
				});
			}
		});
	}
}
