/*
 * Reads charger model records from the default context, not the shared one. It can list them all
 * by name, or pick one by model reference and return a shared-context clone of it, so callers get
 * an object bound to the shared context rather than the default one.
 */
package com.garmevel.ezpeaklive.traxxasdb;

import com.garmevel.ezpeaklive.traxxasdb.generated._CoreChargerModel;
import com.garmevel.ezpeaklive.util.Predicate;
import com.garmevel.ezpeaklive.util.Sort;
import com.garmevel.peaklink.PeakMessage;

import java.util.ArrayList;

public class CoreChargerModel extends _CoreChargerModel {

    public CoreChargerModel(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    public static CoreChargerModel[] allModels()
    {
        ArrayList<CoreChargerModel> models = new ArrayList<CoreChargerModel>();
        // The list is sorted by name ascending. A null fetch result gives an empty array.
        Sort sort = new Sort("name", Sort.SortOrder.ASCENDING);
        ManagedObject[] coreChargerModel = ManagedObjectContext.defaultContext.fetchEntities("CoreChargerModel", new Sort[]{sort});
        if (coreChargerModel != null) {
            for (ManagedObject c : coreChargerModel) {
                models.add((CoreChargerModel) c);
            }
        }
        return models.toArray(new CoreChargerModel[models.size()]);
    }

    /**
     * Matches on the enum's numeric value, so model must be non-null. Returns null when no record
     * matched, and otherwise the object from cloneAsSharedObject rather than the fetched one.
     */
    public static CoreChargerModel createChargerModelWithModel(PeakMessage.MODEL_REFERENCE model)
    {
        CoreChargerModel assignedModel = null;
        Predicate predicate = new Predicate("model", Predicate.Condition.EQUAL, model.getVal());

        CoreChargerModel gotModel = (CoreChargerModel) ManagedObjectContext.defaultContext.fetchEntity("CoreChargerModel", new Predicate[] { predicate });
        if (gotModel!= null)
        {
            assignedModel = (CoreChargerModel) ManagedObjectContext.cloneAsSharedObject(gotModel);
        }
        return assignedModel;
    }
}
