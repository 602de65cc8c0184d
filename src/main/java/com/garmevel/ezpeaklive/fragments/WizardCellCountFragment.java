/*
 * A wizard step where the user picks a pack of 5 to 8 cells from a radio group. Each selection is
 * written to the delegate's core profile at once, and the same selection decides whether the
 * wizard may go on. onResume only blocks progress while the stored count is 0 and does not check a
 * radio button from the profile.
 */
package com.garmevel.ezpeaklive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.Locale;

public class WizardCellCountFragment extends WizardDialogFragment {
    private TextView _titleTextView;
    private TextView _statusTextView;
    private RadioGroup _cellCountRadioGroup;
    private RadioButton _cellCount5RadioButton;
    private RadioButton _cellCount6RadioButton;
    private RadioButton _cellCount7RadioButton;
    private RadioButton _cellCount8RadioButton;

    public WizardCellCountFragment() {
        super();
        _trackingTitle = "wizard_cell_count";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_cell_count, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view != null) {
            _titleTextView = view.findViewById(R.id.fragment_wizard_cell_count_title_textview);
            if (_titleTextView != null) {
                _titleTextView.setTypeface(MainActivity.typeface);
            }

            _statusTextView = view.findViewById(R.id.fragment_wizard_cell_count_status_textview);

            _cellCountRadioGroup = view.findViewById(R.id.fragment_wizard_cell_count_radiogroup);
            if (_cellCountRadioGroup != null) {
                // Maps the checked id to a count; any other id, including the -1 a cleared group
                // reports, gives 0. That 0 is still stored in the profile and disables progress.
                _cellCountRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                    final boolean cell6Selection = (i == R.id.fragment_wizard_cell_count_6_radiobutton);
                    final boolean cell7Selection = (i == R.id.fragment_wizard_cell_count_7_radiobutton);
                    final boolean cell8Selection = (i == R.id.fragment_wizard_cell_count_8_radiobutton);
                    final boolean cell5Selection = (i == R.id.fragment_wizard_cell_count_5_radiobutton);

                    int cellCountValue = 0;

                    if (cell5Selection) {
                        cellCountValue = 5;
                    } else if (cell6Selection) {
                        cellCountValue = 6;
                    } else if (cell7Selection) {
                        cellCountValue = 7;
                    } else if (cell8Selection) {
                        cellCountValue = 8;
                    }

                    if (delegate != null) {
                        if (delegate.coreProfile != null) {
                            delegate.coreProfile.set_cellsValue(cellCountValue);
                        }
                        delegate.wizardAllowProgress(cellCountValue != 0);
                    }

                    updateUI();
                });

                // The buttons are looked up only when the group exists. Labels pair each count
                // with its pack voltage at 1.2 V per cell, so 5 cells show 6v and 8 show 9.6v; the
                // word for cells comes from the localized strings.
                _cellCount5RadioButton = view.findViewById(R.id.fragment_wizard_cell_count_5_radiobutton);
                if (_cellCount5RadioButton != null) {
                    _cellCount5RadioButton.setTypeface(MainActivity.typeface);
                    _cellCount5RadioButton.setText(String.format(Locale.getDefault(), "5 %s (6v)", StringUtil.loc(R.string.CellCountView_Cells)));
                }

                _cellCount6RadioButton = view.findViewById(R.id.fragment_wizard_cell_count_6_radiobutton);
                if (_cellCount6RadioButton != null) {
                    _cellCount6RadioButton.setTypeface(MainActivity.typeface);
                    _cellCount6RadioButton.setText(String.format(Locale.getDefault(), "6 %s (7.2v)", StringUtil.loc(R.string.CellCountView_Cells)));
                }

                _cellCount7RadioButton = view.findViewById(R.id.fragment_wizard_cell_count_7_radiobutton);
                if (_cellCount7RadioButton != null) {
                    _cellCount7RadioButton.setTypeface(MainActivity.typeface);
                    _cellCount7RadioButton.setText(String.format(Locale.getDefault(), "7 %s (8.4v)", StringUtil.loc(R.string.CellCountView_Cells)));
                }

                _cellCount8RadioButton = view.findViewById(R.id.fragment_wizard_cell_count_8_radiobutton);
                if (_cellCount8RadioButton != null) {
                    _cellCount8RadioButton.setTypeface(MainActivity.typeface);
                    _cellCount8RadioButton.setText(String.format(Locale.getDefault(), "8 %s (9.6v)", StringUtil.loc(R.string.CellCountView_Cells)));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((delegate != null) && (delegate.coreProfile != null)) {
            // A nonzero stored count leaves the progress state as it is here; only 0 blocks it.
            if (delegate.coreProfile.get_cellsValue() == 0) {
                delegate.wizardAllowProgress(false);
            }
        }

        updateUI();
    }

    @Override
    public void nextButtonSelected() {
        super.nextButtonSelected();
    }

    private void updateUI() {

    }
}
