/*
 * Contract for navigation drawer entries: an id, a label, and a SECTION or ITEM type.
 */
package com.vallazo.superwomen.model;

public interface NavDrawerItem {

    public static final int SECTION = 0;
    public static final int ITEM = 1;

    public long getId();

    public int getNavType();

    public String getNavLabel();

}
