/*
 * Presents two charger settings, ID-only mode and the passcode lock, each as an on/off radio
 * group. The creator must set charger, chargerFragment and fragmentContainerId before the fragment
 * resumes, because onResume asserts the first two and updateUI reads the charger. updateUI checks
 * the buttons that match the charger's current state while the listeners are detached, then
 * reattaches them so that only user changes take effect. Turning ID-only mode on writes the value
 * straight to the charger, turning it off opens a warning screen, and any change in the passcode
 * group opens a lock screen; both screens replace this one in the same container and receive the
 * same three fields.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;

import java.util.HashMap;

@SuppressWarnings("unused")
public class ChargerSetupFragment extends GarmevelFragment implements NotificationObserver
{
  /**
   * The charger whose settings this screen shows and edits; the creator sets it before resume.
   */
  public Charger charger;
  /**
   * Passed on unchanged to the warning and lock screens.
   */
  public ChargerFragment chargerFragment;
  /**
   * The id of the container this fragment sits in; the follow-up screens replace it there.
   */
  public int fragmentContainerId;

  private TextView _titleTextView;

  private TextView _idModeTextView;
  private RadioGroup _idModeRadioGroup;
  private RadioButton _idModeOnRadioButton;
  private RadioButton _idModeOffRadioButton;

  private TextView _passcodeTextView;
  private RadioGroup _passcodeRadioGroup;
  private RadioButton _passcodeOnRadioButton;
  private RadioButton _passcodeOffRadioButton;

  public ChargerSetupFragment() {
    super();

    this._trackingTitle = "charger_setup";
    this._title = "ADVANCED CHARGER SETTINGS";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    assert (inflater != null);

    return inflater.inflate(R.layout.fragment_charger_setup, container, false);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final View pView = this.getView();
    if (pView == null) return;

    // Views are looked up once here and kept in fields; the radio buttons are fetched only when
    // their group exists.
    this._titleTextView = (TextView) pView.findViewById(R.id.fragment_charger_setup_title_textview);
    if (this._titleTextView != null) {
      this._titleTextView.setTypeface(MainActivity.typeface);
    }

    this._idModeTextView = (TextView) pView.findViewById(R.id.fragment_charger_setup_idonlymode_textview);
    if (this._idModeTextView != null) {
      this._idModeTextView.setTypeface(MainActivity.typeface);
    }

    this._idModeRadioGroup = (RadioGroup) pView.findViewById(R.id.fragment_charger_setup_idonlymode_radiogroup);
    if (this._idModeRadioGroup != null) {
      this._idModeOnRadioButton = (RadioButton) pView.findViewById(R.id.fragment_charger_setup_idonlymode_on_radiobutton);
      if (this._idModeOnRadioButton != null) {
        this._idModeOnRadioButton.setTypeface(MainActivity.typeface);
      }
      this._idModeOffRadioButton = (RadioButton) pView.findViewById(R.id.fragment_charger_setup_idonlymode_off_radiobutton);
      if (this._idModeOffRadioButton != null) {
        this._idModeOffRadioButton.setTypeface(MainActivity.typeface);
      }
    }

    this._passcodeTextView = (TextView) pView.findViewById(R.id.fragment_charger_setup_passcode_textview);
    if (this._passcodeTextView != null) {
      this._passcodeTextView.setTypeface(MainActivity.typeface);
    }

    this._passcodeRadioGroup = (RadioGroup) pView.findViewById(R.id.fragment_charger_setup_passcode_radiogroup);
    if (this._passcodeRadioGroup != null) {
      this._passcodeOnRadioButton = (RadioButton) pView.findViewById(R.id.fragment_charger_setup_passcode_on_radiobutton);
      if (this._idModeOnRadioButton != null) {
        this._passcodeOnRadioButton.setTypeface(MainActivity.typeface);
      }
      this._passcodeOffRadioButton = (RadioButton) pView.findViewById(R.id.fragment_charger_setup_passcode_off_radiobutton);
      if (this._passcodeOffRadioButton != null) {
        this._passcodeOffRadioButton.setTypeface(MainActivity.typeface);
      }
    }
  }

  @Override public void onStart()
  {
    super.onStart();
  }

  @Override public void onStop()
  {
    super.onStop();

    this._mainViewModel.notificationCenter.removeObserver(this);
  }

  @Override public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    assert (this.charger != null);
    assert (this.chargerFragment != null);

    // Runs on every resume, so returning from the warning or lock screen shows the charger's
    // current state.
    this.updateUI();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override public void handleNotification(String notificationName, HashMap<String, Object> parameters)
  {
  }

  /**
   * Must run after onActivityCreated, because it uses the radio-group fields directly.
   */
  private void updateUI()
  {
    assert (this.charger != null);

    // Detach the listeners so that setting the current state does not trigger them
    this._idModeRadioGroup.setOnCheckedChangeListener(null);
    this._passcodeRadioGroup.setOnCheckedChangeListener(null);

    if (this.charger.coreCharger.get_iDOnlyValue()) {
      this._idModeRadioGroup.check(R.id.fragment_charger_setup_idonlymode_on_radiobutton);
    } else {
      this._idModeRadioGroup.check(R.id.fragment_charger_setup_idonlymode_off_radiobutton);
    }

    // Any positive lock code counts as a passcode being set, so a lock code of 0 shows Off.
    if (this.charger.lockCode() > 0) {
      this._passcodeRadioGroup.check(R.id.fragment_charger_setup_passcode_on_radiobutton);
    } else {
      this._passcodeRadioGroup.check(R.id.fragment_charger_setup_passcode_off_radiobutton);
    }

    this._idModeRadioGroup.setOnCheckedChangeListener(this.idModeCheckListener);
    this._passcodeRadioGroup.setOnCheckedChangeListener(this.passcodeCheckListener);
  }

  /**
   * A field listener, so it reads charger when the user taps rather than when the listener is
   * created.
   */
  private final RadioGroup.OnCheckedChangeListener idModeCheckListener = new RadioGroup.OnCheckedChangeListener() {
    @Override public void onCheckedChanged(final RadioGroup group, final int checkedId)
    {
      // Only the On choice is applied directly; the Off choice goes through the warning screen,
      // which receives the charger to act on.
      if (checkedId == R.id.fragment_charger_setup_idonlymode_on_radiobutton) {
        charger.coreCharger.set_iDOnlyValue(true);
      } else {
        presentChargerSetupWarningFragment();
      }
    }
  };

  private void presentChargerSetupWarningFragment()
  {
    final ChargerSetupWarningFragment fragment = new ChargerSetupWarningFragment();
    // Copies over the three fields the new screen needs, since it is created without an argument
    // bundle.
    fragment.charger = this.charger;
    fragment.chargerFragment = this.chargerFragment;
    fragment.fragmentContainerId = this.fragmentContainerId;

    final FragmentManager fm = getFragmentManager();
    if (fm != null) {
      final FragmentTransaction ft = fm.beginTransaction();
      // The class name serves as both the fragment tag and the back-stack entry name, so Back
      // returns to this screen.
      final String tag = fragment.getClass().getSimpleName();
      ft.replace(this.fragmentContainerId, fragment, tag);
      ft.setTransition(FragmentTransaction.TRANSIT_NONE);
      ft.addToBackStack(tag);
      // Commits even after the state has been saved, accepting that the transaction may be lost if
      // that state is later restored.
      ft.commitAllowingStateLoss();
    }
  }


  /**
   * Fires for either choice, so turning the passcode on or off both go through the lock screen.
   */
  private final RadioGroup.OnCheckedChangeListener passcodeCheckListener = (group, checkedId) -> presentChargerSetupLockFragment();

  private void presentChargerSetupLockFragment()
  {
    final ChargerSetupLockFragment fragment = new ChargerSetupLockFragment();
    fragment.charger = this.charger;
    fragment.chargerFragment = this.chargerFragment;
    fragment.fragmentContainerId = this.fragmentContainerId;

    final FragmentManager fm = getFragmentManager();
    if (fm != null) {
      final FragmentTransaction ft = fm.beginTransaction();
      final String tag = fragment.getClass().getSimpleName();
      ft.replace(this.fragmentContainerId, fragment, tag);
      ft.setTransition(FragmentTransaction.TRANSIT_NONE);
      ft.addToBackStack(tag);
      ft.commitAllowingStateLoss();
    }
  }
}
