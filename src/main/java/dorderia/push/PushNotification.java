package dorderia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.NotificationConfig;
import com.dorderia.errors.MktoException;

import dorderia.util.Utils;

import org.json.JSONObject;

/**
 * Wrapper for all the data required to show a push notification to the user.
 */
public final class PushNotification
{
    // Built-in system drawable, used until the application icon is known.
    private int iconResId = android.R.drawable.sym_def_app_icon;
    private String title, message, action;
    private long timestamp;

    /**
     * Creates a new push notification with the given payload.
     * @param json The JSON payload containing push details.
     */
    public PushNotification(final JSONObject json)
    {
        // optString yields "" rather than null for a missing key, so a payload without a title
        // leaves the title empty, and show() can later fill it from the application label.
        this.setTitleIfEmpty(json.optString("title"));
        this.message = json.optString("message");
        this.timestamp = System.currentTimeMillis();
        this.action = json.optString("action");
    }

    /**
     * If no title is set yet, use the given string.
     */
    private void setTitleIfEmpty(final CharSequence str)
    {
        // Only the first non-empty value sticks, so a payload title always wins over the
        // application label.
        if (TextUtils.isEmpty(this.title) && str != null)
            this.title = str.toString();
    }

    /**
     * Creates a pending intent that launches DorderiaActivity with the push action and campaign ID.
     */
    private static PendingIntent buildPendingIntent(final Context context, final String actionReceiverName, final String action, final long campaignId)
    {
        final Intent actionIntent = new Intent(context, DorderiaActivity.class);
        if (!TextUtils.isEmpty(action))
            actionIntent.putExtra(actionReceiverName, action);
        actionIntent.putExtra("mkto.campaignId", campaignId);
        // Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the previously issued
        // matching PendingIntent. Only the newest notification's campaign ID and action are
        // delivered; an older one's tap intent stops working.
        actionIntent.setAction("mkto.dummyAction");
        // If DorderiaActivity is already on top, it receives the intent through onNewIntent instead
        // of a new instance being created.
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shows the notification in the device's Android notification center.
     * @param context The app context used to fire the notification from.
     * @param campaignId The campaign ID of this push notification.
     * @throws MktoException If the notification could not be shown.
     */
    public final void show(final Context context, final long campaignId) throws MktoException
    {
        // Use the application label as title if none was given, and the application icon.
        try
        {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            this.setTitleIfEmpty(pm.getApplicationLabel(info));
            // An icon value of 0 means the package declares no icon, so the system drawable stays
            // in use.
            if (info.icon > 0)
                // Use package icon.
                this.iconResId = info.icon;
        }
        catch (final NameNotFoundException e)
        {
            // Failure is only logged. The notification still appears with the payload title,
            // possibly empty, and the fallback icon.
            Utils.logError("Failed to get application info");
        }

        // Construct the Android notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                final PendingIntent pendingIntent = buildPendingIntent(context, "mkto.primary", this.action, campaignId);
                final Notification notification = new Notification(this.iconResId, this.message, this.timestamp);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.setLatestEventInfo(context, this.title, this.message, pendingIntent);
                // The fixed ID 0 makes each new push replace the one currently shown.
                notificationManager.notify(0, notification);
                Utils.logDebug("Push notification shown to the user.");
            }
            catch (final Exception e)
            {
                // The cause is dropped, so callers see only this message.
                throw new MktoException("Failed to show push notification");
            }
        }
        else
        {
            // Use builder since is supported in >= Android 4.1 devices.
            try
            {
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                final PendingIntent pendingIntent = buildPendingIntent(context, "mkto.primary", this.action, campaignId);
                final Notification.Builder builder = new Notification.Builder(context)
                        .setTicker(this.title)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(this.title)
                        .setContentText(this.message)
                        .setContentIntent(pendingIntent);

                // Apply notification config if set.
                final NotificationConfig.Icon config = Dorderia.getInstance(context).getNotificationConfig();
                // -1 marks "no configured icon"; a result of 0 or less (no resource id set) falls back
                // to the icon chosen from the package.
                int smallIconResId = -1;
                if (config != null)
                {
                    Utils.logDebug("Applying notification configuration");
                    smallIconResId = config.getResId();
                    final Bitmap largeBitmap = config.getBitmap();
                    if (largeBitmap != null)
                        // Set a large bitmap as well.
                        builder.setLargeIcon(largeBitmap);
                }
                if (smallIconResId <= 0)
                    // Fall back to the icon chosen above.
                    smallIconResId = this.iconResId;
                builder.setSmallIcon(smallIconResId);
                final Notification notification;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    notification = builder.getNotification();
                else
                    notification = builder.build();
                // These flags are applied to the built object, so tapping dismisses the
                // notification and the default lights are used.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notificationManager.notify(0, notification);
                Utils.logDebug("Push notification shown to the user.");
            }
            catch (final Exception e)
            {
                throw new MktoException("Failed to show push notification");
            }
        }
    }
}
