/*
 * Lets the user pick the DIV destination as a typed number, voicemail, a phone contact or off,
 * each stored through setDIVpref as a key plus a display label. onCreate inflates the screen,
 * shows the current state, and wires numberCheckListener to the number field and onPreferenceClick
 * to the other items. A contact pick returns through onActivityResult under request code 107.
 * onWindowFocusChanged refreshes the status line and sets heartbeat and focus flags shared through
 * static fields of SoftphoneDialog and SoftPhoneApplication.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * implementation of preference activity for DIV
 */

public class DivActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private SharedPreferences spref = null;
	private static final String TAG = "DIVpref";

	/* check if number entered is text extn, then set name immediately ! */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
        // Returning false vetoes the edit, so Android keeps the old value. Returning true lets the
        // typed value be saved once setDIVpref has stored its own key and label.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().compareTo("div_number") == 0) {
                try {
                    // The semaphore is held across the lookup and the store, so the shared contact
                    // lists cannot change between matching an index and reading its name.
                    SoftphoneDialog.contactsem.acquire();
                    // The user's own extension is refused, as is any number entered before the
                    // contact list exists.
                    if (newValue.equals(SoftPhoneApplication.sMyExtn) || (SoftphoneDialog.internalContactIdx == null)) {
                        SoftphoneDialog.contactsem.release();
                        return false;
                    }
                    int len = SoftphoneDialog.internalContactIdx.size();
                    int extnIdx = len;

                    if (SoftphoneDialog.internalContactExtns != null && SoftphoneDialog.internalContactNames != null) {
						/* try and match number to known extn */
                        for (int dx = 0; dx < len; dx++) {
                            if (newValue.equals(SoftphoneDialog.internalContactExtns.get(dx))) {
                                String sType = SoftphoneDialog.internalContactType.get(dx);
                                // A matching extension counts only with type "3", "4" or "5".
                                // Otherwise the search goes on, so a later entry with the same
                                // number can still win.
                                if (sType.equals("3") || sType.equals("4") || sType.equals("5")) {
                                    extnIdx = dx;
                                    break;
                                }
                            }
                        }
                    }
                    // Example: with 12 entries and "204" matched at index 5, key "N_204" is stored
                    // with the name at index 5. With no accepted match, extnIdx stays at 12 and a
                    // fallback runs.
                    if (extnIdx < len) {
                        //matched extn, use the name
                        SoftPhoneApplication.getAppContext().setDIVpref("N_" + newValue, SoftphoneDialog.internalContactNames.get(extnIdx), false);
                    } else {
                        // Example: "7010" becomes "N_7010" labelled "AA 7010". "27010" fails the
                        // length test and becomes "L_0_27010", labelled with the access code in
                        // parentheses before it.
                        if ((newValue.toString().length() == 4) && newValue.toString().startsWith("7")) {
                            //matched Auto Attendant extn, set the name
                            SoftPhoneApplication.getAppContext().setDIVpref("N_" + newValue, "AA " + newValue, false);
                        } else {
                            // set the number, but prefix it with the access code - may not be an extn
                            SoftPhoneApplication.getAppContext().setDIVpref("L_0_" + newValue, "(" + SoftPhoneApplication.getAppContext().getLineAccessCode() + ")" + newValue, false);
                        }
                    }
                    SoftphoneDialog.contactsem.release();
                } catch (InterruptedException e) {
                    Log.e("DIV", "ConSema exception");
                }
            }
            return true;
        }
	};
	
    public DivActivity(){
    	
    }
    /** Called when the activity is first created. */
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The XML must be inflated before the findPreference calls. Each found item is
        // null-checked, so a key absent from R.xml.div is just skipped.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.div);
		spref = SoftPhoneApplication.getAppContext().getPrefs();
        
        // A setting of "0" shows the disabled title; otherwise the summary shows the destination,
        // e.g. "-> 204".
        EditTextPreference divSetting = (EditTextPreference) findPreference("div_setting");
        if (divSetting  != null)
        	if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")) {
            	divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
            	divSetting.setSummary("  ");			// if left blank then title shows instead of summary
        	}
        	else {
        		divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
            	divSetting.setSummary("-> "+SoftPhoneApplication.getAppContext().getDIVDest());
        	}
        
        Preference divNumberSetting = findPreference("div_number");
        if (divNumberSetting  != null) 
        	divNumberSetting.setOnPreferenceChangeListener(numberCheckListener);
        
        Preference divVoicemailSetting = findPreference("div_voicemail");
        if (divVoicemailSetting  != null) 
        	divVoicemailSetting.setOnPreferenceClickListener(this);
        
        Preference divDisableSetting = findPreference("div_disable");
        if (divDisableSetting  != null) 
        	divDisableSetting.setOnPreferenceClickListener(this);

        Preference divContactSetting = findPreference("div_contact");
        if (divContactSetting  != null) 
        	divContactSetting.setOnPreferenceClickListener(this);
        
		// set Status bar colour
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

            // Above API 23 the window also asks to turn the screen on while shown.
            if(android.os.Build.VERSION.SDK_INT > 23) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
			Log.e(TAG, "onWindowFocusChanged "+hasFocus);
    	
    	super.onWindowFocusChanged(hasFocus);
        // The setting may change while the edit dialog or the contact picker has focus, so the
        // status line is rebuilt by the onCreate rule each time focus returns.
        if (hasFocus) {
            EditTextPreference divSetting = (EditTextPreference) findPreference("div_setting");
            if (divSetting != null) {
                if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")) {
                    divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    divSetting.setSummary("  ");            // if left blank then title shows instead of summary
                } else {
                    divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
                    divSetting.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
                }
            }
        }

        SoftPhoneApplication.bPrefsFocus=hasFocus;

        // These heartbeat values are static fields of SoftphoneDialog, so they act app-wide: 3 and
        // locked while this window is behind another, 15 and unlocked once it is back.
        if(!hasFocus){
			// focus lost to another window, so reduce heartbeat count
            SoftphoneDialog.iHeartBeatCount=3;
            SoftphoneDialog.bHeartBeatLock=true;
		}
		else{
            SoftphoneDialog.iHeartBeatCount=15;
            SoftphoneDialog.bHeartBeatLock=false;
            // Reconnection is only requested when the PBX socket is down; a live connection is
            // left alone.
            if(!SoftphoneDialog.bPbxSocketConnected){
                SoftphoneDialog.bRetryConnection = true; //start connect in Heartbeat
                SoftPhoneApplication.bPingedAlive = true;

            }
        }
    }
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are matched exactly. Handled items return true, and any other key falls through to
		// false.
		if (preference.getKey().compareTo("div_voicemail") == 0) {
			SoftPhoneApplication.getAppContext().setDIVpref("N_*99", "Voicemail",false);
			return true;
		}

		if (preference.getKey().compareTo("div_disable") == 0) {
			// Disabling writes "0", the value the title logic tests for the disabled state.
			SoftPhoneApplication.getAppContext().setDIVpref("0", "disabled",false);
			return true;
		}

		if (preference.getKey().compareTo("div_contact") == 0) {
			// The phone content type makes the picker return one phone number row rather than a
			// whole contact. 107 must match the check in onActivityResult.
			final Intent contactAccessIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			contactAccessIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactAccessIntent, 107);	//return data in next method, to handle multiple number
			return true;
		}

		return false;
	}
	
	//return contact number selected.  If multiple, return the first one
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a missing intent or a null URI leaves the setting unchanged.
		if ((requestCode ==  107) && (resultCode  ==  Activity.RESULT_OK)) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = null;
					try {
						c = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },null, null, null);
						if (c!= null && c.moveToFirst()) {
							// Only the first row's number column is read and TYPE is ignored. The
							// number is stored in the same "L_0_" form as an unmatched typed
							// number, without the extension lookup.
							String number = c.getString(0);
							SoftPhoneApplication.getAppContext().setDIVpref("L_0_"+ number,"("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")" + number,false);
						}						
					}
					finally {
						// Closing in finally releases the cursor even if reading it throws.
						if (c!= null)
							c.close();
					}
				}  
			}
		}
	}
	
}
