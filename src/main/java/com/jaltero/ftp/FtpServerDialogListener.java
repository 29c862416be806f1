/*
 * Handles OK in the FTP server dialog. It reads and trims the fields, builds an FtpServerInfo,
 * writes it to MediaDatabase and reloads the fragment's list. In edit mode the original entry is
 * deleted before the new one is saved, so an edit replaces the stored server rather than adding a
 * second one.
 */
package com.jaltero.ftp;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;

class FtpServerDialogListener implements android.content.DialogInterface.OnClickListener {
				final FtpServerListFragment fragment;
				final EditText addressInput;
				final EditText aliasInput;
				final EditText usernameInput;
				final EditText passwordInput;
				final EditText portInput;
				final CheckBox passiveCheckBox;
				final boolean edit;
				/**
				 * The entry shown when the dialog opened. It is used only in edit mode, where it
				 * is the row that gets deleted.
				 */
				final FtpServerInfo original;
				FtpServerDialogListener(final FtpServerListFragment frag, final EditText address, final EditText alias, 
						final EditText username,final EditText password,final EditText port, final CheckBox passivemode,boolean edit, FtpServerInfo original) {
					this.fragment = frag;
					this.addressInput = address;
					this.aliasInput = alias;
					this.usernameInput = username;
					this.passwordInput = password;
					this.portInput = port;
					this.passiveCheckBox = passivemode;
					this.edit=edit;
					this.original = original;
				}
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String address = null;
					String alias = null;
					String username = null;
					String port = null;
					String password = null;
					if(addressInput.getText() != null)
					{
						address = (addressInput.getText() != null) ? addressInput.getText().toString().trim():null;
						alias = (aliasInput.getText() != null) ? aliasInput.getText().toString().trim():null;
						username = (usernameInput.getText() != null) ? usernameInput.getText().toString().trim():null;
						password = (passwordInput.getText() != null) ? passwordInput.getText().toString().trim():null;
						// A blank or whitespace-only port becomes "21". Any other text is kept as
						// typed.
						port = (portInput.getText() != null && portInput.getText().toString().trim().length() >0) ? portInput.getText().toString().trim():"21";
						// Nothing is saved when the trimmed address is empty, so OK then only
						// closes the dialog.
						if(address.length() !=0 )
						{
							boolean passiveMode = passiveCheckBox.isChecked();
							
							FtpServerInfo info = new FtpServerInfo();
							info.setHost(address);
							info.setUsername(username);
							info.setPassword(password);
							info.setName(alias);
							info.setPort(port);
							// Stored as 1 or 0, the form that showFtpServerDialog compares against
							// 1 when it fills the checkbox again.
							info.setPassiveMode(passiveMode?1:0);
							MediaDatabase db = MediaDatabase.getInstance(fragment.getActivity());
							//if update server info ,delete old server info
							if(edit)
								db.deleteServer(original);
						    db.saveServer(info);
						    fragment.refreshListView();
						}
					}
					
				}
			}
