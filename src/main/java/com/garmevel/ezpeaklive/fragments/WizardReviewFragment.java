/*
 * Final wizard page: it shows the profile being built in delegate.coreProfile (capacity, charge
 * rate, cell count, chemistry and LiPo option) and lets the user save it under a name. updateUI
 * draws everything from that profile and from chargerPort, and it runs on resume, on each option
 * change and after the save dialog closes with Save. The radio group writes the chosen LiPo option
 * back into the delegate's profile. The save button opens a name dialog that proposes a default
 * name not already in _savedProfileNames, blocks names that collide with it, then clones the
 * delegate's profile, stamps the name and time, and commits. The save button is hidden for ID
 * batteries and when a stored profile already matches chemistry, current and capacity.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.traxxasdb.CoreProfile;
import com.garmevel.ezpeaklive.traxxasdb.ManagedObjectContext;
import com.garmevel.ezpeaklive.util.StringUtil;
import com.garmevel.peaklink.PeakMessage;

import java.util.Locale;

import me.grantland.widget.AutofitTextView;

public class WizardReviewFragment extends WizardDialogFragment {

	public WizardReviewFragment() {
		_trackingTitle = "wizard_review";
	}

	private LinearLayout _optionContainer;
	private TextView _optionTitleTextView;
	private RadioGroup _optionRadioGroup;
	private RadioButton _optionBalanceRadioButton;
	private RadioButton _optionFastRadioButton;
	private RadioButton _optionStorageRadioButton;
	private TextView _optionDescriptionTextView;
	private AutofitTextView _chemistryTitleTextView;
	private TextView _chemistryValueTextView;
	private AutofitTextView _cellsTitleTextView;
	private TextView _cellsValueTextView;
	private AutofitTextView _capacityTitleTextView;
	private TextView _capacityValueTextView;
	private AutofitTextView _chargeRateTitleTextView;
	private TextView _chargeRateValueTextView;
	private Button _saveProfileButton;

	/**
	 * Filled in onResume. The save dialog uses it both to pick the default name and to flag
	 * collisions while the user types.
	 */
	private String[] _savedProfileNames;
	/**
	 * The default name shown as the hint, which is also used when the field is left empty.
	 */
	private String _placeholderName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View _view = inflater.inflate(R.layout.fragment_wizard_review, container, false);

		// updateUI dereferences these views without null checks, so each id has to exist in the
		// layout.
		_optionContainer = (LinearLayout)_view.findViewById(R.id.fragment_wizard_review_option_container);

		_optionTitleTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_option_title_textview);
		if (_optionTitleTextView != null) {
			_optionTitleTextView.setTypeface(MainActivity.typeface);
		}

		_optionRadioGroup = (RadioGroup)_view.findViewById(R.id.fragment_wizard_review_option_radiogroup);
		if (_optionRadioGroup != null) {

			_optionBalanceRadioButton = (RadioButton)_view.findViewById(R.id.fragment_wizard_review_option_balance_radiobutton);
			if (_optionBalanceRadioButton != null) {
				_optionBalanceRadioButton.setTypeface(MainActivity.typeface);
			}

			_optionFastRadioButton = (RadioButton)_view.findViewById(R.id.fragment_wizard_review_option_fast_radiobutton);
			if (_optionFastRadioButton != null) {
				_optionFastRadioButton.setTypeface(MainActivity.typeface);
			}

			_optionStorageRadioButton = (RadioButton)_view.findViewById(R.id.fragment_wizard_review_option_storage_radiobutton);
			if (_optionStorageRadioButton != null) {
				_optionStorageRadioButton.setTypeface(MainActivity.typeface);
			}

			// Any id other than storage or fast, including -1 when the group is cleared, maps to
			// BALANCE. updateUI then calls check() for the button that is already checked;
			// RadioGroup ignores that call, so the two do not loop.
			_optionRadioGroup.setOnCheckedChangeListener(
					(rg, viewId) -> {
						if (delegate != null) {
							if (delegate.coreProfile != null) {
								switch (viewId) {
									case R.id.fragment_wizard_review_option_storage_radiobutton:
										delegate.coreProfile.set_lipoOptionValue(PeakMessage.LIPO_OPTION.STORAGE.getVal());
										break;

									case R.id.fragment_wizard_review_option_fast_radiobutton:
										delegate.coreProfile.set_lipoOptionValue(PeakMessage.LIPO_OPTION.FAST.getVal());
										break;

									case R.id.fragment_wizard_review_option_balance_radiobutton:
									default:
										delegate.coreProfile.set_lipoOptionValue(PeakMessage.LIPO_OPTION.BALANCE.getVal());
										break;
								}
							}
						}

						WizardReviewFragment.this.updateUI();
					});
		}

		_optionDescriptionTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_option_description_textview);

		_chemistryTitleTextView = (AutofitTextView)_view.findViewById(R.id.fragment_wizard_review_chemistry_title_textview);
		if (_chemistryTitleTextView != null) {
			_chemistryTitleTextView.setTypeface(MainActivity.typeface);
		}

		_chemistryValueTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_chemistry_value_textview);
		if (_chemistryValueTextView != null) {
			_chemistryValueTextView.setTypeface(MainActivity.typeface);
		}

		_cellsTitleTextView = (AutofitTextView)_view.findViewById(R.id.fragment_wizard_review_cells_title_textview);
		if (_cellsTitleTextView != null) {
			_cellsTitleTextView.setTypeface(MainActivity.typeface);
		}

		_cellsValueTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_cells_value_textview);
		if (_cellsValueTextView != null) {
			_cellsValueTextView.setTypeface(MainActivity.typeface);
		}

		_capacityTitleTextView = (AutofitTextView)_view.findViewById(R.id.fragment_wizard_review_capacity_title_textview);
		if (_capacityTitleTextView != null) {
			_capacityTitleTextView.setTypeface(MainActivity.typeface);
		}

		_capacityValueTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_capacity_value_textview);
		if (_capacityValueTextView != null) {
			_capacityValueTextView.setTypeface(MainActivity.typeface);
		}

		_chargeRateTitleTextView = (AutofitTextView)_view.findViewById(R.id.fragment_wizard_review_charge_rate_title_textview);
		if (_chargeRateTitleTextView != null) {
			_chargeRateTitleTextView.setTypeface(MainActivity.typeface);
		}

		_chargeRateValueTextView = (TextView)_view.findViewById(R.id.fragment_wizard_review_charge_rate_value_textview);
		if (_chargeRateValueTextView != null) {
			_chargeRateValueTextView.setTypeface(MainActivity.typeface);
		}

		_saveProfileButton = (Button)_view.findViewById(R.id.fragment_wizard_review_save_profile_button);
		if (_saveProfileButton != null) {
			_saveProfileButton.setTypeface(MainActivity.typeface);
			_saveProfileButton.setOnClickListener(
					(v) -> {
						final MainActivity a = MainActivity.i;
						if (a == null) {
							return;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(a);
						builder.setTitle(R.string.ReviewView_Alert_NewProfile_Title);

						// Example with default name D: if "D" and "d (1)" are saved, val goes 0,
						// 1, 2 and "D (2)" is proposed, because matching ignores case. Locale.US
						// keeps the digits ASCII.
						int val = 0;
						final String defaultName = StringUtil.loc(R.string.ReviewView_DefaultProfileName);

						// Find the first default name not already used by a saved profile
						String curChosen = defaultName;
						boolean found = true;
						while (found) {
							found = false;

							if (val == 0) {
								curChosen = defaultName;
							}
							else {
								curChosen = String.format(
										java.util.Locale.US,
										"%s (%d)",
										defaultName,
										val);
							}

							for (final String name : _savedProfileNames) {

								if (name.equalsIgnoreCase(curChosen)) {
									val++;
									found = true;
									break;
								}
							}
						}

						_placeholderName = curChosen;

						final EditText input = new EditText(a);
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						// Set as a hint, not as text, so an empty field falls back to it on Save.
						input.setHint(_placeholderName);
						builder.setView(input);

						builder.setPositiveButton(R.string.Alert_Button_Save,
								(dialog, indx) -> {
									final Editable editableText = input.getText();
									if (editableText != null && delegate != null && delegate.coreProfile != null) {

										// The text is trimmed first; an empty result uses the
										// trimmed hint, so a name is blank only if the hint is
										// too.
										String nameStr = editableText.toString().trim();
										if (nameStr.length() == 0 && input.getHint() != null) {
											nameStr = input.getHint().toString().trim();
										}
										if (nameStr.length() > 0) {

											// Cloning leaves the delegate's profile as the working
											// copy. The time is stored as float seconds, which the
											// selection page reads back for its last-used text; at
											// current epoch magnitudes, a float holds that value
											// in steps of 128 seconds.
											final double currentTime = System.currentTimeMillis() / 1000.0;

											final CoreProfile clonedObj = (CoreProfile) ManagedObjectContext.sharedContext.cloneObject(delegate.coreProfile);
											clonedObj.set_lastSetValue((float)currentTime);
											clonedObj.set_name(nameStr);

											ManagedObjectContext.sharedContext.commitChanges();

											// updateUI runs next and recomputes this button's
											// visibility from the stored profiles.
											_saveProfileButton.setVisibility(View.INVISIBLE);
										}
									}

									// Runs even when nothing was saved. The lambda's `this` is the
									// fragment, so the lock is the fragment's monitor.
									synchronized (this) {
										WizardReviewFragment.this.updateUI();
									}
								});

						builder.setNegativeButton(R.string.Alert_Button_Cancel,
								(d, which) -> {
									// Cancel asks the activity to restore fullscreen mode.
									if(_activity != null) {
										_activity.ensureFullscreen();
									}
								});

						// The dialog is shown before the watcher is attached because AlertDialog
						// only returns its positive button after the dialog has been created.
						final AlertDialog dialog = builder.create();
						dialog.show();

						input.addTextChangedListener(
								new TextWatcher() {
									@Override
									public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

									}

									@Override
									public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

									}

									@Override
									public void afterTextChanged(Editable editable) {
										// Both sides are trimmed and compared ignoring case. A
										// colliding name disables Save and turns the text red.
										// Clearing the field never collides unless a saved name is
										// blank, and the hint then applies.
										String editableText = editable.toString().trim();
										boolean nameColliding = false;
										if (_savedProfileNames != null) {
											for (String name : _savedProfileNames) {
												if (name.trim().equalsIgnoreCase(editableText)) {
													nameColliding = true;
													break;
												}
											}
										}

										Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
										if (okButton != null) {
											okButton.setEnabled(!nameColliding);
											input.setTextColor(nameColliding ? Color.RED : Color.BLACK);
										}
									}
								});
					});
		}

		return _view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume so names saved elsewhere are caught by the collision check.
		_savedProfileNames = CoreProfile.allSavedProfileNames();

		updateUI();
	}

	@Override
	public void nextButtonSelected() {
		super.nextButtonSelected();
	}

	private void updateUI() {
		// With no profile the field section is skipped, but the charger-dependent part still runs.
		final CoreProfile profile
				= ((delegate != null) && (delegate.coreProfile != null))
				? delegate.coreProfile : null;

		if (profile != null) {
			_capacityValueTextView.setText(
					String.format(
							java.util.Locale.getDefault(),
							"%dmAh",
							profile.get_capacityValue()));

			// Example: a current of 2.5 shows "2.5A", or "2,5A" in locales that use a decimal
			// comma.
			_chargeRateValueTextView.setText(
					String.format(
							java.util.Locale.getDefault(),
							"%1.1fA",
							profile.get_currentValue()));

			_cellsValueTextView.setText(
					String.format(
							java.util.Locale.getDefault(),
							"%d",
							profile.get_cellsValue()));

			// Viewing the page rewrites an INVALID option in the delegate's profile to BALANCE, so
			// the value later saved is never INVALID.
			if (profile.get_lipoOptionValue()
					== PeakMessage.LIPO_OPTION.INVALID.getVal()) {
				profile.set_lipoOptionValue(PeakMessage.LIPO_OPTION.BALANCE.getVal());
			}

			final PeakMessage.LIPO_OPTION option =
					PeakMessage.LIPO_OPTION.fromVal(profile.get_lipoOptionValue());

			if (option != null) {
				switch (option) {
					case FAST:
						_optionRadioGroup.check(R.id.fragment_wizard_review_option_fast_radiobutton);
						_optionDescriptionTextView.setText(R.string.ReviewView_LiPoOptionDescription_Fast);
						break;

					case STORAGE:
						_optionRadioGroup.check(R.id.fragment_wizard_review_option_storage_radiobutton);
						_optionDescriptionTextView.setText(R.string.ReviewView_LiPoOptionDescription_Storage);
						break;

					case BALANCE:
					default:
						_optionRadioGroup.check(R.id.fragment_wizard_review_option_balance_radiobutton);
						_optionDescriptionTextView.setText(R.string.ReviewView_LiPoOptionDescription_Balance);
						break;
				}
			}

			// A cell count of 0 hides both the title and the value while keeping their space in
			// the layout.
			boolean areCellsVisible = (profile.get_cellsValue() != 0);

			_cellsTitleTextView.setVisibility(areCellsVisible ? View.VISIBLE : View.INVISIBLE);
			_cellsValueTextView.setVisibility(areCellsVisible ? View.VISIBLE : View.INVISIBLE);
		}

		// LiPo detection drives both the option block and the chemistry label; the labels are
		// fixed strings, not resources.
		if (chargerPort != null) {

			if (!chargerPort.isLiPoDetected()) {
				// The option block is shown only while a LiPo is detected.
				_optionContainer.setVisibility(View.GONE);
			}
			else {
				_optionContainer.setVisibility(View.VISIBLE);
			}

			if (chargerPort.isLiPoDetected()) {
				_chemistryValueTextView.setText("LiPo");
			}
			else {
				_chemistryValueTextView.setText("NiMH");
			}

			// Unlike reloadData on the selection page, a present batteryConfig is always queried
			// by its cell count here, even when that count is 0.
			boolean areButtonsVisible = !chargerPort.isId();

			if (areButtonsVisible) {

				CoreProfile[] profiles = null;

				if (chargerPort.isLiPoDetected()) {
					if (chargerPort.batteryConfig != null) {
						profiles = CoreProfile.allActiveLegacyLiPoInstancesWithCells(chargerPort.batteryConfig.get_cell_count());
					}
					else {
						profiles = CoreProfile.allActiveLegacyLiPoInstances();
					}
				}
				else {
					profiles = CoreProfile.allActiveLegacyNiMHInstances();
				}

				// Hide the save button when an equal profile already exists
				for (CoreProfile p : profiles) {
					// With a null profile no match is found, so the button stays visible.
					if (isEqualProfile(p, profile)) {
						areButtonsVisible = false;
						break;
					}
				}
			}

			_saveProfileButton.setVisibility(areButtonsVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Only chemistry, current and capacity are compared. Profiles that differ just in name, cell
	 * count or LiPo option count as equal, and current must match exactly.
	 */
	private boolean isEqualProfile(CoreProfile p1, CoreProfile p2) {
		if (p1 == null || p2 == null) {
			return false;
		}

		if (p1.get_chemistryValue() != p2.get_chemistryValue()) {
			return false;
		}

		if (p1.get_currentValue() != p2.get_currentValue()) {
			return false;
		}

		if (p1.get_capacityValue() != p2.get_capacityValue()) {
			return false;
		}

		return true;
	}

}
