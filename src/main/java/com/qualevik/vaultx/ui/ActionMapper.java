/*
 * Wraps one user action so that execute can run it later, either by id through an ActionRunner or
 * by name against a vault item.
 */
package com.qualevik.vaultx.ui;

import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;

public class ActionMapper {

	ActionRunner runner;
	int actionId;
	
	String action;
	VaultStore vaultStore;
	VaultItem item;
	
	// Standard actions
	public ActionMapper(String action, VaultStore vaultStore, VaultItem item) {
		this.vaultStore = vaultStore;
		this.item = item;
		this.action = action;		
	}
	
	// Actions run by an ActionRunner
	public ActionMapper(int actionId, ActionRunner runner) {
		this.actionId = actionId;
    	this.runner = runner;
	}
    
    public void execute() {
    	// A runner takes precedence; the string constructor leaves it null, and only then is the
    	// action name matched, ignoring case.
    	if ( runner != null ) {
    		runner.execute(actionId);
    	} else {
			if ( action.equalsIgnoreCase("open") ) {			
				vaultStore.open(item);			
			} else if ( action.equalsIgnoreCase("download") ) {
				vaultStore.download(item);
			} else if ( action.equalsIgnoreCase("delete") ) {
				vaultStore.delete(item);	
			} else {
				// Any name other than open, download or delete fails fast.
				throw new RuntimeException();
			}    		
    	}
    }
	
    public interface ActionRunner {
        public abstract void execute(int actionId);
    }
}
