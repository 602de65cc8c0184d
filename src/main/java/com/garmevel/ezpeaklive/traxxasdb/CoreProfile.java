/*
 * Manages charging profile records in the shared context. A factory inserts a named, timestamped
 * profile without committing it. A family of queries lists profiles, either all of them or only
 * active ones (lastSet above 0). The active lists can be narrowed to legacy NiMH or LiPo chemistry
 * and to a given cell count. Every query sorts by lastSet descending, so the most recently set
 * profile comes first. The name list is built on top of allInstances.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import com.garmevel.ezpeaklive.traxxasdb.generated._CoreProfile;
import com.garmevel.ezpeaklive.util.Predicate;
import com.garmevel.ezpeaklive.util.Sort;
import com.garmevel.peaklink.PeakMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class CoreProfile extends _CoreProfile {

    public CoreProfile(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * Inserts the profile but does not commit, so the caller fills in the rest and commits through
     * the context. Returns null if the insert gives nothing. lastSet is not set here, so the
     * profile shows in active queries only after lastSet gets a value above 0.
     */
    public static CoreProfile create()
    {
        CoreProfile profile = (CoreProfile)ManagedObjectContext.sharedContext.insertNewObjectForEntityName("CoreProfile");
        if (profile != null)
        {
            // The creation time is stored in seconds as a float, the same way as for chargers.
            profile.set_createdValue((System.currentTimeMillis() / 1000.0f));
            profile.set_name("Profile");
        }
        return profile;
    }

    /**
     * Unlike the active queries, this one has no lastSet filter, so profiles that were never set
     * are included, ordered after higher lastSet values.
     */
    public static CoreProfile[] allInstances() {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Sort[]{sort});
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    public static CoreProfile[] allActiveInstances()
    {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        // A profile is active only when lastSet is greater than 0.
        Predicate predicate = new Predicate("lastSet", Predicate.Condition.GREATER_THAN, 0);
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Predicate[]{ predicate }, new Sort[]{ sort });
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    /**
     * Adds an equality test on chemistry against the LEGACY_NIMH numeric value to the lastSet
     * filter.
     */
    public static CoreProfile[] allActiveLegacyNiMHInstances()
    {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        Predicate predicate = new Predicate("lastSet", Predicate.Condition.GREATER_THAN, 0);
        Predicate predicate2 = new Predicate("chemistry", Predicate.Condition.EQUAL, PeakMessage.CHEMISTRY.LEGACY_NIMH.getVal());
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Predicate[]{ predicate, predicate2 }, new Sort[]{ sort });
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    /**
     * Same as the NiMH query, with the chemistry test against LEGACY_LIPO.
     */
    public static CoreProfile[] allActiveLegacyLiPoInstances()
    {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        Predicate predicate = new Predicate("lastSet", Predicate.Condition.GREATER_THAN, 0);
        Predicate predicate2 = new Predicate("chemistry", Predicate.Condition.EQUAL, PeakMessage.CHEMISTRY.LEGACY_LIPO.getVal());
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Predicate[]{ predicate, predicate2 }, new Sort[]{ sort });
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    /**
     * cells is compared for equality and not checked first. A value of 0 or a negative count
     * simply returns whatever records match.
     */
    public static CoreProfile[] allActiveLegacyLiPoInstancesWithCells(int cells)
    {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        Predicate predicate = new Predicate("lastSet", Predicate.Condition.GREATER_THAN, 0);
        Predicate predicate2 = new Predicate("chemistry", Predicate.Condition.EQUAL, PeakMessage.CHEMISTRY.LEGACY_LIPO.getVal());
        Predicate predicate3 = new Predicate("cells", Predicate.Condition.EQUAL, cells);
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Predicate[]{ predicate, predicate2, predicate3 }, new Sort[]{ sort });
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    /**
     * The NiMH counterpart of the LiPo cell-count query. It uses the same three tests and the same
     * ordering.
     */
    public static CoreProfile[] allActiveLegacyNiMHInstancesWithCells(int cells)
    {
        ArrayList<CoreProfile> instances = new ArrayList<CoreProfile>();
        Predicate predicate = new Predicate("lastSet", Predicate.Condition.GREATER_THAN, 0);
        Predicate predicate2 = new Predicate("chemistry", Predicate.Condition.EQUAL, PeakMessage.CHEMISTRY.LEGACY_NIMH.getVal());
        Predicate predicate3 = new Predicate("cells", Predicate.Condition.EQUAL, cells);
        Sort sort = new Sort("lastSet", Sort.SortOrder.DESCENDING);
        ManagedObject[] coreProfile = ManagedObjectContext.sharedContext.fetchEntities("CoreProfile", new Predicate[]{ predicate, predicate2, predicate3 }, new Sort[]{ sort });
        if (coreProfile != null) {
            for (ManagedObject p : coreProfile) {
                instances.add((CoreProfile) p);
            }
        }
        return instances.toArray(new CoreProfile[instances.size()]);
    }

    /**
     * Names keep the lastSet-descending order of allInstances. Null or empty names are skipped,
     * and duplicate names are kept.
     */
    public static String[] allSavedProfileNames()
    {
        ArrayList<CoreProfile> profiles = new ArrayList<CoreProfile>(Arrays.asList(CoreProfile.allInstances()));
        ArrayList<String> names = new ArrayList<String>();
        for (CoreProfile profile : profiles)
        {
            String name = profile.get_name();
            if (name != null && name.length() > 0)
                names.add(name);
        }
        return names.toArray(new String[names.size()]);
    }
}
