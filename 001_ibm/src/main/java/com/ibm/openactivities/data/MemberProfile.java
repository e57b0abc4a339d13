/*
 * Serializable record of one member: external id, internal member id, display name, email, locale,
 * member type, a dynamic flag, and created, updated and last-login dates. There are three equality
 * views. equals(Object) matches on external id, email and display name; equals(rhs, true) matches
 * on member id alone; equalsInIdFields matches on member id, email and external id. Each view goes
 * through compareHandleNulls, where two nulls count as equal.
 */
package com.ibm.openactivities.data;

import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.io.Serializable;
import java.util.Date;

public class MemberProfile implements Serializable, Cloneable {


    private static final long serialVersionUID = 1L;
    public static final String ANONYMOUS_PROFILE_ID = "000000000000000000000000000000000002";
    public static final String PUBLIC_MEMBER_ID = "000000000000000000000000000000000001";
    public static final String ADMIN_PROFILE_ID = "000000000000000000000000000000000000";
    public static final String ANONYMOUS_PROFILE_EXID = "-Activities-Anonymous-ID-";
    public static final String PUBLIC_MEMBER_EXID = "*";
    public static final String ADMIN_PROFILE_EXID = "-Activities-Administrator-ID-";
    
    public static class MemberType {
        public static final int UNKNOWN = -1;
        public static final int PERSON = 0;
        public static final int GROUP = 1;
        public static final int COMMUNITY = 2;
    }
    
    /**
     * New profiles default to the person type and to dynamic membership; setMemberType accepts any
     * int.
     */
    private int _memberType = MemberType.PERSON;
    
    
    private boolean _dynamicMember = true;
    private String _exId;
    private String _memberId;
    private String _displayName;
    private String _email;
    private String _locale;
    private Date _updated;
    private Date _created;
    private Date _lastLogin;
    
        
    
    /**
     * One helper shared by all instances, used only by getSummary to look up text in the named
     * resource bundle.
     */
    private static final ResourceBundleHelper _resources = new ResourceBundleHelper("com.ibm.openactivities.resources.caresources");
    
    /**
     * Both constructors stamp _updated with the current time; the created and last-login dates
     * stay null until set.
     */
    public MemberProfile() {
        super();
        _updated = new Date(System.currentTimeMillis());
    }

    public MemberProfile(String extenalID) {
        _exId = extenalID;
        _updated = new Date(System.currentTimeMillis());
    }

    public String getLocale() {
        return _locale;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getSummary() {
        // Looks up the message under a fixed key with the display name as its argument; a null
        // display name is passed on as it is.
        return _resources.getString("str.member.summary", _displayName);
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public String getMemberId() {
        return _memberId;
    }

    public String getExId() {
        return _exId;
    }

    public void setMemberId(String memberId) {
        this._memberId = memberId;
    }

    public void setExId(String exId) {
        this._exId = exId;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public Date getUpdated() {
        return _updated;
    }

    public void setUpdated(Date updated) {
        this._updated = updated;
    }

    @Override
    public Object clone(){
        // Member type, the dynamic flag and _updated are copied. Dates are shared by reference.
        MemberProfile clone = new MemberProfile();
        // TODO - this doesn't clone everything
        clone._exId = this.getExId();
        clone._memberId = this.getMemberId();
        clone._displayName = this.getDisplayName();
        clone._email = this.getEmail();
        clone._locale = this.getLocale();
        clone._created = this.getCreated();
        clone._lastLogin = this.getLastLogin();
        clone._memberType = this.getMemberType();
        clone._dynamicMember = this.isDynamicMember();
        clone._updated = this.getUpdated();
        return clone;
    }

    /**
     * String equality that handles nulls: (null, null) gives true, (null, "a") or ("a", null)
     * gives false, and two non-null values use String.equals.
     */
    private boolean compareHandleNulls(String value1, String value2)  {
        if (value1 == null && value2 == null) {
            return true;
        }
        if (value1 == null) {
            return false;
        }

        if (value2 == null)  {
            return false;
        }

        return value1.equals(value2);
    }

    /**
     * Compares by member id only, or otherwise by external id, email and display name.
     */
    public boolean equals(Object rhs, boolean byMemberId) {
        if (rhs == null) {
            return false;
        }
        
        if (!(rhs instanceof MemberProfile)) {
            return false;
        }
        
        MemberProfile other = (MemberProfile) rhs;
        boolean areEqual;
        if (byMemberId) {
            // Member id only: two profiles whose member ids are both null count as equal here.
            areEqual = compareHandleNulls(getMemberId(), other.getMemberId());
        }
        else {
            // Stops at the first mismatch, comparing external id, then email, then display name;
            // locale, type and dates never take part.
            areEqual = compareHandleNulls(getExId(), other.getExId());
            if (areEqual) {
                areEqual = compareHandleNulls(getEmail(), other.getEmail());
                if (areEqual) {
                    areEqual = compareHandleNulls(getDisplayName(), other.getDisplayName());
                }
            }
        }
        
        return areEqual;
    }
    
    /** 
     * Unlike equals, it compares in id fields (exid, memberid & email), but 
     * does not compare date, name, etc.
     */ 
    public boolean equalsInIdFields( MemberProfile rhs) {
        // rhs must be non-null, since its getters are called directly; && stops at the first field
        // that differs.
        boolean result = compareHandleNulls(rhs.getMemberId(), getMemberId())
        && compareHandleNulls(rhs.getEmail(), getEmail())
        && compareHandleNulls(rhs.getExId(), getExId());
        return result;
    }

    @Override
    public boolean equals(Object rhs) {
        return equals(rhs, false);
    }

    @Override
    public int hashCode() {
        // Hashes on the member id alone, so _memberId must be non-null before hashCode is called.
        return _memberId.hashCode();
    }

    @Override
    public String toString() {
        // Returns the member id, which stays null until setMemberId is called;
        // MemberStamp.toString embeds this value.
        return _memberId;
    }

    public int getMemberType() {
        return _memberType;
    }

    public void setMemberType(int memberType) {
        this._memberType = memberType;
    }


    public void setLocale(String profileLocale) {
        this._locale = profileLocale;
    }
    
    public boolean isDynamicMember() {
        return _dynamicMember;
    }

    public void setDynamicMember(boolean dynamicMember) {
        this._dynamicMember = dynamicMember;
    }

    public Date getCreated() {
        return _created;
    }

    public void setCreated(Date created) {
        this._created = created;
    }

    public Date getLastLogin() {
        return _lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this._lastLogin = lastLogin;
    }
    
}
