/*
 * Typed accessors for a charger record stored in the inherited attribute map, plus a one-to-one
 * link to a charger model kept on both sides. Each numeric or flag field has a boxed getter and a
 * primitive getter. The boxed getter returns null when the stored value has another type, and the
 * primitive getter returns zero or false instead. The constructor seeds defaults straight into the
 * map, so a new charger reports no attribute changes. Linking goes through set_modelObject and
 * unset_modelObject, which also rewrite the model's charger link.
 */
package com.garmevel.ezpeaklive.traxxasdb.generated;

import com.garmevel.ezpeaklive.traxxasdb.CoreChargerModel;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObject;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;

public class _CoreCharger extends ManagedObject {
    public static final String entityName = "CoreCharger";
    public _CoreCharger(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        // iDOnly is seeded as the Integer 1 rather than a Boolean, which the iDOnly getters read
        // as true. broadcastId and moduleId get no default and read as null.
        attributeMap.put("created", 0.0f);
        attributeMap.put("iDOnly", 1);
        attributeMap.put("lastConnected", 0.0f);
        attributeMap.put("name", "EZ-Peak Live");
        attributeMap.put("testDate", 0);
    }
    /**
     * Direct cast: a stored value that is not a String throws ClassCastException instead of
     * returning null.
     */
    public String get_broadcastId() {
        return (String)getAttributeValue("broadcastId");
    }
    public void set_broadcastId(String value) {
        setAttributeValue("broadcastId", value);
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
     * Accepts both Boolean and Integer storage, because the default is an Integer: 1 gives true, 0
     * gives false, and any other type gives null.
     */
    public Boolean get_iDOnly() {
        Object value = getAttributeValue("iDOnly");
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof Integer){
            return (Integer)value != 0;
        }
        return null;
    }
    public void set_iDOnly(Boolean value) {
        setAttributeValue("iDOnly", value);
    }
    public boolean get_iDOnlyValue() {
        Object value = getAttributeValue("iDOnly");
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof Integer){
            return (Integer)value != 0;
        }
        return false;
    }
    public void set_iDOnlyValue(boolean value) {
        setAttributeValue("iDOnly", value);
    }

    public Float get_lastConnected() {
        Object value = getAttributeValue("lastConnected");
        if (value instanceof Float) {
            return (Float)value;
        }
        return null;
    }
    public void set_lastConnected(Float value) {
        setAttributeValue("lastConnected", value);
    }
    /**
     * Returns 0 when the value is absent or is not a Float, for example a Double stored through
     * setAttributeValue.
     */
    public float get_lastConnectedValue() {
        Object value = getAttributeValue("lastConnected");
        if (value instanceof Float) {
            return (Float)value;
        }
        return 0;
    }
    public void set_lastConnectedValue(float value) {
        setAttributeValue("lastConnected", value);
    }
    public String get_moduleId() {
        return (String)getAttributeValue("moduleId");
    }
    public void set_moduleId(String value) {
        setAttributeValue("moduleId", value);
    }

    public String get_name() {
        return (String)getAttributeValue("name");
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    public Integer get_testDate() {
        Object value = getAttributeValue("testDate");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_testDate(Integer value) {
        setAttributeValue("testDate", value);
    }
    public int get_testDateValue() {
        Object value = getAttributeValue("testDate");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_testDateValue(int value) {
        setAttributeValue("testDate", value);
    }
    /**
     * Only the first id in the model array is used, resolved through the context. A result that is
     * not a CoreChargerModel throws ClassCastException.
     */
    public CoreChargerModel get_model() {
        String[] array = getRelationshipArray("model");
        if (array != null && array.length != 0) {
            return (CoreChargerModel) _managedContext.getManagedObjectWithId(array[0]);
        }
        return null;
    }
    /**
     * Null means detach. If a different model is already linked, it is detached first so that it
     * loses its charger link. Then both sides are pointed at each other, each replacing any
     * earlier id.
     */
    public void set_modelObject(CoreChargerModel value) {
        if (value == null) {
            unset_modelObject();
            return;
        }
        CoreChargerModel old = get_model();
        if (old != null && !old.objectId.equals(value.objectId)) {
            unset_modelObject();
        }
        setRelationship("model", value.objectId);
        value.setRelationship("charger", objectId);
    }
    /**
     * The model is read before the link is cleared, because afterwards get_model returns null.
     * Clearing first also ends the mutual recursion: model M's unset_chargerObject calls back into
     * this method, which now finds no model and stops. M then clears its own charger link.
     */
    public void unset_modelObject() {
        CoreChargerModel value = get_model();
        removeRelationship("model", null);
        if (value != null) {
            value.unset_chargerObject();
        }
    }
}
