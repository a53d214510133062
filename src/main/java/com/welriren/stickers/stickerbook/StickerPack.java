/*
 * Holds one pack's metadata and its stickers. A pack is built by StickerAssetFetcher from provider
 * columns, by Gson from JSON, or from a Parcel when it passes between activities. totalSize
 * follows the stickers only through setStickers. Gson skips totalSize and isWhitelisted, but both
 * travel in the Parcel. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, or every later field is read as the wrong value.
 */
package com.welriren.stickers.stickerbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A sticker book pack. Gson reads and writes it in sticker_book.json with
 * LOWER_CASE_WITH_UNDERSCORES; the total size and the whitelisted flag are not in the file.
 */
public class StickerPack implements Parcelable {
    String identifier;
    String name;
    String publisher;
    String trayImageFile;
    String publisherEmail;
    String publisherWebsite;
    String privacyPolicyWebsite;
    String licenseAgreementWebsite;
    String imageDataVersion;
    boolean avoidCache;
    boolean animatedStickerPack;
    private List<StickerImage> stickers;
    /**
     * Because Gson skips this field, a pack read from JSON keeps 0 until setStickers runs.
     */
    private transient long totalSize;
    /**
     * Set from outside, by the list activity's onResume, and never saved to JSON.
     */
    transient boolean isWhitelisted;

    StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                String imageDataVersion, boolean avoidCache, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.animatedStickerPack = animatedStickerPack;
    }

    private StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        imageDataVersion = in.readString();
        // Each boolean was written as one byte, so it is read back as one byte, and any nonzero
        // value means true.
        avoidCache = in.readByte() != 0;
        animatedStickerPack = in.readByte() != 0;
        // Rebuilds the stickers with StickerImage.CREATOR. This must stay paired with
        // writeTypedList in writeToParcel.
        stickers = in.createTypedArrayList(StickerImage.CREATOR);
        totalSize = in.readLong();
        isWhitelisted = in.readByte() != 0;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    public List<StickerImage> getStickers() {
        return stickers;
    }

    /**
     * Sets the stickers and makes the total size the sum of theirs.
     */
    void setStickers(List<StickerImage> stickers) {
        this.stickers = stickers;
        // Resetting before the sum makes a second call replace the total instead of adding to it.
        // Sizes 100, 250 and 50 give 400, and an empty list gives 0. The list is stored as given,
        // so later changes to it do not update totalSize.
        totalSize = 0;
        for (StickerImage sticker : stickers) {
            totalSize += sticker.size;
        }
    }

    public String getImageDataVersion() {
        return imageDataVersion;
    }

    public void setImageDataVersion(String imageDataVersion) {
        this.imageDataVersion = imageDataVersion;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(imageDataVersion);
        dest.writeByte((byte) (avoidCache ? 1 : 0));
        dest.writeByte((byte) (animatedStickerPack ? 1 : 0));
        // The order here must mirror the Parcel constructor field for field: strings, then the two
        // flag bytes, the sticker list, totalSize and isWhitelisted.
        dest.writeTypedList(stickers);
        dest.writeLong(totalSize);
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
    }
}
