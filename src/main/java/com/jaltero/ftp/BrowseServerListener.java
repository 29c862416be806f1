/*
 * Handles the guest-browse button of the credentials dialog. FTP hosts open in MainActivity
 * through openAsFtpServer. Samba hosts open a Samba browser in the main fragment placeholder.
 */
package com.jaltero.ftp;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.goodplayer.R;
import com.jaltero.samba.SambaBrowseFragment;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class BrowseServerListener implements android.content.DialogInterface.OnClickListener {
				final FtpServerListFragment fragment;
				final ServerEntry server;
				BrowseServerListener(final FtpServerListFragment frag, final ServerEntry entry) {
					this.fragment = frag;
					this.server = entry;
				}
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A Samba entry gets a browse fragment for its address. The FTP case returns
					// before any transaction is built.
					SharedServerFileListFragment fileListFragment =(server.getType()==ServerType.SAMBA_SERVER)? SambaBrowseFragment.newInstance(server.getAddress()):null;
					if (server.getType() == ServerType.FTP_SERVER) {
						// Opened through MainActivity, whose FTP client and server the file list reads.
						fragment.openAsFtpServer(server);
						return;
					}
					// Swaps the browse fragment into the placeholder and adds the transaction to
					// the back stack, so Back returns to the server list.
					FragmentTransaction tr = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					tr.replace(R.id.fragment_placeholder, fileListFragment);
					tr.addToBackStack(null);
					tr.commit();
					
				}
			}
