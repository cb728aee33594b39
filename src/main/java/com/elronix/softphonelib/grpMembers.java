/*
 * Collects, for one group index, its devices with their names, and optionally numbers, while group
 * status is compiled; setName adds a member and the getters read by index.
 */
package com.elronix.softphonelib;

import android.util.Log;

import java.util.ArrayList;

public class grpMembers
//
// used as a tmp group in order to compile group status and populate name inside a group
//
{
    private int iIdx;
    private ArrayList<String> sDevice;
    private ArrayList<String> sNumber;
    private ArrayList<String> sName;

    public grpMembers(int iIdx)
    {
        this.sDevice = new ArrayList<>();
        this.sNumber = new ArrayList<>();
        this.sName = new ArrayList<>();
        this.iIdx = iIdx;

        if (SoftPhoneApplication.bLog4)
            Log.e("SPG", "grpMembers Add idx " + iIdx);
    }

    public int getIdx()
    {
        return iIdx;
    }

    public int getSize()
    {
        return sDevice.size();
    }

    /**
     * Appends device and name together, so equal indexes belong to one member; a repeated device
     * is added again.
     */
    public void setName(String Dst, String Nm)
    {
        sDevice.add(Dst);
        sName.add(Nm);
    }

    /**
     * Appends the number only if the device is present; numbers line up with devices only when set
     * in the same order.
     */
    public void setNumber(String Dst, String Num)
    {
        for (int i = 0; i < sDevice.size(); i++) {
            if (sDevice.get(i).equals(Dst)) {
                sNumber.add(Num);
                break;
            }
        }
    }

    public String getDevice(int p)
    {
        return sDevice.get(p);
    }

    public String getName(int p)
    {
        return sName.get(p);
    }

    public String toString()
    {
        return iIdx + ". Devs: " + sDevice;
    }
}
