/*
 * Refreshes the download list once a second. Message 0 rebinds every visible row whose view holder
 * has viewType 1, then posts message 0 again after 1000 ms, so one sent message keeps the cycle
 * going. Rows without a view holder tag are skipped, and every message is reported as handled.
 */
package com.jaltero.network.download;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jaltero.util.Logger;

class ProgressTickCallback implements Handler.Callback {
    final DownloadManagerFragment owner;

    ProgressTickCallback(DownloadManagerFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Logger.debug(DownloadManagerFragment.TAG, "UPDATE_SPEED_AND_TIME");
                int count = owner.listView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = owner.listView.getChildAt(i);
                    DownloadViewHolder viewHolder = (DownloadViewHolder) v.getTag();
                    if (viewHolder != null && viewHolder.viewType == 1) {
                        viewHolder.bind();
                    }
                }

                owner.handler.sendEmptyMessageDelayed(0, 1000);
                break;
        }
        return true;
    }
}
