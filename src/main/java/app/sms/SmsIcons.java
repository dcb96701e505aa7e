/*
 * Holds two mutable static int values; SmsDecoder's notify command uses notificationIcon.
 */
package app.sms;

public abstract class SmsIcons
{
    public static int notificationIcon = 2131231054;
    public static int notificationAltIcon  = 2131231055;
}
