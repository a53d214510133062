package com.welriren.stickers.external.model;

/**
 * Underscored field names match payload keys; any of the three may be null.
 */
public class StickerGroupsResponse {

    public HalLinks _links;
    public StickerGroupsEmbedded _embedded;
    public PageInfo page;
}
