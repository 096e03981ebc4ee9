package com.qualevik.identityx;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.vaultx.api.VaultStore;

import java.util.Vector;

/**
 * Application-wide single instance to store the user session.
 * Call getInstance to obtain the instance of the class, then set the service
 * and transaction on it.
 *
 */
public class SessionState {

	/**
	 * Both service and transaction must be set before getRequiredActions is called.
	 */
	private IXService service;
	private IXTransaction transaction;
    
	//eagerly initialized singleton instance.
    private static final SessionState instance = new SessionState();

    //private constructor to block instantiation.
    private SessionState(){}
    
    //method used to access the discrete singleton object.
    public static SessionState getInstance(){
        return instance;
    }    	
    
	public void setService(IXService service) {
		this.service = service;
	}
	
	public IXService getService() {
		return service;
	}	

	public void setTransaction(IXTransaction transaction) {
		this.transaction = transaction;
	}
	
	public IXTransaction getTransaction() {
		return transaction;
	}

    /**
     * Returns the transaction's required action codes, adjusted for display.
     * @return vector of required action codes 
     */
	public Vector getRequiredActions() {
		// The returned vector is edited in place. The steps run in order: insert 201 at the front,
		// move 14 to the end, then remove 8.
		Vector requiredActions = transaction.getRequiredActions();
		
    	//A delegate user enrolling gets action 201 inserted at the front
    	if (service.isDelegateUser() && transaction.isEnrollment()) {
    		requiredActions.insertElementAt(new Integer(VaultStore.VAULTX_DATA_ALIAS), 0);
    	}
    	
    	//Action 14 needs to move to the end
    	if (requiredActions.contains(new Integer(IXTransaction.IX_DATA_SCRIPT))) {
    		// Passing an Integer selects remove(Object), which drops the first equal element
    		// rather than the element at that index. Only the first 14 is moved.
    		requiredActions.remove(new Integer(IXTransaction.IX_DATA_SCRIPT));
    		requiredActions.add(new Integer(IXTransaction.IX_DATA_SCRIPT));
    	}
    	
    	//Action 8 is never shown
    	requiredActions.remove(new Integer(IXTransaction.IX_DATA_USERID));
    	
    	return requiredActions;
	}
	
}
