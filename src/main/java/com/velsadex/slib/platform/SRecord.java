/*
 * Base type for stored records, plus static helpers used around them. Each record carries an id,
 * the owning user id, a flag and creation and update times in epoch seconds, and subclasses supply
 * the string encode and decode. The helpers format epoch seconds and day values (dep) into date
 * strings, convert ARGB colors between hex text and int, and load images into ImageViews with
 * Glide. When an image cannot be shown, they put a permission or missing-image icon in its place.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class SRecord {
    private static final String TAG = "SRecord";
    private static final boolean DEBUG = false;

    public abstract SRecord decode(String str);

    public abstract String encode();

    public int id;
    public long usrId;
    public String flag;
    public int createdAt;
    public int updatedAt;

    /**
     * A new record starts unsaved with id 0, the current account's user id, a single-space flag,
     * createdAt at the current time and updatedAt 0.
     */
    public SRecord() {
        id = 0;
        usrId = SUserAcc.getId();
        flag = " ";
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * A null source leaves every field at its Java default (0 and a null flag), unlike the
     * no-argument constructor.
     */
    public SRecord(SRecord rec) {
        if (rec != null) {
            id = rec.id;
            usrId = rec.usrId;
            flag = rec.flag;
            createdAt = rec.createdAt;
            updatedAt = rec.updatedAt;
        }
    }

    /**
     * Copies the same fields as the copy constructor into an existing object; a null source
     * changes nothing.
     */
    public void copy(SRecord rec) {
        if (rec != null) {
            id = rec.id;
            usrId = rec.usrId;
            flag = rec.flag;
            createdAt = rec.createdAt;
            updatedAt = rec.updatedAt;
        }
    }

    /**
     * Keeps the time of day of epoch (in seconds) and replaces its date with y, m, d in the
     * default time zone. m follows Calendar numbering, so 0 is January. The result is truncated to
     * int seconds, and 0 is returned if Calendar throws.
     */
    public static int getEpoch(int epoch, int y, int m, int d) {
        int epochTime;
        long millis = ((long)epoch) * 1000;

        try {
            Calendar ca = Calendar.getInstance();
            ca.setTime(new Date(millis));
            ca.set(y, m, d);

            epochTime = (int)(ca.getTimeInMillis() / 1000);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }

        return epochTime;
    }

    public static String getTodayString() {
        return getTimeString(SDateTime.getEpochTime(), "yyyy-MM-dd");
    }

    public static String getDepochString(int dep) {
        return getDepochString(dep, false);
    }

    public static String getYYDepochString(int dep) {
        return getYYDepochString(null, dep);
    }

    /**
     * With a Context the pattern comes from a localized string resource; with null the fixed
     * pattern "yy-M-d" is used.
     */
    public static String getYYDepochString(Context context, int dep) {
        final String strFormat = (context != null) ?
                context.getString(R.string.slib_yymmmd_format) : "yy-M-d";
        return getTimeString(SDateTime.getDayBeginEpoch(dep), strFormat);
    }

    public static String getShortDepochString(int dep) {
        return getShortDepochString(null, dep);
    }

    public static String getShortDepochString(Context context, int dep) {
        final String strFormat = (context != null) ?
                context.getString(R.string.slib_mmmd_format) : "M-d";
        return getTimeString(SDateTime.getDayBeginEpoch(dep), strFormat);
    }

    /**
     * withWeek appends " E", the abbreviated weekday name in the default locale.
     */
    public static String getDepochString(Context context, int dep, boolean withWeek) {
        String format = (context != null) ?
                context.getString(R.string.slib_yyyymmmd_format) : "yyyy-MM-dd";
        String strFormat = withWeek ? format + " E" : format;
        return getTimeString(SDateTime.getDayBeginEpoch(dep), strFormat);
    }

    public static String getDepochString(int dep, boolean withWeek) {
        String strFormat = withWeek ? "yyyy-MM-dd E" : "yyyy-MM-dd";
        return getTimeString(SDateTime.getDayBeginEpoch(dep), strFormat);
    }

    /**
     * Compares dep with today's value from SDateTime.getDepoch(0): equal gives the today string,
     * one less gives yesterday, one more gives tomorrow. Any other day, or a null Context, gives
     * an empty string.
     */
    public static String getPrettyDepochName(Context context, int dep) {
        if (context == null) return "";
        int strId = 0;
        int todayDep = SDateTime.getDepoch(0);
        if (dep == todayDep) {
            strId = R.string.slib_today;
        } else if (dep == (todayDep - 1)) {
            strId = R.string.slib_yesterday;
        } else if (dep == (todayDep + 1)) {
            strId = R.string.slib_tomorrow;
        }

        if (strId == 0) return "";
        return context.getString(strId);
    }

    /**
     * Same matching as getPrettyDepochName, but other days fall back to a full date: the Context's
     * localized pattern, or "yyyy-MM-dd" when the Context is null.
     */
    public static String getPrettyDepochString(Context context, int dep) {
        if (context == null) return getDepochString(dep, false);
        int strId = 0;
        int todayDep = SDateTime.getDepoch(0);
        if (dep == todayDep) {
            strId = R.string.slib_today;
        } else if (dep == (todayDep - 1)) {
            strId = R.string.slib_yesterday;
        } else if (dep == (todayDep + 1)) {
            strId = R.string.slib_tomorrow;
        }

        if (strId == 0) return getDepochString(context, dep, false);
        return context.getString(strId);
    }

    public static String getMonthString(Context context, int dep) {
        return getMonthString(context, dep, false);
    }

    /**
     * shortDate uses "MMM", the month name alone in the default locale, whatever the Context.
     */
    public static String getMonthString(Context context, int dep, boolean shortDate) {
        String strFormat = shortDate ? "MMM" :
                ((context != null) ? context.getString(R.string.slib_yyyymmm_format) : "yyyy-MM");
        return getTimeString(SDateTime.getDayBeginEpoch(dep), strFormat);
    }

    /**
     * Takes epoch seconds and multiplies them into milliseconds as a long, so the product cannot
     * overflow int. A zero or negative epoch, or a null or empty format, gives "". Names follow
     * the device's default locale.
     */
    public static String getTimeString(int epoch, String format) {
        if ((epoch <= 0) || (format == null) || (format.isEmpty())) return "";

        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        long millis = ((long)epoch) * 1000;
        try {
            return sdf.format(new Date(millis));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Same as getTimeString but with Locale.US, so month and weekday names are English on every
     * device.
     */
    public static String getEnTimeString(int epoch, String format) {
        if ((epoch <= 0) || (format == null) || (format.isEmpty())) return "";

        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        long millis = ((long)epoch) * 1000;
        try {
            return sdf.format(new Date(millis));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Parses 1 to 8 hex digits in either letter case, optionally after "0x" or "#". Digits are
     * read from the last one backwards, each shifted four bits further left. "#FF0000" gives
     * 0xFF0000 and then full alpha, 0xFFFF0000, because it has at most six digits. Eight digits
     * keep their own alpha: "80FF0000" gives 0x80FF0000, negative as an int. Short input is not
     * expanded: "#F00" gives 0xFF000F00.
     */
    public static int parseColor(String str) throws ParseException {
        int r = 0;

        if (str == null) {
            throw new ParseException("Input string is null!", r);
        }

        int start = 0;
        int len = str.length();
        if (str.startsWith("0x")) {
            len -= 2;
            start = 2;
        } else if (str.startsWith("#")) {
            len --;
            start = 1;
        }

        if (len <= 0) {
            throw new ParseException("Input string is empty!", r);
        }
        if (len > 8) {
            throw new ParseException("Input string is too long!", 8);
        }

        for (int i = 0; i < len; i++) {
            // c holds the character code: 48 to 57 are the digits, 97 to 102 are a to f, and 65 to
            // 70 are A to F.
            int c = str.charAt(start + len - 1 - i);
            if ((c >= 48) && (c <= 57)) {
                c = c - 48;
            } else if ((c >= 97) && (c <= 102)) {
                c = c + 10 - 97;
            } else if ((c >= 65) && (c <= 70)) {
                c = c + 10 - 65;
            } else {
                // The error offset i counts from the last digit, not from the start of str.
                throw new ParseException("Invalid char: " + (char)c, i);
            }

            r += c << (i * 4);
        }

        if (len <= 6) r |= 0xFF000000;

        return r;
    }

    /**
     * Prints all 32 bits as eight uppercase hex digits, so 0xFF000F00 gives "FF000F00", which
     * parseColor reads back to the same value.
     */
    public static String colorString(int color) {
        return String.format("%08X", color);
    }

    /**
     * id 0 leaves the view as it is. A positive rounded value is in dp and is converted to pixels;
     * the image is center-cropped first, so the corners are rounded on the cropped result.
     */
    public static void showImage(ImageView view, int id, int rounded) {
        if ((view == null) || (id == 0)) return;

        RequestOptions options = new RequestOptions();

        if (rounded > 0) {
            final List<BitmapTransformation> bt = new ArrayList<>();
            bt.add(new CenterCrop());
            bt.add(new RoundedCorners(SScreen.dp2Px(rounded)));
            options = options.transform(new MultiTransformation(bt));
        }

        Glide.with(view.getContext())
                .load(id)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view);
    }

    public static void showImage(ImageView view, String uri) {
        SRecord.showImage(view, uri, 0, 0);
    }

    /**
     * Three outcomes: a path that needs storage permission when it is not granted shows the
     * permission icon, a missing image shows the lost icon, and anything else is loaded by Glide.
     * For both icons, lostImageBgId 0 selects a default background color; otherwise that resource
     * becomes the background.
     */
    public static void showImage(ImageView view, String uri, int rounded, int lostImageBgId) {
        if ((view == null) || (uri == null) || (uri.isEmpty())) return;

        if (SFileManager.needStoragePermission(uri) && (!SAppInfo.hasStoragePermission())) {
            if (lostImageBgId == 0) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                        R.color.colorPicPermissionBg));
            } else {
                view.setBackgroundResource(lostImageBgId);
            }
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(R.drawable.img_pic_permission);
        } else {
            if (DEBUG) log("uri: " + uri);
            boolean exists = SFileManager.imageExists(view.getContext(), uri);
            if (DEBUG) log("exists: " + exists);
            if (!exists) {
                if (lostImageBgId == 0) {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                            R.color.colorPicLostBg));
                } else {
                    view.setBackgroundResource(lostImageBgId);
                }
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(R.drawable.img_pic_lost);
            } else {
                RequestOptions options = new RequestOptions();

                if (rounded > 0) {
                    final List<BitmapTransformation> bt = new ArrayList<>();
                    bt.add(new CenterCrop());
                    bt.add(new RoundedCorners(SScreen.dp2Px(rounded)));
                    options = options.transform(new MultiTransformation(bt));
                }

                long lastModified = SFileManager.getFileLastModified(view.getContext(), uri);
                if (DEBUG) log("lastModified: " + lastModified);

                // Keys Glide's cache on the file's last-modified time, so an edited file at the
                // same uri is reloaded instead of served from the cache.
                options = options.signature(new ObjectKey(lastModified));

                try {
                    Glide.with(view.getContext())
                            .load(uri)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(view);
                } catch (Exception e) {
                    if (DEBUG) log("Glide Exception: " + e.getMessage());
                }

            }
        }
    }

    public static void showImage(ImageView view, Uri uri, int rounded) {
        showImage(view, uri, rounded, 0, 0);
    }

    /**
     * Unlike the String overload, this one neither checks permission nor tests the Uri for
     * existence; only a null Uri shows the lost icon. placeHolderId 0 means no placeholder.
     */
    public static void showImage(ImageView view, Uri uri, int rounded, int lostImageBgId, int placeHolderId) {
        if (view == null) return;
        if (uri == null) {
            if (lostImageBgId == 0) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                        R.color.colorPicLostBg));
            } else {
                view.setBackgroundResource(lostImageBgId);
            }
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(R.drawable.img_pic_lost);
        } else {
            RequestOptions options = new RequestOptions();

            if (rounded > 0) {
                final List<BitmapTransformation> bt = new ArrayList<>();
                bt.add(new CenterCrop());
                bt.add(new RoundedCorners(SScreen.dp2Px(rounded)));
                options = options.transform(new MultiTransformation(bt));
            }

            if (placeHolderId != 0) {
                options = options.placeholder(placeHolderId);
            }

            try {
                Glide.with(view.getContext())
                        .load(uri)
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(view);
            } catch (Exception e) {
                if (DEBUG) log("Glide Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Refreshes the stored permission state before reading it, so a permission granted since the
     * last check is seen. Images that need no storage permission never trigger the alert.
     */
    public static boolean needShowPermissionAlert(SActivityBase activity, String img) {
        if (SFileManager.needStoragePermission(img)) {
            SAppInfo.updateStoragePermission(activity);

            return (!SAppInfo.hasStoragePermission());
        }
        return false;
    }

    private static void log(String str) {
        if (!DEBUG) return;
        Log.d(TAG, str);
    }
}
