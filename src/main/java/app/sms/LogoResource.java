/*
 * Holds one mutable static int value that any caller can read or overwrite.
 */
package app.sms;

public abstract class LogoResource {
    public static int launcherIcon = 2131428075;
}
