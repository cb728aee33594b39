package Helper;

import android.util.Log;

import com.elronix.softphonelib.SoftPhoneApplication;

/**
 * Holds the one conversation being created or edited, as static state, so only one can be in
 * progress at a time.
 */
public class ChatEdit
{
    /**
     * Sentinel ids: emptyId means nothing is being edited, newId means a conversation is being
     * created. A real conversation id must differ from both.
     */
    static final int emptyId = -2, newId = -1;

    private static int iConvId = emptyId;                                          //Current Conversation Id

    private static String sConvDevs = "", sConvNames = "", sConvAdhoc = "", sChatDescription = "", sChatNumber = "", sConvChatName = "",  //devs selected for conversation separated by comma
    sConvAdmins = "";                               //Admins of the conversation separated by comma.
    private static boolean bConvDetailsSet = false;

    //Resets the current conversation details
    public static void ResetCurrentConvId()
    {
        if(SoftPhoneApplication.bLog8)
        {
            // Logs only when a conversation was actually open.
            if (iConvId != emptyId)
                Log.e("ChatEdit", "ResetCurrentConvId " + iConvId);
        }

        // Clears every field, including the details flag, so the next edit starts from empty
        // strings.
        iConvId = emptyId;
        sConvDevs = "";
        sConvNames = "";
        sConvAdhoc = "";
        sConvChatName = "";
        bConvDetailsSet = false;
        sConvAdmins = "";
        sChatDescription = "";
        sChatNumber = "";
    }

    //Set the current conversation id
    public static void SetCurrentConvId(int iId)
    {
        iConvId = iId;
    }

    //Set a new conversation id
    public static void SetNewCurrentConvId()
    {
        iConvId = newId;
    }

    //Check if any conversation is being edited or created.
    public static boolean IsEditingCurrentConvId()
    {
        // True both while creating (newId) and while editing an existing id.
        return iConvId != emptyId;
    }

    //Check if a previous conversation is being edited. newId -> creating a new conversation.
    public static boolean IsCurrentConvIdSet()
    {
        // True only for an existing conversation id, not while creating one.
        return (iConvId != newId && iConvId != emptyId);
    }

    //Get the current edited or created conversation id.
    public static int GetCurrentConvId()
    {
        return iConvId;
    }

    public static String GetChatDescription()
    {
        return sChatDescription;
    }

    //Replaces " with ' and swaps slashes for brackets. % stays single: ChatConv doubles it.
    public static void SetChatDescription(String sChatDescription)
    {
        // Input must not be null. Quotes become ', \ becomes ] and / becomes [. For
        // example, 50% "a/b" is stored as 50% 'a[b'.
        ChatEdit.sChatDescription = sChatDescription.replace("\"","'")
                .replace("\\","]")
                .replace("/","[");
    }

    //Set/get/add devs for the current conversation.
    public static void SetCurrentDevs(String sDevs)
    {
        sConvDevs = sDevs;
    }

    public static void AddCurrentDevs(String sDevs)
    {
        // Appends with no separator, so the caller must supply any comma between devs.
        sConvDevs = sConvDevs.concat(sDevs);
    }

    public static String GetCurrentDevs()
    {
        return sConvDevs;
    }

    //Set/get/add names for the current conversation.
    public static void SetCurrentNames(String sNames)
    {
        sConvNames = sNames;
    }

    public static void AddCurrentNames(String sName)
    {
        sConvNames = sConvNames.concat(sName);
    }

    public static String GetCurrentNames()
    {
        return sConvNames;
    }

    //Set/get adhoc string for the current conversation.
    public static void SetCurrentAdhoc(String sAdhoc)
    {
        sConvAdhoc = sAdhoc;
    }

    public static String GetCurrentAdhoc()
    {
        return sConvAdhoc;
    }

    //Set/get chat name for the current conversation.
    public static void SetCurrentChatName(String sChatName)
    {
        // Same escaping as the description. The stored name is always the escaped form.
        sConvChatName = sChatName;
        sConvChatName =  sConvChatName.replace("\"","'");
        sConvChatName =  sConvChatName.replace("\\","]");
        sConvChatName =  sConvChatName.replace("/","[");
    }

    public static String GetCurrentChatName()
    {
        return sConvChatName;
    }

    //Set/get whether the details of the current conversation are set.
    public static void SetCurrentChatDetails(boolean bSet)
    {
        bConvDetailsSet = bSet;
    }

    public static boolean GetCurrentChatDetails()
    {
        return bConvDetailsSet;
    }

    //Get Chat Number
    public static String GetChatNumber()
    {
        return sChatNumber;
    }

    //Set Chat Number
    public static void SetChatNumber(String sChatNumber)
    {
        // Stores the number with the same escaping as the chat name.
        ChatEdit.sChatNumber = sChatNumber.replace("\"","'")
                .replace("\\","]")
                .replace("/","[");
    }

    //Set/get/add devs for the admins for the current conversation.
    public static void SetCurrentAdmins(String sAdmins)
    {
        sConvAdmins = sAdmins;
    }

    public static void AddCurrentAdmins(String sAdmins)
    {
        // Like the devs, appends with no separator added.
        sConvAdmins = sConvAdmins.concat(sAdmins);
    }

    public static String GetCurrentAdmins()
    {
        return sConvAdmins;
    }

    // log current conversation
    public static void printString()
    {
        Log.e("ChatEdit", "iCurrentConvId " + iConvId);
        Log.e("ChatEdit", "sCurrentDevs " + sConvDevs);
        Log.e("ChatEdit", "sCurrentNames " + sConvNames);
        Log.e("ChatEdit", "sCurrentAdmins " + sConvAdmins);
        Log.e("ChatEdit", "sCurrentAdhoc " + sConvAdhoc);
        Log.e("ChatEdit", "sCurrentChatName " + sConvChatName);
        Log.e("ChatEdit", "sChatDescription " + sChatDescription);
        Log.e("ChatEdit", "sChatNumber " + sChatNumber);
        Log.e("ChatEdit", "bConvDetailsSet " + bConvDetailsSet);
    }
}
