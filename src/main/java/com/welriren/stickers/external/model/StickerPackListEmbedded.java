/*
 * Gson fills the pack list from the JSON key newstickerpacks or elasticNewStickerPacks.
 */
package com.welriren.stickers.external.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickerPackListEmbedded {

    @SerializedName(alternate = "elasticNewStickerPacks", value = "newstickerpacks")
    public List<StickerPack> newstickerpacks;
}
