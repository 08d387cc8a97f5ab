/*
 * Builds a three-level About section in the shared header bar and container: the about page, a
 * legal menu, and a screen showing text from an asset file. Each level's header back action
 * redraws the level above it. The top level's back action closes the header bar and the container
 * instead.
 */
package com.taltelix.app.controller;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.util.Util;

public class AboutController extends AppController {

    public void show() {
        // Back from the top screen leaves the section entirely by closing both the header bar and
        // the container.
        showHeaderBar("About", new Runnable() {
            public void run() {
                closeHeaderBar();
                closeContainer();
            }
        });

        showContainer(R.layout.about);

        TextView tvLinkLegal = findViewById(R.id.tvLinkLegal);
        Util.setUnderline(tvLinkLegal);
        tvLinkLegal.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showLegal();
            }
        });

        TextView tvVersion = findViewById(R.id.tvVersion);
        // Example: an App.version of "2.3" is shown as "Version. 2.3".
        String text = "Version. ";
        text += App.version;
        tvVersion.setText(text);
    }

    /**
     * Reached from the underlined legal link. Its back action calls show() to rebuild the about
     * page from scratch.
     */
    private void showLegal() {

        showHeaderBar("Legal", new Runnable() {
            public void run() {
                show();
            }
        });

        showContainer(R.layout.menu_container);

        ViewGroup container = findViewById(R.id.lMenuContainer);
        // The first two items open web addresses taken from string resources. The third shows a
        // bundled text asset inside the app.
        setUrlLink(container, "Terms of Service", getString(R.string.url_terms_of_service));
        setUrlLink(container, "Privacy Policy", getString(R.string.url_privacy_policy));
        appendLegalItem(container, "Software License", "legal/software_license.txt");
    }

    /**
     * Append a menu item to open a text file.
     *
     * @param v             The container view
     * @param title         The title text
     * @param textAssetFile The asset text file to show
     */
    private void appendLegalItem(ViewGroup v, final String title,
                                 final String textAssetFile) {
        appendMenuItem(v, title, new OnClickListener() {
            public void onClick(View view) {
                // This runs only on click, so the text screen is built only when the item is
                // chosen. Back returns to the legal menu through showLegal.
                showHeaderBar(title, new Runnable() {
                    public void run() {
                        AboutController.this.showLegal();
                    }
                });

                showContainer(R.layout.about_legal_text);

                Activity activity = getActivity();

                // The path is relative to the app's assets, for example
                // "legal/software_license.txt".
                String text = Util.getFiledata(activity, textAssetFile);

                TextView tvText = findViewById(R.id.tvLegalText);
                tvText.setText(text);
            }
        });
    }

    /**
     * The url is captured for the click handler, and text is only the visible label of the menu
     * item.
     */
    private void setUrlLink(ViewGroup v, String text, final String url) {
        appendMenuItem(v, text, new OnClickListener() {
            public void onClick(View view) {
                openURL(url);
            }
        });
    }
}
