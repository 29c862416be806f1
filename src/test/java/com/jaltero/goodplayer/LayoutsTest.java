/*
 * Inflates every layout named in LAYOUTS under the app's white theme and checks that each listed
 * id resolves to a view of the listed class. A renamed id or a changed widget type in the layout
 * XML therefore fails here rather than later as a failed lookup or cast. Each entry is a
 * space-separated line: the layout's resource name, then id=type pairs, resolved by reflection on
 * the generated R classes. A layout whose root tag is merge is inflated into a throwaway
 * LinearLayout so that its children have a parent to join.
 */
package com.jaltero.goodplayer;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout the code inflates holds each id the code looks up in it, of the type the code casts
 * it to ("." is the layout's root, "android:" an android id, a bare type is in android.widget).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Examples: "sidebar_item .=TextView" checks that the root of R.layout.sidebar_item is an
     * android.widget.TextView, and "sidebar android:list=ListView" looks up android.R.id.list
     * inside R.layout.sidebar. A type written as android.view.View accepts any view. Parts must be
     * separated by single spaces: a doubled space gives an empty part with no "=" to split, and
     * reading its type then throws.
     */
    private static final String[] LAYOUTS = {
        "sliding_menu sliding_menu=com.slidingmenu.lib.SlidingMenu",
        "hust_main info_layout=android.view.View info_progress=ProgressBar info_text=TextView"
                + " adview_layout=FrameLayout fragment_placeholder=android.view.ViewGroup",
        "sidebar android:list=ListView",
        "sidebar_item .=TextView",
        "search search_text=EditText android:list=ListView",
        "list_header .=LinearLayout text=TextView",
        "not_compatible message=TextView errormsg=TextView",
        "about_main about=TextView email_goodplayer=android.view.View twitter_goodplayer=android.view.View"
                + " facebook_goodplayer=android.view.View online_help=android.view.View rate_me=android.view.View",
        "browser android:list=ListView",
        "hust_player adview_layout=FrameLayout loading_spinner=ProgressBar option_overlay=android.view.View"
                + " progress_overlay=android.view.View interface_overlay=android.view.View"
                + " player_overlay_dvd_title=android.view.View player_overlay_dvd_chapter=android.view.View"
                + " player_overlay_time=TextView player_overlay_length=TextView player_overlay_info=TextView"
                + " player_control=FrameLayout lock_overlay=android.view.View lock_overlay_glow=android.view.View"
                + " player_overlay_size=android.view.View player_surface=android.view.SurfaceView"
                + " player_surface_frame=FrameLayout player_overlay_seekbar=SeekBar audio_cover=ImageView",
        "video_player_more_control add_subtitle_file=android.view.View",
        "video_player_seekbar speed_seek_bar=SeekBar reset=Button seek_title=TextView seek_text_hint=TextView"
                + " left_text_hint=TextView middle_text_hint=TextView right_text_hint=TextView",
        "subtitle_audio_delay_control audio_plus=Button audio_minus=Button subtilte_plus=Button"
                + " subtitle_minus=Button subtitle_delay_hint=TextView audio_delay_hint=TextView",
        "local_file_list_item list_file_item_layout=android.view.View list_file_thumbnail=android.view.View"
                + " list_file_title=TextView list_file_size=TextView ml_item_progress=ProgressBar"
                + " ml_item_subtitle=TextView list_item_checkbox=CheckBox",
        "listview_shared_file_item list_file_item_layout=android.view.View list_file_thumbnail=android.view.View"
                + " list_file_title=TextView list_file_size=TextView list_item_checkbox=CheckBox",
        "upnp_device_list_item list_file_item_layout=android.view.View list_file_thumbnail=android.view.View"
                + " list_file_title=TextView",
        "upnp_server_list android:list=ListView",
        "network_server_list add_shared_server=Button android:list=ListView",
        "add_auto_smb_server_info auto_smb_user_name_input=EditText auto_smb_password_input=EditText",
        "add_ftp_server_info ftp_server_address_input=EditText ftp_server_alias_input=EditText"
                + " ftp_user_name_input=EditText ftp_password_input=EditText ftp_port_input=EditText"
                + " ftp_passive_mode=CheckBox",
        "add_samba_server_info samba_server_address_input=EditText samba_server_alias_input=EditText"
                + " samba_user_name_input=EditText samba_password_input=EditText samba_workgroup_input=EditText",
        "add_server_information server_address_input=EditText user_name_input=EditText password_input=EditText"
                + " server_alias_input=EditText",
        "add_direct_streaming_info direct_streaming_url=EditText direct_streaming_name=EditText",
        "direct_streaming_list add_direct_streaming_info=android.view.View direct_streaming_input=EditText"
                + " direct_streaming_go=android.view.View android:list=ListView",
        "download_manager_layout download_listview=ExpandableListView clear_all=android.view.View",
        "browser_downloading_item status_icon=ImageView file_name=TextView progress=ProgressBar"
                + " file_size=TextView extra_info=TextView extra_time_info=TextView extra_status_info=TextView",
        "browser_downloaded_item downloadedcompletefile_name=TextView downloadedcompletefile_size=TextView",
        "browser_download_group expandName=TextView",
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeFinds() throws Exception {
        // Inflating under the app's theme lets theme attributes referenced by the layouts resolve
        // as they would inside an activity using that theme.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_GoodPlayerWhite);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String line : LAYOUTS) {
            String[] parts = line.split(" ");
            // Reads the int resource id from the generated R.layout class by field name; a
            // misspelled or deleted layout throws NoSuchFieldException and fails the test.
            int layout = R.layout.class.getField(parts[0]).getInt(null);
            // a <merge> layout goes into its parent, as the custom view inflating it does
            android.content.res.XmlResourceParser xml = context.getResources().getLayout(layout);
            // The empty loop skips the XML prolog and any events before the first start tag, so
            // getName below returns the root element's tag.
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
            }
            boolean merge = xml.getName().equals("merge");
            // A merge root can only be inflated attached to a parent (attachToRoot true), and
            // inflate then returns that parent, so ids are searched inside the LinearLayout. Other
            // layouts are inflated unattached and return their own root.
            View root = inflater.inflate(layout, merge ? new LinearLayout(context) : null, merge);
            for (int i = 1; i < parts.length; i++) {
                String[] idType = parts[i].split("=");
                // A bare name such as "TextView" becomes android.widget.TextView, while a
                // qualified one such as com.slidingmenu.lib.SlidingMenu is used as written.
                String type = idType[1].contains(".") ? idType[1] : "android.widget." + idType[1];
                View view = root;
                if (!idType[0].equals(".")) {
                    // substring(8) drops the eight-character "android:" prefix, so "android:list"
                    // reads the field list of android.R.id.
                    int id = idType[0].startsWith("android:")
                            ? android.R.id.class.getField(idType[0].substring(8)).getInt(null)
                            : R.id.class.getField(idType[0]).getInt(null);
                    // findViewById gives null for an absent id, and isInstance(null) is false, so
                    // a missing view fails the same assertion as a wrong type.
                    view = root.findViewById(id);
                }
                // The failure message names the layout and the pair that failed, e.g. "sidebar:
                // android:list=ListView".
                assertTrue(parts[0] + ": " + parts[i], Class.forName(type).isInstance(view));
            }
        }
    }
}
