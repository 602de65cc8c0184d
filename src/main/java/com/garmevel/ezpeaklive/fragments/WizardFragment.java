/*
 * Runs a step-by-step battery setup wizard for one charger port and sends the result to the
 * charger. When the activity is created, it seeds a fresh CoreProfile from the port's last battery
 * config and builds an ordered page list. That list depends on whether the battery is ID,
 * LiPo-detected or connected, and whether saved profiles exist. Each Next press lets the visible
 * page finish, then replaces the dialog container with the next page's fragment on the back stack;
 * after the last page the profile goes out as a battery-config message. While started, it listens
 * for charger notifications and closes itself through chargerFragment when the same charger
 * changes state.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.ChargerPort;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.peaklink.PeakMessage;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Result_v2;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Set_v1;
import com.garmevel.peaklink.PeakMessage_Battery_Config_Set_v2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link GarmevelFragment} that hosts an item of type {@link WizardDialogFragment} in a {@link FragmentManager}. It has a quasi-modal feel to it.
 */
public class WizardFragment extends GarmevelFragment implements NotificationObserver {

    /**
     * Set by the creator before onActivityCreated runs; handed to every page fragment and compared
     * by reference against the charger carried in notifications.
     */
    public Charger charger;
    public ChargerPort chargerPort;
    /**
     * Performs the actual close; when null, every close request is ignored.
     */
    public ChargerFragment chargerFragment;
    /**
     * Replaced with a new profile in onActivityCreated; after a successful send it is also stored
     * on the charger.
     */
    public CoreProfile coreProfile;
    /**
     * A non-empty array replaces the cell-count, capacity and charge-rate pages with a single
     * profile selection page.
     */
    public CoreProfile[] profiles;
    /**
     * Pages in presentation order, rebuilt on each onActivityCreated.
     */
    private final ArrayList<WizardDialogFragment.WizardPage> _pages;
    /**
     * Index of the next page to present, not the visible one: after page k is shown it holds k+1,
     * so it equals the page count while the last page is showing.
     */
    private int _pageIndex;
    private TextView _titleTextView;
    private Button _nextButton;
    private Button _changeButton;
    /**
     * Set after a successful send so the next config-changed notification from this charger closes
     * the wizard.
     */
    private boolean _submittedBatteryConfig;
    /**
     * Back-stack tag of the first page shown; the Change button pops back through it to restart
     * the wizard.
     */
    private String _firstFragmentTag;

    /**
     * Mandatory public constructor.
     */
    public WizardFragment() {
        _pages = new ArrayList<>();
        profiles = new CoreProfile[0];
        _pageIndex = 0;
        _trackingTitle = "wizard";
    }

    // GarmevelFragment overrides

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wizard, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Must run after the view exists, because the buttons and title are looked up on
        // getView().
        super.onActivityCreated(savedInstanceState);

        final View fragmentView = getView();
        if (fragmentView != null) {
            _titleTextView = (TextView)fragmentView.findViewById(R.id.fragment_wizard_title_textview);
            if (_titleTextView != null) {
                _titleTextView.setTypeface(MainActivity.typeface);
            }
            final LinearLayout dialogView = (LinearLayout)fragmentView.findViewById(R.id.fragment_wizard_dialog_fragment);
            _nextButton = (Button)fragmentView.findViewById(R.id.fragment_wizard_navigation_next_button);
            if (_nextButton != null) {
                _nextButton.setTypeface(MainActivity.typeface);
                _nextButton.setOnClickListener(view -> nextButtonTouched());
            }
            final Button cancelButton = (Button)fragmentView.findViewById(R.id.fragment_wizard_navigation_cancel_button);
            if (_nextButton != null) {
                cancelButton.setTypeface(MainActivity.typeface);
                cancelButton.setOnClickListener(view -> wizardClose());
            }
            _changeButton = (Button)fragmentView.findViewById(R.id.fragment_wizard_navigation_change_button);
            if (_nextButton != null) {
                _changeButton.setTypeface(MainActivity.typeface);
                // Pops every wizard page up to and including the first, resets the index and
                // presents page 0 again; does nothing if no page has been shown yet.
                _changeButton.setOnClickListener(view -> {
                    final FragmentManager fragmentManager = _activity.getFragmentManager();
                    if (_firstFragmentTag != null) {
                        fragmentManager.popBackStack (_firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        _firstFragmentTag = null;
                        _pageIndex = 0;
                        nextButtonTouched();
                    }
                });
            }

            // Clearing first keeps a repeated onActivityCreated from appending a second copy of
            // the pages.
            _pages.clear();
            // Without a port no pages are built and nothing is presented, leaving the container
            // empty.
            if (chargerPort != null) {
                // Set up the pages to present
                coreProfile = CoreProfile.create();
                final boolean hasBattery = chargerPort.batteryConnected();
                final PeakMessage_Battery_Config_Result_v2 config = chargerPort.batteryConfig;
                if (config != null) {
                    double capacity;
                    // ID batteries report their rating in units of 100 mAh, converted here as 50 to 5.0.
                    // Other batteries use the capacity previously entered on the port. This value
                    // only feeds chargeRateMax.
                    if (chargerPort.isId()) {
                        capacity = config.get_mah_rating() / 10.0;
                    } else {
                        capacity = chargerPort.enteredCapacity;
                    }

                    // Use the last applied config as a starting point
                    final short cells = config.get_cell_count();
                    // The stored charge current is in tenths of an amp, so 25 becomes 2.5 A. A
                    // stored 0 falls back to chargeRateMax, and anything still below 1 A is raised
                    // to 1 A.
                    double chargeCurrent = config.get_charge_current() / 10.0;
                    if (chargeCurrent < 1) {
                        chargeCurrent = chargerPort.chargeRateMax(capacity, cells);
                    }
                    if (chargeCurrent < 1) {
                        chargeCurrent = 1;
                    }
                    // The profile capacity is in mAh; mah_rating is in units of 100 mAh.
                    coreProfile.set_capacityValue(config.get_mah_rating() * 100);
                    coreProfile.set_currentValue((float)chargeCurrent);
                    coreProfile.set_chemistryValue(config.get_chemistry().getVal());
                    coreProfile.set_cellsValue(config.get_cell_count());
                    coreProfile.set_lipoOptionValue(config.get_lipo_option().getVal());
                }
                // Example: a non-ID, non-LiPo connected battery with no profiles gets Chemistry,
                // CellCountNiMH, Capacity, ChargeRate, Review. An ID battery with no profiles gets
                // only ChargeRate, Review.
                if (!chargerPort.isId()) {
                    // Counter-ID wizard
                    if (chargerPort.isLiPoDetected()) {
                        // - LiPo Detection Mechanism
                        coreProfile.set_chemistryValue(PeakMessage.CHEMISTRY.LEGACY_LIPO.getVal());
                    } else if (hasBattery) {
                        // - Generic Un-ID Counter Wizard
                        _pages.add(WizardDialogFragment.WizardPage.Chemistry);
                    }
                    if (profiles.length > 0) {
                        _pages.add(WizardDialogFragment.WizardPage.ProfileSelection);
                    } else {
                        if (!chargerPort.isLiPoDetected()) {
                            _pages.add(WizardDialogFragment.WizardPage.CellCountNiMH);
                        }
                        _pages.add(WizardDialogFragment.WizardPage.Capacity);
                    }
                }
                // This should go last
                if (profiles.length == 0) {
                    // With profiles present the charge rate comes from the selected profile, so
                    // this page is only added when there are none.
                    _pages.add(WizardDialogFragment.WizardPage.ChargeRate);
                }
                _pages.add(WizardDialogFragment.WizardPage.Review);

                // Presents page 0 and advances the index to 1.
                nextButtonTouched();
            }
        }
    }

    @Override
    public void onResume() {
        // Home scrolling is paused while the wizard is resumed; onPause posts the matching resume.
        super.onResume();

        // Pause scrolling
        final HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("pause", true);
        MainViewModel.i.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", userInfo);

        // Refreshes the button labels and title, which depend on the page index and on charger
        // details set after construction.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resume scrolling
        final HashMap<String,Object> userInfo = new HashMap<>();
        userInfo.put("pause", false);
        MainViewModel.i.notificationCenter.postNotificationName("NotifyHomeViewPauseScrolling", userInfo);
    }

    @Override
    public void onStart() {
        // Observers are added here and all removed in onStop, so notifications are only handled
        // while the fragment is started.
        super.onStart();

        // Wait for some notifications
        _mainViewModel.notificationCenter.addObserver(this, "NotifyBluetoothStateChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerPortStateChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargeStateChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryConfigChanged");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryConnected");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerBatteryDisconnected");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingStarted");
        _mainViewModel.notificationCenter.addObserver(this, "NotifyChargerChargingStopped");
    }

    @Override
    public void onStop() {
        _mainViewModel.notificationCenter.removeObserver(this);

        super.onStop();
    }

    /**
     * Because the index already points past the visible page, equality with the page count means
     * the final page is showing: Next reads Done and Change appears. On a dual-port charger,
     * PORT_1 gets the right-port subtitle and any other port the left.
     */
    private void updateUI() {
        if (_pageIndex == _pages.size()) {
            _nextButton.setText(R.string.WizardView_NavButton_Done);
            _changeButton.setVisibility(View.VISIBLE);
        } else {
            _nextButton.setText(R.string.WizardView_NavButton_Next);
            _changeButton.setVisibility(View.GONE);
        }

        if (charger != null && chargerPort != null && charger.isDualPort()) {
            final String portPrefix = chargerPort.portReference == PeakMessage.PORT_REFERENCE.PORT_1 ?
                    getResources().getString(R.string.WizardView_SubTitle_RightChargePort) :
                    getResources().getString(R.string.WizardView_SubTitle_LeftChargePort);
            _titleTextView.setText(String.format("%s - %s", getResources().getString(R.string.WizardView_Title), portPrefix));
        } else {
            _titleTextView.setText(R.string.WizardView_Title);
        }
    }

    /**
     * The visible page is told first, so it can save its input before being replaced. Once every
     * page has been shown, the next press sends the config instead. A failed send leaves the
     * wizard open on the last page.
     */
    private void nextButtonTouched() {
        final Fragment dialogFragment = _activity.getFragmentManager().findFragmentById(R.id.fragment_wizard_dialog_fragment);
        if (dialogFragment instanceof WizardDialogFragment) {
            ((WizardDialogFragment)dialogFragment).nextButtonSelected();
        }

        if (_pageIndex < _pages.size()) {
            presentPage(_pages.get(_pageIndex++));
        } else {
            // Apply Core Profile settings
            sendBatteryConfigToCharger();
        }
    }

    private boolean sendBatteryConfigToCharger() {
        // Chargers reporting PeakLink version 1 or lower get the v1 message; newer ones get v2,
        // which also names the target port.
        if (charger.peakLinkVersion <= 1) {
            final PeakMessage_Battery_Config_Set_v1 message = new PeakMessage_Battery_Config_Set_v1();
            // A NiMH battery reporting no voltage is always sent as low-voltage NiMH, whatever
            // chemistry the profile holds.
            if (chargerPort.portState == PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED) {
                message.set_chemistry(PeakMessage.CHEMISTRY.LOW_V_NIMH);
            } else {
                message.set_chemistry(PeakMessage.CHEMISTRY.fromVal(coreProfile.get_chemistryValue()));
            }
            message.set_lipo_option(PeakMessage.LIPO_OPTION.fromVal(coreProfile.get_lipoOptionValue()));
            // Converts amps to tenths of an amp; the short cast truncates, so 2.55 A is sent as
            // 25.
            message.set_charge_current((short)(10 * coreProfile.get_currentValue()));
            if (charger.sendMessage(message)) {
                _submittedBatteryConfig = true;
                charger.coreProfile = coreProfile;
                // The port's entered capacity is in Ah; the profile capacity is in mAh.
                chargerPort.enteredCapacity = coreProfile.get_capacityValue() / 1000.0;
                return true;
            }
        } else {
            final PeakMessage_Battery_Config_Set_v2 message = new PeakMessage_Battery_Config_Set_v2();
            message.set_port_ref(chargerPort.portReference);
            if (chargerPort.portState == PeakMessage.PORT_STATE.NIMH_NO_VOLTAGE_BATTERY_DETECTED) {
                message.set_chemistry(PeakMessage.CHEMISTRY.LOW_V_NIMH);
            } else {
                message.set_chemistry(PeakMessage.CHEMISTRY.fromVal(coreProfile.get_chemistryValue()));
            }
            message.set_lipo_option(PeakMessage.LIPO_OPTION.fromVal(coreProfile.get_lipoOptionValue()));
            message.set_charge_current((short)(10 * coreProfile.get_currentValue()));
            if (charger.sendMessage(message)) {
                _submittedBatteryConfig = true;
                charger.coreProfile = coreProfile;
                chargerPort.enteredCapacity = coreProfile.get_capacityValue() / 1000.0;
                return true;
            }
        }
        // Reached only when the send fails; no state is changed in that case.
        return false;
    }

    private void presentPage(final WizardDialogFragment.WizardPage page) {
        // Create the fragment
        WizardDialogFragment dialogFragment = null;
        // Both cell-count pages share one fragment class; any page without a case presents
        // nothing.
        switch (page) {
            case Chemistry:
                dialogFragment = new WizardChemistryFragment();
                break;
            case ProfileSelection:
                dialogFragment = new WizardProfileSelectionFragment();
                break;
            case CellCountNiMH:
            case CellCountLiPo:
                dialogFragment = new WizardCellCountFragment();
                break;
            case Capacity:
                dialogFragment = new WizardCapacityFragment();
                break;
            case ChargeRate:
                dialogFragment = new WizardChargeRateFragment();
                break;
            case Review:
                dialogFragment = new WizardReviewFragment();
                break;
            default:
                break;
        }

        // Set up and present the fragment
        if (dialogFragment != null) {
            // Each page gets the charger and port, and calls back into this fragment through the
            // delegate.
            dialogFragment.charger = charger;
            dialogFragment.chargerPort = chargerPort;
            dialogFragment.delegate = this;
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The class name is the tag, so the first page's tag is what Change pops back to.
                final String fragmentTag = dialogFragment.getClass().getSimpleName();
                if (_firstFragmentTag == null) {
                    _firstFragmentTag = fragmentTag;
                }
                fragmentTransaction.replace(R.id.fragment_wizard_dialog_fragment, dialogFragment, fragmentTag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack(fragmentTag);
                // Allowing state loss avoids an exception when a page is presented after the
                // activity has saved its state, at the risk of that transaction not being
                // restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        // Runs even when no fragment was created, so the buttons still follow the advanced index.
        updateUI();
    }

    private void wizardClose() {
        if (chargerFragment != null) {
            chargerFragment.closeFragment();
        }
    }

    // - WizardDialogFragment.Delegate methods

    public void wizardAllowProgress(final boolean allow) {
        // INVISIBLE rather than GONE keeps the button's space, so the navigation row does not
        // shift.
        _nextButton.setVisibility(allow ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Delegate callbacks the wizard does not act on.
     */
    public void wizardPresentPage(final WizardDialogFragment.WizardPage page) { }
    public void wizardNextPage() {
        // Makes Next visible again, then advances exactly as a Next press would.
        wizardAllowProgress(true);
        nextButtonTouched();
    }
    public void wizardPrevPage() { }
    public void wizardRemovePage(final WizardDialogFragment.WizardPage page) { }
    public void wizardSetNextTitle(final String title) { }
    public void wizardSetPrevTitle(final String title) { }

    // - NotificationObserver overrides

    @Override
    public void handleNotification(final String notificationName, final HashMap<String, Object> userInfo) {
        // Each charger handler ignores notifications whose charger is not this wizard's charger,
        // compared by reference.
        switch (notificationName) {
            case "NotifyBluetoothStateChanged": bluetoothStateChanged(); break;
            case "NotifyBackButtonTouched": backButtonTouched(); break;
            case "NotifyChargerAvailabilityChanged":
                // userInfo: ["charger" : charger]
                chargerAvailabilityChanged((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerPortStateChanged":
                // userInfo: ["charger" : charger]
                chargerPortStateChanged((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerChargeStateChanged":
                // userInfo: ["charger" : charger]
                chargerChargeStateChanged((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerBatteryConfigChanged":
                // userInfo: ["charger" : charger]
                chargerBatteryConfigChanged((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerBatteryConnected":
                // userInfo: ["charger" : charger]
                chargerBatteryConnected((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerBatteryDisconnected":
                // userInfo: ["charger" : charger]
                chargerBatteryDisconnected((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerChargingStarted":
                // userInfo: ["charger" : charger]
                chargerChargingStarted((Charger)userInfo.get("charger"));
                break;
            case "NotifyChargerChargingStopped":
                // userInfo: ["charger" : charger]
                chargerChargingStopped((Charger)userInfo.get("charger"));
                break;
        }
    }

    // - NotificationObserver handlers

    private void bluetoothStateChanged() {
    }

    @Override
    public void backButtonTouched() {
        // The hardware back button closes the whole wizard instead of stepping back a page.
        wizardClose();
    }

    /**
     * Any availability change of this wizard's charger closes the wizard.
     */
    private void chargerAvailabilityChanged(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }

        wizardClose();
    }

    /**
     * A port state change on this charger ends the wizard.
     */
    private void chargerPortStateChanged(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }

        wizardClose();
    }

    private void chargerChargeStateChanged(final Charger charger) {
    }

    /**
     * Only a config change that follows this wizard's own send closes it; the flag is cleared
     * first so a later change does not close again, and config changes from elsewhere leave it
     * open.
     */
    private void chargerBatteryConfigChanged(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }
        if (_submittedBatteryConfig) {
            _submittedBatteryConfig = false;
            wizardClose();
        }
    }

    /**
     * Connecting a battery to this charger mid-wizard closes the wizard.
     */
    private void chargerBatteryConnected(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }
        wizardClose();
    }

    /**
     * Disconnecting a battery from this charger closes the wizard.
     */
    private void chargerBatteryDisconnected(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }
        wizardClose();
    }

    /**
     * Charging starting on this charger closes the wizard.
     */
    private void chargerChargingStarted(final Charger charger) {
        // userInfo: ["charger" : charger]
        if (this.charger != charger) {
            return;
        }

        wizardClose();
    }

    /**
     * Charging stopping leaves the wizard open.
     */
    private void chargerChargingStopped(final Charger charger) {
    }

}
