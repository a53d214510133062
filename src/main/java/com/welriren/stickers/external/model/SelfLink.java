/*
 * Holds the self entry of HalLinks: an href string plus a templated flag.
 */
package com.welriren.stickers.external.model;

public class SelfLink {

    public String href;
    public boolean templated;
}
