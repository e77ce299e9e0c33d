/*
 * Builds and posts system notifications, produces the notification a foreground service needs, and
 * offers static helpers that check notification permission and prompt the user to turn it on. Each
 * instance fixes its icons, its ring and vibration flags and a notification id, and both send and
 * get go through build. build picks a channel, configures a NotificationCompat builder, and
 * attaches an optional tap target and custom layout. The static side shares sAskingNotification
 * with the prompt window's close callback, and reads SPermissions.askingNotificationPermission
 * after a permission request, so callers can tell whether a question is on screen.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNotification";

    /**
     * Next id for ring/vibrate instances: each such constructor call takes the current value and
     * advances it, so these ids start at 1000 and stay clear of SERVICE_NOTIFICATION_ID.
     */
    private static int sId = 1000; //0~999固定给常驻notification使用，常驻notification只有一个
    public static int SERVICE_NOTIFICATION_ID = 999;

    private final Context mContext;
    private final int mIconSmall;
    private final int mIconLarge;
    private final boolean mNeedRing;
    private final boolean mNeedVib;
    private final int mId;

    /**
     * Regular notification with a fresh id from sId, so separate instances post separately, while
     * repeated send calls on one instance replace its earlier notification.
     */
    public SNotification(Context context, int iconSmall, int iconLarge, boolean needRing, boolean needVib) {
        mContext = context;
        mIconSmall = iconSmall;
        mIconLarge = iconLarge;
        mNeedRing = needRing;
        mNeedVib = needVib;
        mId = sId;
        sId++;
    }

    /**
     * Service notification: silent, and it uses SERVICE_NOTIFICATION_ID, which is what lets get
     * return a result; sId is left untouched.
     */
    public SNotification(Context context, int iconSmall, int iconLarge) {
        mContext = context;
        mIconSmall = iconSmall;
        mIconLarge = iconLarge;
        mNeedRing = false;
        mNeedVib = false;
        mId = SERVICE_NOTIFICATION_ID;
    }

    public void send(String title, String msg) {
        send(title, msg, (Class<?>) null);
    }

    public void send(String title, String msg, Class<?> cls) {
        send(title, msg, null, cls);
    }

    /**
     * Posts under mId; nothing happens without a context, without a NotificationManager, or when
     * build yields null.
     */
    public void send(String title, String msg, RemoteViews views, Class<?> cls) {
        if (mContext != null) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return;
            }
            final Notification notify = build(title, msg, views, cls, false);
            if (notify != null) {
                notificationManager.notify(mId, notify);
            }
        }
    }

    public void cancel() {
        if (mContext != null) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return;
            }
            // cancelAll removes every notification this app has posted, not only the one with mId.
            notificationManager.cancelAll();
        }
    }

    /**
     * True from the moment the prompt window opens until its close callback runs, so check reports
     * a pending question instead of opening a second window.
     */
    private static boolean sAskingNotification = false;
    /**
     * Returns whether a notification question is now in front of the user, not whether
     * notifications are allowed. On API 33 and up it triggers the runtime request when needed and
     * returns SPermissions' flag; below that it opens the prompt window only if notifications are
     * off and the stored setting still allows asking. It returns false when permission is already
     * there or no question may be shown.
     */
    public static boolean check(SActivityBase activity) {
        if (sAskingNotification) {
            return true;
        }
        if (SBuild.isTiramisu()) {
            SPermissions.hasNotificationPermission(activity);
            return SPermissions.askingNotificationPermission;
        } else {
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                if (SConfigsBase.needShowNotificationPermissionQuestion()) {
                    askEnableNotificationQuestion(activity);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shows the two-button prompt; on close, handle type 1 opens the system notification settings
     * page, type 2 stores that the question must not be shown again, and any close clears
     * sAskingNotification.
     */
    private static void askEnableNotificationQuestion(SActivityBase activity) {
        SPromptWindow promptWindow = new SPromptWindow(activity);
        promptWindow.setupButtons(activity.getString(R.string.slib_enable_now), 0, activity.getString(R.string.slib_do_not_bother), 1);
        // 1: enable now, 2: do not bother
        promptWindow.setOnWindowClosed(handleType -> {
            if (handleType == 1) {
                SSysMenu.openNtfPage(activity);
            } else if (handleType == 2) {
                SConfigsBase.setShowNotificationPermissionQuestion(false);
            }
            sAskingNotification = false;
        });
        promptWindow.open(0, activity.getString(R.string.slib_notification_require_msg), null);
        sAskingNotification = true;
    }

    /**
     * Checks without asking: on API 33 and up the POST_NOTIFICATIONS runtime permission, below
     * that the app-wide notification switch in system settings.
     */
    public static boolean hasPermission(SActivityBase activity) {
        if (SBuild.isTiramisu()) {
            return SPermissions.hasNotificationWithoutAsk(activity);
        } else {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
    }

    /**
     * Both the system side and the app's own stored switch must be on.
     */
    public static boolean isEnabled(SActivityBase activity) {
        return hasPermission(activity) && SConfigsBase.isNotificationOn();
    }

    /**
     * Saves the user's choice first; then, when turning on while the system still blocks
     * notifications, it shows the prompt. Unlike check, it ignores the stored do-not-ask setting,
     * so an explicit enable asks every time notifications are blocked.
     */
    public static void setEnabled(SActivityBase activity, boolean enabled) {
        SConfigsBase.setNotificationOn(enabled);
        if (enabled) {
            if (SBuild.isTiramisu()) {
                boolean hasPermission = SPermissions.hasNotificationWithoutAsk(activity);
                if (!hasPermission) {
                    askEnableNotificationQuestion(activity);
                }
            } else {
                if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    askEnableNotificationQuestion(activity);
                }
            }
        }
    }

    /**
     * Returns null without a context or a NotificationManager. Ongoing notifications use
     * channel_notify_window and others use channel_normal, so every instance shares one of these
     * two channels.
     */
    private Notification build(String title, String msg, RemoteViews views, Class<?> cls, boolean ongoing) {
        Notification notification = null;
        if (mContext != null) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e(TAG, "系统不支持创建NotificationManager!");
                return null;
            }

            final String channelID = ongoing ? "channel_notify_window" : "channel_normal";
            NotificationCompat.Builder builder;
            if (SBuild.isOreo()) {
                final String channelName = ongoing ? mContext.getString(R.string.slib_notification_window) : mContext.getString(R.string.slib_notification);
                NotificationChannel channel = notificationManager.getNotificationChannel(channelID);
                // Importance is chosen only when the channel is first made: ring or vibrate gives
                // IMPORTANCE_HIGH, otherwise IMPORTANCE_LOW, and an already stored channel keeps
                // what it got first.
                if (channel == null) {
                    channel = new NotificationChannel(
                            channelID,
                            channelName,
                            mNeedVib || mNeedRing ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
                }
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                if (mNeedRing) {
                    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                channel.setDescription(channelName);
                channel.enableLights(mNeedVib || mNeedRing);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(mNeedVib);
                if (mNeedVib) {
                    // The pattern waits 100 ms, then vibrates 200 ms, pauses 100 ms, vibrates 200
                    // ms and pauses 100 ms.
                    channel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});//设置震动频率
                }
                // Registered after its settings, which the system copies only on creation.
                notificationManager.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(mContext, channelID);
            } else {
                // Before channels, sound and vibration come from per-notification defaults. For
                // example, needRing true with needVib false gives DEFAULT_SOUND only, while both
                // flags give DEFAULT_ALL, which also adds the default lights.
                builder = new NotificationCompat.Builder(mContext, channelID);
                int defaults = 0;
                if (mNeedRing && mNeedVib) {
                    defaults = Notification.DEFAULT_ALL;
                } else if (mNeedRing) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else if (mNeedVib) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
                builder.setDefaults(defaults);
            }
            // setAutoCancel removes the notification when it is tapped; setOngoing keeps a service
            // notification from being swiped away.
            builder.setSmallIcon(mIconSmall)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setTicker(msg)
                    .setAutoCancel(true)
                    .setOngoing(ongoing)
                    .setWhen(System.currentTimeMillis());

            // A tap opens cls, and the extra marks that start as a notification click; request
            // code 0 means notifications targeting the same class share one PendingIntent.
            if (cls != null) {
                Intent intent = new Intent();
                intent.setClass(mContext, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_WAY, SActivityBase.START_BY_NOTIFICATION_CLICK);
                // FLAG_IMMUTABLE exists from API 23, so older releases fall back to
                // FLAG_UPDATE_CURRENT.
                int flag = SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flag);
                builder.setContentIntent(pendingIntent);
            }

            // From Android 7.0 the builder takes the custom layout; older releases get it assigned
            // after build in setContentView.
            if (SBuild.isNougat() && views != null) {
                builder.setCustomContentView(views);
            }
            notification = builder.build();
            setContentView(notification, views);
        }
        return notification;
    }

    private void setContentView(Notification notification, RemoteViews views) {
        //Android 7.0以上已经过期了
        if (SBuild.isNougat()) {
            return;
        }
        // Replaces the standard layout only when a layout was passed; otherwise the builder's
        // title and text stay.
        if (notification != null && views != null) {
            notification.contentView = views;
        }
    }

    /**
     * 用于构造ForegroundService的Notification
     */
    public Notification get(String title, String msg, Class<?> cls, RemoteViews views, boolean ongoing) {
        //只有系统SERVICE_NOTIFICATION_ID需要出来ForgroundService类型的Notification
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }
        // Passes ongoing through, which selects the window channel and the ongoing flag in build.
        return build(title, msg, views, cls, ongoing);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
