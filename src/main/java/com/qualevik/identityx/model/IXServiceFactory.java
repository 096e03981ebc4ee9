/*
 * Builds one IXService on the first call and configures it: service version, closing connections
 * after each request, the delegate-user flag from settings, and a custom string. It also registers
 * the service with SessionState. Later calls return the cached service and ignore their arguments.
 */
package com.qualevik.identityx.model;

import android.content.Context;

import com.qualevik.Settings;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Device;

public class IXServiceFactory
{
    private static IXService service;

    public static IXService getIXService(Context context, Settings settings)
    {           
        if(service == null)
        {
            service = IXService.getInstance(context.getApplicationContext());
            Device.setUniqueIDPrefix(null);
            service.setServiceVersion("V2_3");
            service.setCloseHttpConnectionAfterRequest(true);
            // The settings are read only on the first call, so changing "is.delegate.user" later
            // has no effect on the service.
            if (settings.getBoolean("is.delegate.user"))
                service.setAsDelegateUser(true);
            else
                service.setAsDelegateUser(false);

            IXService.setCustomString1("1.5");

            SessionState.getInstance().setService(service);

        }        
            
        return service;
    }
}
