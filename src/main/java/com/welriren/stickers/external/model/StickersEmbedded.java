/*
 * Gson fills the sticker list from the JSON key newstickers or elasticNewStickers.
 */
package com.welriren.stickers.external.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StickersEmbedded {

    @SerializedName(alternate = "elasticNewStickers", value = "newstickers")
    public List<StickerItem> newstickers;
}
