/*
 * Keeps one lazily created listener registered with the TelephonyManager for service-state changes
 * and stores the latest ServiceState it receives.
 */
package app.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

public final class ServiceStateListener
    extends PhoneStateListener {
    
	/**
	 * Null until the first callback arrives.
	 */
	public ServiceState serviceState = null;
	public static ServiceStateListener instance;
	
	public static ServiceStateListener getInstance() {

        if(instance != null) return instance;

		instance = new ServiceStateListener();
        TelephonyManager tManager = (TelephonyManager)xoneApp.getContext()
            .getSystemService(Context.TELEPHONY_SERVICE);
        
        // Without a telephony service the instance is dropped and null returned, so a later call
        // tries again.
        if(tManager != null) {
            tManager.listen(instance, PhoneStateListener.LISTEN_SERVICE_STATE);
        
        }else
        	instance = null;
        
		return instance;
	}
	
	public ServiceState getServiceState() {
		
		return serviceState;
	}
	
    @Override
    public void onServiceStateChanged(ServiceState _serviceState) {

    	serviceState = _serviceState;
    }
}
