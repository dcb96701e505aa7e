/*
 * Binds to an external driver service package through the platform ServiceConnection and forwards
 * requests and raw messages over its binder interface. bindDriverService starts the binding. When
 * onServiceConnected runs, the interface is stored, a fixed settings JSON is sent and the callback
 * is told. Sending needs that interface first, since getService throws otherwise, and each
 * returned code goes through checkResult. Only a weak reference to the application context is
 * kept, so calls that need the context return without acting once it is gone.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import app.driver.DriverCallback;
import app.driver.DriverInterface;
import app.error.Throwables;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriverServiceConnection implements ServiceConnection {

	public final WeakReference contextRef;
	public final DriverServiceCallback callback;
	
	public boolean bound;
	public boolean connected;
	public DriverInterface service;
	
    public DriverServiceConnection(Context context, DriverServiceCallback callback)
    {
        if(context==null)
        	throw new IllegalArgumentException("Empty context object");
        
    	this.contextRef = new WeakReference(context.getApplicationContext());
    	this.callback = callback;
    }
    
    /**
     * Codes 0 and 5 pass. Codes 1 to 4 map to specific messages and any other code to "Unknown
     * error", all as IllegalArgumentException; for example, 2 throws "Invalid callback".
     */
    public static void checkResult(int result) {
    	switch(result) {
    	case 0:
    		// OK
    		break;
    		
    	case 1:
    		throw new IllegalArgumentException("Invalid command");
    		
    	case 2:
    		throw new IllegalArgumentException("Invalid callback");
    		
		case 3:
			throw new IllegalArgumentException("Internal error");
			
		case 4:
			throw new IllegalArgumentException("Wrong application id (cannot be null)");
			
		case 5:
			// Accepted without raising an error
			break;
    	default:
    		throw new IllegalArgumentException("Unknown error");
    	}
    }
    
    public void bindDriverService() {

    	if(service != null)
    		return;
    	
    	final Context context = getContext();
    	if(context == null)
    		return;
    	
        final PackageManager pm = context.getPackageManager();
        
        try
        {
            // A missing service package fails with IllegalStateException before any bind attempt.
            pm.getApplicationInfo("com.itron.wh.androiddriver.driverservice", 0);
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            throw new IllegalStateException("You must install Itron Driver Service first");
        }
        
        // Create the intent
        final Intent intent = new Intent();
        intent.setAction("com.itron.wh.androiddriver.driverservice.intent.action.EXECUTE");
        intent.setClassName("com.itron.wh.androiddriver.driverservice", "com.itron.wh.androiddriver.driverservice.services.ItronDriverService");

        // BIND_AUTO_CREATE creates the service if needed; a false result means no binding and
        // throws.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if(bound==false) {
            throw new IllegalStateException("Cannot bind to Itron driver service");
        }
    }

    public void unbindDriverService() {
    	
    	// connected is cleared even when nothing is bound, while service is only dropped after an
    	// actual unbind.
    	connected = false;
    	if(!bound)
    		return;
    	
    	final Context context = getContext();        
        if(context != null)
        	context.unbindService(this);
        
        bound = false;
        service = null;
    }
    
    public final Context getContext()
    {
        return (Context) contextRef.get();
    }
    
    /**
     * Builds three fixed boolean keys, one true and two false. JSONObject.put throws the checked
     * JSONException, which is wrapped here as unchecked.
     */
    public final String buildSettingsJson() {
        JSONObject obj = new JSONObject();
        try
        {
        	obj.put("ATS", true);
        	obj.put("INTELIS_CONTINUOUS_WATER_SUPPLY", false);
        	obj.put("INTELIS_IGNORE_REVERSEDMETER_ON_NON_CONTINUOUS_WATER_SUPPLY", false);
        }
        catch(JSONException e)
        {
            throw Throwables.propagate(e);
        }
        
        return obj.toString();
    }

    public final DriverInterface getService() {
    	
    	DriverInterface ret = service;
    	if(ret == null)
    		throw new IllegalStateException("Service not bound!");
    		
    	
    	return ret;
    }
    
    public boolean isConnected() {
    	if(service == null)
    		return false;
    	
    	if(!bound)
    		return false;
    	
    	return connected;
    }

	public final void sendSettings() {
		String settings = buildSettingsJson();
		
		sendMessage(settings);
	}
	
	public void sendRequest(String request, DriverCallback callback)
	{
    	// getService runs before the context check, so an unbound connection throws even if the
    	// context is gone. The request carries this app's package name.
    	DriverInterface service = getService();
    	
        // Send the request
        final Context context = getContext();
        if(context == null)
        	return;
        
        String packageName = context.getPackageName();
        try
        {        	
        	int result = service.sendRequestWithCallback(packageName, request, callback);
    	
        	checkResult(result);
        }
        catch(RemoteException re)
        {
            throw Throwables.propagate(re);
        }
	}
	
	public void sendMessage(String settings)
	{
    	DriverInterface service = getService();
    	
        // Send the settings
        try
        {
        	int result = service.sendMessageRaw(settings);
        	checkResult(result);
        }
        catch(RemoteException re)
        {
            throw Throwables.propagate(re);
        }
	}
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// connected and service are set before sendSettings because it goes through getService. If
		// checkResult rejects the settings, the exception skips the client callback.
		connected = true;
				
		this.service = DriverInterface.Stub.asInterface(service);				
		
		sendSettings();

		callback.onConnected(this.service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// bound stays true here, so unbindDriverService still releases the binding after a
		// disconnect.
		connected = false;
		this.service = null;
		
		callback.onDisconnected();		
	}

}
