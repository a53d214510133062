/*
 * Holds two independent string lists, tips and imgs, with no pairing enforced between them.
 */
package com.welriren.stickers.external.model;

import java.util.List;

public class StickerTipsData {

    public List<String> tips;
    public List<String> imgs;
}
