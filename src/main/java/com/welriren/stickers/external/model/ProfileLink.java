/*
 * Holds a single href string, used as the profile entry of HalLinks.
 */
package com.welriren.stickers.external.model;

public class ProfileLink {

    public String href;
}
