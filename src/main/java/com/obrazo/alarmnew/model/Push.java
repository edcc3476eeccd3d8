/*
 * Models one push command parsed from JSON, with every field held as a string and mapped to a
 * capitalized JSON key through Gson serialized names. It also implements Parcelable so it can
 * travel in Intents or Bundles: writeToParcel and the protected Parcel constructor move the six
 * fields in one fixed order, and CREATOR rebuilds instances from a Parcel.
 */
package com.obrazo.alarmnew.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Push implements Parcelable {
    public static final Parcelable.Creator<Push> CREATOR = new Parcelable.Creator<Push>() {
        public Push createFromParcel(Parcel source) {
            return new Push(source);
        }

        public Push[] newArray(int size) {
            return new Push[size];
        }
    };
    /**
     * Gson matches these capitalized keys exactly, so a payload using "command" instead of
     * "Command" leaves the field null.
     */
    @SerializedName("AlarmId")
    private String alarmId;
    @SerializedName("Argument")
    private String argument;
    @SerializedName("Command")
    private String command;
    @SerializedName("Flags")
    private String flags;
    @SerializedName("PushId")
    private String pushId;
    @SerializedName("Timestamp")
    private String timestamp;

    /**
     * No file descriptors are written, so the content flag is 0.
     */
    public int describeContents() {
        return 0;
    }

    public Push() {
    }

    public String getAlarmId() {
        return this.alarmId;
    }

    public String getArgument() {
        return this.argument;
    }

    public String getCommand() {
        return this.command;
    }

    public String getFlags() {
        return this.flags;
    }

    public String getPushId() {
        return this.pushId;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The order here must match the reads in Push(Parcel); changing one side without the other
     * shifts values into the wrong fields. Null strings are allowed by writeString.
     */
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeString(this.command);
        dest.writeString(this.argument);
        dest.writeString(this.pushId);
        dest.writeString(this.timestamp);
        dest.writeString(this.alarmId);
        dest.writeString(this.flags);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote, so null fields come back as null.
     */
    protected Push(Parcel in) {
        this.command = in.readString();
        this.argument = in.readString();
        this.pushId = in.readString();
        this.timestamp = in.readString();
        this.alarmId = in.readString();
        this.flags = in.readString();
    }
}
