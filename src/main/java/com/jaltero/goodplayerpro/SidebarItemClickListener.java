/*
 * Switches the main content when a sidebar entry is clicked. A different entry clears the back
 * stack and asks the activity's handler to load it, while the entry already shown only reveals the
 * content.
 */
package com.jaltero.goodplayerpro;

import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.gui.SidebarAdapter;

class SidebarItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    final ListView listView;

    SidebarItemClickListener(MainActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        SidebarAdapter.SidebarItem item = (SidebarAdapter.SidebarItem) listView
                .getItemAtPosition(position);
        Fragment fragmentByTag = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
        // The tag of the fragment in the placeholder is compared with the item key. With no
        // fragment there, the menu just closes.
        if (fragmentByTag != null && !item.key.equals(fragmentByTag.getTag())) {
            activity.getSupportFragmentManager().popBackStack(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            activity.fragmentName = item.key;
            // Message code 3 carries the item. Going through the handler, even with zero delay,
            // runs the switch after this click returns, once fragmentName is already set.
            Message msg = activity.handler
                    .obtainMessage(3);
            msg.obj = item;
            activity.handler.sendMessageDelayed(msg, 0);
        } else
            activity.slidingMenu.showContent();
    }
}
