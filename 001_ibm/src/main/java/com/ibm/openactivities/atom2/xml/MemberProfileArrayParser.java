package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Parses a feed of member profiles with the AclParser. Each entry reads as an ACL entry does: the
 * id is the member id; the author or contributor gives name, email and snx:userid; the category
 * term gives the member type.
 */
public class MemberProfileArrayParser {

	public MemberProfile[] parse(InputStream in, URL feedUrl) throws IOException, FeedException {
		AclParser parser = new AclParser();
		try {
			parser.parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ParsingException(e);
		}
		Acl acl = parser.getAcl();
		AclEntry[] entries = acl != null ? acl.getEntries()
				: parser.getAclEntry() != null ? new AclEntry[] { parser.getAclEntry() } : new AclEntry[0];
		MemberProfile[] profiles = new MemberProfile[entries.length];
		for (int i = 0; i < entries.length; i++)
			profiles[i] = entries[i].getMemberProfile();
		return profiles;
	}
}
