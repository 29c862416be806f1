/*
 * Click handler that asks the owning server list fragment to show its dialog for choosing which
 * type of server to add.
 */
package com.jaltero.servers;

import android.view.View;

class AddServerClickListener implements View.OnClickListener {
	final SharedServerListFragment owner;
	
	AddServerClickListener(SharedServerListFragment fragment) {
		owner = fragment;
	}
    
        @Override
        public void onClick(View view) {
        	owner.showAddServerTypeDialog();
        }
    }
