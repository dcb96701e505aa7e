package camerahelpers;

import android.media.CamcorderProfile;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.LifecycleCameraController;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame transforms for barcode retries, camcorder profile lookup by name and CameraX clean-up.
 */
public final class CameraUtils {

    // Profile names known to scripts, in the order GetSupportedVideoProfiles lists them.
    private static final String[] PROFILE_NAMES = {"qcif", "cif", "qvga", "480p", "720p", "1080p", "2160p", "low", "high"};
    private static final int[] PROFILE_QUALITIES = {CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_LOW,
            CamcorderProfile.QUALITY_HIGH};

    private CameraUtils() {
    }

    /**
     * Turns the luminance plane 90 degrees clockwise. Bytes past width * height are copied as they
     * are.
     */
    public static byte[] rotateFrame(byte[] data, int width, int height) {
        final byte[] rotated = data.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }

    /**
     * Turns the luminance plane upside down (row order reversed).
     */
    public static byte[] flipFrame(byte[] data, int width, int height) {
        final byte[] flipped = data.clone();
        for (int y = 0; y < height; y++) {
            System.arraycopy(data, y * width, flipped, (height - y - 1) * width, width);
        }
        return flipped;
    }

    /**
     * Mirrors the luminance plane left to right (each row reversed).
     */
    public static byte[] mirrorFrame(byte[] data, int width, int height) {
        final byte[] mirrored = data.clone();
        for (int y = 0; y < height; y++) {
            final int row = y * width;
            for (int x = 0; x < width; x++) {
                mirrored[row + x] = data[row + width - x - 1];
            }
        }
        return mirrored;
    }

    private static int toQuality(String profileName) {
        if (profileName == null)
            return -1;
        for (int i = 0; i < PROFILE_NAMES.length; i++) {
            if (PROFILE_NAMES[i].equalsIgnoreCase(profileName))
                return PROFILE_QUALITIES[i];
        }
        return -1;
    }

    /**
     * The named profile when the camera has it, otherwise the camera's high quality profile.
     */
    public static CamcorderProfile getCamcorderProfile(int cameraId, String profileName) {
        final int quality = toQuality(profileName);
        if ((quality >= 0) && CamcorderProfile.hasProfile(cameraId, quality))
            return CamcorderProfile.get(cameraId, quality);
        return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
    }

    public static List<String> getSupportedVideoProfiles(int cameraId) {
        final List<String> profiles = new ArrayList<>();
        for (int i = 0; i < PROFILE_NAMES.length; i++) {
            if (CamcorderProfile.hasProfile(cameraId, PROFILE_QUALITIES[i]))
                profiles.add(PROFILE_NAMES[i]);
        }
        return profiles;
    }

    public static boolean isVideoProfileSupported(int cameraId, String profileName) {
        final int quality = toQuality(profileName);
        return (quality >= 0) && CamcorderProfile.hasProfile(cameraId, quality);
    }

    /**
     * Width and height reduced by their greatest common divisor, as "16:9".
     */
    public static String getAspectRatio(Size size) {
        int a = size.getWidth(), b = size.getHeight();
        while (b != 0) {
            final int t = a % b;
            a = b;
            b = t;
        }
        if (a == 0)
            return size.getWidth() + ":" + size.getHeight();
        return (size.getWidth() / a) + ":" + (size.getHeight() / a);
    }

    public static void releaseController(LifecycleCameraController controller) {
        if (controller == null)
            return;
        controller.clearImageAnalysisAnalyzer();
        controller.unbind();
    }

    public static void closeImage(ImageProxy image) {
        if (image != null)
            image.close();
    }
}
