/*
 * Top-level shape of a packs reply: the embedded pack list, paging and links.
 */
package com.welriren.stickers.external.model;

public class StickerPacksResponse {

    public StickerPackListEmbedded _embedded;
    public PageInfo page;
    public HalLinks _links;
}
