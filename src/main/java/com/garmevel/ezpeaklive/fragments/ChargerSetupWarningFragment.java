/*
 * Shows a warning text that the user must scroll to the end of before the accept button works.
 * Accepting either clears the charger's ID-only flag or opens the lock screen in validate mode.
 * The accept button's alpha serves as its enabled state: 0.5 until checkScrollEnded sees the
 * bottom, then 1.0. That check runs on every scroll change and also once a second from a timer
 * between onResume and onStop, so text short enough not to scroll still enables the button.
 * Callers must set charger and fragmentContainerId, which the accept path reads.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmevel.ezpeaklive.Charger;
import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ChargerSetupWarningFragment extends GarmevelFragment
{
	public Charger charger;
	public ChargerFragment chargerFragment;
	public int fragmentContainerId;
	
	private Button _acceptButton;
	private Button _cancelButton;
	private ScrollView _scrollView;
	private TextView _headerUpperTextView;
	private TextView _headerLowerTextView;
	private TextView _textView;
	
	private boolean _accepted;

	private final Handler _updateTimerHandler = new Handler();
	private Timer _updateTimer;
	private updateTimerTask _updateTimerTask;

	public ChargerSetupWarningFragment()
	{
		_trackingTitle = "charger_setup_warning";
		_title = "ADVANCED CHARGER SETTINGS";
		
		_accepted = false;

		_updateTimer = null;
		_updateTimerTask = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_charger_setup_warning, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		if (view == null) return;
		
		_scrollView = (ScrollView)view.findViewById(R.id.fragment_charger_setup_warning_scrollview);
		if (_scrollView != null)
		{
			// The scroll listener is attached after the first layout pass. The layout listener
			// removes itself, so the scroll listener is added once.
			_scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					ViewTreeObserver obs = _scrollView.getViewTreeObserver();
					obs.removeOnGlobalLayoutListener(this);
					obs.addOnScrollChangedListener(
						new ViewTreeObserver.OnScrollChangedListener()
						{
							public void onScrollChanged()
							{
								checkScrollEnded();
							}
						});
				}
			});
		}
		
		_headerUpperTextView = (TextView)view.findViewById(R.id.fragment_charger_setup_warning_upper_header_textview);
		if (_headerUpperTextView != null)
		{
			_headerUpperTextView.setTypeface(MainActivity.typeface);
		}
		
		_headerLowerTextView = (TextView)view.findViewById(R.id.fragment_charger_setup_warning_lower_header_textview);
		if (_headerLowerTextView != null)
		{
			_headerLowerTextView.setTypeface(MainActivity.typeface);
		}
		
		_textView = (TextView)view.findViewById(R.id.fragment_charger_setup_warning_textview);
		if (_textView != null)
		{
			String text = StringUtil.loc(R.string.Warning_Content);
			_textView.setText(text);
		}
		
		_cancelButton = (Button)view.findViewById(R.id.fragment_charger_setup_warning_cancel_button);
		if (_cancelButton != null)
		{
			_cancelButton.setTypeface(MainActivity.typeface);
			_cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel pops only this fragment's own back-stack entry.
					_activity.getFragmentManager().popBackStackImmediate();
				}
			});
		}
		
		_acceptButton = (Button)view.findViewById(R.id.fragment_charger_setup_warning_accept_button);
		if (_acceptButton != null)
		{
			_acceptButton.setTypeface(MainActivity.typeface);
			// Half alpha marks the button as not yet enabled; the click handler ignores touches
			// until checkScrollEnded raises it to 1.
			_acceptButton.setAlpha(0.5f);
			_acceptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_acceptButton.getAlpha() != 1.0f) return;
					
					// A locked charger needs its code confirmed first, through the lock screen in
					// validate mode, which clears the ID-only flag on a match. An unlocked charger
					// has the flag cleared here and returns straight to the setup screen.
					if (charger.lockCode() > 0)
					{
						_accepted = true;
						presentChargerSetupLockFragment();
					}
					else
					{
						charger.coreCharger.set_iDOnlyValue(false);
						getFragmentManager().popBackStack("ChargerSetupFragment", 0);
					}
				}
			});
		}
	}
	
	// lifecycle
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Stops the once-a-second scroll check while the fragment is not visible; onResume starts
		// a new one.
		if (_updateTimer != null)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer = null;
			_updateTimerTask = null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		if (_updateTimer != null)
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer = null;
			_updateTimerTask = null;
		}
		
		// Any earlier timer is cancelled first, so only one runs. The new one fires first after
		// one second and then every second.
		_updateTimerTask = new updateTimerTask();
		_updateTimer = new Timer(false);
		_updateTimer.schedule(_updateTimerTask, 1000, 1000);

		updateUI();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	// logic
	
	private void checkScrollEnded()
	{
		if ((_scrollView != null) && (_acceptButton != null) && (_acceptButton.getAlpha() < 1.0f))
		{
			if (_acceptButton.getAlpha() < 1.0f)
			{
				// This is the distance in pixels from the visible bottom to the bottom of the last
				// child. For a child bottom of 2000, a height of 800 and a scroll of 1190 it is
				// 10, which is under 20 and enables the button.
				int bottomDetector = _scrollView.getChildAt(_scrollView.getChildCount() - 1).getBottom() - (_scrollView.getHeight() + _scrollView.getScrollY());
				if (bottomDetector < 20)
				{
					_acceptButton.setAlpha(1.0f);
				}
			}
		}
	}
	
	private void updateTimeout()
	{
		checkScrollEnded();
	}

	/**
	 * Timer callbacks run on the timer's own thread, so the work is posted through
	 * _updateTimerHandler, which runs on the looper of the thread that created the fragment. The
	 * outer runnable posts the inner one, so each tick reaches checkScrollEnded after two handler
	 * hops.
	 */
	private class updateTimerTask extends TimerTask
	{
		private final Runnable _runnable = new Runnable()
		{
			public void run()
			{
				_updateTimerHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (ChargerSetupWarningFragment.this)
						{
							updateTimeout();
						}
					}
				});
			}
		};
		
		@Override
		public void run()
		{
			_updateTimerHandler.post(_runnable);
		}
	}

	// lock fragment
	
	private void presentChargerSetupLockFragment()
	{
		// The lock screen gets this fragment's charger, opens in validate mode, and replaces this
		// fragment in the same container. commitAllowingStateLoss lets the commit go through even
		// after state has been saved.
		ChargerSetupLockFragment lockFragment = new ChargerSetupLockFragment();
		lockFragment.charger = charger;
		lockFragment.chargerFragment = chargerFragment;
		lockFragment.validateOnly = true;

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null)
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The lock fragment's simple class name serves as both its fragment tag and its
			// back-stack name.
			String tag = lockFragment.getClass().getSimpleName();
			fragmentTransaction.replace(fragmentContainerId, lockFragment, tag);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentTransaction.addToBackStack(tag);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	// UI
	
	private void updateUI()
	{
	}
}
