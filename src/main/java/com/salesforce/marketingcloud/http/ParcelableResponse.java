/*
 * Lets a response be passed as an Android Parcel, writing body, message, code and headers in a
 * fixed order that CREATOR reads back in the same order.
 */
package com.salesforce.marketingcloud.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

final class ParcelableResponse extends BaseResponse {

    @Override public final int describeContents() {
        return 0;
    }

    @Override public final void writeToParcel(Parcel dest, int flags) {
        // Each nullable string is prefixed with a marker: 1 for null with nothing after it, 0
        // followed by the string.
        if (body == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(body);
        }
        if (message == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(message);
        }
        dest.writeInt(code);
        // Headers go as a map and come back through readHashMap as a HashMap, not necessarily the
        // original map type.
        dest.writeMap(headers);
    }

    ParcelableResponse(String body, String message, int code, Map<String, List<String>> headers) {
        super(body, message, code, headers);
    }

    public static final Parcelable.Creator<ParcelableResponse> CREATOR = new Parcelable.Creator<ParcelableResponse>() {
        // Arguments are evaluated left to right, so each marker is read just before its string.
        @Override public ParcelableResponse createFromParcel(Parcel source) {
            return new ParcelableResponse(
                    (source.readInt() == 0 ? source.readString() : null),
                    (source.readInt() == 0 ? source.readString() : null),
                    source.readInt(),
                    source.readHashMap(String.class.getClassLoader())
            );
        }

        @Override public ParcelableResponse[] newArray(int size) {
            return new ParcelableResponse[size];
        }
    };
}
