/*
 * Pairs a date with the MemberProfile of the member who acted then, and Field keeps one as its
 * creation stamp. Equality and toString rely on the profile's member id, and clone shares both
 * references with the copy.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;
import java.util.Date;

public class MemberStamp implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Date _date;
    private MemberProfile _memberProfile;

    public MemberStamp() {
        super();
    }
    
    public MemberStamp(Date date, MemberProfile memberProfile) {
        super();
        this._date = date;
        this._memberProfile = memberProfile;
    }
    
    public Date getDate() {
        return _date;
    }

    public MemberProfile getMemberProfile() {
        return _memberProfile;
    }
    
    public void setMemberProfile(MemberProfile memberProfile) {
        _memberProfile = memberProfile;
    }

    @Override
    public String toString() {
        // The profile must be non-null here, since its toString is called; a profile without a
        // member id prints as null.
        return "( " + this._date + " - by " + this._memberProfile.toString() + " )";
    }

    @Override
    public Object clone(){
        return new MemberStamp(this._date, this.getMemberProfile());
    }

    public void setDate(Date date) {
        this._date = date;
    }

    @Override
    public boolean equals(Object arg){
        if (! (arg instanceof MemberStamp))
            return false;

        MemberStamp obj = (MemberStamp) arg;
        // This stamp's date must be non-null. Once the dates match, profiles compare by member id
        // only: two missing ids count as equal, and one missing id does not.
        boolean datesEqual = getDate().equals(obj.getDate());

        if (datesEqual){
            MemberProfile mbr1 = getMemberProfile();
            String id1 = (mbr1 != null) ? mbr1.getMemberId() : null;
            MemberProfile mbr2 = obj.getMemberProfile();
            String id2 = (mbr2 != null) ? mbr2.getMemberId() : null;
            if (id1 == null && id2 == null)
                return true;
            if (id1 == null || id2 == null)
                return false;
            return id1.equals(id2);
        }

        return datesEqual;
    }
}
