/*
 * Shows an incompatibility screen whose detail text defaults to LibVlcUtil's error message. When
 * started with the "runtimeError" extra set to true and a non-null "message" extra, it shows that
 * message instead and switches the heading to the not-compatible string.
 */
package com.jaltero.goodplayer.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltero.goodplayer.R;

import org.videolan.libvlc.LibVlcUtil;

public class CompatErrorActivity extends Activity {

    public final static String TAG = "VLC/CompatErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_compatible);

        String error = LibVlcUtil.getErrorMsg();
        if (getIntent().getBooleanExtra("runtimeError", false)
                && getIntent().getStringExtra("message") != null) {
            error = getIntent().getStringExtra("message");
            TextView errorText = (TextView) findViewById(R.id.message);
            errorText.setText(R.string.error_not_compatible);
        }

        TextView errormsg = (TextView) findViewById(R.id.errormsg);
        // The detail line is the localized prefix followed by the chosen error on a new line.
        errormsg.setText(getResources().getString(R.string.error_message_is) + "\n" + error);
    }
}
