/*
 * Resolves internal contacts for chat. One method turns an extension into the extras for starting
 * a new ad hoc conversation, and the other picks an avatar URI string for a conversation member.
 * Both read parallel lists on SoftphoneDialog, where one index addresses a contact's id,
 * extension, name, selection flag, type and picture. The avatar lookup first tries the
 * conversation's own image and returns it at once. Otherwise it picks a hashed default drawable,
 * which a matching internal contact can then override.
 */
package Helper;

import android.net.Uri;
import android.util.Log;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;

import dialog.SoftphoneDialog;

import java.util.HashMap;

public class ContactHelper
{
    /**
     * Builds the extras for a new ad hoc chat with one internal contact. Returns null when the
     * extension matches no contact. Only the first match is used.
     */
    public static HashMap<String,Object> getContactMap(String sExtension)
    {
        // Stays empty unless a contact matches, so it doubles as the not-found signal checked
        // below.
        String selectedDevs = "";
        String selectedNames;
        // Falls back to the extension, but the map is only built after a match has replaced it
        // with the contact name.
        selectedNames =  sExtension;

        // The loop is bounded by internalContactIdx, so the extension and name lists must be at
        // least as long for get(idx) to succeed.
        for(int idx=0;idx<SoftphoneDialog.internalContactIdx.size();idx++)
        {
            if(SoftphoneDialog.internalContactExtns.get(idx).equals(sExtension))
            {
                // Dev ids carry a D_ prefix, so contact index 7 yields D_7.
                selectedDevs = selectedDevs.concat("D_" + SoftphoneDialog.internalContactIdx.get(idx));
                selectedNames = SoftphoneDialog.internalContactNames.get(idx);
                break;
            }
        }

        if(selectedDevs.length() == 0)
            return null;

        HashMap<String, Object> intentMap = new HashMap<>();
        // newId (-1) marks a conversation still to be created rather than an existing one.
        intentMap.put(Intents.SELECTEDCONVERSATIONID, ChatEdit.newId);
        intentMap.put(Intents.SELECTEDUSERS, selectedDevs);
        intentMap.put(Intents.SELECTEDNAME, selectedNames);
        intentMap.put(Intents.SELECTEDADHOC, "1");
        return intentMap;
    }

    /**
     * Returns either an https link to a profile picture or an android.resource link to a bundled
     * drawable. Passing newId skips the conversation search entirely.
     */
    public static String getContactAvatar(int conversationid,String sMemberName)
    {
        boolean bGroupChat = false;

        for(int idx=0;conversationid != ChatEdit.newId && idx< SoftPhoneApplication.chatConvs.size();idx++)
        {
            if(SoftPhoneApplication.chatConvs.get(idx).getConvId() == conversationid)
            {
                // More than two member devs counts as a group chat, which switches the fallback
                // drawables to the group set.
                if(SoftPhoneApplication.chatConvs.get(idx).getMembersDevSize() > 2)
                {
                    bGroupChat = true;
                }

                String sPic = SoftPhoneApplication.chatConvs.get(idx).getImage();
                // With no conversation image, the search stops and falls through to the drawable
                // and contact lookups.
                if(sPic.length() == 0)
                    break;

                String sIPAddr = SoftPhoneApplication.getAppContext().getIpAddr1();
                int dot = sIPAddr.indexOf('.');
                if(dot != -1)
                {
                    String sFolder = sIPAddr.substring(0,dot);
                    return "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + sFolder + "/user_profiles/" + sPic;
                }
                break;
            }
        }

        // Starting value, which is kept if anything in the hashing or switch below throws.
        Uri myUri = Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm0);

        // Empty Photo
        try {

            // The name's character-code sum, reduced modulo rivNum, so a given name always lands
            // on the same drawable slot.
            int idx = getIntPic(sMemberName) % SoftPhoneActivity.rivNum;
            switch (idx)
            {
                case 0:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg0) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm1);
                    break;
                case 1:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg1) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm2);
                    break;
                case 2:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg2) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm3);
                    break;
                case 3:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg3) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm4);
                    break;
                case 4:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg4) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm5);
                    break;
                case 5:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarg5) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm6);
                    break;
                // Any index outside 0 to 5 takes the plain fallbacks: group_circle for groups,
                // avatarm0 otherwise.
                default:
                    myUri = bGroupChat ? Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.group_circle) :
                            Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.avatarm0);
                    break;
            }
        } catch (Exception exception)
        {
            Log.e("Fixtures", "Bad Photo");
        }

        // A matching internal contact overrides the drawable chosen above.
        if(SoftphoneDialog.internalContactIdx != null)
        {
            try
            {
                // The semaphore is held for the whole scan of the contact lists. If acquire is
                // interrupted, release is skipped because nothing was acquired, and the drawable
                // choice stands.
                SoftphoneDialog.contactsem.acquire();
                int size = SoftphoneDialog.internalContactIdx.size();
                for (int idx = 0; idx < size; idx++)
                {
                    if (sMemberName.equals(SoftphoneDialog.internalContactNames.get(idx)))
                    {
                        // A selected flag of 1 takes precedence over any picture: type 4 or 5 gets
                        // hgm, and every other type gets ghm.
                        if (SoftphoneDialog.internalContactSelected.get(idx).equals("1"))
                        {
                            myUri = ((SoftphoneDialog.internalContactType.get(idx).equals("4") || SoftphoneDialog.internalContactType.get(idx).equals("5"))) ?
                                    Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.hgm) :
                                    Uri.parse("android.resource://" + SoftPhoneApplication.getAppContext().getPackageName() + "/" + R.drawable.ghm);
                            break;
                        }
                        else if (SoftphoneDialog.internalContactPics.get(idx).length() > 1)
                        {
                            String sIPAddr = SoftPhoneApplication.getAppContext().getIpAddr1();
                            int dot = sIPAddr.indexOf('.');
                            if (dot != -1)
                            {
                                String sFolder = sIPAddr.substring(0, dot);
                                String sPiclink = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + sFolder + "/user_profiles/";

                                myUri = Uri.parse(sPiclink + SoftphoneDialog.internalContactPics.get(idx));
                            }
                            // The loop stops at the first contact that reaches an override branch.
                            // A matched name with neither a selected flag nor a picture longer
                            // than one character lets the scan go on to later entries with the
                            // same name.
                            break;
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            } catch (InterruptedException e)
            {
                Log.e("FIX", "Sema exception");
            }
        }
        return myUri.toString();
    }

    /**
     * Sums the char codes of the non-space characters, so "Al Bo" gives 65+108+66+111 = 350.
     */
    private static int getIntPic(String sUserName)
    {
        int length = sUserName.length();
        int character = 0;

        for (int i = 0; i < length; i++)
        {
            if(sUserName.charAt(i) != ' ')
                character += sUserName.charAt(i);
        }

        return character;
    }
}
