/*
 * Collects a four-digit passcode from an on-screen keypad and uses it to validate, set or clear
 * the lock code on a charger. The keypad listener fills four digit slots and packs them into a
 * number on the fourth press. What happens next depends on whether the charger already has a code:
 * when it does, the entry is checked against it; when it does not, the user enters a code and then
 * repeats it. The outcome is offered on a single action button whose tag selects what
 * actionButtonTouched does. Callers must set charger and validateOnly before the view is built,
 * since onActivityCreated reads them.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.NotificationObserver;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;

public class ChargerSetupLockFragment extends GarmevelFragment implements NotificationObserver
{
	public Charger charger;
	public ChargerFragment chargerFragment;
	public int fragmentContainerId;
	/**
	 * When true and the charger is locked, a correct code offers the Dismiss action, which clears
	 * the ID-only flag. When false, a correct code offers Unlock instead.
	 */
	public boolean validateOnly;
	
	private Button _actionButton;
	private ImageButton _softKeyboardBackspaceButton;
	private Button[] _softKeyboardButtons;
	private LinearLayout _softKeyboardContainer;
	private TextView _passcode1TextView;
	private TextView _passcode2TextView;
	private TextView _passcode3TextView;
	private TextView _passcode4TextView;
	private TextView _statusTextView;
	
	/**
	 * Counts the digits entered so far, from 0 to 4. It also decides how many digits updateUI
	 * shows and which slot it highlights.
	 */
	private int _inputIndex;
	private int _block1Value;
	private int _block2Value;
	private int _block3Value;
	private int _block4Value;
	/**
	 * Counts wrong entries against an existing code for the life of this fragment and is never
	 * reset.
	 */
	private int _retryCount;
	
	/**
	 * Holds the charger's code on entry, then the code the user confirmed. Lock sends it to the
	 * charger, and Dismiss compares it with the charger's current code.
	 */
	private long _lockCode;
	/**
	 * Holds the first entry while a new code is being set. A value of 0 means there is no first
	 * entry yet, so the next four digits are taken as the first entry.
	 */
	private long _lockCodeVerify;
	private boolean _locked;
	private boolean _passcodeEntered;
	
	/**
	 * These values are stored as the action button's tag and read back in actionButtonTouched.
	 */
	enum ActionTag
	{
		None,
		Recover,
		Call,
		Dismiss,
		Lock,
		Unlock,
		Share,
	}
	
	public ChargerSetupLockFragment()
	{
		_trackingTitle = "charger_setup_lock";
		_title = "CHARGER LOCK";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_charger_setup_lock, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		if (view == null) return;
		
		_passcode1TextView = (TextView)view.findViewById(R.id.fragment_charger_setup_lock_code_digit_1_textview);
		if (_passcode1TextView != null)
		{
			_passcode1TextView.setTypeface(MainActivity.typeface);
		}
		
		_passcode2TextView = (TextView)view.findViewById(R.id.fragment_charger_setup_lock_code_digit_2_textview);
		if (_passcode2TextView != null)
		{
			_passcode2TextView.setTypeface(MainActivity.typeface);
		}

		_passcode3TextView = (TextView)view.findViewById(R.id.fragment_charger_setup_lock_code_digit_3_textview);
		if (_passcode3TextView != null)
		{
			_passcode3TextView.setTypeface(MainActivity.typeface);
		}

		_passcode4TextView = (TextView)view.findViewById(R.id.fragment_charger_setup_lock_code_digit_4_textview);
		if (_passcode4TextView != null)
		{
			_passcode4TextView.setTypeface(MainActivity.typeface);
		}

		_statusTextView = (TextView)view.findViewById(R.id.fragment_charger_setup_lock_status_textview);
		if (_statusTextView != null)
		{
			_statusTextView.setTypeface(MainActivity.typeface);
		}

		_actionButton = (Button)view.findViewById(R.id.fragment_charger_setup_lock_action_button);
		if (_actionButton != null)
		{
			_actionButton.setTypeface(MainActivity.typeface);
			_actionButton.setVisibility(View.GONE);
			_actionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					synchronized (ChargerSetupLockFragment.this)
					{
						actionButtonTouched();
					}
				}
			});
		}
		
		_softKeyboardContainer = (LinearLayout)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_container);

		_softKeyboardButtons = new Button[10];
		_softKeyboardButtons[0] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_0_button);
		_softKeyboardButtons[1] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_1_button);
		_softKeyboardButtons[2] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_2_button);
		_softKeyboardButtons[3] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_3_button);
		_softKeyboardButtons[4] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_4_button);
		_softKeyboardButtons[5] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_5_button);
		_softKeyboardButtons[6] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_6_button);
		_softKeyboardButtons[7] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_7_button);
		_softKeyboardButtons[8] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_8_button);
		_softKeyboardButtons[9] = (Button)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_9_button);
		// Each digit button's tag is its index, 0 to 9, which the keypad listener reads back as
		// the digit. The loop does no null check, so the layout must provide all ten buttons.
		int index = 0;
		for (Button button : _softKeyboardButtons)
		{
			button.setTypeface(MainActivity.typeface);
			button.setTag(index++);
			button.setOnClickListener(_softKeyboardClickListener);
		}

		_softKeyboardBackspaceButton = (ImageButton)view.findViewById(R.id.fragment_charger_setup_lock_code_keyboard_backspace_button);
		if (_softKeyboardBackspaceButton != null)
		{
			_softKeyboardBackspaceButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only moves the index back, clamped at 0. The old digit stays in its block
					// until the next key press overwrites it, and updateUI shows that slot as a
					// placeholder meanwhile.
					_inputIndex = Math.max(0, _inputIndex - 1);
					updateUI();
				}
			});
		}

		_lockCode = charger.lockCode();
		// A code greater than 0 counts as locked, and 0 means no code is set.
		_locked = (_lockCode > 0);
		_passcodeEntered = false;
		
		String statusMessage = null;
		if (_locked)
		{
			statusMessage = validateOnly ? StringUtil.loc(R.string.LockView_Status_ValidatePasscode) : StringUtil.loc(R.string.LockView_Status_VerifyPasscode);
			
			// recover button
			_actionButton.setText(R.string.LockView_ActionButton_RecoverLostCode);
			_actionButton.setVisibility(View.VISIBLE);
			_actionButton.setTag(ActionTag.Recover);
		}
		else
		{
			statusMessage = StringUtil.loc(R.string.LockView_Status_EnterPasscodeToLock);
			
			// no button
			_actionButton.setVisibility(View.GONE);
			_actionButton.setTag(ActionTag.None);
		}
		_statusTextView.setText(statusMessage);
	}
	
	/**
	 * Redraws the four slots from _inputIndex. Slots below the index show their digit, the rest
	 * show a placeholder, and the slot at the index gets the thick border. For example, with index
	 * 2 and digits 7 and 3, the slots read 7, 3, placeholder, placeholder and the third slot is
	 * highlighted. At index 4 no slot is highlighted.
	 */
	private void updateUI()
	{
		// reset UI
		_passcode1TextView.setText("\u2022");
		_passcode2TextView.setText("\u2022");
		_passcode3TextView.setText("\u2022");
		_passcode4TextView.setText("\u2022");

		// input digits
		if (_inputIndex > 0) _passcode1TextView.setText(String.format(Locale.getDefault(), "%d", _block1Value));
		if (_inputIndex > 1) _passcode2TextView.setText(String.format(Locale.getDefault(), "%d", _block2Value));
		if (_inputIndex > 2) _passcode3TextView.setText(String.format(Locale.getDefault(), "%d", _block3Value));
		if (_inputIndex > 3) _passcode4TextView.setText(String.format(Locale.getDefault(), "%d", _block4Value));

		// highlight box
		_passcode1TextView.setBackgroundResource((_inputIndex == 0) ? R.drawable.border_thick : R.drawable.border);
		_passcode2TextView.setBackgroundResource((_inputIndex == 1) ? R.drawable.border_thick : R.drawable.border);
		_passcode3TextView.setBackgroundResource((_inputIndex == 2) ? R.drawable.border_thick : R.drawable.border);
		_passcode4TextView.setBackgroundResource((_inputIndex == 3) ? R.drawable.border_thick : R.drawable.border);
	}

	private void dismiss()
	{
		// Pops back to the entry named ChargerSetupFragment. Flag 0 leaves that entry itself on
		// the stack, so the setup screen is shown again.
		getFragmentManager().popBackStack("ChargerSetupFragment", 0);
	}
	
	// lifecycle
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Observers are added here and removed in onStop, so notifications arrive only while the
		// fragment is started.
		_mainViewModel.notificationCenter.addObserver(this, "NotifyChargerAvailabilityChanged");
		_mainViewModel.notificationCenter.addObserver(this, "NotifyChargerLockCodeChanged");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		_mainViewModel.notificationCenter.removeObserver(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		updateUI();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	// notifications

	private void chargerAvailabilityChanged()
	{
		// Closes the screen only when the charger reports no BLE connection; other availability
		// changes are ignored.
		if (charger.bleConnected() == false)
		{
			dismiss();
		}
	}
	
	private void lockCodeChanged()
	{
		// Any lock-code change reported for this charger closes the screen.
		dismiss();
	}
	
	private void actionButtonTouched()
	{
		// The action is read back from the button's tag, so a missing or foreign tag makes the
		// touch do nothing.
		if ((_actionButton.getTag() instanceof ActionTag) == false) return;
		
		ActionTag tag = (ActionTag)_actionButton.getTag();
		switch (tag)
		{
			case Recover:
			{
				// show lock info "call"
				
				long remoteControlId = charger.lockCode();
				// Shows a scrambled form of the charger's current code in the status text instead
				// of the code itself. The two nibbles of each byte are swapped, then the value is
				// XORed with a fixed constant. For digits 1234, stored as 0x31323334, the swap
				// gives 0x13233343 before the XOR. The button is hidden afterwards, so this can be
				// done once per visit.
				long value = remoteControlId;
				// swap nibbles of each byte, then scramble
				value = ((value & 0x0f0f0f0fL) << 4 & 0xffffffffL) | ((value & ~0x0f0f0f0fL) >> 4 & 0xffffffffL);
				value ^= 0xbc246835L;

				_statusTextView.setText(String.format(Locale.getDefault(), StringUtil.loc(R.string.LockView_Status_CallInfo), value));
				
				// hide button
				_actionButton.setVisibility(View.GONE);
				_actionButton.setTag(ActionTag.None);
				break;
			}
			case Call:
				break;
			case Share:
				break;
			case Lock:
			{
				// Hides the keypad and shows a locking status before writing. The screen closes
				// only if setLockCode returns true; otherwise it stays open with the keypad
				// hidden.
				_softKeyboardContainer.setVisibility(View.INVISIBLE);
				_statusTextView.setText(R.string.LockView_Status_Locking);
				
				if (charger.setLockCode(_lockCode))
				{
					dismiss();
				}
				break;
			}
			case Unlock:
			{
				// Writing 0 clears the code, in line with 0 meaning unlocked.
				if (charger.setLockCode(0))
				{
					dismiss();
				}
				break;
			}
			case Dismiss:
			{
				// The ID-only flag is cleared only in validate mode, and only if the confirmed
				// code still equals the charger's code at this moment. The screen closes in every
				// case.
				if (validateOnly)
				{
					if (_lockCode == charger.lockCode())
					{
						// clear ID-only
						charger.coreCharger.set_iDOnlyValue(false);
					}
				}
				dismiss();
				break;
			}
			case None:
				break;
		}
	}
	
	/**
	 * Advances _inputIndex before storing the digit in the matching block, so the fourth press
	 * both stores the last digit and triggers evaluation.
	 */
	private final View.OnClickListener _softKeyboardClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v instanceof Button == false) return;
			if ((v.getTag() instanceof Integer) == false) return;

			int digit = (Integer)v.getTag();

			_inputIndex++;
			if (_inputIndex == 1) _block1Value = digit;
			else if (_inputIndex == 2) _block2Value = digit;
			else if (_inputIndex == 3) _block3Value = digit;
			else if (_inputIndex == 4) _block4Value = digit;

			if (_inputIndex == 4)
			{
				// ASCII digits packed into 4 bytes (digit + 0x30)

				long value = ((_block1Value + 0x30) << 24) + ((_block2Value + 0x30) << 16) + ((_block3Value + 0x30) << 8) + (_block4Value + 0x30);
				// A non-zero code on the charger means the entry is checked against it. Otherwise
				// the entry is the first or second half of setting a new code.
				if (charger.lockCode() != 0)
				{
					if (value == charger.lockCode())
					{
						_lockCode = value;
						_softKeyboardContainer.setVisibility(View.INVISIBLE);
						_passcodeEntered = true;
						
						if (validateOnly)
						{
							_statusTextView.setText(R.string.LockView_Status_ValidationMatches);
							
							// replace button with "dismiss"
							_actionButton.setTag(ActionTag.Dismiss);
							_actionButton.setText(R.string.LockView_ActionButton_Enter);
							_actionButton.setVisibility(View.VISIBLE);
						}
						else
						{
							_statusTextView.setText(R.string.LockView_Status_VerifyMatches);
							
							// replace button with "unlock"
							_actionButton.setTag(ActionTag.Unlock);
							_actionButton.setText(R.string.LockView_ActionButton_Set);
							_actionButton.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						_softKeyboardContainer.setVisibility(View.VISIBLE);
						// Wrong entries 1 to 4 reset the slots and show an alert whose button
						// redraws them. The fifth wrong entry closes the screen.
						_retryCount++;
						if (_retryCount < 5)
						{
							// loop back to block 1
							_inputIndex = 0;
							
							// show alert
							if (MainActivity.i != null)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.i);
								builder.setTitle(R.string.LockView_Alert_WrongPasscode_Title);
								builder.setMessage(R.string.LockView_Alert_WrongPasscode_Message);
								builder.setNegativeButton (R.string.Alert_Button_Dismiss, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										updateUI();
									}
								});
								builder.show();
							}
						}
						else
						{
							dismiss();
						}
					}
				}
				else
				{
					if (_lockCodeVerify > 0)
					{
						// A second entry that differs discards both entries and starts again from
						// the first. One that matches stores the code and offers Lock.
						if (_lockCodeVerify == value)
						{
							// verify and enable action
							_lockCode = value;
							_softKeyboardContainer.setVisibility(View.INVISIBLE);
							_statusTextView.setText(R.string.LockView_Status_ValidPasscodeEntered);
							
							// replace button with "lock"
							_actionButton.setTag(ActionTag.Lock);
							_actionButton.setText(R.string.LockView_ActionButton_Set);
							_actionButton.setVisibility(View.VISIBLE);
						}
						else
						{
							// loop back to enter
							_lockCodeVerify = 0;
							_lockCode = 0;
							_statusTextView.setText(R.string.LockView_Status_PasscodeMismatched);
							_actionButton.setVisibility(View.GONE);
							_inputIndex = 0;
						}
					}
					else
					{
						// go to verify
						_lockCodeVerify = value;
						// The first entry is kept and the slots are reset, so the same four digits
						// can be entered again.
						_statusTextView.setText(R.string.LockView_Status_EnterPasscodeAgain);
						_actionButton.setVisibility(View.GONE);
						_inputIndex = 0;
					}
				}
			}
			
			// Runs after every key press, including the reset cases above, so the slots always
			// match _inputIndex.
			updateUI();
		}
	};
	
	@Override
	public void handleNotification(String name, HashMap<String, Object> info)
	{
		// Notifications for other chargers are ignored. The test compares the reference to the
		// charger object in the info map.
		if (charger != info.get("charger")) return;
		
		switch (name)
		{
		case "NotifyChargerAvailabilityChanged":
			chargerAvailabilityChanged();
			break;
		case "NotifyChargerLockCodeChanged":
			lockCodeChanged();
			break;
		}
	}
}
