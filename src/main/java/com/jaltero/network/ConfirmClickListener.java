/*
 * Positive-button handler of the stream dialog. It trims both fields, ignores a blank URL, and
 * rejects one that does not parse as a URI. It then builds a new DirectStreamInfo, removes the
 * original record when editing, saves the new one and refreshes the fragment's list.
 */
package com.jaltero.network;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltero.util.MediaUtil;
import com.jaltero.goodplayer.MediaDatabase;

import java.net.URI;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final DirectStreamingListFragment fragment;
	final EditText urlField;
	final EditText nameField;
	final boolean editing;
	final DirectStreamInfo original;

	ConfirmClickListener(DirectStreamingListFragment fragment, EditText urlField, EditText nameField,
			boolean editing, DirectStreamInfo original) {
		this.fragment = fragment;
		this.urlField = urlField;
		this.nameField = nameField;
		this.editing = editing;
		this.original = original;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		if (urlField.getText() != null) {
			String url = urlField.getText().toString().trim();
			String name = nameField.getText().toString().trim();

			// A blank URL closes the dialog without saving anything.
			if (url.length() == 0)
				return;

			URI uri = null;
			try {
				uri = URI.create(url);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(fragment.getActivity(),
						"URL input error, please input again", Toast.LENGTH_SHORT).show();
				return;
			}

			DirectStreamInfo newInfo = new DirectStreamInfo();
			newInfo.setUrl(url);

			// An empty name is replaced by one derived from the URL through
			// MediaUtil.getFileNameFromPath.
			if (name == null || name.length() <= 0) {
				name = MediaUtil.getFileNameFromPath(url);
			}
			newInfo.setName(name);
			// An edit works as a replace: the original record is deleted and the new one is added.
			if (editing)
				MediaDatabase.getInstance(fragment.getActivity()).deleteDirectStreamInfo(original);
			MediaDatabase.getInstance(fragment.getActivity()).addDirectStreamInfo(newInfo);
			fragment.refreshListView();
		}
	}
}
