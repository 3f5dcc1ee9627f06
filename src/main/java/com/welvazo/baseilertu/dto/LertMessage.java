/*
 * Holds one lert message shared by a user: its note, image link, share time, the sharer's name and
 * contacts, coordinates, station name and replies. It can be built in two ways, from a DOM element
 * by reading named child tags, or from a Parcel. The private Parcel constructor must read fields
 * back in exactly the order writeToParcel writes them. Replies are one LertReply per reply
 * element, and they parcel through LertReply.CREATOR.
 */
package com.welvazo.baseilertu.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvazo.baseilertu.common.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LertMessage implements Parcelable {
    private String id;
    private String note;
    private String lastRepliedStatus;
    private String lertImageUrl;
    private String sharedDatetime;
    private String username;
    private String userImageUrl;
    private String userTel;

    private String userEmail;
    private double latitude;
    private double longitude;

    /**
     * Taken from the name child of the station element, not from a tag on the message itself.
     */
    private String stationName;   //station

    /**
     * Set by every constructor: the no-arg and Parcel constructors create this list and fill it,
     * and the XML constructor builds its own. Only setReplies can replace it afterwards, null
     * included.
     */
    private List<LertReply> replies;

    /**
     * The Parcel constructor also calls this constructor through this(), so that readTypedList has
     * a list to fill.
     */
    public LertMessage() {
        replies = new ArrayList<LertReply>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(note);
        parcel.writeString(lastRepliedStatus);
        parcel.writeString(lertImageUrl);
        parcel.writeString(sharedDatetime);
        parcel.writeString(username);
        parcel.writeString(userImageUrl);
        parcel.writeString(userTel);
        parcel.writeString(userEmail);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(stationName);
        parcel.writeTypedList(replies);
    }

    /**
     * Android uses this to rebuild instances. createFromParcel delegates to the private
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<LertMessage> CREATOR = new Creator<LertMessage>() {
        @Override
        public LertMessage createFromParcel(Parcel parcel) {
            return new LertMessage(parcel);
        }

        @Override
        public LertMessage[] newArray(int i) {
            return new LertMessage[i];
        }
    };

    /**
     * getElementsByTagName searches all descendants, so each lookup takes the first matching tag
     * anywhere below element. A missing shareDateTime, user, given, family, location, latitude or
     * longitude element makes item(0) return null, and this constructor then throws
     * NullPointerException.
     */
    public LertMessage(Element element) {
        id = element.getAttribute("id");
        note = XMLUtils.getString(element, "note");
        lertImageUrl = XMLUtils.getString(element, "sourceImageUrl");
        // Keeps only the first 16 characters. For example, a 19-character value loses its last
        // three. Text shorter than 16 characters throws StringIndexOutOfBoundsException.
        sharedDatetime = element.getElementsByTagName("shareDateTime").item(0).getTextContent().substring(0, 16);
        Element user = (Element) element.getElementsByTagName("user").item(0);
        String firstname = user.getElementsByTagName("given").item(0).getTextContent();
        String lastname = user.getElementsByTagName("family").item(0).getTextContent();
        // Joined with a single space, so given "X" and family "Y" give "X Y". An empty family
        // still leaves a trailing space.
        username = firstname+" "+lastname;
        userImageUrl = XMLUtils.getString(user, "imageUrl");
        userTel = XMLUtils.getString(user, "phone");
        userEmail = XMLUtils.getString(user, "email");
        Element location = (Element) element.getElementsByTagName("location").item(0);
        // Double.parseDouble throws NumberFormatException when the text is not numeric, and that
        // aborts the whole constructor.
        latitude = Double.parseDouble(location.getElementsByTagName("latitude").item(0).getTextContent());
        longitude = Double.parseDouble(location.getElementsByTagName("longitude").item(0).getTextContent());
        stationName = XMLUtils.getString(XMLUtils.getElement(element, "station"), "name");
        lastRepliedStatus = XMLUtils.getString(element, "lastRepliedStatus");

        // This constructor does not call this(), so the field stays null until the assignment
        // below. Reply elements are collected in document order.
        List<LertReply> replies = new ArrayList<LertReply>();
        NodeList nodes = element.getElementsByTagName("reply");
        for (int i = 0; i < nodes.getLength(); i++) {
            replies.add(new LertReply((Element) nodes.item(i)));
        }
        this.replies = replies;
    }

    private LertMessage(Parcel in) {
        // Runs first so that replies exists before readTypedList appends to it.
        this();
        id = in.readString();
        note = in.readString();
        lastRepliedStatus = in.readString();
        lertImageUrl = in.readString();
        sharedDatetime = in.readString();
        username = in.readString();
        userImageUrl = in.readString();
        userTel = in.readString();
        userEmail = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        stationName = in.readString();
        // Appends to the list created by this(), rebuilding each reply through LertReply.CREATOR.
        in.readTypedList(replies, LertReply.CREATOR);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLastRepliedStatus() {
        return lastRepliedStatus;
    }

    public void setLastRepliedStatus(String lastRepliedStatus) {
        this.lastRepliedStatus = lastRepliedStatus;
    }

    public String getLertImageUrl() {
        return lertImageUrl;
    }

    public void setLertImageUrl(String lertImageUrl) {
        this.lertImageUrl = lertImageUrl;
    }

    public String getSharedDatetime() {
        return sharedDatetime;
    }

    public void setSharedDatetime(String sharedDatetime) {
        this.sharedDatetime = sharedDatetime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public String getUserTel() {
        return userTel;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller alter this message.
     */
    public List<LertReply> getReplies() {
        return replies;
    }

    public void setReplies(List<LertReply> replies) {
        this.replies = replies;
    }
}
