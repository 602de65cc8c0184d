/*
 * Describes an ordering by one named attribute, ascending unless stated otherwise; the fields are
 * public and nothing here applies the sort.
 */
package com.garmevel.ezpeaklive.util;

public class Sort {
    //region Variables
    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    public String attribute = null;
    public SortOrder sortOrder = SortOrder.ASCENDING;

    //endregion

    //region Constructors

    public Sort(String attribute, SortOrder sortOrder) {
        this.attribute = attribute;
        this.sortOrder = sortOrder;
    }

    public Sort(String attribute) {
        this(attribute, SortOrder.ASCENDING);
    }

    //endregion
}
