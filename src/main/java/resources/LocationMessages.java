package resources;

/**
 * Strings of the location services and map screens. The provider messages are pinned in
 * res/values/public.xml (all_providers_disabled, gps_provider_disabled, network_provider_disabled).
 */
public abstract class LocationMessages {
    public static int allProvidersDisabled = 0x7f130c00;
    public static int gpsProviderDisabled = 0x7f130c01;
    public static int networkProviderDisabled = 0x7f130c02;
    public static int mapType = org.osmdroid.library.R.string.map_mode;
    public static int positiveLabel = com.pelvera.android.framework.R.string.ok;
    public static int LOCATION_SERVICE_GPS_NOTIFICATION_CHANNEL_NAME = com.pelvera.android.framework.R.string.channelName;
}
