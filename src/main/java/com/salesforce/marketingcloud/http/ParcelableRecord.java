/*
 * Makes a record of name, optional tag, time, value, enabled flag, source and string list passable
 * through an Android Parcel; writeToParcel and CREATOR must write and read the fields in the same
 * order.
 */
package com.salesforce.marketingcloud.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

final class ParcelableRecord extends RecordBase {

  @Override public final int describeContents() {
    return 0;
  }

  @Override public final void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    // A marker int precedes the tag: 1 means null and nothing follows, 0 means a string follows.
    if (tag == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(tag);
    }
    dest.writeLong(time);
    dest.writeString(value);
    // The boolean travels as an int, 1 for true, and reads back as true only for 1.
    dest.writeInt(enabled ? 1 : 0);
    dest.writeString(source);
    dest.writeList(items);
  }

  ParcelableRecord(String name, String tag, long time, String value, boolean enabled, String source,
                    List<String> items) {
    super(name, tag, time, value, enabled, source, items);
  }

  public static final Parcelable.Creator<ParcelableRecord> CREATOR = new Parcelable.Creator<ParcelableRecord>() {
    @Override public ParcelableRecord createFromParcel(Parcel source) {
      // Java evaluates arguments left to right, so the reads follow the write order exactly.
      return new ParcelableRecord(
          source.readString(),
          (source.readInt() == 0 ? source.readString() : null ),
          source.readLong(),
          source.readString(),
          source.readInt() == 1,
          source.readString(),
          source.readArrayList(String.class.getClassLoader())
      );
    }

    @Override public ParcelableRecord[] newArray(int size) {
      return new ParcelableRecord[size];
    }
  };
}
