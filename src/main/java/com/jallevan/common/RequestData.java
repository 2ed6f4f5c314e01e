/*
 * Parcelable pair of the caller's package name and request type, sent to the store's service when
 * a session opens. writeToParcel writes packageName then type, and createFromParcel reads them
 * back in that order, so changing either order swaps the two fields.
 */
package com.jallevan.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who opens a session with the store's service: the app's package name and the request type.
 */
public class RequestData implements Parcelable {
    private final String packageName;
    private final String type;

    public RequestData(String packageName, String type) {
        this.packageName = packageName;
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(type);
    }

    public static final Creator<RequestData> CREATOR = new Creator<RequestData>() {
        @Override
        public RequestData createFromParcel(Parcel in) {
            return new RequestData(in.readString(), in.readString());
        }

        @Override
        public RequestData[] newArray(int size) {
            return new RequestData[size];
        }
    };
}
