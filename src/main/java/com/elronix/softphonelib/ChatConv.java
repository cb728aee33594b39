/*
 * Holds one chat conversation: its title, image, type, description and number, plus its members,
 * and merges repeated member records into it through addMember. For a member that is already
 * present, addMember updates the conversation-level fields and reports whether anything differed.
 * For a new member it appends to the parallel lists and to the comma-joined sMembers text, then
 * resolves a display name from the dialog's internal contact tables. The title, description and
 * number are sanitised on the way in, both by addMember and by their setters.
 */
package com.elronix.softphonelib;

import android.util.Log;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

/**
 * One chat conversation. sMembersDev, sMembersName and sMembersAdmin are parallel lists with one
 * entry per member in join order.
 */
public class ChatConv {
	private int iConvId;
	private String sTName;
	private String sImg;
	private int iType;
	private String sDesc;
	private String sNumber;
	private ArrayList<String> sMembersDev = new ArrayList<String>();	
	private ArrayList<String> sMembersName = new ArrayList<String>();
	private ArrayList<String> sMembersAdmin = new ArrayList<String>();	
	
	/**
	 * Member ids joined with ", " in join order; e.g. "A" then "B" gives "A, B".
	 */
	private String sMembers = "";
	private boolean tick;
	private boolean update;
	
	public ChatConv(int iConvId) {
		sMembersDev.clear();
		sMembersName.clear();
		sMembersAdmin.clear();

		this.iConvId = iConvId;
		// "..." marks a conversation with no title yet; addMember replaces it with a contact name
		// for type 1.
		this.sTName = "...";
		this.sImg = "";
		this.iType = 0;
		this.sDesc = "";	
		this.sNumber = "";
		this.tick = false;
		this.update = false;
	}
	
	/**
	 * Strips the user's own name from the title first: with sMyName "Me", "Bob, Me" becomes "Bob"
	 * and "Me,Bob" becomes "Bob". Returns true when a new member was added, and for a known member
	 * reports whether anything changed.
	 */
	public boolean addMember(String sMember, String sTName, String sImg, int iType, String sDesc, String sNumber, String sAdmin) {
		// Remove current user from sTName
		if (sTName.contains(", " + SoftPhoneApplication.sMyName))
			sTName = sTName.replace(", " + SoftPhoneApplication.sMyName, "");
		else if (sTName.contains(SoftPhoneApplication.sMyName + ","))
			sTName = sTName.replace(SoftPhoneApplication.sMyName + ",", "");

		// Sanitise
		sTName = sTName.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");
		// Quotes become apostrophes, % is doubled and slashes become brackets; e.g. "50%" gives
		// "50%%" and "a/b\c" gives "a[b]c". sImg is stored as given.
		sDesc = sDesc.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");
		sNumber = sNumber.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");

		boolean bUpdate = false;
		
		if(!sMembersDev.isEmpty()) {
			for (int c=0; c<sMembersDev.size(); c++) {
				if (sMembersDev.get(c).equals(sMember)) {
					
					// The admin flag for a known member is compared at that member's position,
					// which relies on sMembersAdmin staying parallel to sMembersDev.
					if (!this.sImg.equals(sImg) || this.iType != iType || !this.sDesc.equals(sDesc) || !this.sNumber.equals(sNumber)   
							|| !this.sMembersAdmin.get(c).equals(sAdmin)) {
						this.sImg = sImg;
						this.iType = iType;
						this.sDesc = sDesc;
						this.sNumber = sNumber;
						this.sMembersAdmin.set(c, sAdmin);
						bUpdate = true;
					}
					
					// An empty title never overwrites the stored one.
					if (sTName.length() > 0) {
						if (!this.sTName.equals(sTName)) {
							this.sTName = sTName;
							bUpdate = true;
						}
					}
					// An early return for a known member, so sMembersName is filled only on a
					// member's first add.
					return bUpdate;
				}
			}
			// For a later member the separator is prepended; the first member is added without
			// one.
			this.sMembers = this.sMembers.concat(", " + sMember);
			sMembersDev.add(sMember);
			sMembersAdmin.add(sAdmin);
		}
		else {
			this.sMembers = this.sMembers.concat(sMember);
			sMembersDev.add(sMember);
			sMembersAdmin.add(sAdmin);
		}
		// For a new member, the image, type, description and number are overwritten
		// unconditionally, and only the title keeps its empty-string guard.
		if (sTName.length() > 0)
			this.sTName = sTName;
		this.sImg = sImg;
		this.iType = iType;
		this.sDesc = sDesc;	
		this.sNumber = sNumber;
		
		// The user's own entry takes sMyName, and others take the matching internal contact name.
		// A member not found among the contacts keeps its dev as name.
		if (!sMember.equals("D_" + SoftPhoneApplication.spgidx)) {
			// Set Name
			this.sMembersName.add(sMember);
			// The placeholder name added above keeps sMembersName aligned with sMembersDev, and it
			// stays the device id when no contact matches.
			for (int c=0; c<SoftphoneDialog.internalContactIdx.size(); c++) {
				if (sMember.equals("D_" + SoftphoneDialog.internalContactIdx.get(c))) {
					this.sMembersName.set(this.sMembersName.size() - 1, SoftphoneDialog.internalContactNames.get(c));

					// With no title and type 1 use the contact name
					if ((this.sTName.length() == 0 || this.sTName.equals("...")) && iType == 1)
						this.sTName = SoftphoneDialog.internalContactNames.get(c);

					break;
				}
			}
		}
		else
			this.sMembersName.add(SoftPhoneApplication.sMyName);

		// A new member always reports a change, even if the conversation fields were identical.
		return true; 
	}

	/**
	 * Indices match getMembersDev and getMembersAdmin for the same member.
	 */
	public String getMembersName(int iIndex) {
		return this.sMembersName.get(iIndex);
	}
	
	public int getMembersNameSize() {
		return this.sMembersName.size();
	}

	public String getMembersDev(int iIndex) {
		return this.sMembersDev.get(iIndex);
	}
	
	public int getMembersDevSize() {
		return this.sMembersDev.size();
	}
	

	public String getMembersAdmin(int iIndex) {
		return this.sMembersAdmin.get(iIndex);
	}
	public void setMembersAdmin(String sAdmin) {
		// Expects one comma-separated value per member in ChatEdit order: the other members in
		// member order, then the user's own device last, e.g. "1,0" for two members. On a count
		// mismatch nothing changes. Only the whole string is trimmed, so "1, 0" stores " 0".
		String admin[] = sAdmin.trim().split(",");
		if (sMembersAdmin.size() != admin.length) {
			Log.e("ChatConv", "Error: Member size different " + sMembersAdmin.size() + " " + admin.length);
		} else	
			for (int c=0, k=0; c<sMembersAdmin.size(); c++) {
				sMembersAdmin.set(c, sMembersDev.get(c).equals("D_" + SoftPhoneApplication.spgidx) ? admin[admin.length - 1] : admin[k++]);
			}
	}
	public int getMembersAdminSize() {
		return this.sMembersAdmin.size();
	}
	
	public String getTName() {
		return this.sTName;
	}

	public void setTName(String sTName) {
		// Sanitise
		this.sTName = sTName.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");
	}

	public int getConvId() {
		return this.iConvId;
	}
	
	public String getMembers() {
		return this.sMembers;
	}
	public String getImage() {
		return this.sImg;
	}
	public int getType() {
		return this.iType;
	}
	
	public void setDescription(String sDesc) {
		// Sanitise
		this.sDesc = sDesc.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");
	}
	
	public String getDescription() {
		return this.sDesc;
	}
	public void setNumber(String sNumber) {
		// Sanitise
		this.sNumber = sNumber.replace("\"", "'").replace("%", "%%").replace("\\", "]").replace("/", "[");
	}
	
	public String getNumber() {
		return this.sNumber;
	}

	public void setTick(boolean tick) {
		this.tick = tick;
	}
	
	public boolean getTick() {
		return this.tick;
	}
	
	public void setUpdate(boolean update) {
		this.update = update;
	}
	
	public boolean getUpdate() {
		return this.update;
	}

	@Override
	public String toString() {
		// Shows the admin list through ArrayList's own toString, e.g. "[1, 0]".
		return this.iConvId + ". sTName: (" + this.sTName + ") Type " + iType + " Admins " + sMembersAdmin;
	}
}
