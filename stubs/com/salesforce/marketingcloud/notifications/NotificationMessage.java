/*
 * Stand-in for the Marketing Cloud SDK (not served): a push message: its alert text and the URL it opens.
 */
package com.salesforce.marketingcloud.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only an alert and a URL, where the SDK's message also has an id, a title and more
 * fields.
 */
public final class NotificationMessage implements Parcelable {
    private final String alert;
    private final String url;

    public NotificationMessage(String alert, String url) {
        this.alert = alert;
        this.url = url;
    }

    public String alert() {
        return alert;
    }

    public String url() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alert);
        dest.writeString(url);
    }

    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel source) {
            return new NotificationMessage(source.readString(), source.readString());
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };
}
