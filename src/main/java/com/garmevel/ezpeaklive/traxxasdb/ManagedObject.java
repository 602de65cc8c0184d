/*
 * Base record for an object-graph store. Each instance holds named attribute values in one map and
 * named to-many links in another, stored as arrays of other objects' ids. Setters and relationship
 * edits raise dirty flags. hasChanges combines those flags with the insert and deletion flags, and
 * the dirty flags stay set until cleared through the setHas methods. Subclasses seed defaults by
 * writing attributeMap directly, which leaves the attribute flag false. Deletion is handed to the
 * owning context, which subclasses also use to turn ids back into objects.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagedObject {
    protected final String TAG = getClass().getSimpleName();
    public static final String entityName = "ManagedObject";
    public final String objectId;
    /**
     * Keys are attribute names. Values are whatever boxed type was stored; no type is enforced
     * here, so readers must check with instanceof.
     */
    public final HashMap<String, Object> attributeMap = new HashMap<String, Object>();
    /**
     * Each relationship name maps to an array of object ids. After removeRelationship the key
     * stays, holding an empty array.
     */
    public final HashMap<String, String[]> relationshipMap = new HashMap<String, String[]>();
    public boolean isInserted;
    public boolean isDeleted;
    public boolean markedForDeletion;
    private boolean _hasAttributeChanges;
    private boolean _hasRelationshipChanges;
    protected ManagedObjectContext _managedContext;

    public ManagedObject(String objectId, ManagedObjectContext managedContext) {
        super();
        this.objectId = objectId;
        this._managedContext = managedContext;
        isInserted = false;
        isDeleted = false;
        markedForDeletion = false;
        _hasAttributeChanges = false;
        _hasRelationshipChanges = false;
    }
    public String getEntityName() {
        return getClass().getSimpleName();
    }
    public void setAttributeValue(String name, Object value) {
        _hasAttributeChanges = true;
        attributeMap.put(name, value);
    }
    public Object getAttributeValue(String name) {
        return attributeMap.get(name);
    }
    /**
     * Order follows HashMap iteration and is unspecified.
     */
    public String[] getAttributeNames() {
        String[] attributeNames = new String[attributeMap.size()];
        return attributeMap.keySet().toArray(attributeNames);
    }
    public String[] getRelationshipNames() {
        String[] relationshipNames = new String[relationshipMap.size()];
        return relationshipMap.keySet().toArray(relationshipNames);
    }
    public String[] getRelationshipArray(String name) {
        if (name != null && name.length() != 0) {
            return relationshipMap.get(name);
        }
        return null;
    }
    /**
     * Copies the existing ids into a fresh list and appends objectId only if no equal id is
     * present. For example, adding A to [A, B] keeps [A, B], while adding C gives [A, B, C]. A
     * null or empty name or id is ignored and sets no flag.
     */
    public void addRelationship(String name, String objectId) {
        if (name != null && name.length() != 0 && objectId != null && objectId.length() != 0) {
            String[] relationships = relationshipMap.get(name);
            ArrayList<String> relationshipsList = new ArrayList<String>();
            boolean match = false;
            if (relationships != null && relationships.length > 0) {
                for(String value : relationships) {
                    if (value.compareTo(objectId) == 0) {
                        match = true;
                    }
                    relationshipsList.add(value);
                }
            }
            if (!match) {
                relationshipsList.add(objectId);
            }
            relationshipMap.put(name, relationshipsList.toArray(new String[0]));
            _hasRelationshipChanges = true;
        }
    }
    /**
     * Clearing before adding makes the link single-valued: setting B on [A, C] yields [B].
     */
    public void setRelationship(String name, String objectId) {
        removeRelationship(name, null);
        addRelationship(name, objectId);
    }
    /**
     * A null objectId skips the copy loop, so the name ends with an empty array. Otherwise every
     * id equal to objectId is dropped. The change flag is set even when nothing matched.
     */
    public void removeRelationship(String name, String objectId) {
        if (name != null && name.length() != 0) {
            ArrayList<String> relationshipsList = new ArrayList<String>();
            if (objectId != null) {
                String[] relationships = relationshipMap.get(name);
                if (relationships != null && relationships.length > 0) {
                    for(String value : relationships) {
                        if (value.compareTo(objectId) != 0) {
                            relationshipsList.add(value);
                        }
                    }
                }
            }
            relationshipMap.put(name, relationshipsList.toArray(new String[0]));
            _hasRelationshipChanges = true;
        }
    }
    /**
     * A freshly inserted or deletion-marked object reports changes even with both dirty flags
     * false.
     */
    public boolean hasChanges() {
        return _hasAttributeChanges || _hasRelationshipChanges || isInserted || markedForDeletion;
    }
    public boolean hasAttributeChanges() {
        return _hasAttributeChanges;
    }
    public boolean hasRelationshipChanges() {
        return _hasRelationshipChanges;
    }
    public void setHasAttributeChanges(boolean value) {
        _hasAttributeChanges = value;
    }
    public void setHasRelationshipChanges(boolean value) {
        _hasRelationshipChanges = value;
    }
    /**
     * Nothing in this class sets isDeleted, so this guard depends on the context having set it.
     */
    public void delete() {
        if (isDeleted) return;
        markedForDeletion = true;
        _managedContext.deleteObject(this);
    }
    public ManagedObjectContext getManagedObjectContext() {
        return _managedContext;
    }
}
