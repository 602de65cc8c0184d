/*
 * Keeps an in-memory identity map over an SQLite store of entity objects, so each object id is
 * loaded into at most one live ManagedObject per context. initialize fills an id-to-entity-name
 * map from the object table, and getManagedObjectWithId uses it to build an instance by
 * reflection, then reads its attributes from the entity's own table and its relationship id lists
 * from relationship_lookup. fetchEntities first loads the matching ids through an SQL filter in
 * loadEntities, then filters and sorts the whole live map in memory. commitObject writes one
 * object back inside a transaction, and commitChanges nests those transactions inside one outer
 * transaction for all live objects. Callers must assign database and call initialize before
 * lookups; cloning creates new inserted objects, sharing or deep-copying their related objects.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.util.Predicate;
import com.garmevel.ezpeaklive.util.Sort;
import com.garmevel.ezpeaklive.util.TimeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each context owns two maps guarded by their own locks: live objects by id, and entity names by
 * id; the static helper and contexts are shared across all instances.
 */
public class ManagedObjectContext extends Object{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Held around every read, write and iteration of _activeObjectMap, including the whole of
     * commitChanges and the filtering loop in fetchEntities.
     */
    private final ReentrantLock _activeObjectMapLock = new ReentrantLock();
    /**
     * Live objects keyed by objectId. A second lookup of the same id returns the same instance. No
     * code in this class removes entries; deleted objects stay here with isDeleted set and are
     * skipped by lookups and fetches.
     */
    private final ConcurrentHashMap<String, ManagedObject> _activeObjectMap = new ConcurrentHashMap<>();
    /**
     * Created and opened by the first constructor call; every later context reuses it.
     */
    public static DatabaseHelper databaseHelper;
    public static ManagedObjectContext defaultContext;
    /**
     * Target context of cloneAsSharedObject; fetchEntities commits pending changes first when run
     * on this context.
     */
    public static ManagedObjectContext sharedContext;
    private final ReentrantLock _objectIdMapLock = new ReentrantLock();
    /**
     * Maps objectId to entity name, which is also the simple class name used for reflection.
     * Filled from the object table by initialize and again whenever an object is loaded; newly
     * inserted objects are not added here, so they are found through _activeObjectMap instead.
     */
    private final ConcurrentHashMap<String, String> _objectIdMap = new ConcurrentHashMap<String, String>();
    /**
     * Left null by the constructor and assigned by the caller; each database method checks it is
     * non-null and open, records a non-fatal report and returns early otherwise.
     */
    public SQLiteDatabase database;
    /**
     * Number of objects cloned during one top-level cloneObject call; logged and reset to zero
     * when that call finishes.
     */
    private int _cloneCount;
    /**
     * Start time of the current top-level clone, set only when cloneObject is entered without an
     * objectMap.
     */
    private double _startTime;
    /**
     * Set by commitObject when any statement fails; commitChanges clears it before committing and
     * reads it afterwards to restore change flags.
     */
    private boolean _commitFailed;

    /**
     * Deep-copies object into sharedContext, which must already be assigned. The copy is a new
     * inserted object with a new id, and related objects are cloned too, loaded through the source
     * object's own context.
     */
    public static ManagedObject cloneAsSharedObject(ManagedObject object) {
        return sharedContext.cloneObject(object);
    }

    /**
     * The first context creates the shared helper and opens its databases; later contexts only
     * reopen them when the default database is missing or closed. No context gets its database
     * field set here.
     */
    public ManagedObjectContext() {
        super();
        this.database = null;
        if(databaseHelper == null) {
            ManagedObjectContext.databaseHelper = new DatabaseHelper();
            // On a failed open the helper stays assigned, so the next constructor goes to the else
            // branch, finds the database closed and tries to open it again.
            try {
                databaseHelper.openDatabases();
            } catch (SQLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else {
            SQLiteDatabase defaultDatabase = databaseHelper.getDefaultDatabase();
            SQLiteDatabase sharedDatabase = databaseHelper.getDefaultDatabase();
            // Reopening here is recorded as a non-fatal report because it means an earlier
            // helper's databases were closed or never opened.
            if (defaultDatabase == null || !defaultDatabase.isOpen() || sharedDatabase == null || !sharedDatabase.isOpen()) {
                databaseHelper.openDatabases();
                FirebaseCrashlytics.getInstance().recordException(new Exception("Creating a new ManagedObjectContext, which already had a databaseHelper, but the databases were not open"));
            }
        }
    }

    //RULE: Every time you interact with any of the dictionaries managed by the database, lock them before doing anything with them

    public void initialize() {
        // Builds the id-to-entity-name map that getManagedObjectWithId depends on; without this
        // step only objects already in _activeObjectMap can be found by id.
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling initialize on a null database"));
            return;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling initialize on a closed database"));
            return;
        }

        //Build lookup map
        Cursor cursor = this.database.rawQuery("select object_id, entity_name from object;", null);
        // An empty object table leaves the map empty and skips the loop; the cursor is still
        // closed below.
        int cursorCount = cursor.getCount();
        if(cursorCount > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                final String OBJECT_ID_COLUMN = "object_id";
                final String ENTITY_NAME_COLUMN = "entity_name";
                // Column indexes are looked up per row; if either column is missing the row is
                // skipped rather than read from index -1.
                int objectIDIndex = cursor.getColumnIndex(OBJECT_ID_COLUMN);
                int entityNameIndex = cursor.getColumnIndex(ENTITY_NAME_COLUMN);
                if(objectIDIndex >= 0 && entityNameIndex >= 0) {
                    String objectId = cursor.getString(objectIDIndex);
                    String entityName = cursor.getString(entityNameIndex);
                    // Locked per insert, following the rule above, even though the map is a
                    // ConcurrentHashMap.
                    this._objectIdMapLock.lock();
                    this._objectIdMap.put(objectId, entityName);
                    this._objectIdMapLock.unlock();
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Does nothing when the object is already marked, so delete() is called at most once per
     * marking; rows are removed later by commitObject, which handles objects with
     * markedForDeletion set.
     */
    public void deleteObject(ManagedObject object) {
        if(object.markedForDeletion) {
            return;
        }
        object.delete();
    }

    /**
     * Returns the cached instance when present, otherwise builds one by reflection and fills its
     * attributes and relationship id lists from the database, then caches it. Returns null for an
     * unknown id, an unknown class, a missing row or an object that is deleted or pending
     * deletion.
     */
    public ManagedObject getManagedObjectWithId(String objectId) {
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling getManagedObjectWithId on a null database"));
            return null;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling getManagedObjectWithId on a closed database"));
            return null;
        }

        //Check the active object map to see if we've already loaded this object
        this._activeObjectMapLock.lock();
        ManagedObject object = this._activeObjectMap.get(objectId);
        this._activeObjectMapLock.unlock();
        if(object != null) {
            // A deleted or pending-deletion object stays cached but is reported as absent, and it
            // is not reloaded from the database.
            if(object.isDeleted || object.markedForDeletion) {
                object = null;
            }
            return object;
        }

        //Get the entity name for this object
        String entityName = null;
        this._objectIdMapLock.lock();
        entityName = this._objectIdMap.get(objectId);
        this._objectIdMapLock.unlock();
        // Ids that are neither live nor in the object table cannot be resolved, because the entity
        // name picks both the class and the table.
        if(entityName == null) {
            MainViewModel.i.log(Log.WARN, TAG, String.format("Unable to find expected object \"%s\"", objectId));
            return null;
        }

        //Create an instance of the appropriate entity object
        Class<?> classType = null;
        try {
            // The entity name must equal the simple name of a class in this package; the same
            // string is used as the table name below.
            classType = Class.forName("com.garmevel.ezpeaklive.traxxasdb." + entityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        // Every entity class needs a public constructor taking (String objectId,
        // ManagedObjectContext); getConstructor finds only public constructors.
        Class<?>[] argumentClasses = new Class<?>[2];
        argumentClasses[0] = String.class;
        argumentClasses[1] = ManagedObjectContext.class;
        Constructor<?> constructor = null;
        try {
            constructor = classType.getConstructor(argumentClasses);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        Object[] arguments = new Object[2];
        arguments[0] = objectId;
        arguments[1] = this;
        Object instance = null;
        try {
            // Exceptions thrown inside the entity constructor arrive wrapped in
            // InvocationTargetException and are handled by the generic catch below.
            instance = constructor.newInstance(arguments);

        } catch (Exception e) {
            MainViewModel.i.log(Log.ERROR, TAG, "Failed to get an instance of " + entityName + ". Error = " + e.getLocalizedMessage());
            MainViewModel.i.sendEventWithCategory("managedobjectcontext", "failed to get instance type", entityName, null);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        if (!(instance instanceof ManagedObject)) {
            MainViewModel.i.log(Log.WARN, TAG, "Our managed object is not an instance of " + entityName);
            MainViewModel.i.sendEventWithCategory("managedobjectcontext", "object is not an instance of", entityName, null);
            return null;
        }

        //Fill out the attributes for our instance
        object = (ManagedObject) instance;
        // Only the first row with this objectId is read, since the cursor is moved to the first
        // row and never advanced.
        String query = String.format("select * from %s where objectId = ?;", entityName);
        Cursor cursor = this.database.rawQuery(query, new String[]{objectId});
        cursor.moveToFirst();
        if(cursor.getCount() > 0) {
            if(cursor.getColumnCount() > 0) {
                for (String name : cursor.getColumnNames()) {
                    // The id already lives in object.objectId, so it is not duplicated into
                    // attributeMap.
                    if(name.equals("objectId")) { continue; }

                    try {
                        int index = cursor.getColumnIndex(name);
                        // Values come back by SQLite storage class, not by the type that was
                        // written: a Double or Long written by commitObject reads back as Float or
                        // Integer, and a Boolean stored as 1 reads back as Integer 1. Predicate
                        // matching in fetchEntities relies on this by turning booleans into "1" or
                        // "0".
                        int type = cursor.getType(index);
                        Object value = null;
                        if(type == Cursor.FIELD_TYPE_BLOB) {
                            value = cursor.getBlob(index);
                        }
                        else if(type == Cursor.FIELD_TYPE_FLOAT) {
                            value = cursor.getFloat(index);
                        }
                        else if(type == Cursor.FIELD_TYPE_INTEGER) {
                            value = cursor.getInt(index);
                        }
                        else if(type == Cursor.FIELD_TYPE_NULL) {
                            value = null;
                        }
                        else {
                            value = cursor.getString(index);
                        }
                        // Null columns are left out of attributeMap, so a missing key and a stored
                        // NULL look the same to readers.
                        if(value != null) {
                            object.attributeMap.put(name, value);
                        }
                    }
                    catch (Exception e) {
                        // A failing column is logged and skipped; the remaining columns are still
                        // read.
                        MainViewModel.i.log(Log.ERROR, TAG,"Failed to get a string for column " + name + ". Error = " + e.getLocalizedMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }
            }
            else {
                MainViewModel.i.log(Log.WARN, TAG,"Cant find attribute columns for " + entityName);
            }
        }
        else {
            MainViewModel.i.log(Log.WARN, TAG,"Unable to retrieve attribute information for " + entityName);
            // Without a row the object is dropped and not cached, so a later lookup tries the
            // database again.
            object = null;
        }
        cursor.close();

        //Fill out the relationship names for our instance
        if(object != null) {
            // Relationship names come from the relationship table for the entity, so every
            // declared relationship gets a key in relationshipMap, with an empty array when it has
            // no rows.
            query = "select relationship_name from relationship where entity_name = ?;";
            cursor = this.database.rawQuery(query, new String[]{entityName});
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    final String RELATIONSHIP_NAME_COLUMN = "relationship_name";
                    int columnIndex = cursor.getColumnIndex(RELATIONSHIP_NAME_COLUMN);
                    if(columnIndex >= 0) {
                        String relationshipName = cursor.getString(columnIndex);
                        query = "select relationship_object_id from relationship_lookup where object_id = ? and relationship_name = ?;";
                        // Child ids are returned in the order SQLite yields them, as no ORDER BY
                        // is used.
                        Cursor childCursor = this.database.rawQuery(query, new String[]{objectId, relationshipName});

                        int childCount = childCursor.getCount();
                        ArrayList<String> childObjectIdList = new ArrayList<String>(childCount);
                        if (childCount > 0) {
                            childCursor.moveToFirst();
                            while (childCursor.isAfterLast() == false) {
                                final String RELATIONSHIP_ID_COLUMN = "relationship_object_id";
                                columnIndex = childCursor.getColumnIndex(RELATIONSHIP_ID_COLUMN);
                                if(columnIndex >= 0) {
                                    String relationshipObjectId = childCursor.getString(columnIndex);
                                    childObjectIdList.add(relationshipObjectId);
                                }
                                childCursor.moveToNext();
                            }
                        }

                        String[] childObjectIds = childObjectIdList.toArray(new String[childObjectIdList.size()]);
                        object.relationshipMap.put(relationshipName, childObjectIds);
                        childCursor.close();
                    }
                    cursor.moveToNext();
                }
            }
            else {
                // An entity without declared relationships is only logged; the object is still
                // cached below.
                MainViewModel.i.log(Log.WARN, TAG, "Unable to look up relationship names for " + entityName + "[" + objectId +"]");
            }
            cursor.close();

            //Store our object in the active object map
            this._activeObjectMapLock.lock();
            // Cached only after attributes and relationships are filled, so readers of the map see
            // complete objects.
            this._activeObjectMap.put(objectId, object);
            this._activeObjectMapLock.unlock();

            this._objectIdMapLock.lock();
            this._objectIdMap.put(object.objectId, object.getEntityName());
            this._objectIdMapLock.unlock();
        }

        return object;
    }

    /**
     * True when any live object reports changes; iteration stops at the first one, and the lock is
     * held for the whole scan.
     */
    public boolean hasChanges() {
        boolean result = false;

        this._activeObjectMapLock.lock();
        for (ManagedObject object : this._activeObjectMap.values()) {
            if(object.hasChanges()) {
                result = true;
                break;
            }
        }
        this._activeObjectMapLock.unlock();

        return result;
    }

    /**
     * Writes one object's attribute row, its relationship rows and its object-table row, or
     * deletes all of them when the object is marked for deletion, inside one transaction. Under
     * commitChanges this transaction is nested, and with SQLiteDatabase nesting an inner
     * transaction ended without being marked successful rolls back the outer one as well.
     */
    public void commitObject(ManagedObject object) {
        if(object == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling commitObject with a null object"));
            return;
        }
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling commitObject on a null database"));
            return;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling commitObject on a closed database"));
            return;
        }

        // Objects whose deletion was already committed are skipped entirely, including the
        // object-table write below.
        if(object.isDeleted) {
            return;
        }
        boolean success = true;
        this.database.beginTransaction();
        try {
        if(object.hasChanges() && object.markedForDeletion == false) {
            if(object.hasAttributeChanges()) {
                //insert or replace into myTable (a, b, c, d, e) values ('$a','$b','$c','$d','$e')
                String query = "insert or replace into " + object.getEntityName() + "( objectId, ";
                String[] attributeNames = object.getAttributeNames();
                int count = 0;
                for(String name : attributeNames) {
                    count++;
                    query = query.concat(name);
                    if(count < attributeNames.length) {
                        query = query.concat(", ");
                    }
                }
                query = query.concat(") values ('" + object.objectId);
                query = query + "', ";

                count = 0;
                for(String name : attributeNames) {
                    count++;
                    query = query.concat("?");
                    if(count < attributeNames.length) {
                        query = query.concat(", ");
                    }
                }
                query = query.concat(");");
                SQLiteStatement statement = this.database.compileStatement(query);
                if(statement != null) {
                    // Bind positions are 1-based and advance once per attribute, in the same order
                    // as the placeholders built above, so each value lands on its own column.
                    int statementIndex = 0;
                    for (String name : attributeNames) {
                        Object value = object.attributeMap.get(name);
                        if(value == null) {
                            statementIndex++;
                            statement.bindNull(statementIndex);
                        }
                        else if(value instanceof String) {
                            statementIndex++;
                            statement.bindString(statementIndex, (String)value);
                        }
                        else if(value instanceof Double) {
                            statementIndex++;
                            statement.bindDouble(statementIndex, (Double)value);
                        }
                        else if(value instanceof Float) {
                            statementIndex++;
                            // Floats are widened to double because SQLiteStatement has no float
                            // binder.
                            statement.bindDouble(statementIndex, (Float)value);
                        }
                        else if(value instanceof Long) {
                            statementIndex++;
                            statement.bindLong(statementIndex, (Long)value);
                        }
                        else if(value instanceof Integer) {
                            statementIndex++;
                            statement.bindLong(statementIndex, (Integer)value);
                        }
                        else if(value instanceof Boolean) {
                            statementIndex++;
                            // Booleans are stored as integers 1 or 0, which is why they read back
                            // as Integer.
                            statement.bindLong(statementIndex, (((Boolean)value == true) ? 1 : 0));
                        }
                        else if(value instanceof byte[]) {
                            statementIndex++;
                            statement.bindBlob(statementIndex, (byte[]) value);
                        }
                        else {
                            // The position still advances, so this placeholder stays unbound,
                            // which SQLite treats as NULL, and later attributes keep their
                            // positions.
                            statementIndex++;
                            MainViewModel.i.log(Log.ERROR, TAG, "Unhandled attribute type:" + value.getClass().getSimpleName());
                            MainViewModel.i.sendEventWithCategory("managedobjectcontext", "unhandled attribute type", value.getClass().getSimpleName(), null);
                        }
                    }

                    try {
                        // A failure is recorded in success and processing continues, so the
                        // relationship and object-table writes are still attempted before the
                        // rollback.
                        statement.execute();
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                        MainViewModel.i.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                        MainViewModel.i.log(Log.ERROR, TAG, String.format("Unable to commit attribute changes for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                        FirebaseCrashlytics.getInstance().recordException(e);
                        success = false;
                    }
                    statement.close();
                }
            }
        }

        if(object.hasRelationshipChanges() && object.markedForDeletion == false) {
            // For objects already in the database, every relationship row owned by this object is
            // removed first and the full current set is inserted below, so the table ends up
            // mirroring relationshipMap. Newly inserted objects have no rows to remove.
            if(object.isInserted == false) {
                int rowsDeleted = this.database.delete("relationship_lookup", "object_id = ?", new String[]{object.objectId});
                if(rowsDeleted > 0) {
                    MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Deleted %d relationship ties", rowsDeleted));
                }
            }
            String[] relationshipNames = object.getRelationshipNames();
            for(String relationshipName : relationshipNames) {
                String[] objectIds = object.relationshipMap.get(relationshipName);
                // Each name from getRelationshipNames must map to a non-null array here; an empty
                // array writes no rows for that relationship.
                for (String relationshipObjectId : objectIds) {
                    SQLiteStatement relationshipStatement = this.database.compileStatement("insert into relationship_lookup (object_id, relationship_name, relationship_object_id) values (?,?,?);");
                    if (relationshipStatement != null) {
                        relationshipStatement.bindString(1, object.objectId);
                        relationshipStatement.bindString(2, relationshipName);
                        relationshipStatement.bindString(3, relationshipObjectId);
                        try {
                            relationshipStatement.execute();
                            object.setHasRelationshipChanges(false);
                        }
                        catch (SQLException e) {
                            e.printStackTrace();
                            MainViewModel.i.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                            MainViewModel.i.log(Log.ERROR, TAG, String.format("Unable to commit relationship lookup for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                            FirebaseCrashlytics.getInstance().recordException(e);
                            success = false;
                        }
                        relationshipStatement.close();
                    }
                }
            }
        }

        // The object row is written on every commit of an object not yet deleted, so the object
        // table's id-to-entity lookup stays current.
        SQLiteStatement objectStatement = this.database.compileStatement("insert or replace into object (object_id, entity_name) values (?,?);");
        if (objectStatement != null) {
            objectStatement.bindString(1, object.objectId);
            objectStatement.bindString(2, object.getEntityName());
            try {
                objectStatement.execute();
            }
            catch (SQLException e) {
                e.printStackTrace();
                MainViewModel.i.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                MainViewModel.i.log(Log.ERROR, TAG, String.format("Unable to insert or replace object for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                FirebaseCrashlytics.getInstance().recordException(e);
                success = false;
            }
            objectStatement.close();
        }

        // Rows are removed only when every earlier step succeeded: the entity row, the
        // object-table row written just above, and every lookup row in which this object is either
        // owner or target, so other objects' stored relationships stop pointing to it.
        if(object.markedForDeletion && success) {
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format("Committing deletion of %s [%s]", object.getEntityName(), object.objectId));
            this.database.delete(object.getEntityName(), "objectId = ?", new String[]{object.objectId});
            this.database.delete("object", "object_id = ?", new String[]{object.objectId});
            this.database.delete("relationship_lookup", "object_id = ? or relationship_object_id = ?", new String[]{object.objectId, object.objectId});
            // isDeleted makes later commits return early and lookups report null; clearing
            // markedForDeletion stops the deletion being repeated.
            object.isDeleted = true;
            object.markedForDeletion = false;
        }

        // After success the object counts as stored, so the next relationship commit deletes its
        // old lookup rows before reinserting.
        if(success) {
            this.database.setTransactionSuccessful();
            object.isInserted = false;
            object.setHasAttributeChanges(false);
        }
        else {
            // Ending the transaction without marking it successful rolls back every write made for
            // this object.
            this._commitFailed = true;
            MainViewModel.i.log(Log.ERROR, TAG, String.format("Unable to commit object %s[%s]", object.getEntityName(), object.objectId));
        }
        }
        finally {
            this.database.endTransaction();
        }
    }

    /**
     * Commits every live object under one outer transaction while holding the active-map lock, so
     * no object can be added to the map mid-commit. Returns immediately when nothing has changes.
     */
    public void commitChanges() {
        if(this.hasChanges() == false) { return; }
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling commitChanges on a null database"));
            return;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling commitChanged on a closed database"));
            return;
        }

        double startTime = TimeUtil.elapsedTimeSeconds();
        this.database.beginTransaction();
        this._activeObjectMapLock.lock();
        this._commitFailed = false;
        // Collected before each commitObject call because a successful commit clears the
        // attribute-change flag.
        ArrayList<ManagedObject> attributeChangedObjects = new ArrayList<>();
        try {
            for(ManagedObject object : this._activeObjectMap.values()) {
                if(object.hasAttributeChanges()) {
                    attributeChangedObjects.add(object);
                }
                // Every live object is passed in, changed or not; each one not yet deleted gets
                // its object-table row rewritten.
                commitObject(object);
            }
            // The outer transaction is marked successful even when an inner one failed; by
            // SQLiteDatabase nesting rules such a failure still makes endTransaction roll back all
            // work.
            this.database.setTransactionSuccessful();
        }
        finally {
            this._activeObjectMapLock.unlock();
            this.database.endTransaction();
        }
        // After a failed commit the attribute-change flags are put back, so the next commitChanges
        // writes those objects again.
        if(this._commitFailed) {
            for(ManagedObject object : attributeChangedObjects) {
                object.setHasAttributeChanges(true);
            }
        }

        double endTime = TimeUtil.elapsedTimeSeconds();
        MainViewModel.i.log(Log.VERBOSE, TAG,String.format("Commit time: %.3f seconds", (endTime - startTime)));
    }

    /**
     * Convenience overloads pass null for the missing predicates or sorts; null means no filter
     * and no sort.
     */
    public ManagedObject[] fetchEntities(String entityName) {
        return this.fetchEntities(entityName, (Predicate[])null, (Sort[])null);
    }

    public ManagedObject[] fetchEntities(String entityName, Sort[] sorts) {
        return this.fetchEntities(entityName, (Predicate[])null, sorts);
    }

    public ManagedObject[] fetchEntities(String entityName, Predicate[] predicates) {
        return this.fetchEntities(entityName, predicates, (Sort[])null);
    }

    /**
     * Loads matching rows of the entity and any declared child entities into the live map, then
     * builds the result by scanning the whole live map, so loaded objects and uncommitted inserted
     * ones are both candidates. Predicates are applied twice: in SQL while loading and in memory
     * while scanning. Returns null when the database is missing or closed.
     */
    public ManagedObject[] fetchEntities(String entityName, Predicate[] predicates, Sort[] sorts) {
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling fetchEntities on a null database"));
            return null;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling fetchEntities on a closed database"));
            return null;
        }

        // Pending changes of the shared context are written first, so the SQL filter in
        // loadEntities runs against the same values as the in-memory filter below.
        if(this == ManagedObjectContext.sharedContext) {
            this.commitChanges();
        }

        double startTime = TimeUtil.elapsedTimeSeconds();

        //Find out if our entity has child class types
        Class<?> classType = null;
        try {
            // An unknown class only skips the child lookup; the entity's own table is still
            // queried below.
            classType = Class.forName("com.garmevel.ezpeaklive.traxxasdb." + entityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        String[] childNames = null;
        if(classType != null) {
            MainViewModel.i.log(Log.VERBOSE, TAG, "Loaded class: " + classType);
            Field[] fieldList = classType.getFields();
            // Child entities are declared by a public static String[] field named childNames on
            // the entity class. toGenericString gives text such as "public static
            // java.lang.String[] com.garmevel.ezpeaklive.traxxasdb.Battery.childNames", which
            // contains "Battery.childNames". A childNames field inherited from a parent class
            // carries the parent's name and does not match.
            for(Field field : fieldList) {
                String match = entityName + ".childNames";
                if(field.toGenericString().contains(match)) {
                    try {
                        childNames = (String[])field.get(null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    if(childNames != null) {
                        for(String childName : childNames) {
                            System.out.println("Loading child: " + childName);
                            // Children are loaded with the same predicates, so those attributes
                            // must exist in each child table too.
                            loadEntities(childName, predicates);
                        }
                    }
                    break;
                }
            }
        }
        // Parents are loaded after children; both only fill the live map, and results come from
        // the scan below.
        loadEntities(entityName, predicates);

        double mapStartTime = TimeUtil.elapsedTimeSeconds();

        ArrayList<ManagedObject> objectList = new ArrayList<>();

        //Create a list from our map
        this._activeObjectMapLock.lock();
        Set<Map.Entry<String, ManagedObject>> set = this._activeObjectMap.entrySet();
        Iterator<Map.Entry<String, ManagedObject>> iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ManagedObject> entry = iterator.next();
            ManagedObject object = entry.getValue();
            // Deleted and pending-deletion objects are excluded, matching what
            // getManagedObjectWithId reports.
            if (object == null) { continue; }
            if(object.isDeleted || object.markedForDeletion) { continue; }
            String objectEntityName = object.getEntityName();
            boolean entityTypeMatched = entityName.equals(objectEntityName);
            // An object also matches when its entity is one of the declared child entities, so a
            // fetch of a parent returns children too.
            if(entityTypeMatched == false && childNames != null) {
                for (String childName : childNames) {
                    if (childName.equals(objectEntityName)) {
                        entityTypeMatched = true;
                        break;
                    }
                }
            }
            if(entityTypeMatched == false) { continue; }

            boolean matchedPredicates = true;
            if(predicates != null) {
                for (Predicate predicate : predicates) {
                    Object attributeValue = object.getAttributeValue(predicate.attribute);
                    // Values are compared as strings, so an Integer 5 against a predicate value
                    // 5.0 gives "5" versus "5.0" and fails EQUAL. Booleans become "1" or "0" so
                    // they match integers read back from the database. A missing attribute becomes
                    // "", and it fails the ordering conditions.
                    String objectValue = "";
                    if (attributeValue != null) {
                        objectValue = attributeValue.toString();
                    }
                    String target = "";
                    if (predicate.value != null) {
                        target = predicate.value.toString();
                    }
                    if (attributeValue instanceof Boolean) {
                        objectValue = (attributeValue == Boolean.TRUE) ? "1" : "0";
                    }
                    if (predicate.value instanceof Boolean) {
                        target = (predicate.value == Boolean.TRUE) ? "1" : "0";
                    }
                    if (predicate.condition == Predicate.Condition.EQUAL) {
                        if (objectValue.equals(target) == false) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (predicate.condition == Predicate.Condition.NOT_EQUAL) {
                        if (objectValue.equals(target) == true) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (attributeValue == null && predicate.condition != Predicate.Condition.CONTAINS) {
                        matchedPredicates = false;
                        break;
                    } else if (predicate.condition == Predicate.Condition.GREATER_THAN) {
                        // Ordering conditions parse both sides as doubles, so "12" is greater than
                        // "9" even though the string "12" sorts first.
                        if (Double.valueOf(objectValue).doubleValue() <= Double.valueOf(target).doubleValue()) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (predicate.condition == Predicate.Condition.LESS_THAN) {
                        if (Double.valueOf(objectValue).doubleValue() >= Double.valueOf(target).doubleValue()) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (predicate.condition == Predicate.Condition.GREATER_THAN_EQUALS) {
                        if (Double.valueOf(objectValue).doubleValue() < Double.valueOf(target).doubleValue()) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (predicate.condition == Predicate.Condition.LESS_THAN_EQUALS) {
                        if (Double.valueOf(objectValue).doubleValue() > Double.valueOf(target).doubleValue()) {
                            matchedPredicates = false;
                            break;
                        }
                    } else if (predicate.condition == Predicate.Condition.CONTAINS) {
                        // The in-memory test is a case-sensitive substring check on the string
                        // form of the attribute.
                        if (objectValue.contains(target) == false) {
                            matchedPredicates = false;
                            break;
                        }
                    }
                }
            }

            if(matchedPredicates) {
                objectList.add(object);
            }
        }
        this._activeObjectMapLock.unlock();

        //This is a bubble sort.
        if (sorts != null && sorts.length > 0) {
            for (Sort sort : sorts) {
                if(sort == null) { continue; }

                int listCount = objectList.size();
                while (true) {
                    int lastSwapIndex = 0;
                    for (int i = 1; i < listCount; i++) {
                        int previousIndex = i - 1;
                        ManagedObject fromObject = objectList.get(previousIndex);
                        ManagedObject toObject = objectList.get(i);
                        // The same instance compared with itself needs no swap.
                        if(fromObject == toObject) { continue; }

                        Object fromAttributeObject = fromObject.getAttributeValue(sort.attribute);
                        Object toAttributeObject = toObject.getAttributeValue(sort.attribute);
                        // Pairs with a null on either side are left as they are, so such objects
                        // keep their position in this pass.
                        if(fromAttributeObject == null || toAttributeObject == null) { continue; }

                        // The from-value decides the comparison kind: strings compare ignoring
                        // case, everything else numerically.
                        if (fromAttributeObject instanceof String) {
                            String fromString = (String) fromAttributeObject;
                            String toString = (String) toAttributeObject;
                            boolean shouldChange = false;
                            int compareValue = fromString.compareToIgnoreCase(toString);
                            if (sort.sortOrder == Sort.SortOrder.ASCENDING) {
                                if (compareValue > 0) {
                                    shouldChange = true;
                                }
                            }
                            else if (sort.sortOrder == Sort.SortOrder.DESCENDING) {
                                if (compareValue < 0) {
                                    shouldChange = true;
                                }
                            }
                            if (shouldChange == true) {
                                Collections.swap(objectList, previousIndex, i);
                                lastSwapIndex = i;
                            }
                        } else {
                            // Types other than Float, Double, Integer, Long and Boolean count as 0
                            // for numeric comparison.
                            double fromNumber = 0;
                            if (fromAttributeObject instanceof Float) {
                                fromNumber = ((Float)fromAttributeObject).doubleValue();
                            }
                            else if (fromAttributeObject instanceof Double) {
                                fromNumber = ((Double)fromAttributeObject).doubleValue();
                            }
                            else if (fromAttributeObject instanceof Integer) {
                                fromNumber = ((Integer)fromAttributeObject).doubleValue();
                            }
                            else if (fromAttributeObject instanceof Long) {
                                fromNumber = ((Long)fromAttributeObject).doubleValue();
                            }
                            else if (fromAttributeObject instanceof Boolean) {
                                fromNumber = ((Boolean)fromAttributeObject).booleanValue() ? 1.0 : 0.0;
                            }

                            double toNumber = 0;
                            if (toAttributeObject instanceof Float) {
                                toNumber = ((Float)toAttributeObject).doubleValue();
                            }
                            else if (toAttributeObject instanceof Double) {
                                toNumber = ((Double)toAttributeObject).doubleValue();
                            }
                            else if (toAttributeObject instanceof Integer) {
                                toNumber = ((Integer)toAttributeObject).doubleValue();
                            }
                            else if (toAttributeObject instanceof Long) {
                                toNumber = ((Long)toAttributeObject).doubleValue();
                            }
                            else if (toAttributeObject instanceof Boolean) {
                                toNumber = ((Boolean)toAttributeObject).booleanValue() ? 1.0 : 0.0;
                            }

                            boolean shouldChange = false;
                            if (sort.sortOrder == Sort.SortOrder.ASCENDING) {
                                if (fromNumber > toNumber) {
                                    shouldChange = true;
                                }
                            }
                            else if (sort.sortOrder == Sort.SortOrder.DESCENDING) {
                                if (fromNumber < toNumber) {
                                    shouldChange = true;
                                }
                            }

                            if (shouldChange == true) {
                                Collections.swap(objectList, previousIndex, i);
                                lastSwapIndex = i;
                            }
                        }
                    }
                    if (lastSwapIndex == 0) {
                        break;
                    }
                    // Everything after the last swap is already in order, so the next pass stops
                    // there. A pass with no swap leaves lastSwapIndex at 0 and ends this sort. Example,
                    // ascending [3,1,2]: the first pass swaps at 1 and 2, giving [1,2,3] and
                    // lastSwapIndex 2; the second pass compares only the first pair, swaps nothing and
                    // stops.
                    listCount = lastSwapIndex;
                }
            }
        }

        //Convert our list into an array, before returning it
        ManagedObject results[] = objectList.toArray(new ManagedObject[objectList.size()]);

        double endTime = TimeUtil.elapsedTimeSeconds();
        double totalTime = (endTime - startTime);
        // mapTime covers only the scan, filtering and sorting after loading finished, while
        // totalTime includes the database loads.
        double mapTime = (endTime - mapStartTime);
        MainViewModel.i.log(Log.VERBOSE, TAG,String.format("Fetch time: %.3f seconds / active time: %.3f seconds", totalTime, mapTime));

        return results;
    }

    /**
     * Returns the first fetched object, or null when none match or the database is unavailable;
     * without sorts, which object comes first follows the live map's iteration order.
     */
    public ManagedObject fetchEntity(String entityName) {
        ManagedObject[] entities = this.fetchEntities(entityName);
        if(entities == null || entities.length == 0) {
            return null;
        }
        return entities[0];
    }

    public ManagedObject fetchEntity(String entityName, Predicate[] predicates) {
        ManagedObject[] entities = this.fetchEntities(entityName, predicates);
        if(entities == null || entities.length == 0) {
            return null;
        }
        return entities[0];
    }

    /**
     * With sorts, the first object after sorting is returned, e.g. a DESCENDING sort on a numeric
     * attribute gives the object with the largest value.
     */
    public ManagedObject fetchEntity(String entityName, Predicate[] predicates, Sort[] sorts) {
        ManagedObject[] entities = this.fetchEntities(entityName, predicates, sorts);
        if(entities == null || entities.length == 0) {
            return null;
        }
        return entities[0];
    }

    /**
     * Turns predicates into an SQL where clause, selects matching objectIds from the entity's
     * table and loads each into the live map through getManagedObjectWithId. Example with name
     * EQUAL "A" and voltage GREATER_THAN 7.4 on Battery: select objectId from Battery where name =
     * ? and voltage > 7.4; with "A" bound.
     */
    private void loadEntities(String entityName, Predicate[] predicates) {
        if(this.database == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling loadEntities on a null database"));
            return;
        }
        if(this.database.isOpen() == false) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Calling loadEntities on a closed database"));
            return;
        }

        String query = "select objectId from " + entityName;
        ArrayList<String> bindStrings = new ArrayList<String>();
        if(predicates != null && predicates.length > 0) {
            query = query.concat(" where ");
            int count = 0;
            for (Predicate predicate : predicates) {
                // CONTAINS becomes an SQL LIKE on the bound string, so any wildcards must be part
                // of the value.
                if (predicate.condition == Predicate.Condition.CONTAINS) {
                    if (predicate.value instanceof String) {
                        query = query.concat(" " + predicate.attribute + " LIKE ? ");
                        bindStrings.add((String)predicate.value);
                    }
                }
                else {
                    query = query.concat(predicate.attribute);
                    if (predicate.condition == Predicate.Condition.EQUAL) {
                        // A null value becomes IS NULL or IS NOT NULL and nothing is appended
                        // after it, since null matches none of the type checks below.
                        if (predicate.value == null) {
                            query = query.concat(" IS NULL");
                        }
                        else {
                            query = query.concat(" = ");
                        }
                    } else if (predicate.condition == Predicate.Condition.NOT_EQUAL) {
                        if (predicate.value == null) {
                            query = query.concat(" IS NOT NULL");
                        }
                        else {
                            query = query.concat(" <> ");
                        }
                    } else if (predicate.condition == Predicate.Condition.LESS_THAN) {
                        query = query.concat(" < ");
                    } else if (predicate.condition == Predicate.Condition.GREATER_THAN) {
                        query = query.concat(" > ");
                    } else if (predicate.condition == Predicate.Condition.LESS_THAN_EQUALS) {
                        query = query.concat(" <= ");
                    } else if (predicate.condition == Predicate.Condition.GREATER_THAN_EQUALS) {
                        query = query.concat(" >= ");
                    }

                    // Numbers are written into the SQL through toString, while strings go through
                    // bound parameters.
                    if (predicate.value instanceof Integer || predicate.value instanceof Long || predicate.value instanceof Float || predicate.value instanceof Double) {
                        query = query.concat(predicate.value.toString());
                    } else if (predicate.value instanceof Boolean) {
                        // Booleans become 1 or 0, matching how commitObject stores them; Locale.US
                        // keeps the digits ASCII.
                        Integer intValue = (((Boolean) predicate.value).booleanValue() == true) ? 1 : 0;
                        query = query.concat(String.format(Locale.US, "%d", intValue.intValue()));
                    } else if (predicate.value instanceof String) {
                        query = query.concat("?");
                        bindStrings.add((String)predicate.value);
                    }
                }
                count++;
                if(count < predicates.length) {
                    query = query.concat(" and ");
                }
            }
        }
        query = query.concat(";");

        // Bind values were added in the same order their ? placeholders were appended, which is
        // how SQLite assigns them.
        Cursor cursor = this.database.rawQuery(query, bindStrings.toArray(new String[]{}));

        int cursorCount = cursor.getCount();
        if(cursorCount > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                // The query selects only objectId, so it is always column 0.
                int columnIndex = 0;
                String objectId = cursor.getString(columnIndex);
                if(objectId != null && objectId.length() > 0) {
                    // The result is ignored; the call is made only so the object is loaded into
                    // the live map.
                    this.getManagedObjectWithId(objectId);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Creates a new object of the named entity with a fresh id and registers it in the live map.
     * It is flagged as inserted with attribute and relationship changes, so the next commit writes
     * its rows. Returns null for an empty name, an unknown class or a missing constructor.
     */
    public ManagedObject insertNewObjectForEntityName(String entityName) {
        if(entityName.length() == 0) {
            return null;
        }

        Class<?> classType = null;
        try {
            classType = Class.forName("com.garmevel.ezpeaklive.traxxasdb." + entityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        Class<?>[] argumentClasses = new Class<?>[2];
        argumentClasses[0] = String.class;
        argumentClasses[1] = ManagedObjectContext.class;
        Constructor<?> constructor = null;
        try {
            constructor = classType.getConstructor(argumentClasses);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        Object[] arguments = new Object[2];
        // A random UUID with its hyphens removed, giving 32 hex characters instead of 36.
        arguments[0] = UUID.randomUUID().toString().replaceAll("-", "");
        arguments[1] = this;
        Object instance = null;
        try {
            instance = constructor.newInstance(arguments);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        if(instance instanceof ManagedObject) {
            ManagedObject object = (ManagedObject) instance;
            // isInserted tells commitObject there are no old relationship rows to delete.
            object.isInserted = true;
            object.setHasAttributeChanges(true);
            object.setHasRelationshipChanges(true);

            this._activeObjectMapLock.lock();
            // Only the live map is updated; the id-to-entity map learns about the object when it
            // is loaded again from the database.
            this._activeObjectMap.put(object.objectId, object);
            this._activeObjectMapLock.unlock();

            return object;
        }
        return null;
    }

    /**
     * Creates a new inserted object of the same class in this context and copies every non-null
     * attribute value by reference, so a byte[] value is shared between source and copy.
     * Relationships are not copied here; cloneObject fills them.
     */
    public ManagedObject cloneSingleObjectAttributes(ManagedObject object) {
        String entityName = object.getClass().getSimpleName();
        if(entityName.length() == 0) {
            return null;
        }
        ManagedObject newObject = insertNewObjectForEntityName(entityName);

        String[] attributeNames = object.getAttributeNames();
        for(String attributeName : attributeNames) {
            Object value = object.attributeMap.get(attributeName);
            if(value != null) {
                newObject.attributeMap.put(attributeName, value);
            }
            else {
                MainViewModel.i.log(Log.WARN, TAG,"Attribute value for '" + attributeName + "' is missing");
            }
        }

        // Diagnostic only: logs when a cloned object of this entity has no name attribute; the
        // object is returned either way.
        if(newObject.getEntityName().equalsIgnoreCase("TLDashboardSocket")) {
            Object name = newObject.getAttributeValue("name");
            if(name == null) {
                MainViewModel.i.log(Log.VERBOSE, TAG, "Committing bad object");
            }
        }

        return newObject;
    }

    /**
     * CLONE_RELATIONSHIPS deep-copies related objects and points the copy at the new ids;
     * COPY_RELATIONSHIPS makes the copy reference the same related ids as the source.
     */
    public enum CloneOption {
        CLONE_RELATIONSHIPS,
        COPY_RELATIONSHIPS,
    };

    /**
     * Recursive clone. objectMap maps source ids to clones made during the current top-level call,
     * so each source object is cloned at most once per call and cycles end. Example: A links to B
     * and C, and C links to B; B is cloned once and both new relationships point to that one
     * clone.
     */
    public ManagedObject cloneObject(ManagedObject object, CloneOption cloneOption, HashMap<String, ManagedObject> objectMap) {
        if(object == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "Attempting to clone a null object!");
            return null;
        }

        // Copied ids only make sense in the context that owns those objects, so sharing them
        // across contexts is refused.
        if(object.getManagedObjectContext() != this && cloneOption == CloneOption.COPY_RELATIONSHIPS) {
            //If we want to use "copy relationships", then contexts must match
            return null;
        }

        // A null map marks the top-level call, which alone starts and later reports the timer.
        boolean isTopObject = false;
        if(objectMap == null) {
            isTopObject = true;
            this._startTime = TimeUtil.elapsedTimeSeconds();
        }

        if(objectMap == null) {
            objectMap = new HashMap<String, ManagedObject>();
        }
        else {
            ManagedObject previousObject = objectMap.get(object.objectId);
            if(previousObject != null) { return previousObject; }
        }

        ManagedObject newObject = cloneSingleObjectAttributes(object);
        // Registered before recursing, so a cycle that leads back to this object returns this
        // clone instead of recursing forever.
        objectMap.put(object.objectId, newObject);

        if(cloneOption == CloneOption.COPY_RELATIONSHIPS) {
            String[] relationshipNames = object.getRelationshipNames();
            for(String relationshipName : relationshipNames) {
                String[] sourceObjectIds = object.relationshipMap.get(relationshipName);
                // The id array is copied so later edits to one object's relationship do not alter
                // the other's.
                String[] destinationObjectIds = sourceObjectIds.clone();
                newObject.relationshipMap.put(relationshipName, destinationObjectIds);
            }
        }
        else if(cloneOption == CloneOption.CLONE_RELATIONSHIPS) {
            String[] relationshipNames = object.getRelationshipNames();
            for (String relationshipName : relationshipNames) {
                String[] sourceObjectIds = object.relationshipMap.get(relationshipName);
                ArrayList<String> destinationObjectIds = new ArrayList<String>(sourceObjectIds.length);

                for (String sourceObjectId : sourceObjectIds) {
                    // Children are loaded through the source object's context, which may differ
                    // from the context receiving the clones.
                    ManagedObject childSourceObject = object.getManagedObjectContext().getManagedObjectWithId(sourceObjectId);
                    if (childSourceObject == null) {
                        MainViewModel.i.log(Log.WARN, TAG, String.format("Unable to load childSourceObject: %s", sourceObjectId));
                        continue;
                    }
                    //make a copy
                    if(childSourceObject.getEntityName().equals("CoreCharger") == false) {
                        ManagedObject childDestinationObject = cloneObject(childSourceObject, cloneOption, objectMap);
                        destinationObjectIds.add(childDestinationObject.objectId);
                    }
                }
                String[] destinationIdArray = destinationObjectIds.toArray(new String[destinationObjectIds.size()]);
                newObject.relationshipMap.put(relationshipName, destinationIdArray);
            }
        }

        // Counts every object cloned in this call tree, including children.
        this._cloneCount++;

        if(isTopObject) {
            double endTime = TimeUtil.elapsedTimeSeconds();
            double totalTime = endTime - this._startTime;
            MainViewModel.i.log(Log.VERBOSE, TAG,String.format("Clone time: %.3f seconds / count: %d", totalTime, this._cloneCount));
            this._cloneCount = 0;
        }

        return newObject;
    }

    /**
     * Entry point for a deep clone into this context: resets the counter and starts a fresh
     * objectMap by passing null.
     */
    public ManagedObject cloneObject(ManagedObject object) {
        MainViewModel.i.log(Log.VERBOSE, TAG,"Cloning object " + object.getEntityName() + "[" + object.objectId + "]");
        this._cloneCount = 0;
        return this.cloneObject(object, CloneOption.CLONE_RELATIONSHIPS, null);
    }
}
