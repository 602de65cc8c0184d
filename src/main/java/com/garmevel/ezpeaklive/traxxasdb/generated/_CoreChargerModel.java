/*
 * Typed accessors for a charger model record stored in the inherited attribute map, plus the model
 * side of its one-to-one link to a charger. Boxed getters return null when a value is missing or
 * of another type, and primitive getters return 0. Only the integer model field gets a constructor
 * default, so maxRate and ports read as null or 0 until set. The link methods update both this
 * object and the charger.
 */
package com.garmevel.ezpeaklive.traxxasdb.generated;

import com.garmevel.ezpeaklive.traxxasdb.CoreCharger;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObject;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;

public class _CoreChargerModel extends ManagedObject {
    public static final String entityName = "CoreChargerModel";

    public _CoreChargerModel(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        attributeMap.put("model", 0);
    }

    public String get_image() {
        return (String)getAttributeValue("image");
    }
    public void set_image(String value) {
        setAttributeValue("image", value);
    }

    public Integer get_maxRate() {
        Object value = getAttributeValue("maxRate");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_maxRate(Integer value) {
        setAttributeValue("maxRate", value);
    }
    public int get_maxRateValue() {
        Object value = getAttributeValue("maxRate");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_maxRateValue(int value) {
        setAttributeValue("maxRate", value);
    }

    /**
     * This is an Integer attribute, separate from the charger's relationship that is also called
     * model.
     */
    public Integer get_model() {
        Object value = getAttributeValue("model");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_model(Integer value) {
        setAttributeValue("model", value);
    }
    public int get_modelValue() {
        Object value = getAttributeValue("model");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_modelValue(int value) {
        setAttributeValue("model", value);
    }

    public String get_name() {
        return (String)getAttributeValue("name");
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    public String get_part() {
        return (String)getAttributeValue("part");
    }
    public void set_part(String value) {
        setAttributeValue("part", value);
    }

    public Integer get_ports() {
        Object value = getAttributeValue("ports");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }
    public void set_ports(Integer value) {
        setAttributeValue("ports", value);
    }
    public int get_portsValue() {
        Object value = getAttributeValue("ports");
        if (value instanceof Integer) {
            return (Integer)value;
        }
        return 0;
    }
    public void set_portsValue(int value) {
        setAttributeValue("ports", value);
    }
    /**
     * Uses only the first charger id and resolves it through the context. A result that is not a
     * CoreCharger throws ClassCastException.
     */
    public CoreCharger get_charger() {
        String[] array = getRelationshipArray("charger");
        if (array != null && array.length != 0) {
            return (CoreCharger) _managedContext.getManagedObjectWithId(array[0]);
        }
        return null;
    }
    /**
     * Writes both directions with setRelationship, each replacing the id held before.
     */
    public void set_chargerObject(CoreCharger value) {
        if (value == null) {
            unset_chargerObject();
            return;
        }
        setRelationship("charger", value.objectId);
        value.setRelationship("model", objectId);
    }
    /**
     * The charger is told to detach while this side still names it. Its unset_modelObject clears
     * its own link before calling back here. That nested call then finds a charger with no model
     * and clears this link. The outer call clears it again, leaving an empty array.
     */
    public void unset_chargerObject() {
        CoreCharger value = get_charger();
        if (value != null) {
            value.unset_modelObject();
        }
        removeRelationship("charger", null);
    }
}
