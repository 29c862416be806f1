/*
 * The settings screen. It loads the preference XML and attaches click and change listeners to
 * specific entries. It keeps each list preference's summary showing its selected entry, and it
 * restarts LibVLC when a playback-related key changes. The audio service is bound only while the
 * screen is in the foreground. A change to app_theme sets RESULT_CHANGE_THEME for the calling
 * activity.
 */
package com.jaltero.goodplayer.gui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayerpro.AudioServiceController;

import java.util.Arrays;
import java.util.List;

import org.videolan.libvlc.LibVLC;

public class PreferencesActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {
    public static final String TAG = "PreferencesActivity";

    public final static String VIDEO_RESUME_TIME = "VideoResumeTime";
    public final static String VIDEO_SUBTITLE_FILES = "VideoSubtitleFiles";
    public final static String LAST_MEDIA = "LastMedia";

    public static final String NAME = "VlcSharedPreferences";
    /**
     * Each key here must name a ListPreference in R.xml.preferences, because the summary code
     * casts findPreference(key) to ListPreference.
     */
    private static final String[] prefKeys = {"repeat_type", "subtitles_text_encoding", "screen_orientation", "audio_channel", "network_caching", "subtitles_font_size", "subtitles_font_color", "subtitles_font_style", "app_theme"};
    private static final List<String> summaryKeys = Arrays.asList(prefKeys);

    /**
     * RESULT_FIRST_USER is the first result code free for app use. These two take the next two
     * values after it.
     */
    public final static int RESULT_RESCAN = RESULT_FIRST_USER + 1;
    public final static int RESULT_CHANGE_THEME = RESULT_RESCAN + 1;

    /**
     * Each summary shows the label of the stored value. An unset key reads as "0", and a value not
     * among the entry values falls back to index 0, the first label.
     */
    private void updateListSummaries() {
        int index;
        for (String key : prefKeys) {
            ListPreference preference = (ListPreference) findPreference(key);
            index = preference.findIndexOfValue(PreferenceManager.getDefaultSharedPreferences(this).getString(key, "0"));
            if (index == -1)
                index = 0;
            preference.setSummary(preference.getEntries()[index]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = settings.getString("app_theme", "0");

        // Themes are chosen before super.onCreate so the preference window uses them: "0" gives
        // the white theme and any other value the black one.
        if (theme.equals("0")) {
            setTheme(R.style.Theme_PrefsWhite);
        } else {
            setTheme(R.style.Theme_PrefsBlack);
        }

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        addPreferencesFromResource(R.xml.preferences);
        findPreference("directories").setOnPreferenceClickListener(new DirectoriesClickListener(this));
        ((ListPreference) findPreference("screen_orientation"))
                .setOnPreferenceChangeListener(new ScreenOrientationChangeListener(this));
        // The headset preference is cast to TwoStatePreference on Ice Cream Sandwich or later and
        // to CheckBoxPreference before that, each with its own listener.
        if (UiUtils.hasIceCreamSandwich()) {
            ((TwoStatePreference) findPreference("enable_headset_detection"))
                    .setOnPreferenceClickListener(new HeadsetDetectionSwitchListener(this));
        } else {
            ((CheckBoxPreference) findPreference("enable_headset_detection"))
                    .setOnPreferenceClickListener(new HeadsetDetectionCheckBoxListener(this));
        }
        findPreference("clear_history").setOnPreferenceClickListener(new ClearHistoryClickListener(this));
        findPreference("clear_media_db").setOnPreferenceClickListener(new ClearMediaDbClickListener(this));
        findPreference("clear_add_servers").setOnPreferenceClickListener(new ClearAddServersClickListener(this));
        findPreference("clear_direct_streaming_list").setOnPreferenceClickListener(new ClearDirectStreamingClickListener(this));

        final ListPreference aout = (ListPreference) findPreference("aout");
        // Gingerbread and later get different output entries and values. When no value is stored
        // yet, the default is "2" there and "0" on older systems.
        int aoutEntriesRes = UiUtils.hasGingerbread() ? R.array.aouts : R.array.aouts_froyo;
        int aoutValuesRes = UiUtils.hasGingerbread() ? R.array.aouts_values : R.array.aouts_values_froyo;
        aout.setEntries(aoutEntriesRes);
        aout.setEntryValues(aoutValuesRes);
        // if aout is unset
        if (aout.getValue() == null)
            aout.setValue(UiUtils.hasGingerbread() ? "2" : "0");

        // Registered here and unregistered in onDestroy, so changes made on this screen reach
        // onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume, so the service is held only while the screen is
        // visible.
        AudioServiceController.getInstance().unbind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioServiceController.getInstance().bind(this);
        // Summaries are refreshed on every resume, since stored values can change while the screen
        // is away.
        updateListSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Any of these keys copies all settings into LibVLC and restarts it with them. Other keys
        // only affect summaries or the result code.
        if (key.equalsIgnoreCase("enable_iomx")
                || key.equalsIgnoreCase("subtitles_text_encoding")
                || key.equalsIgnoreCase("aout")
                || key.equalsIgnoreCase("vout")
                || key.equalsIgnoreCase("enable_frame_skip")
                || key.equalsIgnoreCase("enable_time_stretching_audio")
                || key.equalsIgnoreCase("enable_deblocking")
                || key.equalsIgnoreCase("chroma_format")
                || key.equalsIgnoreCase("enable_verbose_mode")
                || key.equalsIgnoreCase("network_caching")
                || key.equalsIgnoreCase("subtitles_font_size")
                || key.equalsIgnoreCase("subtitles_font_color")
                || key.equalsIgnoreCase("subtitles_font_style")) {
            UiUtils.updateLibVlcSettings(sharedPreferences);
            LibVLC.restart(this);
        }

        // Refreshes just the changed key's summary, with the same "0" default and index-0 fallback
        // as updateListSummaries.
        if (summaryKeys.contains(key)) {
            int index;
            ListPreference preference = (ListPreference) findPreference(key);
            index = preference.findIndexOfValue(sharedPreferences.getString(key, "0"));
            if (index == -1)
                index = 0;
            preference.setSummary(preference.getEntries()[index]);
        }

        if (key.equals("app_theme")) {
            // Tells the activity that opened this screen that the theme changed.
            setResult(RESULT_CHANGE_THEME);
        }
    }
}
