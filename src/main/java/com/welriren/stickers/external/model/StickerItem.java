/*
 * Describes one sticker and the identifier of its pack, and can move between components either as
 * a Parcel or through Java serialization. The Parcel format is the seven fields in declaration
 * order, with the boolean stored as a single byte.
 */
package com.welriren.stickers.external.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class StickerItem implements Parcelable, Serializable {

    public String imageFile;
    public List<String> emojis;
    public long size;
    public String title;
    public List<String> keywords;
    public String packIdentifier;
    public boolean animatedSticker;

    /**
     * Leaves every field at its default: null strings and lists, size 0, and not animated.
     */
    public StickerItem() {

    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them, and a list written as
     * null comes back as null rather than as an empty list.
     */
    protected StickerItem(Parcel in) {
        imageFile = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
        title = in.readString();
        keywords = in.createStringArrayList();
        packIdentifier = in.readString();
        animatedSticker = in.readByte() != 0;
    }

    /**
     * Sets only the emojis and the image file, so size stays 0 and a pack that sums its stickers'
     * sizes counts this item as 0.
     */
    public StickerItem(List<String> emojis, String imageFile) {
        this.emojis = emojis;
        this.imageFile = imageFile;
    }

    /**
     * Android requires this static factory to rebuild StickerItem objects and arrays from a
     * Parcel.
     */
    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            return new StickerItem(in);
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };

    public List<String> getEmojis() {
        return emojis;
    }

    public String getImageFile() {
        return imageFile;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public String getPackIdentifier() {
        return packIdentifier;
    }

    public boolean isAnimatedSticker() {
        return animatedSticker;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public void setAnimatedSticker(boolean animatedSticker) {
        this.animatedSticker = animatedSticker;
    }

    public void setEmojis(List<String> emojis) {
        this.emojis = emojis;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setPackIdentifier(String packIdentifier) {
        this.packIdentifier = packIdentifier;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFile);
        dest.writeStringList(emojis);
        dest.writeLong(size);
        dest.writeString(title);
        dest.writeStringList(keywords);
        dest.writeString(packIdentifier);
        // Encodes the flag as 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (animatedSticker ? 1 : 0));
    }
}
