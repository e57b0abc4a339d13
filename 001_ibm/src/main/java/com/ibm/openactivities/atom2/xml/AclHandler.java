/*
 * Turns an Atom ACL feed, or a single ACL entry, into AclEntry objects and an Acl. One int of bit
 * flags records which elements of interest are open. startElement sets the flags and rejects
 * nested or unknown elements. characters buffers text only while a leaf flag is set, and
 * endElement clears the flag and copies the trimmed text onto the current entry or its
 * MemberProfile. Each closed entry is appended to a list and kept as the latest, and closing the
 * feed builds the Acl from that list. Neither the list nor the state is ever reset, so one
 * instance serves one document.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.util.PermissionsHelper;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.util.LogUtil;

import java.util.ArrayList;
import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AclHandler extends DefaultHandler implements Constants {
	/**
	 * getMemberId returns this for null input, and its length sets MEMBER_ID_LENGTH, the width to
	 * which ids are cut.
	 */
	private static final String DEFAULT_MEMBER_ID = "000000000000000000000000000000000000";
	
    private static final String MEMBER_ID_TAG = "memberid=";
    private static final int MEMBER_ID_LENGTH = DEFAULT_MEMBER_ID.length();
    
	/**
	 * Each flag is a distinct power of two, so several can be held in state at once: an open entry
	 * plus author is 1|4 = 5.
	 */
	private static final int STATE_NULL = 0;
	private static final int STATE_ENTRY = 1;
	private static final int STATE_ID = 2;
	private static final int STATE_AUTHOR = 4;
	private static final int STATE_CONTRIBUTOR = 8;
	private static final int STATE_NAME = 16;
	private static final int STATE_EMAIL = 32;
	private static final int STATE_URI = 64;
	private static final int STATE_CATEGORY = 128;
	private static final int STATE_ROLE = 256;
	private static final int STATE_PERMISSIONS = 512;
	private static final int STATE_COMMUNITYUUID = 1024;
    private static final int STATE_USERID = 2048;
    private static final int STATE_LDAPID = 4096;

	/**
	 * A bit is set when its element starts and cleared with XOR on the matching end; the XOR only
	 * clears because each end branch first checks that the bit is set.
	 */
	private int state = STATE_NULL;

    /**
     * endElement appends one entry here each time an entry element closes; the feed end copies the
     * list into an array.
     */
    private ArrayList<AclEntry> aclentries = null;  // Holds entries as we parse, note that there is no "builder" object for this 

    /**
     * Text of the current leaf element; endElement trims it and, once it has used non-empty text,
     * empties it with resetBuffer.
     */
    private StringBuffer _buffer = null;

    /**
     * The entry being filled between the start and end of an entry element; it is null outside
     * one.
     */
    private AclEntry entry = null;  // Used to bind the entry we're parsing
    /**
     * The last finished entry; getAclEntry returns it.
     */
    private AclEntry aclEntry = null;
    
    private Acl acl = null;

    public AclHandler() {
        aclentries = new ArrayList<AclEntry>(); // Initialise the entry list
        _buffer = new StringBuffer();
    }
    
    /**
     * Replaces the collected text, so the next endElement treats this string as the element's
     * text.
     */
    public void setStringBuffer(String _chars) {
    	_buffer = new StringBuffer(_chars);
    }
    
    // If the handler was doing parsing of acl (ie a feed), this returns the most recently parsed acl entry.
    // If the hander was busy handling a single acl entry, it will be returned here
    //
    public AclEntry getAclEntry()  {
    	return this.aclEntry;
    }
    
    // If the handler was doing parsing of a feed, it will be returned here
    //
    public Acl getAcl() {
    	return this.acl;
    }

    /**
     * True only when every bit of _state is set: with state 5, checkState(4) gives 5&4 = 4, true,
     * and checkState(8) gives 0, false.
     */
    private boolean checkState(int _state) {
        if ((this.state & _state) == _state) return true;
        return false;
    }

    /**
     * SAX may split one element's text over several calls, so text is appended; text outside leaf
     * elements, such as whitespace between tags or title text, is dropped.
     */
    public void characters (char ch[], int start, int length) throws SAXException {
        if (checkState(STATE_EMAIL) || checkState(STATE_NAME) || checkState(STATE_ROLE) || checkState(STATE_ID) ||
        		checkState(STATE_URI) || checkState(STATE_COMMUNITYUUID) || checkState(STATE_PERMISSIONS) ||
        		checkState(STATE_USERID) || checkState(STATE_LDAPID))
            this._buffer.append(ch, start, length);
        else 
            return;
    }

    /**
     * Any start tag while a leaf flag is set throws, so leaf text never mixes with nested markup;
     * inside an entry, Atom elements outside the known list also throw.
     */
    public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Unexpected element?
        if (checkState(STATE_ID) || checkState(STATE_EMAIL) || checkState(STATE_NAME) || checkState(STATE_URI) ||
                checkState(STATE_CATEGORY) || checkState(STATE_ROLE) || checkState(STATE_COMMUNITYUUID) ||
                checkState(STATE_PERMISSIONS) || checkState(STATE_USERID) || checkState(STATE_LDAPID))
                throw new SAXException("Unexpected elements");

        // Swizzle into specific subsections..
        if ("http://www.ibm.com/xmlns/prod/sn".equals(uri)) {

            // Extension elements count only under the right parent: role and permissions under an
            // entry, and the id fields under author or contributor.
            if ("role".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) state |= STATE_ROLE;
            else if ("permissions".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) state |= STATE_PERMISSIONS;
            else if ("communityuuid".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_COMMUNITYUUID;
            else if ("userid".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_USERID;
            else if ("ldapid".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_LDAPID;

        } else if ("http://www.w3.org/2005/Atom".equals(uri)) { 

            // Each entry start replaces the current entry with a fresh one holding an empty
            // MemberProfile, so the profile setters in endElement have a target.
            if ("entry".equals(localName)) {
                state |= STATE_ENTRY;
                entry = new AclEntry();
                // create a member profile in the entry
                entry.setMemberProfile(new MemberProfile());
            } else if ("id".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) state |= STATE_ID;
            else if ("author".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) state |= STATE_AUTHOR;
            else if ("contributor".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) state |= STATE_CONTRIBUTOR;
            else if ("name".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_NAME;
            else if ("email".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_EMAIL;
            else if ("uri".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) state |= STATE_URI;
            else if ("category".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) {
                state |= STATE_CATEGORY;
                // The term attribute sets the member type on both the entry and its profile; a
                // missing term leaves the type as it was.
                String categoryText = attributes.getValue("term");
                if(categoryText != null){

					if ("person".equalsIgnoreCase(categoryText)) {
						//ldap
						entry.setMemberType(MemberProfile.MemberType.PERSON);
						entry.getMemberProfile().setMemberType(MemberProfile.MemberType.PERSON);	
					} else if ("group".equalsIgnoreCase(categoryText)) {
						//ldap
						entry.setMemberType(MemberProfile.MemberType.GROUP);
						entry.getMemberProfile().setMemberType(MemberProfile.MemberType.GROUP);
					} else if(categoryText.startsWith("community")) {
						entry.setMemberType(MemberProfile.MemberType.COMMUNITY);
						entry.getMemberProfile().setMemberType(MemberProfile.MemberType.COMMUNITY);
					} else if ("unknown".equalsIgnoreCase(categoryText)) {
						entry.setMemberType(MemberProfile.MemberType.UNKNOWN);
						entry.getMemberProfile().setMemberType(MemberProfile.MemberType.UNKNOWN);
					}else {
						// Any other term is stored as PERSON and logged at FINE.
						entry.setMemberType(MemberProfile.MemberType.PERSON);
						entry.getMemberProfile().setMemberType(MemberProfile.MemberType.PERSON);
						LogUtil.getLogger().logp(Level.FINE, "AclHandler", "startElement", new StringBuilder("Unrecognised entry type: ").append(categoryText).append(", setting to PERSON for now").toString());
					}
                }
            } else if (checkState(STATE_ENTRY) && !("content".equalsIgnoreCase(localName) || "link".equalsIgnoreCase(localName) || "published".equalsIgnoreCase(localName)
                	|| "rights".equalsIgnoreCase(localName) || "source".equalsIgnoreCase(localName) || "summary".equalsIgnoreCase(localName)
            		|| "title".equalsIgnoreCase(localName) || "updated".equalsIgnoreCase(localName))) throw new SAXException("Invalid element");
        }
    }

    /**
     * Text is read and trimmed once, before the branching; a branch that receives empty text keeps
     * its flag cleared but leaves the buffer untouched.
     */
    public void endElement (String uri, String localName, String qName) throws SAXException {
        // If more than one level of nesting, use a stack to unwind state properly, for now is assuming be 1 level only
        String _str = _buffer.toString().trim();
        // Swizzle into specific subsections..
        if ("http://www.ibm.com/xmlns/prod/sn".equals(uri)) {
            // Role text is looked up in Role and sets both the role name and its mask; an empty
            // role element gives the MEMBER role and mask.
            if ("role".equalsIgnoreCase(localName) && checkState(STATE_ROLE)) {
                state ^= STATE_ROLE;
               if (_buffer.length() > 0) {
                  if (entry != null) {
                	 entry.setRole(_str);
                	 entry.setPermissions(Role.getRoleByName(_str).getMask());
                  }
            	   resetBuffer();
               } else {
            	   //Default the member's permission to MEMBER when the <snx:role/> element is empty
            	   entry.setRole(Role.MEMBER.getName());
               	   entry.setPermissions(Role.MEMBER.getMask());
               }
            } else if ("permissions".equalsIgnoreCase(localName) && checkState(STATE_PERMISSIONS)) {
                // Sets the mask from the permission text; whichever of role and permissions closes
                // later decides the entry's mask.
                state ^= STATE_PERMISSIONS;
               if (_buffer.length() > 0) {
                  if (entry != null) entry.setPermissions(PermissionsHelper.toMask(_str));
            	  resetBuffer();
               }
            } else if ("communityuuid".equalsIgnoreCase(localName) && (checkState(STATE_CONTRIBUTOR) || checkState(STATE_AUTHOR))) {
                // communityuuid and userid both write the profile's exId, so the later of the two
                // wins.
                state ^= STATE_COMMUNITYUUID;
               if (_buffer.length() > 0) {
                  if (entry != null) entry.getMemberProfile().setExId(_str);
            	  resetBuffer();
               }
        	} else if ("userid".equalsIgnoreCase(localName) && checkState(STATE_USERID)) {
                state ^= STATE_USERID;
               if (_buffer.length() > 0) {
                  if (entry != null) entry.getMemberProfile().setExId(_str);
            	  resetBuffer();
               }     
        } else if ("ldapid".equalsIgnoreCase(localName) && checkState(STATE_LDAPID)) {
            state ^= STATE_LDAPID;
           if (_buffer.length() > 0) {
              // ldapid sets only the profile's member id; an id element that closes later
              // overwrites it, because id sets the entry and the profile.
              if (entry != null) entry.getMemberProfile().setMemberId(_str);
        	  resetBuffer();
           }
        }
        } else if ("http://www.w3.org/2005/Atom".equalsIgnoreCase(uri)) {

            // The closed entry becomes the latest one and joins the list; entry then goes null, so
            // nothing else is written to it.
            if ("entry".equalsIgnoreCase(localName) && checkState(STATE_ENTRY)) {
                state ^= STATE_ENTRY;
                this.aclEntry = entry; // make it current
                this.aclentries.add(entry);
                entry = null;
            } else if ("feed".equalsIgnoreCase(localName)) {
            	// Build the acl out of the parsed data upon the feed being closed
            	this.acl = new Acl();
            	// Each feed end builds a new Acl holding an array of every entry parsed so far.
            	if(aclentries != null){
            		acl.setEntries(aclentries.toArray(new AclEntry[aclentries.size()]));
            	}
            } else if ("id".equalsIgnoreCase(localName) && checkState(STATE_ID)) {
                state ^= STATE_ID;
               if (_buffer.length() > 0) {
                  // The id text goes through getMemberId, and the result is stored on both the
                  // entry and its profile so the two agree.
                  if (entry != null && checkState(STATE_ENTRY)) {
                	  String memberId = getMemberId(_str);
                      entry.setMemberId(memberId);
                      entry.getMemberProfile().setMemberId(memberId);
                  }
            	   resetBuffer();
               }
            } else if ("author".equalsIgnoreCase(localName) && checkState(STATE_AUTHOR)) state ^= STATE_AUTHOR;
            else if ("contributor".equalsIgnoreCase(localName) && checkState(STATE_CONTRIBUTOR)) state ^= STATE_CONTRIBUTOR;
            else if ("name".equalsIgnoreCase(localName) && checkState(STATE_NAME)) {
                state ^= STATE_NAME;
               if (_buffer.length() > 0) {
                  if (entry != null) entry.getMemberProfile().setDisplayName(_str);
            	  resetBuffer();
               }
            } else if ("email".equalsIgnoreCase(localName) && checkState(STATE_EMAIL)) {
                state ^= STATE_EMAIL;
               if (_buffer.length() > 0) {
                  if (entry != null) entry.getMemberProfile().setEmail(_str);
            	  resetBuffer();
               }
            } else if ("uri".equalsIgnoreCase(localName) && checkState(STATE_URI)) {
                state ^= STATE_URI;
                // Uri text is thrown away; clearing the buffer keeps it out of the next field.
                resetBuffer();
            }
            else if ("category".equalsIgnoreCase(localName) && checkState(STATE_CATEGORY)) {
                // Category carries its data in an attribute read at start, so the end only clears
                // the flag.
                state ^= STATE_CATEGORY;
            }
        }
    }

	/**
	 * Get the member ID from the input.
	 * The input takes one of the following formats.
	 * 1. Standard format
	 *    urn:lsid:ibm.com:oa:000000000000000000000000000000000000
	 * 2. a URL containing "memberid=" followed by the member ID
	 * 3. anything else is returned as is, cut to the member ID length if longer;
	 *    a null input returns '000000000000000000000000000000000000'
	 */
	private String getMemberId(String _input) {
		// Left unchanged only for null input; every other path overwrites it.
		String memberId = DEFAULT_MEMBER_ID;
		if (_input != null) {
			// The prefix test lower-cases the input, but the remainder keeps its case:
			// "URN:LSID:IBM.COM:OA:Ab1" gives "Ab1".
			if (_input.toLowerCase().startsWith("urn:lsid:ibm.com:oa:")) {
				memberId = _input.substring("urn:lsid:ibm.com:oa:".length());
			} else {
				int idx = _input.indexOf(MEMBER_ID_TAG);
				// With "x?memberid=abc" the tag sits at 2, so idx becomes 11; 11 plus the id
				// length is past length 14, so "abc" is returned. A tag at position 0 fails idx >
				// 0 and takes the plain branch.
				if (idx > 0) {
					idx = idx + MEMBER_ID_TAG.length();
					if ((idx + MEMBER_ID_LENGTH) <= _input.length()) {
						memberId = _input.substring(idx, idx + MEMBER_ID_LENGTH);
					} else {
						memberId = _input.substring(idx);
					}
				} else {
					// Plain input longer than the default id is cut to that length; shorter input
					// is returned whole.
					if (_input.length() > MEMBER_ID_LENGTH) {
						memberId = _input.substring(0, MEMBER_ID_LENGTH);
					} else {
						memberId = _input;
					}
				}
			}
		}
		return memberId;
	}
    
    private void resetBuffer() {
    	// Empties the same buffer object in place rather than making a new one.
    	_buffer.delete(0, _buffer.length());
    }



}
