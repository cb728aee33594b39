/*
 * Tracks call state and caller details per appearance number for a softphone. One AppStates object
 * acts as a registry, and its appMap holds further AppStates objects as entries, one per
 * appearance. SetState is the only method that creates entries: it assigns indices 1, 2, 3… in
 * first-seen order and records appearance → index in appIdx, so every other setter silently
 * ignores an appearance that SetState has never seen. Entries are never removed, only reset when
 * they go idle (state 0), so indices stay contiguous and the scanning methods can walk
 * 1..appMap.size(). SetVerify and CheckVerify work with SetState to find non-idle appearances
 * whose state has not changed since a mark.
 */
package com.elronix.softphonelib;

import android.util.Log;

import java.util.HashMap;

public class AppStates {
	private int appearance;
	/**
	 * Index into stateString, from 0 (ST_NULL_IDLE) to 13; every method here treats 0 as idle, and
	 * it is the value an unknown appearance reports.
	 */
	private int state;
	private String sNumber;
	private String sName;
	private String sPhotoURI;
	private String sPhotoThumbURI;
	private boolean bDisplay;
	private boolean bQueued;
	private boolean bAlerted;
	private boolean bConfer;
	private boolean bTransferred;
	/**
	 * Set by SetVerify on non-idle entries, cleared by any real state change in SetState and by
	 * CheckVerify when it reports the entry.
	 */
	private boolean bVerify;
	/**
	 * Index → entry, filled only on the registry object; each entry object carries its own empty
	 * maps that are never used.
	 */
	private HashMap<Integer, AppStates> appMap = new HashMap<Integer, AppStates>();
	/**
	 * Appearance → 1-based index into appMap; an appearance keeps its index for the life of the
	 * registry.
	 */
	private HashMap<Integer, Integer> appIdx = new HashMap<Integer, Integer>();

	private final String stateString[] = {                                                                                                                                                
			"ST_NULL_IDLE",	
			"ST_NULL_BOOKED",
			"ST_INITIATED_DIALTONE",
			"ST_INITIATED_DIALLING",
			"ST_QUEUED",
			"ST_CONNECTED",
			"ST_ALERTING_OFFERED",
			"ST_ALERTING_RINGING",
			"ST_ALERTING_ENTERING_DISTRIBUTION",
			"ST_FAIL_BUSY",
			"ST_FAIL_SPECIAL_INFO",
			"ST_HOLD",
			"ST_MENU",
			"ST_ONHOOK_DIALLING"
	};

	//---------------------------------------------------------------------------
	// Set state of app with appearance
	public boolean SetState(int appearance, int state){   
		// Valid states are the indices of stateString
		if (state < 0 || state > 13) {
			Log.e("SM", "Bad state value " + state);
			return false;
		}

		// -1 means "not registered" and selects the create branch below.
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				// For an unknown appearance get returns null, and unboxing it into int throws
				// NullPointerException; the catch swallows it so index stays -1. Every lookup in
				// this class uses the same pattern.
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) {
					// Dont update on a resend
					if (appstate.state != state) {
						// Kept only so the log line can show the transition.
						int prevState = appstate.state;
						appstate.state = state;

						// If going to idle clear variables
						if (state == 0) {
							appstate.sNumber = "";
							appstate.sName = "";
							appstate.sPhotoURI = "";
							appstate.sPhotoThumbURI = "";
							appstate.bDisplay = false;
							appstate.bQueued = false;
							appstate.bConfer = false;
							appstate.bTransferred = false;
						}
						// Any genuine change clears the verify mark, so CheckVerify only reports
						// appearances whose state has stayed the same since SetVerify.
						appstate.bVerify = false;

						appMap.put(index, appstate);

						if (SoftPhoneApplication.bLog3)
							Log.e("SM", "State Change app " + appearance + " from " + stateString[prevState] + " to " + stateString[appstate.state]);

						return true;
					}
				}
				// Repeated state
				if (SoftPhoneApplication.bLog3)
					Log.e("SM", "RESEND of State " + appearance + " " + stateString[state]);
			}
		}

		// If not found make new entry in appMap
		if (index == -1) {
			// Since entries are never removed, size()+1 is always the next free slot; e.g. the
			// first appearance seen, 7, gets index 1 and the next, 3, gets index 2.
			index = appIdx.size() + 1;
			appIdx.put(appearance, index);

			AppStates appStates = new AppStates();
			appStates.appearance = appearance;
			appStates.state = state;
			appStates.sNumber = new String("");
			appStates.sName = new String("");
			appStates.sPhotoURI = new String("");
			appStates.sPhotoThumbURI = new String("");
			appStates.bDisplay = false;
			appStates.bQueued = false;
			appStates.bAlerted = false;
			appStates.bConfer = false;
			appStates.bTransferred = false;
			appStates.bVerify = false;

			appMap.put(index, appStates);

			if (SoftPhoneApplication.bLog3)
				Log.e("SM", "New App " + appearance + " at idx " + index);

			return true;
		}

		// Reached for a resend, or when appIdx holds an index that appMap lacks.
		return false;
	}

	/**
	 * Unknown appearances, and an empty registry, read as idle (0) rather than as an error.
	 */
	public int GetState(int appearance) {
		int index = -1;
		if (appIdx.size() == 0) 
			return 0;

		try {
			index = appIdx.get(appearance);
		}
		catch (NullPointerException e) {
		}

		if (index != -1) {
			AppStates appstate = appMap.get(index);
			if (appstate != null) {
				return appstate.state;
			} else {
				Log.e("SM", "Error GetState null appstate "+appearance);
			}
		}
		return 0;
	}
	/**
	 * Sets every entry except the given appearance. The state is written directly, with no range
	 * check, no wiping of details on idle and no change to bVerify.
	 */
	public void SetAllStates(int appearance, int state) {
		if (appMap.size() == 0) 
			return;

		// The indices 1..size() have no gaps, so this loop visits each entry exactly once in
		// creation order.
		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.appearance != appearance)
				{
					appstate.state = state;
					appMap.put(c, appstate);

					if (SoftPhoneApplication.bLog3)
						Log.e("SM", "SetAllStates app " + appstate.appearance + " state " + stateString[appstate.state]);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Check all other apps are in a state
	public boolean GetAllStates(int appearance, int state) {
		// if no apps yet return true if state is idle
		if (appMap.size() == 0) {
			if (state == 0)
				return true;
			else
				return false;
		}

		// Only other appearances count, so a registry holding just the given appearance returns
		// true for any state; e.g. appearance 1 connected (5) and appearance 2 idle gives
		// GetAllStates(1, 0) = true.
		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.appearance != appearance) {
					if (appstate.state != state)
						return false;
				}
			}
		}
		return true;
	}

	//---------------------------------------------------------------------------
	// Check if any apps are in a state
	public boolean GetAnyStates(int appearance, int state, boolean queued) {
		// if no apps yet return true if state is idle
		if (appMap.size() == 0) {
			// Only idle counts as present when nothing is registered yet, so GetAnyStates(x, 0,
			// any) on an empty registry is true.
			if (state == 0)
				return true;
			else
				return false;
		}

		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.appearance != appearance) {
					// Both the state and the queued flag must match; e.g. a queued entry in state
					// 5 matches (5, true) but not (5, false).
					if (appstate.state == state)
						if (appstate.bQueued == queued)
							return true;
				}
			}
		}
		return false;
	}	
	//---------------------------------------------------------------------------
	// Check if any app is in state
	public int GetAppInState(int appearance, int state, boolean queued) {
		if (appMap.size() == 0) 
			return -1;	

		// Returns the appearance of the first match in creation order, skipping the given
		// appearance, or -1.
		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.appearance != appearance) {
					if (appstate.state == state)
						if (appstate.bQueued == queued)
							return appstate.appearance;
				}
			}
		}
		return -1;
	}	
	//---------------------------------------------------------------------------
	//SetNameAndNumber
	public void SetNameAndNumber(int appearance, String sNumber, String sName){
		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					appstate.sName = sName;
					appstate.sNumber = sNumber;

					appMap.put(index, appstate);

					if (SoftPhoneApplication.bLog3)
						Log.e("SM", "SetNameAndNumber app " + appearance + " sName " + sName + " sNum " + sNumber);
				} else {
					Log.e("SM", "Error SetNameAndNumber null appstate "+appearance);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Get currently connected Names
	public String GetName(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) {
					if (appstate.sName != null)
						if (appstate.sName.length() > 2) {
							return appstate.sName;
						}
				}
			}
		}
		return null;
	}   
	//---------------------------------------------------------------------------
	// Get currently connected Number
	public String GetNumber(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) {
					if (appstate.sNumber != null)
						if (appstate.sNumber.length() > 0) {
							return appstate.sNumber;
						}
				}
			}
		}
		return null;
	}
	//---------------------------------------------------------------------------
	// Get Appearance from State
	public int GetAppearance(int state) {
		if (appMap.size() == 0) 
			return -1;

		// Unlike the other scans, no appearance is excluded; the first entry in creation order
		// whose state matches wins.
		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.state == state) {
					return appstate.appearance;
				}
			}
		}
		return -1;
	}

	//---------------------------------------------------------------------------
	// Set Display refresh
	public void SetDisplayUpdate(int appearance, boolean bFlag){
		AppStates appstate;
		int index = -1;

		if (SoftPhoneApplication.bLog3)
			Log.e("SM", "SetDisplay app " + appearance + " flag " + bFlag);

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					// Stored only when the appearance is registered; unknown appearances are
					// ignored after the log line.
					appstate.bDisplay = bFlag;
					appMap.put(index, appstate);
				} else {
					Log.e("SM", "Error SetDisplayUpdate null appstate "+appearance);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Get Display refresh
	public boolean GetDisplayUpdate(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) 
					return appstate.bDisplay;
			}
		}
		return false;
	}   

	//---------------------------------------------------------------------------
	// Set  Queued
	public void SetQueued(int appearance, boolean bFlag){
		AppStates appstate;
		int index = -1;

		if (SoftPhoneApplication.bLog3)
			Log.e("SM", "SetQueued app " + appearance + " flag " + bFlag);

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					// This flag decides whether GetCount counts the entry and which entries
					// GetAnyStates and GetAppInState match.
					appstate.bQueued = bFlag;
					appMap.put(index, appstate);
				} else {
					Log.e("SM", "Error SetQueued null appstate "+appearance);
				}
			}
		}
	}   
	//---------------------------------------------------------------------------
	// Get Queued
	public boolean GetQueued(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) 
					return appstate.bQueued;
			}
		}
		return false;
	}   

	//---------------------------------------------------------------------------
	// Set Alerted
	public void SetAlerted(int appearance, boolean bFlag){
		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				if (SoftPhoneApplication.bLog3)
					Log.e("SM", "SetAlerted app " + appearance + " flag " + bFlag);

				appstate = appMap.get(index);
				if (appstate != null) {
					// Nothing else clears this flag, including SetState going to idle, so it stays
					// set until set to false here.
					appstate.bAlerted = bFlag;
					appMap.put(index, appstate);
				} else {
					Log.e("SM", "Error SetAlerted null appstate "+appearance);
				}
			}
		}
	}   
	//---------------------------------------------------------------------------
	// Get Alerted
	public int GetAlerted(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			// Find first alerted app
			if (appearance == -1) {
				for (int c=1; c<=appMap.size(); c++) {
					AppStates appstate = appMap.get(c);
					if (appstate != null) { 
						if (appstate.bAlerted == true) {
							return appstate.appearance;
						}
					}
				}	
				return -1;
			} else {

				try {
					index = appIdx.get(appearance);
				}
				catch (NullPointerException e) {
				}

				// For a specific appearance the result is the appearance itself when alerted,
				// otherwise -1.
				if (index != -1) {
					AppStates appstate = appMap.get(index);
					if (appstate != null) 
						if (appstate.bAlerted == true)
							return appstate.appearance;
				}
				return -1;
			}
		}	
		return -1;
	}   

	//---------------------------------------------------------------------------
	// Get Count of appearances not idle
	public int GetCount() {
		if (appMap.size() == 0) 
			return 0;

		int count = 0;
		for (int c=1; c<=appMap.size(); c++) {
			AppStates appstate = appMap.get(c);
			if (appstate != null) { 
				if (appstate.state != 0) {
					// Queued entries are left out; e.g. states 5 (not queued), 4 (queued) and 0
					// give a count of 1.
					if (appstate.bQueued == false)
						count++;
				}
			}
		}	
		if (SoftPhoneApplication.bLog3)
			Log.e("SM", "GetCount " + count);
		return count;
	}
	//---------------------------------------------------------------------------
	// Set Conferenced
	public void SetConfer(int appearance, boolean bFlag){
		if (SoftPhoneApplication.bLog3)
			Log.e("SM", "SetConfer app " + appearance + " flag " + bFlag);

		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					// Stored only for a registered appearance; SetState clears it when the
					// appearance goes idle.
					appstate.bConfer = bFlag;
					appMap.put(index, appstate);
				} else {
					Log.e("SM", "Error SetConfer null appstate "+appearance);
				}
			}
		}
	}   
	//---------------------------------------------------------------------------
	// Get Conferenced
	public boolean GetConfer(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) 
					return appstate.bConfer;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------
	//SetPhotoURI
	public void SetPhoto(int appearance, String sURI){

		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					// Stored as given; GetPhotoURI later treats values of one character or fewer
					// as absent.
					appstate.sPhotoURI = sURI;

					appMap.put(index, appstate);

					if (SoftPhoneApplication.bLog3)
						Log.e("SM", "SetPhoto app " + appearance + " URI " + sURI);

				} else {
					Log.e("SM", "Error SetPhoto null appstate "+appearance);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Get currently connected photo URI
	public String GetPhotoURI(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) {
					if (appstate.sPhotoURI != null) 
						if (appstate.sPhotoURI.length() > 1) {
							return appstate.sPhotoURI;
						}
				}
			}
		}
		return null;
	}   

	//---------------------------------------------------------------------------
	//SetPhotoThumbURI
	public void SetPhotoThumb(int appearance, String sURI){

		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					appstate.sPhotoThumbURI = sURI;

					appMap.put(index, appstate);

					if (SoftPhoneApplication.bLog3)
						Log.e("SM", "SetPhotoThumb app " + appearance + " URI " + sURI);
				} else {
					Log.e("SM", "Error SetPhotoThumb null appstate "+appearance);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Get currently connected photo Thumb URI
	public String GetPhotoThumbURI(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) {
					if (appstate.sPhotoThumbURI != null) 
						if (appstate.sPhotoThumbURI.length() > 1) {
							return appstate.sPhotoThumbURI;
						}
				}
			}
		}
		return null;
	}

	//---------------------------------------------------------------------------
	// Set Transferred
	public void SetTransferred(int appearance, boolean bFlag){
		if (SoftPhoneApplication.bLog3)
			Log.e("SM", "SetTransferred app " + appearance + " flag " + bFlag);

		AppStates appstate;
		int index = -1;

		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				appstate = appMap.get(index);
				if (appstate != null) {
					// Cleared by SetState when the appearance goes idle.
					appstate.bTransferred = bFlag;
					appMap.put(index, appstate);
				} else {
					Log.e("SM", "Error SetTransferred null appstate "+appearance);
				}
			}
		}
	}   
	//---------------------------------------------------------------------------
	// Get Transferred
	public boolean GetTransferred(int appearance) {
		int index = -1;
		if (appIdx.size() != 0) {
			try {
				index = appIdx.get(appearance);
			}
			catch (NullPointerException e) {
			}

			if (index != -1) {
				AppStates appstate = appMap.get(index);
				if (appstate != null) 
					return appstate.bTransferred;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------
	// Print State of all apps
	public void PrintStates(boolean bPrintAll) {
		// All logging here is gated, so with both log flags off this method has no effect.
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
			Log.e("SM", "\nApp - States\n");			
			if (appMap.size() == 0) 
				return;

			for (int c=1; c<=appMap.size(); c++) {
				AppStates appstate = appMap.get(c);
				if (appstate != null) { 
					// Without bPrintAll only non-idle entries are listed.
					if (bPrintAll == false) {
						if (appstate.state != 0)			
							Log.e("SM", appstate.appearance + " - " + stateString[appstate.state]);
					} else {
						Log.e("SM", appstate.appearance + " - " + stateString[appstate.state]);
					}
				} else {
					Log.e("SM", "Error - null appstate " + c);
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	// Set Verify
	public void SetVerify() {
		if (appIdx.size() != 0) {
			for (int c=1; c<=appMap.size(); c++) {
				AppStates appstate = appMap.get(c);
				if (appstate != null) { 
					// Only non-idle entries are marked; later state changes through SetState clear
					// the mark again.
					if (appstate.state != 0) {
						if (SoftPhoneApplication.bLog3)
							Log.e("SM", "SetVerify " + appstate.appearance + " - " + stateString[appstate.state]);
						appstate.bVerify = true;
					}
				}
			}	
		}
	}   

	//---------------------------------------------------------------------------
	// CheckVerify
	public int CheckVerify() {
		if (appIdx.size() != 0) {
			for (int c=1; c<=appMap.size(); c++) {
				AppStates appstate = appMap.get(c);
				if (appstate != null) { 
					if (appstate.state != 0) {
						if (appstate.bVerify) {
							// Clearing the flag before returning makes repeated calls step through
							// each still-marked entry once, in creation order, and then return -1.
							appstate.bVerify = false;
							return appstate.appearance;
						}
					}
				}
			}
		}
		return -1;
	}
}
