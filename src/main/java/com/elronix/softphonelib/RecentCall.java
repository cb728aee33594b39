package com.elronix.softphonelib;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One entry of the PBX call lists shown in the Recents tab. Types: 0 missed, 1 outgoing,
 * 2 incoming, 3 missed on a group (sGName). sIdx is the device the entry belongs to, lTime the
 * PBX's local time in seconds (as in ChatMsg).
 */
public class RecentCall {
    private final String sNumber;
    private final String sName;
    private final long lTime;
    private final int iType;
    private final String sGName;
    private final String sIdx;
    private String sPhoto = null;
    private boolean bDelete = false;

    public RecentCall(String sNumber, String sName, long lTime, int iType, String sGName, String sIdx) {
        this.sNumber = sNumber;
        this.sName = sName;
        this.lTime = lTime;
        this.iType = iType;
        this.sGName = sGName;
        this.sIdx = sIdx;
    }

    public String getNumber() { return sNumber; }
    public String getName() { return sName; }
    public long getlTime() { return lTime; }
    public int getType() { return iType; }
    public String getGName() { return sGName; }
    public String getIdx() { return sIdx; }
    public boolean getDelete() { return bDelete; }
    public void setDelete(boolean bFlag) { bDelete = bFlag; }

    public String getTime() {
        // lTime is local time already, so it is formatted as UTC to show it unchanged
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(lTime * 1000L));
    }

    /**
     * Photo URI of the phone contact with this number, or null.
     */
    public String getPhoto() {
        if (sPhoto == null && sNumber != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumber));
            try (Cursor cursor = SoftPhoneApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    sPhoto = cursor.getString(0);
            } catch (Exception e) {
                Log.e("RecentCall", "photo lookup " + e);
            }
        }
        return sPhoto;
    }

    /**
     * The stock avatar picked from the name, as the other lists pick it.
     */
    public RoundedImageView getPhotoThumb() {
        int iSum = 0;
        if (sName != null)
            for (char c : sName.toCharArray())
                if (c != ' ') iSum += c;
        RoundedImageView[] rivs = {SoftPhoneActivity.rivBlank0, SoftPhoneActivity.rivBlank1, SoftPhoneActivity.rivBlank2,
                SoftPhoneActivity.rivBlank3, SoftPhoneActivity.rivBlank4, SoftPhoneActivity.rivBlank5, SoftPhoneActivity.rivBlank6};
        return rivs[iSum % SoftPhoneActivity.rivNum];
    }
}
