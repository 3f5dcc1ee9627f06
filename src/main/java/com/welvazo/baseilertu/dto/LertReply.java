/*
 * Holds a reply's user name, status and time, read through XMLUtils from an element under the
 * names username, status and datetime. It carries these values between components as a Parcelable.
 */
package com.welvazo.baseilertu.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.common.XMLUtils;

import org.w3c.dom.Element;

public class LertReply implements Parcelable {
    private String username;
    private String status;
    private String datetime;

    public LertReply(Element element) {
        username = XMLUtils.getString(element, "username");
        status = XMLUtils.getString(element, "status");
        datetime = XMLUtils.getString(element, "datetime");
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two must change together.
     */
    private LertReply(Parcel in) {
        username = in.readString();
        status = in.readString();
        datetime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(username);
        parcel.writeString(status);
        parcel.writeString(datetime);
    }

    /**
     * The platform calls this to rebuild replies from a Parcel.
     */
    public static final Creator<LertReply> CREATOR = new Creator<LertReply>() {
        @Override
        public LertReply createFromParcel(Parcel parcel) {
            return new LertReply(parcel);
        }

        @Override
        public LertReply[] newArray(int size) {
            return new LertReply[size];
        }
    };

    public String getUsername() { return username; }

    public String getStatus() { return status; }

    public String getDatetime() { return datetime; }
}
