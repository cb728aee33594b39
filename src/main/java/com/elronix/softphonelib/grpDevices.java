package com.elronix.softphonelib;

import android.util.Log;

/**
 * One group member. iLeaders is static, so it is shared by every instance and counts leaders
 * across all groups.
 */
public class grpDevices
{
    private String sIdx;            // registration ID
    private String sDevice;         // device of the group member
    private String sNumber;         // extension to be dialed in order to intercept the one single member
    private String sName;           // name of the single group member, may be empty
    private boolean bLeader;        // if group member is group leader
    private static int iLeaders;    // number of leaders
    private int iNewVM;             // if user has new messages saved in the mailbox - displayed under group for every member

    public static int getNumLeaders()
    {
        return iLeaders;
    }

    public grpDevices(String sIdx, String sDevice, String sNumber, String sMember, String sLeader)
    {
        this.sIdx = sIdx;
        this.sDevice = sDevice;
        this.sNumber = sNumber;
        this.sName = sMember;

        // Any value containing "0" means not leader, so "10" also counts as non-leader. A null
        // value throws.
        if (sLeader.contains("0")) {
            this.bLeader = false;
        }
        else {
            this.bLeader = true;
            iLeaders++;
        }

        this.iNewVM = 0;

        if (SoftPhoneApplication.bLog2)
            Log.e("SPG", "grpDevices Add idx " + sIdx + " Device " + sDevice + " Num " + sNumber + "  Name " + sMember + " Leader " + sLeader + "(" + iLeaders + ")");
    }

    public String getIdx()
    {
        return this.sIdx;
    }

    public String getDevice()
    {
        return this.sDevice;
    }

    public String getName()
    {
        // An empty name falls back to the number. A null name throws.
        if (sName.length() != 0)
            return this.sName;
        else
            return this.sNumber;
    }

    public String getNumber()
    {
        return this.sNumber;
    }

    public int getNewVM()
    {
        return this.iNewVM;             // if user has new messages saved in the mailbox
    }

    public void setName(String sMember)
    {
        this.sName = sMember;
    }

    public void setNumber(String sNumber)
    {
        this.sNumber = sNumber;
    }

    public void setNewVM(int iNewMail)       // if user has new mail
    {
        this.iNewVM = iNewMail;
    }

    public boolean getLeader()
    {
        return this.bLeader;
    }

    /**
     * Lowers only the shared count and leaves bLeader unchanged.
     */
    public void removeLeader()
    {
        if (iLeaders > 0)
            iLeaders--;
    }

    public void setLeader(boolean bLeader)
    {
        // The count follows a change of this member's state and never drops below zero.
        if (bLeader && !this.bLeader)
            iLeaders++;
        else if (!bLeader && this.bLeader && iLeaders > 0)
            iLeaders--;
        this.bLeader = bLeader;
    }
}
