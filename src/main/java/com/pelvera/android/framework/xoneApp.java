package com.pelvera.android.framework;

import android.app.Application;
import com.pelvera.interfaces.IXoneApp;
import app.core.AppContext;
import app.core.RuntimeObjectFactory;

public abstract class xoneApp extends Application implements AppContext, RuntimeObjectFactory
{
	public static xoneApp instance;
	public static xoneApp getInstance() { return instance; }
	public static xoneApp get() { return instance; }
	public static xoneApp getCurrent() { return instance; }
	public static xoneApp getAppInstance() { return instance; }
	public static xoneApp getApp() { return instance; }
	public static xoneApp peekInstance() { return instance; }
	public static IXoneApp getAppData() { return null; }
	public static IXoneApp getCurrentApp() { return null; }
	public static IXoneApp getCurrentAppData() { return null; }
	public static IXoneApp getRuntimeApp() { return null; }
	public static android.content.Context getContext() { return instance; }
	public static AppContext getAppContext() { return instance; }
}
