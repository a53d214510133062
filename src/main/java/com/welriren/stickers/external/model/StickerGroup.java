/*
 * Carries a group's title, identifier and image file name, and can pass between Android components
 * as a Parcel. The parcel constructor and writeToParcel must agree on the field order: title,
 * group_identifier, image_file.
 */
package com.welriren.stickers.external.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StickerGroup implements Parcelable {

    public String title;

    public String group_identifier;

    public String image_file;

    /**
     * Reads the three strings in the same order that writeToParcel writes them, so a new field has
     * to be added at the same position in both methods.
     */
    protected StickerGroup(Parcel in) {
        title = in.readString();
        group_identifier = in.readString();
        image_file = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild StickerGroup objects and arrays from a
     * Parcel.
     */
    public static final Creator<StickerGroup> CREATOR = new Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel in) {
            return new StickerGroup(in);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    public String getGroup_identifier() {
        return group_identifier;
    }

    public String getImage_file() {
        return image_file;
    }

    public String getTitle() {
        return title;
    }

    public void setGroup_identifier(String group_identifier) {
        this.group_identifier = group_identifier;
    }

    public void setImage_file(String image_file) {
        this.image_file = image_file;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(group_identifier);
        parcel.writeString(image_file);
    }
}
