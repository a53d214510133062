/*
 * Describes one image in a sticker pack: its file name and emojis, read from JSON by Gson and
 * passed between Android components as a Parcelable. The size is marked transient, so Gson neither
 * reads nor writes it. It is filled in later through setSize and still travels in parcels.
 */
package com.welriren.stickers.stickerbook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class StickerImage implements Parcelable {

    /**
     * Gson reads the name from either "image_file" or "image_file_name" and writes it as
     * "image_file".
     */
    @SerializedName(alternate = "image_file_name", value = "image_file")
    final String imageFileName;

    /**
     * Transient fields are skipped by Gson by default, so the size stays 0 until setSize is
     * called.
     */
    transient long size;

    final List<String> emojis;

    StickerImage(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: name, emoji list, then size.
     */
    private StickerImage(Parcel in){
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }

    public static final Creator<StickerImage> CREATOR = new Creator<StickerImage>() {
        @Override
        public StickerImage createFromParcel(Parcel in) {
            return new StickerImage(in);
        }

        @Override
        public StickerImage[] newArray(int size) {
            return new StickerImage[size];
        }
    };

    public void setSize(long size) {
        this.size = size;
    }
}
