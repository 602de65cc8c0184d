/*
 * Asks the user to choose NiMH or LiPo and lets the wizard continue only for a choice that the
 * charger state accepts. The radio group listener maps the checked button to a ChemistrySelection
 * and calls updateUI. updateUI sets the status text, shows or hides the warning icon and calls
 * delegate.wizardAllowProgress. Between onStart and onStop the page observes port-state and
 * battery-config notifications, so a LiPo choice is checked again as the charger reports changes.
 * nextButtonSelected writes the matching legacy chemistry code into the wizard profile.
 */
package com.garmevel.ezpeaklive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.peaklink.PeakMessage;

import java.util.HashMap;

public class WizardChemistryFragment extends WizardDialogFragment implements NotificationObserver {

    enum ChemistrySelection {
        None,
        NiMH,
        LiPo
    }

    private TextView _titleView;
    private TextView _statusTextView;
    private RadioGroup _chemistryRadioGroup;
    private RadioButton _chemistryNiMHRadioButton;
    private RadioButton _chemistryLiPoRadioButton;
    private ImageView _chemistryWarningImageView;
    /**
     * Starts at None, which keeps the wizard from moving on until a button is checked.
     */
    private ChemistrySelection _chemistrySelection = ChemistrySelection.None;

    public WizardChemistryFragment() {
        _trackingTitle = "wizard_chemistry";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wizard_chemistry, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v != null) {
            _titleView = v.findViewById(R.id.fragment_wizard_chemistry_title_textview);
            if (_titleView != null) {
                _titleView.setTypeface(MainActivity.typeface);
            }
            _statusTextView = v.findViewById(R.id.fragment_wizard_chemistry_description_textview);

            _chemistryRadioGroup = v.findViewById(R.id.fragment_wizard_chemistry_radiogroup);
            if (_chemistryRadioGroup != null) {
                _chemistryRadioGroup.setOnCheckedChangeListener(chemistryCheckListener);
                _chemistryNiMHRadioButton = v.findViewById(R.id.fragment_wizard_chemistry_nimh_radiobutton);
                if (_chemistryNiMHRadioButton != null) {
                    _chemistryNiMHRadioButton.setTypeface(MainActivity.typeface);
                }
                _chemistryLiPoRadioButton = v.findViewById(R.id.fragment_wizard_chemistry_lipo_radiobutton);
                if (_chemistryLiPoRadioButton != null) {
                    _chemistryLiPoRadioButton.setTypeface(MainActivity.typeface);
                }
            }

            _chemistryWarningImageView = v.findViewById(R.id.fragment_wizard_chemistry_warning_imageview);
            if (_chemistryWarningImageView != null) {
                _chemistryWarningImageView.setVisibility(View.GONE);
            }

            // Progress is blocked from the start, before any radio button is checked.
            if (delegate != null) {
                delegate.wizardAllowProgress(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are added here and removed in onStop, so notifications update the page only
        // while it is started.
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortStateChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryConfigChanged");
    }

    @Override
    public void onStop() {
        super.onStop();
        _mainViewModel.notificationCenter.removeObserver(this);
    }

    @Override
    public void nextButtonSelected() {
        super.nextButtonSelected();
        if (delegate != null && delegate.coreProfile != null) {
            if (_chemistrySelection == ChemistrySelection.NiMH) {
                // Any selection other than NiMH, None included, is written as the legacy LiPo
                // code.
                delegate.coreProfile.set_chemistryValue(PeakMessage.CHEMISTRY.LEGACY_NIMH.getVal());
            } else {
                delegate.coreProfile.set_chemistryValue(PeakMessage.CHEMISTRY.LEGACY_LIPO.getVal());
            }
        }
    }

    /**
     * A checked id that matches neither button, as when the group is cleared, maps to None.
     */
    private final RadioGroup.OnCheckedChangeListener chemistryCheckListener = (group, id) -> {
        boolean nimhSelected = (id == R.id.fragment_wizard_chemistry_nimh_radiobutton);
        boolean lipoSelected = (id == R.id.fragment_wizard_chemistry_lipo_radiobutton);
        if (nimhSelected) {
            _chemistrySelection = ChemistrySelection.NiMH;
        } else if (lipoSelected) {
            _chemistrySelection = ChemistrySelection.LiPo;
        } else {
            _chemistrySelection = ChemistrySelection.None;
        }

        updateUI();
    };

    /**
     * NiMH always allows progress but shows the warning. LiPo allows progress only when
     * charger.port0 reports a LiPo detected; otherwise progress is blocked and the no-balance-plug
     * text and the warning appear.
     */
    private void updateUI() {

        switch (_chemistrySelection) {
            case None:
                _statusTextView.setText(R.string.ChemistryView_Status_MainText);
                _chemistryWarningImageView.setVisibility(View.GONE);
                if (delegate != null) {
                    delegate.wizardAllowProgress(false);
                }
                break;
            case NiMH:
                _statusTextView.setText(R.string.ChemistryView_Status_NiMHSelectedWarning);
                _chemistryWarningImageView.setVisibility(View.VISIBLE);
                if (delegate != null) {
                    delegate.wizardAllowProgress(true);
                }
                break;
            case LiPo:
                if (charger.port0.isLiPoDetected()) {
                    _statusTextView.setText(R.string.ChemistryView_Status_MainText);
                    _chemistryWarningImageView.setVisibility(View.GONE);
                    if (delegate != null) {
                        delegate.wizardAllowProgress(true);
                    }
                } else {
                    _statusTextView.setText(R.string.ChemistryView_Status_LiPoSelectedNoBalancePlug);
                    _chemistryWarningImageView.setVisibility(View.VISIBLE);
                    if (delegate != null) {
                        delegate.wizardAllowProgress(false);
                    }
                }
        }
    }

    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Reference comparison: only a notification whose "charger" entry is this same Charger
        // object refreshes the page, and only once that charger reports ready.
        if (this.charger == userInfo.get("charger") && charger.ready()) {
            switch (name) {
                case "NotifyChargerPortStateChanged":
                case "NotifyChargerBatteryConfigChanged":
                    updateUI();
                    break;
                default:
                    break;
            }
        }
    }
}
