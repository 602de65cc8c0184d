/*
 * Base for the wizard pages: it holds the owning WizardFragment, the charger and port being set up
 * and the page kind, and gives nextButtonSelected as an empty hook that pages override.
 */
package com.garmevel.ezpeaklive.fragments;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.ChargerPort;

public class WizardDialogFragment extends GarmevelFragment {

    enum WizardPage {
        None,
        Chemistry,
        ProfileSelection,
        CellCountNiMH,
        CellCountLiPo,
        Capacity,
        ChargeRate,
        Review
    }

    public WizardFragment delegate = null;
    public ChargerPort chargerPort = null;
    public Charger charger = null;
    public WizardPage page;
    public WizardDialogFragment() {
        _trackingTitle = "wizard_dialog";
    }

    public void nextButtonSelected() {
        // Overriden by specific wizard pages.
    }
}
