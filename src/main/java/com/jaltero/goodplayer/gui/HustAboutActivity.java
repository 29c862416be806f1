/*
 * The About screen. It shows the app name with its version and wires the email, social,
 * online-help and rating views to click listeners. The email listener gets a subject built from
 * the name and version. openUrl hands a URL to whatever activity handles ACTION_VIEW for it.
 */
package com.jaltero.goodplayer.gui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;

public class HustAboutActivity extends SherlockActivity {

    private View emailView = null;
    private View twitterView = null;
    private View facebookView = null;

    /**
     * Starts a view intent for the parsed URL, so the system picks the handling app.
     */
    final void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = settings.getString("app_theme", "0");

        // The "app_theme" value "0" (also the default) selects the white theme, and any other
        // value the black one.
        if (theme.equals("0")) {
            setTheme(R.style.Theme_GoodPlayerWhite);
        } else {
            setTheme(R.style.Theme_GoodPlayerBlack);
        }

        // A mask of DISPLAY_SHOW_TITLE with a value of 0 clears only the title flag and leaves the
        // other display options alone.
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView homeIcon = (ImageView) findViewById(UiUtils.isHoneycombOrLater() ? android.R.id.home : R.id.abs__home);
        if (homeIcon != null) {
            homeIcon.setPadding(20, 0,0,0);
        }

        setContentView(R.layout.about_main);

        String appName = getResources().getString(R.string.app_name);
        String versionName = getResources().getString(R.string.version_name);
        // The full name is a format string filled with the app name and version. The same text is
        // shown on screen and passed into the email subject.
        String appNameVersion = getResources().getString(R.string.goodplayer_full_name, appName, versionName);

        TextView tv=(TextView)findViewById(R.id.about);
        tv.setText(appNameVersion);

        String emailSubject = getResources().getString(R.string.email_subject, appNameVersion);
        emailView = findViewById(R.id.email_goodplayer);
        emailView.setOnClickListener(new EmailClickListener(this, emailSubject));

        twitterView = findViewById(R.id.twitter_goodplayer);
        twitterView.setOnClickListener(new TwitterClickListener(this));

        facebookView = findViewById(R.id.facebook_goodplayer);
        facebookView.setOnClickListener(new FacebookClickListener(this));

        findViewById(R.id.online_help).setOnClickListener(
                new OnlineHelpClickListener(this));

        findViewById(R.id.rate_me).setOnClickListener(
                new RateClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled. Only the action-bar home item acts, and it
        // finishes the screen.
        return true;
    }
}
