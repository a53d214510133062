/*
 * Plain paging counters that each of the three response types carries as its page field.
 */
package com.welriren.stickers.external.model;

public class PageInfo {

    public int size;
    public int totalElements;
    public int totalPages;
    public int number;
}
