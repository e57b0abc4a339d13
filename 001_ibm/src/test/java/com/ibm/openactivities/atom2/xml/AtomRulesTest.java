/*
 * Checks the Atom reading and writing the online service depends on: date text in and out, an
 * activity written by ActivitySerializer and read back by ActivityParser, and the feeds the
 * parsers turn into collections, profiles, server configs, ACLs and history entries. Each feed
 * test builds its XML from the FEED prefix plus entries and a closing tag, and parses it from
 * bytes through the in helper.
 */
package com.ibm.openactivities.atom2.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.atom2.serializer.ActivitySerializer;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * The Atom rules the online service rests on: dates, the entry round trip, and the feeds the server
 * answers with.
 */
public class AtomRulesTest {

	/**
	 * Only the opening feed element with the Atom, snx and opensearch namespaces; each test
	 * appends its own entries and the closing </feed>.
	 */
	private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:snx='http://www.ibm.com/xmlns/prod/sn'"
			+ " xmlns:opensearch='http://a9.com/-/spec/opensearch/1.1/'>";

	/**
	 * Encodes as UTF-8 so the parsers read the same bytes the test wrote.
	 */
	private static InputStream in(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void datesAreWrittenInUtcAndReadWithAnyOffset() throws Exception {
		Date d = new Date(1234567890123L);
		// Writing always uses the UTC form ending in Z, with milliseconds kept, so format then
		// parse gives back the same Date.
		assertEquals("2009-02-13T23:31:30.123Z", DateHelper.format(d));
		assertEquals(d, DateHelper.parse(DateHelper.format(d)));
		// The same wall time an hour ahead with a +01:00 offset names the same instant as the
		// written UTC text, here without the 123 milliseconds.
		assertEquals(new Date(1234567890000L), DateHelper.parse("2009-02-14T00:31:30+01:00"));
		// A bare date is read as midnight UTC of that day.
		assertEquals(new Date(1234483200000L), DateHelper.parse("2009-02-13"));
	}

	@Test(expected = FeedException.class)
	public void aDateThatIsNoAtomDateIsRefused() throws Exception {
		// A day/month/year form is not an Atom date, so parse throws FeedException instead of
		// guessing.
		DateHelper.parse("13/02/2009");
	}

	@Test
	public void anActivityReadsBackAsItWasWritten() throws Exception {
		Activity a = new Activity();
		// The <, & and > in the name make the serializer escape them; the equality below proves
		// they come back unchanged.
		a.setName("Plan <&> launch");
		a.setDescription("first line");
		a.setDescriptionMimeType("text/plain");
		a.setTagNames(new String[] { "alpha", "beta" });
		a.setPriority(3000);
		a.setDueDate(new Date(1234567890000L));
		a.setCompletedState(1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ActivitySerializer(a).writeTo(out);

		// The stream is the serializer's own output, so the whole entry round-trips through the
		// parser.
		Activity b = new ActivityParser().parseActivity(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals("application/activity", b.getType());
		assertEquals(a.getName(), b.getName());
		assertEquals("first line", b.getDescription());
		// Tag names come back in order, joined by a comma and a space.
		assertEquals("alpha, beta", b.getTagNamesString(java.util.Locale.ENGLISH));
		assertEquals(3000, b.getPriority());
		assertEquals(a.getDueDate(), b.getDueDate());
		assertEquals(1, b.getCompletedState());
	}

	@Test
	public void aFeedGivesItsEntriesTotalAndTagCloud() throws Exception {
		String xml = FEED + "<opensearch:totalResults>7</opensearch:totalResults>"
				+ "<category term='alpha' snx:frequency='3'/>"
				+ "<entry><id>urn:lsid:ibm.com:oa:A1</id><title>Act</title>"
				+ "<category scheme='http://www.ibm.com/xmlns/prod/sn/type' term='activity'/>"
				+ "<category term='alpha'/><category term='alpha'/></entry>"
				+ "<entry><id>urn:lsid:ibm.com:oa:T1</id><title>Do it</title>"
				+ "<category scheme='http://www.ibm.com/xmlns/prod/sn/type' term='todo'/>"
				+ "<snx:activity>A1</snx:activity></entry></feed>";
		NodeCollection nc = new NodeCollectionParser().parse(in(xml), null);
		assertEquals(7, nc.getTotal());
		assertEquals(2, nc.getNodes().length);
		assertTrue(nc.getNodes()[0].isActivity());
		assertEquals("A1", nc.getNodes()[0].getUuid());
		// The entry repeats the alpha category, yet only one tag name results, so duplicates
		// collapse.
		assertEquals(1, nc.getNodes()[0].getTagNames().length);
		assertEquals("activities/task", nc.getNodes()[1].getType());
		assertEquals("A1", nc.getNodes()[1].getActivityUuid());
		assertEquals("alpha", nc.getTags()[0].getName());
		assertEquals(3, nc.getTags()[0].getFrequency());
	}

	@Test
	public void anActivitysContributorBeforeItsTypeIsItsLastModifier() throws Exception {
		String xml = FEED + "<entry><id>urn:lsid:ibm.com:oa:A1</id><title>Act</title>"
				+ "<contributor><name>Bob</name><snx:userid>u2</snx:userid></contributor>"
				+ "<category scheme='http://www.ibm.com/xmlns/prod/sn/type' term='activity'/>"
				+ "<contributor><name>Ann</name><snx:userid>u1</snx:userid></contributor></entry></feed>";
		NodeSummary a = new NodeCollectionParser().parse(in(xml), null).getNodes()[0];
		// Two contributors sit on either side of the type category; the first one, before it,
		// becomes the last modifier.
		assertEquals("Bob", a.getLastModified().getMemberProfile().getDisplayName());
	}

	@Test
	public void profilesAndServiceConfigsAreRead() throws Exception {
		String profiles = FEED + "<entry><id>urn:lsid:ibm.com:oa:M1</id><title>Ann</title>"
				+ "<contributor><name>Ann</name><email>ann@example.com</email><snx:userid>u1</snx:userid></contributor>"
				+ "<category scheme='http://www.ibm.com/xmlns/prod/sn/type' term='group'/></entry></feed>";
		MemberProfile[] mp = new MemberProfileArrayParser().parse(in(profiles), null);
		assertEquals(1, mp.length);
		// The member id is the last segment of the entry id, and the exId comes from snx:userid.
		assertEquals("M1", mp[0].getMemberId());
		assertEquals("ann@example.com", mp[0].getEmail());
		assertEquals("u1", mp[0].getExId());
		assertEquals(MemberProfile.MemberType.GROUP, mp[0].getMemberType());

		// The 42 handed to the constructor comes back as each server's skew.
		ServiceConfigsHandler h = new ServiceConfigsHandler(42);
		h.parse(in(FEED + "<entry><title>activities</title><snx:property name='ServerVersion'>3.0</snx:property>"
				+ "<snx:property name='ServerUUID'>S1</snx:property></entry></feed>"));
		OpenActivitiesServer server = h.getConfig("activities");
		assertEquals("3.0", server.getServerVersion());
		assertEquals("S1", server.getServerProperty("ServerUUID"));
		assertEquals(42, server.getServerSkew());
		// Configs are keyed by the entry title, so a title not in the feed gives null.
		assertNull(h.getConfig("blogs"));
	}

	@Test
	public void aPrettyPrintedEntryItsAclAndItsHistoryAreReadWhole() throws Exception {
		// White space and a nested snx:field with a link come before snx:depth; the parser must
		// step over them and still read the depth as level 2.
		String entry = FEED + "<entry><id>urn:lsid:ibm.com:oa:E1</id><title>Links</title>\n"
				+ " <category scheme='http://www.ibm.com/xmlns/prod/sn/type' term='entry'/>\n"
				+ " <snx:field name='Site' fid='f1' type='link'>\n  <link href='http://example.com/' title='Site'/>\n </snx:field>\n"
				+ " <snx:depth>2</snx:depth>\n</entry></feed>";
		assertEquals(2, new NodeCollectionParser().parse(in(entry), null).getNodes()[0].getLevel());

		String acl = FEED + "<entry><id>urn:lsid:ibm.com:oa:M1</id><contributor><name>Ann</name>"
				+ "<uri>http://example.com/profiles/u1</uri><snx:userid>u1</snx:userid></contributor>"
				+ "<snx:role>owner</snx:role></entry></feed>";
		// The contributor's uri comes before snx:userid, and the userid is still what fills exId.
		assertEquals("u1", new AclParser().parseAcl(in(acl)).getEntries()[0].getMemberProfile().getExId());

		// The activityUuid query parameter of the related link gives the object uuid, and the
		// author name gives the creator.
		String history = FEED + "<category term='feed'/><entry><id>urn:lsid:ibm.com:oa:H1</id><title>Plan</title>"
				+ "<author><name>Ann</name></author><updated>2009-02-13T23:31:30.123Z</updated>"
				+ "<link rel='self' href='http://example.com/h1'/>"
				+ "<link rel='related' href='http://example.com/activities/service/html/activity/history?activityUuid=A1'/>"
				+ "</entry></feed>";
		EventLogEntry e = new EventLogParser().parse(in(history), null).get(0);
		assertEquals("A1", e.getObjectUuid());
		assertEquals("Ann", e.getCreated().getMemberProfile().getDisplayName());
	}
}
