/*
 * Manages charger records in the shared ManagedObjectContext. Static helpers find a charger by
 * broadcast id, find or create one by module id, list every charger or only those with a broadcast
 * id, and make new broadcast ids. Each instance can render a readable summary and a four-hex-digit
 * CRC tag of its module id. Creating a charger by module id commits the shared context at once, so
 * the new record is stored before the caller gets it.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import com.garmevel.ezpeaklive.traxxasdb.generated._CoreCharger;
import com.garmevel.ezpeaklive.util.Predicate;
import com.garmevel.ezpeaklive.util.Sort;
import com.garmevel.peaklink.CRC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class CoreCharger extends _CoreCharger {

    public CoreCharger(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * A null or empty id returns null without a query. Otherwise it returns whatever fetchEntity
     * gives for an equality match on broadcastId.
     */
    public static CoreCharger chargerFromBroadcastId(String broadcastId)
    {
        CoreCharger charger = null;
        if (broadcastId != null &&
            broadcastId.length() != 0)
        {
            Predicate predicate = new Predicate("broadcastId", Predicate.Condition.EQUAL, broadcastId);
            charger = (CoreCharger)ManagedObjectContext.sharedContext.fetchEntity("CoreCharger", new Predicate[] { predicate });
        }
        return charger;
    }

    /**
     * Works as find-or-create. A null or empty id returns null and leaves the store untouched. If
     * no record has this moduleId, a new one is inserted with a creation time, a default display
     * name and the id, and then committed.
     */
    public static CoreCharger chargerWithModuleId(String moduleId)
    {
        CoreCharger charger = null;
        if (moduleId != null &&
            moduleId.length() != 0)
        {
            Predicate predicate = new Predicate("moduleId", Predicate.Condition.EQUAL, moduleId);
            charger = (CoreCharger)ManagedObjectContext.sharedContext.fetchEntity("CoreCharger", new Predicate[] { predicate });
            if (charger == null)
            {
                charger = (CoreCharger)ManagedObjectContext.sharedContext.insertNewObjectForEntityName("CoreCharger");
                if (charger != null)
                {
                    // The creation time is stored in seconds, not milliseconds. toString
                    // multiplies by 1000 to turn it back into a Date.
                    charger.set_createdValue((System.currentTimeMillis() / 1000.0f));
                    charger.set_name("EZ-Peak Live");
                    charger.set_moduleId(moduleId);
                    ManagedObjectContext.sharedContext.commitChanges();
                }
            }
        }
        return charger;
    }

    /**
     * Returns every charger ordered by the created attribute. A null fetch result gives an empty
     * array, never null.
     */
    public static CoreCharger[] allInstances() {
        ArrayList<CoreCharger> instances = new ArrayList<CoreCharger>();
        Sort sort = new Sort("created");
        ManagedObject[] coreCharger = ManagedObjectContext.sharedContext.fetchEntities("CoreCharger", new Sort[]{sort});
        if (coreCharger != null) {
            for (ManagedObject c : coreCharger) {
                instances.add((CoreCharger)c);
            }
        }
        return instances.toArray(new CoreCharger[instances.size()]);
    }

    public static CoreCharger[] allActiveInstances()
    {
        ArrayList<CoreCharger> instances = new ArrayList<CoreCharger>();
        // A charger counts as active when broadcastId is not null, so chargers that were never
        // given one are left out. The most recently connected come first, and ties go to the
        // newest created.
        Predicate predicate = new Predicate("broadcastId", Predicate.Condition.NOT_EQUAL, null);
        Sort sort1 = new Sort("lastConnected", Sort.SortOrder.DESCENDING);
        Sort sort2 = new Sort("created", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreCharger = ManagedObjectContext.sharedContext.fetchEntities("CoreCharger", new Predicate[]{ predicate }, new Sort[]{ sort1, sort2 });
        if (coreCharger != null) {
            for (ManagedObject c : coreCharger) {
                instances.add((CoreCharger)c);
            }
        }
        return instances.toArray(new CoreCharger[instances.size()]);
    }

    public static String[] allActiveBroadcastIds()
    {
        ArrayList<CoreCharger> chargers = new ArrayList<CoreCharger>(Arrays.asList(CoreCharger.allActiveInstances()));
        ArrayList<String> broadcastIds = new ArrayList<String>();
        for (CoreCharger charger : chargers)
        {
            String broadcastId = charger.get_broadcastId();
            // The predicate only excludes null ids, so empty strings can still come back and are
            // dropped here. The order of allActiveInstances is kept.
            if (broadcastId != null && broadcastId.length() > 0)
                broadcastIds.add(broadcastId);
        }
        return broadcastIds.toArray(new String[broadcastIds.size()]);
    }

    public static String generateBroadcastId()
    {
        // use UUID to generate unique name, then return the last 12 digits
        String broadcastId = UUID.randomUUID().toString().toUpperCase();
        // An uppercase UUID string is 36 characters long, so the last 12 are exactly its final hex
        // group. For example, a UUID ending in -1A2B3C4D5E6F gives 1A2B3C4D5E6F.
        broadcastId = broadcastId.substring(broadcastId.length() - 12);
        return broadcastId;
    }

    @Override
    public String toString()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        // Seconds are scaled to milliseconds before formatting. An unset value of 0 formats as the
        // epoch day.
        String createdDate = formatter.format(new java.sql.Date((long)(get_createdValue() * 1000.0)));
        String lastConnectedDate = formatter.format(new java.sql.Date((long)(get_lastConnectedValue() * 1000.0)));

        return String.format(Locale.getDefault(),"CoreCharger { broadcastId: %s / moduleId: %s / name: \"%s\" / created: %s / lastConnected: %s }",
                get_broadcastId(), get_moduleId(), get_name(), createdDate, lastConnectedDate);
    }

    /**
     * Throws NullPointerException when moduleId is null. The bytes use the platform default
     * charset.
     */
    public final String hashString()
    {
        byte[] input = get_moduleId().getBytes();
        int crc = CRC.crc_calculate(input);
        // Masking keeps the low 16 bits, and %04X pads to four uppercase digits. For example, 0x5
        // gives 0005 and 0x1A2B gives 1A2B.
        return String.format(Locale.US,"%04X", crc & 0xFFFF);
    }
}
