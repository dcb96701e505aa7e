/*
 * Integer keys the manager passes to Context.getString to obtain progress messages. The fields are
 * static and not final, so assigning them changes which strings are shown.
 */
package dnie;

public abstract class DnieMessageIds {

    public static int msgStart = 2131951739;
    public static int msgDone = 2131951740;
    public static int msgAuthenticating = 2131951741;
    public static int msgReadingChip = 2131951742;
    public static int msgReadingExtra = 2131951743;
    public static int msgReadingDG11 = 2131951744;
    public static int msgSigning = 2131951745;
    public static int msgReadingPersonal = 2131951746;
    public static int msgReadingPhoto = 2131951747;
    public static int msgReadingSignature = 2131951748;

}
