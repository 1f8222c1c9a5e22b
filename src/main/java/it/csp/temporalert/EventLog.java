/*
 * Holds one logged event or message tied to an area: its type, severity, test flag, event and
 * receipt times, read flag and text, with plain getters and setters. Instances are built from
 * explicit values, with or without an id, or rebuilt from an Android Parcel so they can travel in
 * an Intent or Bundle. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, and CREATOR is what Android looks up to recreate the object.
 */
package it.csp.temporalert;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents an instance of a Log entity.
 *
 */
public class EventLog implements Parcelable{
    /**
     * Values meant for eventType; the constructors and the setter store any int without checking
     * it against these.
     */
    public static final int EVENT_TYPE_EVENTO=1;
    public static final int EVENT_TYPE_MESSAGGIO=2;

    private long _id,eventDate,receivedDate,areaId;
    private int severityIndex,eventType;
    private String details;
    private boolean testEvent,showed;


    /**
     * Leaves _id at its default of 0 until setId is called.
     */
    public EventLog(int type,int severity,boolean isTest, long dataEvento,long dataRicezione,long locationId,boolean letto,String dettagli) {
        this.setEventType(type);
        this.severityIndex =severity;
        this.eventDate =dataEvento;
        this.testEvent =isTest;
        this.receivedDate =dataRicezione;
        this.areaId =locationId;
        this.showed =letto;
        this.details =dettagli;
    }

    public EventLog(long id,int type,int severity,boolean isTest, long dataEvento,long dataRicezione,long locationId,boolean letto,String dettagli) {
        this._id =id;
        this.setEventType(type);
        this.severityIndex =severity;
        this.testEvent =isTest;
        this.eventDate =dataEvento;
        this.receivedDate =dataRicezione;
        this.areaId =locationId;
        this.showed =letto;
        this.details =dettagli;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, id first and details last;
     * any mismatch would shift every later value. Booleans travel as bytes, so any nonzero byte
     * becomes true.
     */
    public EventLog(android.os.Parcel source) {
                /*
         * Reconstruct from the Parcel
         */
        _id = source.readLong();
        severityIndex =source.readInt();
        eventType=source.readInt();
        testEvent = source.readByte() != 0;
        eventDate =source.readLong();
        receivedDate =source.readLong();
        areaId =source.readLong();
        showed = source.readByte() != 0;
        details =source.readString();

    }

    /**
     * All fields keep Java defaults: 0 for numbers, false for flags and null for details.
     */
    public EventLog(){
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }
    public int getSeverityIndex() {
        return severityIndex;
    }

    public void setSeverityIndex(int severity) {
        this.severityIndex = severity;
    }


    public boolean isTest() {
        return testEvent;
    }

    public void setTest(boolean testEvent) {
        this.testEvent = testEvent;
    }

    public long getEventDate() {
        return eventDate;
    }

    public void setEventDate(long eventDate) {
        this.eventDate = eventDate;
    }


    public long getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public boolean getShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }


    /**
     * 0 states that the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {

		/* in order to maintain the order, follow the order of the field reads in the Parcel constructor */
        dest.writeLong(_id);
        dest.writeInt(severityIndex);
        dest.writeInt(eventType);
        // Each boolean is written as a byte of 1 or 0, which the Parcel constructor reads back
        // with a != 0 test.
        dest.writeByte((byte) (testEvent ? 1 : 0));
        dest.writeLong(eventDate);
        dest.writeLong(receivedDate);
        dest.writeLong(areaId);
        dest.writeByte((byte)(showed ?1:0));
        dest.writeString(details);

    }

    /**
     * Android finds this static field by name when unmarshalling. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public EventLog createFromParcel(android.os.Parcel source) {
            return new EventLog(source);
        }

        @Override
        public EventLog[] newArray(int size) {
            return new EventLog[size];
        }
    };
}
