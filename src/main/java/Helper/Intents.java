/*
 * Key names for the extras that carry a chat's selected conversation, users, names and ad hoc
 * flag.
 */
package Helper;

public class Intents
{
    public final static String SELECTEDCONVERSATIONID = "selectedConvId";
    public final static String SELECTEDNAME = "selectedNames";
    public final static String SELECTEDUSERS = "selectedDevs";
    public final static String SELECTEDADHOC = "selectedAdhoc";


}
