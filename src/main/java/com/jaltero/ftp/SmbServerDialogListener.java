/*
 * Handles the connect button of the credentials dialog shown for a found host. With a user name,
 * it stores the credentials on the ServerEntry, saves that entry to MediaDatabase, and opens FTP
 * hosts in MainActivity. Without one, it browses as guest in the same way as BrowseServerListener.
 */
package com.jaltero.ftp;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.samba.SambaBrowseFragment;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class SmbServerDialogListener implements android.content.DialogInterface.OnClickListener {
				final FtpServerListFragment fragment;
				final EditText userNameInput;
				final ServerEntry server;
				final EditText passwordInput;
				SmbServerDialogListener(final FtpServerListFragment frag, final EditText userName, final ServerEntry server, final EditText password) {
					fragment = frag;
					this.userNameInput = userName;
					this.server = server;
					this.passwordInput = password;
				}
				/**
				 * Inputs are trimmed. An empty user name takes the guest branch and saves nothing.
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String userName = null;
					String password = null;
					if(userNameInput.getText() != null)
					{
						userName = userNameInput.getText().toString().trim();
					}
					
					if(passwordInput.getText() != null)
					{
						password = passwordInput.getText().toString().trim();
					}
					if (userName != null && userName.length() > 0) {
						// These setters change the ServerEntry object that the fragment passed in,
						// which comes from its found list, so the listed entry now carries the
						// credentials.
						server.setUserName(userName);
						server.setPassword(password);
						// Once saved, onServerSelected finds these credentials through findServer
						// and opens the host without this dialog on later taps.
						MediaDatabase.getInstance(
								fragment.getActivity()).saveServer(
										server);
						
						if(server.getType() == ServerType.FTP_SERVER)
						{
							fragment.openAsFtpServer(server);
						}
					} else {
						// Same guest browsing as BrowseServerListener: Samba at its address, FTP
						// through MainActivity, whose FTP client and server the file list reads.
						SharedServerFileListFragment fileListFragment =(server.getType()==ServerType.SAMBA_SERVER)? SambaBrowseFragment.newInstance(server.getAddress()):null;
						if (server.getType() == ServerType.FTP_SERVER) {
							fragment.openAsFtpServer(server);
							return;
						}
						FragmentTransaction tr = fragment
								.getActivity().getSupportFragmentManager().beginTransaction();
						tr.replace(R.id.fragment_placeholder, fileListFragment);
						tr.addToBackStack(null);
						tr.commit();
					}

					
				}
			}
