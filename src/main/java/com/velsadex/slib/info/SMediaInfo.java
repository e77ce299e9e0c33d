/*
 * Describes one image, video or audio item with its content Uri and file details, and carries it
 * between components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so any field added, removed or reordered must change in both places
 * together.
 */
package com.velsadex.slib.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velsadex.slib.android.SBuild;

public class SMediaInfo implements Parcelable {
    private static final boolean DEBUG = false;
    static final String TAG = "SMediaInfo";

    public static final Creator<SMediaInfo> CREATOR = new Creator<SMediaInfo>() {
        @Override
        public SMediaInfo createFromParcel(Parcel in) {
            return new SMediaInfo(in);
        }

        @Override
        public SMediaInfo[] newArray(int size) {
            return new SMediaInfo[size];
        }
    };

    public enum Type {
        IMAGE,
        VIDEO,
        AUDIO
    }

    /**
     * Only the raw id is set here; the other fields stay null or 0 until the caller fills them.
     */
    public SMediaInfo(long raw_id) {
        mRawId = raw_id;
    }

    private final long mRawId;
    public Type type;
    public Uri uri;
    public String name;
    public String relativePath;
    public String mimeType;
    public long dateModified;
    public int orientation;
    public long dateTaken;

    protected SMediaInfo(Parcel in) {
        mRawId = in.readLong();
        String typeStr = in.readString();
        // The enum travels by name, so valueOf throws if the name matches no constant.
        type = Type.valueOf(typeStr);
        // The typed readParcelable overload exists from API 33; older releases use the
        // class-loader-only form.
        if (SBuild.isTiramisu()) {
            uri = in.readParcelable(Uri.class.getClassLoader(), Uri.class);
        } else {
            uri = in.readParcelable(Uri.class.getClassLoader());
        }
        name = in.readString();
        relativePath = in.readString();
        mimeType = in.readString();
        dateModified = in.readLong();
        orientation = in.readInt();
        dateTaken = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mRawId);
        // type must be set before writing, since its name is what the reader turns back into the
        // enum.
        dest.writeString(type.toString());
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(relativePath);
        dest.writeString(mimeType);
        dest.writeLong(dateModified);
        dest.writeInt(orientation);
        dest.writeLong(dateTaken);
    }

    public long getRawId() {
        return mRawId;
    }

    private static void log(String msg) {
        if (DEBUG)
            android.util.Log.d(TAG, (msg == null) ? "null" : msg);
    }
}
