package com.welriren.stickers.external.model;

import java.util.List;

/**
 * Wrapper around the group list; the list stays null if never set.
 */
public class StickerGroupsEmbedded {

    public List<StickerGroup> groups;
}
