/*
 * Typed accessors for a profile record stored in the inherited attribute map, with integer, float
 * and string fields and no relationships. The constructor seeds every numeric field with zero
 * directly in the map. As a result, a new profile reports no attribute changes, and its boxed
 * getters return zero rather than null. Each numeric field has a boxed getter that returns null on
 * a missing or differently typed value, and a primitive getter that returns 0 instead. Every
 * setter marks the object changed.
 */
package com.garmevel.ezpeaklive.traxxasdb.generated;

import com.garmevel.ezpeaklive.traxxasdb.ManagedObject;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;

public class _CoreProfile extends ManagedObject {
    public static final String entityName = "CoreProfile";

    public _CoreProfile(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        // The literal types matter because the getters test with instanceof. Seeding current with
        // the int 0 instead of 0.0f would make get_current return null.
        attributeMap.put("capacity", 0);
        attributeMap.put("cells", 0);
        attributeMap.put("chemistry", 0);
        attributeMap.put("created", 0.0f);
        attributeMap.put("current", 0.0f);
        attributeMap.put("lastSet", 0.0f);
        attributeMap.put("lipoOption", 0);
    }

    public Integer get_capacity() {
        Object value = getAttributeValue("capacity");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    /**
     * A null argument is stored as null. After that, get_capacity returns null and
     * get_capacityValue returns 0.
     */
    public void set_capacity(Integer value) {
        setAttributeValue("capacity", value);
    }
    /**
     * Falls back to 0 when the value is absent or not an Integer, so a Long written through
     * setAttributeValue reads as 0 here.
     */
    public int get_capacityValue() {
        Object value = getAttributeValue("capacity");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_capacityValue(int value) {
        setAttributeValue("capacity", value);
    }

    public Integer get_cells() {
        Object value = getAttributeValue("cells");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_cells(Integer value) {
        setAttributeValue("cells", value);
    }
    public int get_cellsValue() {
        Object value = getAttributeValue("cells");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_cellsValue(int value) {
        setAttributeValue("cells", value);
    }

    /**
     * Returns the stored Integer unchanged; no range is checked here or in set_chemistry.
     */
    public Integer get_chemistry() {
        Object value = getAttributeValue("chemistry");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_chemistry(Integer value) {
        setAttributeValue("chemistry", value);
    }
    public int get_chemistryValue() {
        Object value = getAttributeValue("chemistry");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_chemistryValue(int value) {
        setAttributeValue("chemistry", value);
    }

    public Float get_created() {
        Object value = getAttributeValue("created");
        if (value instanceof Float) {
            return (Float)value;
        }
        return null;
    }
    public void set_created(Float value) {
        setAttributeValue("created", value);
    }
    public float get_createdValue() {
        Object value = getAttributeValue("created");
        if (value instanceof Float) {
            return (Float)value;
        }
        return 0;
    }
    public void set_createdValue(float value) {
        setAttributeValue("created", value);
    }

    /**
     * Only a Float passes. A Double stored under current gives null here and 0 from
     * get_currentValue.
     */
    public Float get_current() {
        Object value = getAttributeValue("current");
        if (value instanceof Float) {
            return (Float)value;
        }
        return null;
    }
    public void set_current(Float value) {
        setAttributeValue("current", value);
    }
    public float get_currentValue() {
        Object value = getAttributeValue("current");
        if (value instanceof Float) {
            return (Float)value;
        }
        return 0;
    }
    /**
     * The float is autoboxed to Float, so it matches the instanceof checks in both current
     * getters.
     */
    public void set_currentValue(float value) {
        setAttributeValue("current", value);
    }

    public Float get_lastSet() {
        Object value = getAttributeValue("lastSet");
        if (value instanceof Float) {
            return (Float)value;
        }
        return null;
    }
    public void set_lastSet(Float value) {
        setAttributeValue("lastSet", value);
    }
    public float get_lastSetValue() {
        Object value = getAttributeValue("lastSet");
        if (value instanceof Float) {
            return (Float)value;
        }
        return 0;
    }
    public void set_lastSetValue(float value) {
        setAttributeValue("lastSet", value);
    }

    /**
     * Boxed form of the seeded Integer 0. It returns null only after a null or non-Integer value
     * has been stored.
     */
    public Integer get_lipoOption() {
        Object value = getAttributeValue("lipoOption");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_lipoOption(Integer value) {
        setAttributeValue("lipoOption", value);
    }
    public int get_lipoOptionValue() {
        Object value = getAttributeValue("lipoOption");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_lipoOptionValue(int value) {
        setAttributeValue("lipoOption", value);
    }

    /**
     * Name has no default, so this returns null on a new profile. A non-String value throws
     * ClassCastException.
     */
    public String get_name() {
        return (String)getAttributeValue("name");
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }
}
