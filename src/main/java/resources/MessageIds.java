package resources;

/**
 * Rationale of the microphone permission request of the speech recognizer.
 */
public abstract class MessageIds {
    public static int permissionMessage = com.pelvera.android.framework.R.string.recordAudioPermissionMessage;
}
