/*
 * Builds an Acl with one new entry per member id, keeping the array order, and sets only the
 * member id on each entry.
 */
package com.ibm.openactivities.data.helper;

import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;

public class AclFactory {
	public static Acl newBlankAcl( String[] members ) {
		Acl	acl = new Acl();
		// An empty member array yields an Acl with an empty entry array.
		AclEntry[] entries = new AclEntry[members.length];
		for( int i = 0; i < members.length; i++ ) {
			entries[i] = new AclEntry();
			entries[i].setMemberId( members[i] );
		}
		acl.setEntries( entries );
		
		return acl;
	}
}
