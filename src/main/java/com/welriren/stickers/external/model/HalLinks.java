/*
 * Holds the profile and self link objects found in a response's _links block.
 */
package com.welriren.stickers.external.model;

public class HalLinks {

    public ProfileLink profile;
    public SelfLink self;
}
