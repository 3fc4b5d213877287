/*
 * Classifies the device as tablet or phone from its screen configuration.
 */
package dorderia.device;

import android.content.res.Configuration;

/**
 * Facts about the device the SDK runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * @return "tablet" for a large or extra large screen, else "phone".
     */
    public static String getDeviceType(Configuration configuration) {
        // Masks out the size bits. The size constants rise from small to extra large, so >= LARGE
        // covers both large sizes, and an undefined size of 0 counts as phone.
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }
}
