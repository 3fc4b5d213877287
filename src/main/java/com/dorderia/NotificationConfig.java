/*
 * Plain holder for notification icon choices: Icon carries a small-icon resource id and a
 * large-icon bitmap, which the app fills and passes to Dorderia.setNotificationConfig.
 */
package com.dorderia;

import android.graphics.Bitmap;

/**
 * This class holds the notification configuration.
 *
 */
public final class NotificationConfig {

    public static final class Icon {
        private Bitmap bitmap;
        /**
         * Stays 0 until setResId is called. No check is made here that the resource exists.
         */
        private int resId;

        /**
         * @param resId the small icon's resource id.
         */
        public final void setResId(int resId) {
            this.resId = resId;
        }

        /**
         * @param bitmap the large icon's bitmap.
         */
        public final void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * @return the icon resource id.
         */
        public final int getResId() {
            return this.resId;
        }

        /**
         * @return the icon bitmap.
         */
        public final Bitmap getBitmap() {
            return this.bitmap;
        }
    }
}
