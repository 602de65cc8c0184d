/*
 * Holds one filter condition as an attribute name, a comparison and a comparison value, all public
 * and mutable; nothing here evaluates it.
 */
package com.garmevel.ezpeaklive.util;

public class Predicate {
    //region Variables
    public enum Condition {
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_EQUALS,
        GREATER_THAN_EQUALS,
        CONTAINS
    }

    public String attribute;
    /**
     * The only constructor always overwrites this default, null included.
     */
    public Condition condition = Condition.EQUAL;
    public Object value;

    //endregion

    //region Constructors

    public Predicate(String attribute, Condition condition, Object value) {
        this.attribute = attribute;
        this.condition = condition;
        this.value = value;
    }

    //endregion

}
