package app.error;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Who manages the device: this package, the Live services (the MDM of the framework) or any other
 * device owner or profile owner, and whether the DPC provider of device ids is installed.
 */
public final class DeviceOwnerUtils
{
	public static final String LIVE_PACKAGE = "com.pelvera.live.services";
	public static final String LIVE_SERVICE_CLASS = "com.pelvera.live.services.LiveUpdateService";
	public static final String DPC_PROVIDER_AUTHORITY = "com.pelvera.dpc.dataprovider";

	private DeviceOwnerUtils()
	{
	}

	public static DevicePolicyManager getPolicyManager(Context context)
	{
		return (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Whether the Live services are built into this package.
	 */
	public static boolean isServiceClassLoaded()
	{
		return Reflect.findClass(LIVE_SERVICE_CLASS) != null;
	}

	/**
	 * Whether the DPC provider that hands out the device ids is installed.
	 */
	public static boolean isDpcAvailable(Context context)
	{
		return context.getPackageManager().resolveContentProvider(DPC_PROVIDER_AUTHORITY, 0) != null;
	}

	public static boolean isOwnerOfThisPackage(Context context)
	{
		return isRunningInMdmPackage(context, context.getPackageName());
	}

	/**
	 * The Live services are the device owner or the profile owner.
	 */
	public static boolean isLiveOwner(Context context)
	{
		return isRunningInMdmPackage(context, LIVE_PACKAGE);
	}

	/**
	 * The Live services are the owner of the work profile that runs this app.
	 */
	public static boolean isProfileOwnerInLive(Context context)
	{
		final DevicePolicyManager dpm = getPolicyManager(context);
		return dpm != null && dpm.isProfileOwnerApp(LIVE_PACKAGE);
	}

	public static boolean isRunningInMdmPackage(Context context, String packageName)
	{
		final DevicePolicyManager dpm = getPolicyManager(context);
		return dpm != null && (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName));
	}

	/**
	 * Some active administrator is the device owner or the profile owner.
	 */
	public static boolean isRunningInMdm(Context context)
	{
		return isRunningWithDeviceOwner(context) || isRunningInWorkProfile(context);
	}

	public static boolean isRunningInWorkProfile(Context context)
	{
		final DevicePolicyManager dpm = getPolicyManager(context);
		if (dpm == null)
			return false;
		for (final ComponentName admin : activeAdmins(dpm))
			if (dpm.isProfileOwnerApp(admin.getPackageName()))
				return true;
		return false;
	}

	public static boolean isRunningWithDeviceOwner(Context context)
	{
		final DevicePolicyManager dpm = getPolicyManager(context);
		if (dpm == null)
			return false;
		for (final ComponentName admin : activeAdmins(dpm))
			if (dpm.isDeviceOwnerApp(admin.getPackageName()))
				return true;
		return false;
	}

	private static List<ComponentName> activeAdmins(DevicePolicyManager dpm)
	{
		final List<ComponentName> admins = dpm.getActiveAdmins();
		return admins == null ? java.util.Collections.<ComponentName>emptyList() : admins;
	}
}
