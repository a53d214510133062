/*
 * Describes a sticker pack: its identity, publisher details, store and messenger links, flags, and
 * its list of StickerItem objects. setStickers derives the pack's total size from its stickers.
 * The parcel constructor and writeToParcel define a fixed field order that must stay the same on
 * both sides. Each sticker is parceled through StickerItem's own CREATOR and writeToParcel, so any
 * change to StickerItem's parcel layout also changes a pack's layout.
 */
package com.welriren.stickers.external.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StickerPack implements Parcelable {

    /**
     * Kept private so that setStickers can keep totalSize in step. getStickers returns this same
     * list object, not a copy, and the field is null until it is set.
     */
    private List<StickerItem> stickers;
    /**
     * Sum of the stickers' sizes as of the last setStickers call, unless setTotalSize has replaced
     * it since then.
     */
    private long totalSize;
    public boolean showInIOS;
    public boolean showInAndroid;
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    public boolean isWhitelisted;
    public String imageDataVersion;
    public boolean avoidCache;
    public boolean animatedStickerPack;

    /**
     * identifier through signalStickerPackUrl are public, so callers can assign them directly as
     * well as through the setters.
     */
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String publisherWebsite;
    public String publisherEmail;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public List<String> languages;
    public List<String> groups;
    public List<String> keywords;
    /**
     * Kept separately from the stickers list; nothing here derives it from the list's length.
     */
    public int noOfSticker;
    public String telegramStickerPackUrl;
    public String signalStickerPackUrl;


    /**
     * Fills only the identity, publisher, cache and animation fields. The stickers, lists and
     * links stay null, totalSize and noOfSticker stay 0, and the remaining flags stay false.
     */
    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                       boolean avoidCache, String imageDataVersion, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.avoidCache = avoidCache;
        this.imageDataVersion = imageDataVersion;
        this.animatedStickerPack = animatedStickerPack;
    }

    /**
     * Leaves every field at its Java default, so the getters return null, 0 or false until a value
     * is set.
     */
    public StickerPack() {
    }

    /**
     * Rebuilds a pack in the exact order that writeToParcel writes it; moving one field on only
     * one side shifts every later read onto the wrong value. The stickers come back through
     * StickerItem.CREATOR, and a null list written by writeTypedList comes back as null.
     */
    protected StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        noOfSticker = in.readInt();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        stickers = in.createTypedArrayList(StickerItem.CREATOR);
        totalSize = in.readLong();
        androidPlayStoreLink = in.readString();
        iosAppStoreLink = in.readString();
        isWhitelisted = in.readByte() != 0;
        avoidCache = in.readByte() != 0;
        imageDataVersion = in.readString();
        telegramStickerPackUrl = in.readString();
        signalStickerPackUrl = in.readString();
        animatedStickerPack = in.readByte() != 0;
    }

    /**
     * Android requires this static factory to rebuild StickerPack objects and arrays from a
     * Parcel.
     */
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

    public boolean isAnimatedStickerPack() {
        return animatedStickerPack;
    }

    public boolean isAvoidCache() {
        return avoidCache;
    }

    public String getAndroidPlayStoreLink() {
        return androidPlayStoreLink;
    }

    public List<String> getGroups() {
        return groups;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getImageDataVersion() {
        return imageDataVersion;
    }

    public String getIosAppStoreLink() {
        return iosAppStoreLink;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public String getLicenseAgreementWebsite() {
        return licenseAgreementWebsite;
    }

    public String getName() {
        return name;
    }

    public int getNoOfSticker() {
        return noOfSticker;
    }

    public String getPrivacyPolicyWebsite() {
        return privacyPolicyWebsite;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPublisherEmail() {
        return publisherEmail;
    }

    public String getPublisherWebsite() {
        return publisherWebsite;
    }

    public String getSignalStickerPackUrl() {
        return signalStickerPackUrl;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public String getTelegramStickerPackUrl() {
        return telegramStickerPackUrl;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public boolean isWhitelisted() {
        return isWhitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        isWhitelisted = whitelisted;
    }


    public void setAnimatedStickerPack(boolean animatedStickerPack) {
        this.animatedStickerPack = animatedStickerPack;
    }

    public void setAvoidCache(boolean avoidCache) {
        this.avoidCache = avoidCache;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImageDataVersion(String imageDataVersion) {
        this.imageDataVersion = imageDataVersion;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public void setLicenseAgreementWebsite(String licenseAgreementWebsite) {
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNoOfSticker(int noOfSticker) {
        this.noOfSticker = noOfSticker;
    }

    public void setPrivacyPolicyWebsite(String privacyPolicyWebsite) {
        this.privacyPolicyWebsite = privacyPolicyWebsite;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setPublisherEmail(String publisherEmail) {
        this.publisherEmail = publisherEmail;
    }

    public void setPublisherWebsite(String publisherWebsite) {
        this.publisherWebsite = publisherWebsite;
    }

    public void setSignalStickerPackUrl(String signalStickerPackUrl) {
        this.signalStickerPackUrl = signalStickerPackUrl;
    }

    /**
     * Stores the given list by reference and recomputes totalSize from scratch. For example, items
     * sized 1200 and 800 give 2000, and an empty list gives 0. The list must not be null: the loop
     * would throw NullPointerException after stickers has already been replaced and totalSize
     * reset to 0. Items added to the list afterwards do not change totalSize, and noOfSticker is
     * left unchanged.
     */
    public void setStickers(List<StickerItem> stickers) {
        this.stickers = stickers;
        // Resetting first keeps the sum from adding onto a previous list's total or onto a value
        // set by setTotalSize.
        this.totalSize = 0;
        for (StickerItem item : stickers) {
            this.totalSize += item.getSize();
        }
    }

    public void setTelegramStickerPackUrl(String telegramStickerPackUrl) {
        this.telegramStickerPackUrl = telegramStickerPackUrl;
    }

    /**
     * Overrides the derived sum, and a later setStickers call replaces this value again.
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setTrayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }

    public boolean isShowInAndroid() {
        return showInAndroid;
    }

    public boolean isShowInIOS() {
        return showInIOS;
    }

    public void setShowInAndroid(boolean showInAndroid) {
        this.showInAndroid = showInAndroid;
    }

    public void setShowInIOS(boolean showInIOS) {
        this.showInIOS = showInIOS;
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
        dest.writeInt(noOfSticker);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeTypedList(stickers);
        // totalSize is sent as stored rather than recomputed, so a value set through setTotalSize
        // survives the round trip.
        dest.writeLong(totalSize);
        dest.writeString(androidPlayStoreLink);
        dest.writeString(iosAppStoreLink);
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
        dest.writeByte((byte) (avoidCache ? 1 : 0));
        dest.writeString(imageDataVersion);
        dest.writeString(telegramStickerPackUrl);
        dest.writeString(signalStickerPackUrl);
        dest.writeByte((byte) (animatedStickerPack ? 1 : 0));
    }
}
