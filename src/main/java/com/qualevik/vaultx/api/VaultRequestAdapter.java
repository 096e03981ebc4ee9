/*
 * Adapts network request callbacks for vault calls. A failed response is turned into an IXError,
 * logged as an error and passed to the abstract requestFailed overload. Status, cancel and sent
 * events are ignored.
 */
package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.util.Log;

public abstract class VaultRequestAdapter implements RequestListener {
	
	 public abstract void requestFailed(IXError err);

	@Override
	public void requestFailed(Response response) {
		IXError err = null;
		
		// A null response still yields an error, with code -1, so the abstract overload is always
		// reached.
		if (response == null) {
			err = new IXError(-1, "");
		} else {
			err = new IXError(response.getCode(), response.getMessage());
		}
		
		Log.error(err.toString());
		requestFailed(err);
			
	}

	@Override
	public void requestStatus(String status) {}


	public void requestCancelled() {}
	
	public void requestSent() {}
}
