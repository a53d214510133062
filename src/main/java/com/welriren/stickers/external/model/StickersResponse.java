/*
 * Top-level shape of a stickers reply: the embedded sticker list, paging and links.
 */
package com.welriren.stickers.external.model;

public class StickersResponse {

    public StickersEmbedded _embedded;
    public PageInfo page;
    public HalLinks _links;
}
