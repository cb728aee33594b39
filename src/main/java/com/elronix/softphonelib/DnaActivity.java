/*
 * Lets the user pick the DNA destination and its time, storing the destination through setDNApref
 * as a key plus a display label: a typed number, voicemail, a phone contact or off. onCreate
 * inflates R.xml.dna, shows the state with time and destination, fills the numeric time field, and
 * wires numberCheckListener and onPreferenceClick. A contact chosen in the system picker comes
 * back in onActivityResult under request code 107. onWindowFocusChanged refreshes the status line
 * and time field and sets heartbeat and focus flags held in static fields of SoftphoneDialog and
 * SoftPhoneApplication.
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
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dialog.SoftphoneDialog;

/**
 * implementation of preference activity for DNA
 */

public class DnaActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private SharedPreferences spref = null;
	private static final String TAG = "DNApref";
	/* check if number entered is text LIU/EXT, then set name immediately ! */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
        // False rejects the edit, so Android keeps the previous value. True lets it persist once
        // setDNApref has stored the derived key and label.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().compareTo("dna_number") == 0) {
                try {
                    // The semaphore is held while the shared contact lists are read and the result
                    // stored. The early return releases it before leaving.
                    SoftphoneDialog.contactsem.acquire();
                    if (newValue.equals(SoftPhoneApplication.sMyExtn) || (SoftphoneDialog.internalContactIdx == null)) {
                        SoftphoneDialog.contactsem.release();
                        return false;
                    }
                    // The index list's size bounds the loop, so the extension, name and type lists
                    // are read at the same positions. len also serves as the not-found value.
                    int len = SoftphoneDialog.internalContactIdx.size();
                    int extnIdx = len;

                    if (SoftphoneDialog.internalContactExtns != null && SoftphoneDialog.internalContactNames != null) {
						/* try and match number to known extn */
                        for (int dx = 0; dx < len; dx++) {
                            if (newValue.equals(SoftphoneDialog.internalContactExtns.get(dx))) {
                                String sType = SoftphoneDialog.internalContactType.get(dx);
                                // Only entries of type "3", "4" or "5" are accepted. A same-number
                                // entry of another type is skipped and the scan continues.
                                if (sType.equals("3") || sType.equals("4") || sType.equals("5")) {
                                    extnIdx = dx;
                                    break;
                                }
                            }
                        }
                    }
                    // Example: "310" matched at index 2 of 8 stores "N_310" with the name at index
                    // 2. With no accepted match, extnIdx stays 8.
                    if (extnIdx < len) {
                        //matched extn, use the name
                        SoftPhoneApplication.getAppContext().setDNApref("N_" + newValue, SoftphoneDialog.internalContactNames.get(extnIdx),false);
                    } else {
                        // Example: "7002" is four digits starting with 7 and gets label "AA 7002".
                        // "0412" falls to the last branch: key "L_0_0412" with the access code in
                        // parentheses before the number.
                        if ((newValue.toString().length() == 4) && newValue.toString().startsWith("7")) {
                            //matched Auto Attendant extn, set the name
                            SoftPhoneApplication.getAppContext().setDNApref("N_" + newValue, "AA " + newValue,false);
                        } else {
                            // set the number, but prefix it with the access code - may not be an extn
                            SoftPhoneApplication.getAppContext().setDNApref("L_0_" + newValue, "(" + SoftPhoneApplication.getAppContext().getLineAccessCode() + ")" + newValue,false);
                        }
                    }
                    SoftphoneDialog.contactsem.release();
                } catch (InterruptedException e) {
                    Log.e("DNA", "ConSema exception");
                }
            }
            return true;
        }
	};
	
    public DnaActivity(){
    	
    }
    /** Called when the activity is first created. */
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation must come before the lookups. Each item is null-checked, so a key missing from
        // R.xml.dna only skips its setup.
        addPreferencesFromResource(R.xml.dna);
		spref = SoftPhoneApplication.getAppContext().getPrefs();
        
        EditTextPreference dnaSetting = (EditTextPreference) findPreference("dna_setting");
        // When enabled, the summary joins the time with an "s" and the destination: time "20" and
        // destination "204" give "20s -> 204".
        if (dnaSetting  != null)
        	if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")){
            	dnaSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				dnaSetting.setSummary("  ");		  /* if nothing there then Title is seen instead of summary */
			}
        	else {
        		dnaSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
            	dnaSetting.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s -> "+SoftPhoneApplication.getAppContext().getDNADest());
        	}
        
        Preference dnaNumberSetting = findPreference("dna_number");
        if (dnaNumberSetting  != null) 
        	dnaNumberSetting.setOnPreferenceChangeListener(numberCheckListener);
        
        Preference dnaVoicemailSetting = findPreference("dna_voicemail");
        if (dnaVoicemailSetting  != null) 
        	dnaVoicemailSetting.setOnPreferenceClickListener(this);
        
        EditTextPreference dnaTimeSetting = (EditTextPreference) findPreference("dna_time");
        if (dnaTimeSetting  != null) {
            // The summary and the edit text both start from getDNATime. The numeric input type
            // brings up a number keypad for entering it.
            dnaTimeSetting.setSummary(SoftPhoneApplication.getAppContext().getDNATime());
            dnaTimeSetting.setText(SoftPhoneApplication.getAppContext().getDNATime());
            dnaTimeSetting.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        Preference dnaDisableSetting = findPreference("dna_disable");
        if (dnaDisableSetting  != null) {
        	dnaDisableSetting.setOnPreferenceClickListener(this);
        }
        Preference dnaContactSetting = findPreference("dna_contact");
        if (dnaContactSetting  != null) {
        	dnaContactSetting.setOnPreferenceClickListener(this);
        }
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
        // The status line is rebuilt on every regain of focus, so changes made in the edit dialogs
        // or the contact picker show at once. The time field is reset to getDNATime too.
        if (hasFocus) {
            EditTextPreference dnaSetting = (EditTextPreference) findPreference("dna_setting");
            if (dnaSetting != null) {
                if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) {
                    dnaSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    dnaSetting.setSummary("  ");            // if nothing there then Title is seen instead of summary
                } else {
                    dnaSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
                    dnaSetting.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getDNADest());
                }
            }

            EditTextPreference dnaTimeSetting = (EditTextPreference) findPreference("dna_time");
            if (dnaTimeSetting != null) {
                dnaTimeSetting.setSummary(SoftPhoneApplication.getAppContext().getDNATime());
                dnaTimeSetting.setText(SoftPhoneApplication.getAppContext().getDNATime());
                dnaTimeSetting.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        SoftPhoneApplication.bPrefsFocus=hasFocus;

        // Heartbeat state lives in static fields of SoftphoneDialog: while this window is behind
        // another the count is 3 and locked; in front it is 15 and unlocked.
        if(!hasFocus){
            // focus lost to another window, so reduce heartbeat count
            SoftphoneDialog.iHeartBeatCount=3;
            SoftphoneDialog.bHeartBeatLock=true;
        }
        else{
            SoftphoneDialog.iHeartBeatCount=15;
            SoftphoneDialog.bHeartBeatLock=false;
            // Only a disconnected PBX socket triggers the retry flags; an open one is left as is.
            if(!SoftphoneDialog.bPbxSocketConnected){
                SoftphoneDialog.bRetryConnection = true; //start connect in Heartbeat
                SoftPhoneApplication.bPingedAlive = true;

            }
        }
    }
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys are compared exactly. Each handled item returns true, and an unknown key returns
		// false for default handling.
		if (preference.getKey().compareTo("dna_voicemail") == 0) {
			SoftPhoneApplication.getAppContext().setDNApref("N_*99", "Voicemail",false);
			return true;
		}
		
		if (preference.getKey().compareTo("dna_disable") == 0) {
			// Disabling writes "0", which is the value the title logic tests to show the disabled
			// state.
			SoftPhoneApplication.getAppContext().setDNApref("0", "disabled",false);
			return true;
		}
		if (preference.getKey().compareTo("dna_contact") == 0) {
			// Restricting the picker to the phone content type yields one phone data row. 107 must
			// equal the code checked in onActivityResult.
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
		// Any other request code, a cancel, a null intent or a null URI leaves the DNA setting
		// unchanged.
		if ((requestCode ==  107) && (resultCode  ==  Activity.RESULT_OK)) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Cursor c = null;
					try {
						c = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },null, null, null);
						if (c!= null && c.moveToFirst()) {
							// Column 0 is the number; TYPE is fetched but unused, and only the
							// first row is read. The number is stored as "L_0_" with the
							// access-code label, with no extension lookup.
							String number = c.getString(0);
							SoftPhoneApplication.getAppContext().setDNApref("L_0_"+ number,"("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")" + number,false);						
						}						
					}
					finally {
						// finally closes the cursor even if reading the query result throws.
						if (c!= null)
							c.close();
					}
				}  
			}
		}
	}
	
}
