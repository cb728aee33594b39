/*
 * Lets the user set the DOB destination as a typed number, voicemail, a phone contact or off, each
 * written through setDOBpref as a key and a display label. After onCreate inflates R.xml.dob and
 * shows the current state, numberCheckListener handles typed numbers and onPreferenceClick handles
 * the other items. A contact pick started with request code 107 finishes in onActivityResult.
 * onWindowFocusChanged redraws the status line and sets heartbeat and focus flags shared through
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
 * implementation of preference activity for DOB
 */

public class DobActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private SharedPreferences spref = null;
	private static final String TAG = "DOBpref";
	
	/* check if number entered is text LIU/EXT, then set name immediately ! */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
        // A false return drops the typed value, so Android keeps the old one. True lets it persist
        // after setDOBpref has stored the key and label worked out below.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().compareTo("dob_number") == 0) {
                try {
                    // The semaphore spans both the lookup and the store, so the shared lists
                    // cannot shift between finding an index and reading its name.
                    SoftphoneDialog.contactsem.acquire();
                    if (newValue.equals(SoftPhoneApplication.sMyExtn) || (SoftphoneDialog.internalContactIdx == null)) {
                        SoftphoneDialog.contactsem.release();
                        return false;
                    }
                    // len bounds the scan over the parallel extension, name and type lists and
                    // doubles as the not-found value.
                    int len = SoftphoneDialog.internalContactIdx.size();
                    int extnIdx = len;

                    if (SoftphoneDialog.internalContactExtns != null && SoftphoneDialog.internalContactNames != null) {
						/* try and match number to known extn */
                        for (int dx = 0; dx < len; dx++) {
                            if (newValue.equals(SoftphoneDialog.internalContactExtns.get(dx))) {
                                String sType = SoftphoneDialog.internalContactType.get(dx);
                                // Only type "3", "4" or "5" is accepted; other types with the same
                                // number are skipped.
                                if (sType.equals("3") || sType.equals("4") || sType.equals("5")) {
                                    extnIdx = dx;
                                    break;
                                }
                            }
                        }
                    }
                    // Example: "215" at index 0 of 5 stores "N_215" with the first name. No
                    // accepted match leaves extnIdx at 5.
                    if (extnIdx < len) {
                        //matched extn, use the name
                        SoftPhoneApplication.getAppContext().setDOBpref("N_" + newValue, SoftphoneDialog.internalContactNames.get(extnIdx),false);
                    } else {
                        // Example: "7300" becomes "N_7300" labelled "AA 7300". "73000" has five
                        // digits and is stored as "L_0_73000" with the access code in parentheses
                        // ahead of it.
                        if ((newValue.toString().length() == 4) && newValue.toString().startsWith("7")) {
                            //matched Auto Attendant extn, set the name
                            SoftPhoneApplication.getAppContext().setDOBpref("N_" + newValue, "AA " + newValue,false);
                        } else {
                            // set the number, but prefix it with the access code - may not be an extn
                            SoftPhoneApplication.getAppContext().setDOBpref("L_0_" + newValue, "(" + SoftPhoneApplication.getAppContext().getLineAccessCode() + ")" + newValue,false);
                        }
                    }
                    SoftphoneDialog.contactsem.release();
                } catch (InterruptedException e) {
                    Log.e("DOB", "ConSema exception");
                }
            }
            return true;
        }
	};

    public DobActivity(){
    	
    }
    /** Called when the activity is first created. */
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation precedes every findPreference. Each item is null-checked, so a key missing
        // from R.xml.dob only skips its wiring.
        addPreferencesFromResource(R.xml.dob);
		spref = SoftPhoneApplication.getAppContext().getPrefs();
        
        EditTextPreference dobSetting = (EditTextPreference) findPreference("dob_setting");
        if (dobSetting  != null)
        	if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
            	dobSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
            	dobSetting.setSummary("  ");			// if nothing there then Title is seen instead of summary
        	}
        	else {
        		dobSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
            	dobSetting.setSummary("-> "+SoftPhoneApplication.getAppContext().getDOBDest());
        	}
        
        Preference dobNumberSetting = findPreference("dob_number");
        if (dobNumberSetting  != null)
        	dobNumberSetting.setOnPreferenceChangeListener(numberCheckListener);
        
        Preference dobVoicemailSetting = findPreference("dob_voicemail");
        if (dobVoicemailSetting  != null) 
        	dobVoicemailSetting.setOnPreferenceClickListener(this);
        
        
        Preference dobDisableSetting = findPreference("dob_disable");
        if (dobDisableSetting  != null) 
        	dobDisableSetting.setOnPreferenceClickListener(this);
        
        Preference dobContactSetting = findPreference("dob_contact");
        if (dobContactSetting  != null) 
        	dobContactSetting.setOnPreferenceClickListener(this);
		// set Status bar colour
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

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
        // The status line is redrawn on each regained focus by the same rule as onCreate, so edits
        // made while a dialog or the contact picker was in front appear at once.
        if (hasFocus) {
            EditTextPreference dobSetting = (EditTextPreference) findPreference("dob_setting");
            if (dobSetting != null) {
                if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
                    dobSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    dobSetting.setSummary("  ");            // if nothing there then Title is seen instead of summary
                } else {
                    dobSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
                    dobSetting.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
                }
            }
        }

        SoftPhoneApplication.bPrefsFocus=hasFocus;

        // Static heartbeat fields of SoftphoneDialog act across the app: count 3 and locked while
        // this window is behind another, 15 and unlocked once it is back.
        if(!hasFocus){
            // focus lost to another window, so reduce heartbeat count
            SoftphoneDialog.iHeartBeatCount=3;
            SoftphoneDialog.bHeartBeatLock=true;
        }
        else{
            SoftphoneDialog.iHeartBeatCount=15;
            SoftphoneDialog.bHeartBeatLock=false;
            // The retry and pinged-alive flags are raised only when the PBX socket is not
            // connected.
            if(!SoftphoneDialog.bPbxSocketConnected){
                SoftphoneDialog.bRetryConnection = true; //start connect in Heartbeat
                SoftPhoneApplication.bPingedAlive = true;

            }
        }
    }
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are matched exactly. Handled items return true, and unknown keys return false for
		// default handling.
		if (preference.getKey().compareTo("dob_voicemail") == 0) {
			SoftPhoneApplication.getAppContext().setDOBpref("N_*99", "Voicemail",false);
			return true;
		}
		
		if (preference.getKey().compareTo("dob_disable") == 0) {
			// Writes "0", the value the title logic reads as disabled.
			SoftPhoneApplication.getAppContext().setDOBpref("0", "disabled",false);
			return true;
		}
		if (preference.getKey().compareTo("dob_contact") == 0) {
			// The phone content type makes the picker hand back one phone row. 107 must match
			// onActivityResult.
			final Intent contactAccessIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			contactAccessIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactAccessIntent, 107);	//return data in next method, to handle multiple number
			return true;
			
		}
				
		return false;
	}
	
	//return contact number selected.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancel, a null intent or a null URI change nothing.
		if ((requestCode ==  107) && (resultCode  ==  Activity.RESULT_OK)) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = null;
					try {
						c = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },null, null, null);
						if (c!= null && c.moveToFirst()) {
							// Only the first row's number is read. It is saved in the "L_0_" form
							// with the access-code label, skipping the extension lookup used for
							// typed numbers.
							String number = c.getString(0);
							SoftPhoneApplication.getAppContext().setDOBpref("L_0_"+ number,"("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")" + number,false);						
						}						
					}
					finally {
						// finally closes the cursor even when reading it fails.
						if (c!= null)
							c.close();
					}
				}  
			}
		}
	}
	
}
