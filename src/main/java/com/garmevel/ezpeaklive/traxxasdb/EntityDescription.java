/*
 * Lays out an entity-description API: lookup by name, insertion, superentity and subentity
 * navigation, attribute and relationship names, and a kind test. Each method here returns null, or
 * false for isKindOfEntity, so callers get no entity data and must handle null.
 */
package com.garmevel.ezpeaklive.traxxasdb;

public class EntityDescription {

    public static EntityDescription entityForName(String name, ManagedObjectContext context) {
        return null;
    }

    public static ManagedObject insertNewObjectForEntityForName(String name, ManagedObjectContext context) {
        return null;
    }

    public String superentityName() {
        return null;
    }

    public EntityDescription superentity() {
        return null;
    }

    public EntityDescription[] subentities() {
        return null;
    }

    public String[] subentityNames() {
        return null;
    }

    public String[] attributeNames() {
        return null;
    }

    public String[] relationshipNames() {
        return null;
    }

    public boolean isKindOfEntity(EntityDescription entity) {
        return false;
    }
}
