/*
 * String constants for reading Atom documents: media types, namespace URIs, local element names in
 * the Atom, APP, XHTML, threading and product namespaces, and category scheme URIs. IHandler,
 * IParseContext and IParser extend this interface, so their implementers can use these names
 * unqualified.
 */
package com.ibm.openactivities.atom.common;

/**
 * Fields in an interface are implicitly public static final, so the modifiers change nothing. The
 * values are compile-time constants inlined into callers, so changing one needs a recompile of its
 * users.
 */
public interface Constants {
	/**
	 * Holds the same string as TYPE_APP_ATOM, so comparing against either gives the same result.
	 */
	public static final String ATOM_MEDIA_TYPE =  "application/atom+xml";
	public static final String MULTIPART_MEDIA_TYPE =  "multipart/related";

	/**
	 * Used with this namespace, XML_BASE and XML_LANG name the xml:base and xml:lang attributes.
	 */
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	public static final String XML_BASE = "base";
	public static final String XML_LANG = "lang";

	public static final String FEED_TYPE_ATOM10 = "http://www.w3.org/2005/Atom";
	public static final String APP_NS = "http://www.w3.org/2007/app";
	/**
	 * A second APP namespace URI besides APP_NS; a namespace check against only one of them will
	 * not match elements in the other.
	 */
	public static final String APP_NS_TEMP = "http://purl.org/atom/app#";
	public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
	public static final String OAX_NS = "http://www.ibm.com/xmlns/prod/sn";
	/**
	 * OAX_NS_M3 and the SCHEME_OAXM3 values form a second URI family beside OAX_NS and SCHEME_OAX.
	 * The suffixes type, priority, due, visibility and status appear in both families.
	 */
	public static final String OAX_NS_M3 = "http://ibm.com/oa";
	public static final String THR_NS = "http://purl.org/syndication/thread/1.0";
	public static final String OS_NS =  "http://a9.com/-/spec/opensearch/1.1/";
	public static final String LSID_PREFIX_OA = "urn:lsid:ibm.com:oa:";

	/**
	 * The first three are Atom's short type attribute values; the four after them are full media
	 * types.
	 */
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_HTML = "html";
	public final static String TYPE_XHTML = "xhtml";
	public final static String TYPE_PLAIN_TEXT = "text/plain";
	public final static String TYPE_HTML_TEXT = "text/html";
	public final static String TYPE_APP_XHTML = "application/xhtml+xml";
	public final static String TYPE_APP_ATOM = "application/atom+xml";

	public static final String ATOM_FEED = "feed";
	public static final String ATOM_ENTRY = "entry";

	/**
	 * These are bare local names, so matching an element also needs the namespace
	 * FEED_TYPE_ATOM10.
	 */
	public static final String ATOM_ID = "id";
	public static final String ATOM_AUTHOR = "author";
	public static final String ATOM_CATEGORY = "category";
	public static final String ATOM_CONTENT = "content";
	public static final String ATOM_CONTRIBUTOR = "contributor";
	public static final String ATOM_GENERATOR = "generator";
	public static final String ATOM_ICON = "icon";
	public static final String ATOM_LINK = "link";
	public static final String ATOM_LOGO = "logo";
	public static final String ATOM_PUBLISHED = "published";
	public static final String ATOM_RIGHTS = "rights";
	public static final String ATOM_SOURCE = "source";
	public static final String ATOM_SUBTITLE = "subtitle";
	public static final String ATOM_SUMMARY = "summary";
	public static final String ATOM_TITLE = "title";
	public static final String ATOM_UPDATED = "updated";

	public static final String ATOM_NAME = "name";
	public static final String ATOM_EMAIL = "email";
	public static final String ATOM_URI  = "uri";

	public static final String APP_CONTROL = "control";
	public static final String APP_DRAFT = "draft";
	public static final String XHTML_DIV = "div";

	public static final String OAX_MEMBERLIST = "member-list";
	public static final String OAX_MEMBERS = "members";
	public static final String OAX_MEMBER = "member";
	public static final String OAX_CATEGORYLIST = "category-list";
	public static final String OAX_TUNEDOUT = "tunedout";
	public static final String OAX_STATEMENTLIST = "statement-list";
	public static final String OAX_STATEMENT = "statement";
	public static final String OAX_SUBJECT = "subject";
	public static final String OAX_PROPERTY = "property";
	public static final String OAX_LASTACCESSED = "lastaccessed";
	public static final String OAX_ALIAS  = "nodealias";
	public static final String OAX_ACTIVITY  = "activity";
	public static final String OAX_PARENTACTIVITY  = "parentactivity";
	public static final String OAX_PATTERN  = "template";
	public static final String OAX_ASSIGNEDTO  = "assignedto";
	public static final String OAX_ROLE  = "role";
	public static final String OAX_FIELD  = "field";
    /**
     * OAX_FIELD_NAME holds the same string as ATOM_NAME, so only the namespace tells the two
     * apart.
     */
    public static final String OAX_FIELD_NAME = "name";
    public static final String OAX_FIELD_ID = "fid";
    public static final String OAX_FIELD_POSITION = "position";
    public static final String OAX_FIELD_TYPE = "type";
    
	/**
	 * Holds the same string as OAX_NS; the scheme URIs below it extend it with one path segment.
	 */
	public final static String SCHEME_OAX_ROOT = "http://www.ibm.com/xmlns/prod/sn";
	public final static String SCHEME_OAX_TYPE = "http://www.ibm.com/xmlns/prod/sn/type";
	public final static String SCHEME_OAX_FLAGS = "http://www.ibm.com/xmlns/prod/sn/flags";
	public final static String SCHEME_OAX_PRIORITY  = "http://www.ibm.com/xmlns/prod/sn/priority";
	public final static String SCHEME_OAX_DUE  = "http://www.ibm.com/xmlns/prod/sn/due";
	public final static String SCHEME_OAX_MEMBERLIST = "http://www.ibm.com/xmlns/prod/sn/member-list";
	public final static String SCHEME_OAX_ACTIVITIES = "http://www.ibm.com/xmlns/prod/sn/activities";
	
	public final static String SCHEME_OAXM3_TYPE = "http://ibm.com/oa/type";
	public final static String SCHEME_OAXM3_VISIBILITY  = "http://ibm.com/oa/visibility";
	public final static String SCHEME_OAXM3_PRIORITY  = "http://ibm.com/oa/priority";
	public final static String SCHEME_OAXM3_STATUS   = "http://ibm.com/oa/status";	
	public final static String SCHEME_OAXM3_DUE  = "http://ibm.com/oa/due";
	
	public final static String SCHEME_OAX_VISIBILITY  = "http://www.ibm.com/xmlns/prod/sn/visibility";
	public final static String SCHEME_OAX_STATUS   = "http://www.ibm.com/xmlns/prod/sn/status";
		
	public static final String THR_INREPLYTO = "in-reply-to";
}
