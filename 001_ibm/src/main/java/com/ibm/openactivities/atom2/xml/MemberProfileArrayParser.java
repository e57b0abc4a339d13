package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a feed of member profiles. Each entry reads as an ACL entry does: the id is the member
 * id; the author or contributor gives name, email and snx:userid; the category term gives the
 * member type.
 */
public class MemberProfileArrayParser {

	public MemberProfile[] parse(InputStream in, URL feedUrl) throws IOException, FeedException {
		AclHandler handler = new AclHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			spf.newSAXParser().parse(in, handler);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ParsingException(e);
		}
		Acl acl = handler.getAcl();
		AclEntry[] entries = acl != null ? acl.getEntries()
				: handler.getAclEntry() != null ? new AclEntry[] { handler.getAclEntry() } : new AclEntry[0];
		MemberProfile[] profiles = new MemberProfile[entries.length];
		for (int i = 0; i < entries.length; i++)
			profiles[i] = entries[i].getMemberProfile();
		return profiles;
	}
}
