/*
 * Turns one Atom entry document into a Node by driving an event-based Atom parser with a handler
 * whose callbacks fill the node. parse obtains a handler from the subclass, lets Parser stream the
 * input into it, and returns the handler's node. Links, *IsSet flags and ACL entries met on the
 * way are written into this outer parser's fields and read afterwards through its getters. The
 * handler tracks its position with a bit mask of element states: most callbacks return early
 * inside unrelated elements, and elements in recognized extension namespaces arrive as plain SAX
 * events whose text collects in a shared buffer until the matching end tag. Contributors of
 * activity nodes are replayed as synthetic SAX events into an AclHandler, and custom fields are
 * built up across startField and endField.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;
import com.ibm.openactivities.atom.exception.UnacceptableContentException;
import com.ibm.openactivities.atom.exception.UnexpectedElementException;
import com.ibm.openactivities.atom.parser.IErrorHandler;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.events.ICategoryHandler;
import com.ibm.openactivities.atom.parser.events.IContentHandler;
import com.ibm.openactivities.atom.parser.events.IEntryHandler;
import com.ibm.openactivities.atom.parser.events.IFeedHandler;
import com.ibm.openactivities.atom.parser.events.IFieldHandler;
import com.ibm.openactivities.atom.parser.events.ILinkHandler;
import com.ibm.openactivities.atom.parser.events.IModuleHandler;
import com.ibm.openactivities.atom.parser.events.IPersonHandler;
import com.ibm.openactivities.atom.parser.events.IReplyToHandler;
import com.ibm.openactivities.atom.parser.events.ISourceHandler;
import com.ibm.openactivities.atom.parser.events.ISummaryHandler;
import com.ibm.openactivities.atom.parser.events.ITextHandler;
import com.ibm.openactivities.atom.parser.impl.Parser;
import com.ibm.openactivities.atom.parser.resources.AtomResourceHelper;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.atom.util.MimeTypeHelper;
import com.ibm.openactivities.atom.util.PermissionsHelper;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldDateValue;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for parsing an Atom entry into a Node
 */

public abstract class BaseNodeParser {
	/**
	 * Looks up localized error messages by key for the exceptions thrown while parsing.
	 */
	private ResourceBundleHelper _resources = AtomResourceHelper
			.getResourceHelper();

	// A list of schemes that should be excluded when parsing category elements
	protected final String excluded_schemes = "$http://www.ibm.com/xmlns/prod/sn/due$http://www.ibm.com/xmlns/prod/sn/type$http://www.ibm.com/xmlns/prod/sn/flags$http://www.ibm.com/xmlns/prod/sn/priority$";

	/**
	 * Set to true by the handler when the entry carries the matching category or extension value,
	 * and never reset by parse; callers read them through the is*Set getters to learn which
	 * properties the entry actually supplied.
	 */
	protected boolean privateIsSet = false;
	protected boolean dueIsSet = false;
	protected boolean completedIsSet = false;
	protected boolean typeIsSet = false;
	protected boolean assignedIsSet = false;
	protected boolean templateIsSet = false;

	/**
	 * Targets of the entry's edit, member-list and entry-collection links, recorded by startLink;
	 * they stay null when the entry has no such link.
	 */
	protected String editURI = null;
	protected String aclURI = null;
	protected String feedURI = null;

	/**
	 * Filled at the end of the entry from the ACL list the handler collected; null until then, or
	 * when no list was started.
	 */
	protected AclEntry[] aclentries = null;

	/**
	 * True only when scheme occurs in excluded_schemes with a '$' directly before and after it, so
	 * only whole entries match. The type scheme, for example, is found at index 1, preceded by the
	 * '$' at 0 and followed by the '$' that ends it, giving true; a scheme that is only a prefix
	 * of an entry is followed by another letter and gives false. A scheme not found gives index -1
	 * and false, and so does an empty one, found at index 0. The match is case-sensitive;
	 * startCategory lowercases the scheme only after this check.
	 */
	protected final boolean is_excluded_scheme(String scheme) {
		final int index = excluded_schemes.indexOf(scheme);
		return (index > 0 && excluded_schemes.charAt(index - 1) == '$') && (excluded_schemes
				.charAt(index + scheme.length()) == '$');
	}

	/**
	 * A fresh handler comes from the subclass on each call; Parser streams the input and calls
	 * back into it, and the node it filled is returned. Edit, ACL and feed URIs, the *IsSet flags
	 * and the ACL entries are written into this parser's fields during the run, so read them
	 * through the getters only after parse returns. Failures reach the caller as the IOException
	 * or FeedException that parse declares.
	 */
	public final Node parse(InputStream in, URL defaultNS) throws IOException,
			FeedException {
		BaseNodeHandler handler = getNodeHandler();
		Parser parser = new Parser();
		parser.parse(in, handler, defaultNS);
		return handler.getNode();
	}

	public AclEntry[] getAclEntries() {
		return aclentries;
	}

	public final String getEditUri() {
		return editURI;
	}

	public final String getAclUri() {
		return aclURI;
	}

	public final String getFeedUri() {
		return feedURI;
	}

	public final boolean isTypeSet() {
		return typeIsSet;
	}

	public final boolean isPrivateSet() {
		return privateIsSet;
	}

	public final boolean isDueSet() {
		return dueIsSet;
	}

	public final boolean isCompletedSet() {
		return completedIsSet;
	}

	public final boolean isAssignedSet() {
		return assignedIsSet;
	}

	public final boolean isTemplateSet() {
		return templateIsSet;
	}

	/**
	 * Subclasses supply a handler bound to the Node they want filled; parse calls this once per
	 * run.
	 */
	protected abstract BaseNodeHandler getNodeHandler();

	/**
	 * Receives every parser callback for one entry. Atom-level callbacks for entry, person, text,
	 * content, summary, category, link, source and reply-to come through the I*Handler interfaces,
	 * while elements in the sn and threading namespaces come as plain SAX startElement, characters
	 * and endElement calls once getModuleHandler returns this object. All of them share the state
	 * mask and the text buffer.
	 */
	protected abstract class BaseNodeHandler extends DefaultHandler implements
			IHandler, ICategoryHandler, IContentHandler, ISummaryHandler,
			IEntryHandler, IFeedHandler, ILinkHandler, IModuleHandler,
			IPersonHandler, ISourceHandler, ITextHandler, IErrorHandler,
			IReplyToHandler, IFieldHandler {
		/**
		 * Target of the parse, given by the constructor and returned by getNode. field and
		 * fieldMember hold a custom field while its elements are being read, between startField
		 * and endField.
		 */
		protected Node node;
		private Field field;
		private MemberProfile fieldMember;

		/**
		 * Collects character data of the recognized extension elements; each consumer calls
		 * resetBuffer after reading it, so text from one element does not run into the next.
		 */
		private StringBuffer _buffer = null;

		protected boolean DEBUG = false;

		/**
		 * Bit flags OR-ed into state, one bit per element the handler can be inside.
		 * STATE_ACL_ENTRY_USERID is the sign bit, so it is negative as an int, which checkState's
		 * bitwise test handles the same as the other bits.
		 */
		private final static int STATE_NULL = 0;
		private final static int STATE_ENTRY = 0x00000001;
		private final static int STATE_SOURCE = 0x00000002;
		private final static int STATE_EXTENSION = 0x00000004;
		private final static int STATE_AUTHOR = 0x00000008;
		private final static int STATE_CONTRIBUTOR = 0x00000010;
		private final static int STATE_TITLE = 0x00000020;
		private final static int STATE_SUMMARY = 0x00000040;
		private final static int STATE_CONTENT = 0x00000080;
		private final static int STATE_XHTML = 0x00000100;
		private final static int STATE_HTML = 0x00000200;
		private final static int STATE_TEXT = 0x00000400;
		private final static int STATE_CATEGORY = 0x00000800;
		private final static int STATE_LINK = 0x00001000;
		private final static int STATE_OA_THREAD = 0x00002000;
		private final static int STATE_OA_POSITION = 0x00004000;
		private final static int STATE_OA_DEPTH = 0x00008000;
		private final static int STATE_OA_PERMISSIONS = 0x00010000;
		private final static int STATE_OA_ACTIVITY = 0x00020000;
		private final static int STATE_OA_DELETED = 0x00040000;
		private final static int STATE_OA_TUNEDOUT = 0x00080000;
		private final static int STATE_OA_NODEALIAS = 0x00100000;
		private final static int STATE_OA_LASTACCESSED = 0x00200000;
		private final static int STATE_OA_PATTERN = 0x00400000;
		private final static int STATE_OA_CHILDREN = 0x00800000;
		private final static int STATE_OA_FIELD = 0x01000000;
		private final static int STATE_OA_ASSIGNEDTO = 0x02000000;
		private final static int STATE_OA_DUEDATE = 0x04000000;
		private final static int STATE_OA_COMMUUID = 0x08000000;
		private final static int STATE_ACL_ENTRY = 0x10000000;
		private final static int STATE_ACL_ENTRY_ROLE = 0x20000000;
		private final static int STATE_ACL_ENTRY_COMMUNITYUUID = 0x40000000;
		private final static int STATE_ACL_ENTRY_USERID = 0x80000000;

		/**
		 * Composite masks need both bits: STATE_TEXT_CONTENT is 0x80 | 0x400 = 0x480, which holds
		 * only after startContent chose plain text, letting setContentValue tell which content
		 * mode is active.
		 */
		private final static int STATE_XHTML_CONTENT = STATE_CONTENT
				| STATE_XHTML;
		private final static int STATE_HTML_CONTENT = STATE_CONTENT | STATE_HTML;
		private final static int STATE_TEXT_CONTENT = STATE_CONTENT | STATE_TEXT;
		/**
		 * Element text that clears the assignee or due date instead of setting it; compared
		 * case-insensitively.
		 */
		private final static String REMOVE_TAG = "REMOVE";

		/**
		 * The summary masks reuse the TEXT, HTML and XHTML bits; startSummary returns early inside
		 * content and startContent inside summary, so the shared bits belong to only one of them
		 * at a time.
		 */
		private final static int STATE_XHTML_SUMMARY = STATE_SUMMARY
				| STATE_XHTML;
		private final static int STATE_HTML_SUMMARY = STATE_SUMMARY | STATE_HTML;
		private final static int STATE_TEXT_SUMMARY = STATE_SUMMARY | STATE_TEXT;

		/**
		 * Current nesting mask. Bits are set on start callbacks with |= and cleared on end
		 * callbacks with ^=, so an end callback must run only while its bit is set, or it turns
		 * the bit on instead of off.
		 */
		protected int state = STATE_NULL;

		/**
		 * Tags gathered from categories outside the reserved schemes, and the author and
		 * contributor stamps; endEntry copies all three onto the node.
		 */
		protected List tags = null;
		protected MemberStamp created = null;
		protected MemberStamp modified = null;

		/**
		 * Set by getXHTMLHandler for xhtml content or summary; endContent and endSummary finish
		 * the handler and read the collected markup from xhtmlout.
		 */
		protected XhtmlHandler xhtmlhandler = null;
		protected ByteArrayOutputStream xhtmlout = null;

		protected IParseContext parseContext = null;
		/**
		 * Type of the link without rel, recorded by startLink together with the content URI.
		 */
		protected String altlinktype = null;

		/**
		 * ACL entries of an activity entry. _aclHandler is non-null only between aclEntryStart and
		 * aclEntryEnd, for one contributor at a time, and most aclEntry* helpers do nothing while
		 * it is null.
		 */
		protected List acl = null;
		protected AclHandler _aclHandler = null;

		/**
		 * The buffer is created once here and reused across elements through resetBuffer.
		 */
		protected BaseNodeHandler(Node node) {
			this.node = node;
			this._buffer = new StringBuffer();
		}

		public Node getNode() {
			return this.node;
		}

		/**
		 * True only when every bit of the given mask is set, so a composite mask needs all its
		 * parts. With state 0x481 (entry, content, text), checkState(STATE_TEXT_CONTENT) is true,
		 * while checkState(STATE_HTML_CONTENT) is false because 0x200 is missing.
		 */
		private boolean checkState(final int state) {
			if ((this.state & state) == state) {
				return true;
			} else {
				return false;
			}
		}

		// IFeedHandler - not used
		public final void endFeed() throws FeedException {
			// no-op
		}

		// IFeedHandler - not used
		public final void setIcon(URL icon) throws FeedException {
			// no-op
		}

		// IFeedHandler - not used
		public final void setLogo(URL icon) throws FeedException {
			// no-op
		}

		// IFeedHandler - a feed is not accepted here
		public void startFeed(String elementURI, URL defaultURI,
				String qName, Attributes attributes) throws FeedException {
			// A feed root is rejected; this handler parses a single entry document.
			throw new UnexpectedElementException("feed");
		}

		/**
		 * Returns true for every exception without recording it.
		 */
		public final boolean error(Exception exception) {
			// no-op
			return true;
		}

		// IEntryHandler
		public void startEntry(String elementURI, URL defaultURI,
				String qName, Attributes attributes) throws FeedException {
			// Entry elements inside an extension, source, link or category are ignored; a second
			// entry at the entry level is rejected.
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (!checkState(STATE_ENTRY)) {
				this.state |= STATE_ENTRY;
			} else {
				throw new UnexpectedElementException("entry");
			}
		}

		// IEntryHandler
		public void endEntry() throws FeedException {
			// Returns early when not in an entry or still inside an inner element, so only the
			// outer entry's end finalizes the node.
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// The entry bit is certain to be set here; clearing it with ^= makes any later
			// callbacks for this document return early.
			if (checkState(STATE_ENTRY)) {
				this.state ^= STATE_ENTRY;

				// Tags are stored both as objects and as a parallel array of their names, in list
				// order.
				if (this.tags != null) {
					this.node.setTags(this.tags);

					List tagNames = new ArrayList();
					for (Iterator iterTags = this.tags.iterator(); iterTags
							.hasNext();) {
						Tag tag = (Tag) iterTags.next();
						tagNames.add(tag.getName());
					}
					this.node.setTagNames((String[]) tagNames
							.toArray(new String[tagNames.size()]));
				}
				// created and modified may still be null when the entry had no published, updated,
				// author or contributor element.
				this.node.setCreated(this.created);
				this.node.setLastModified(this.modified);

				// An activity keeps no content URI, and when no activity element or category named
				// its activity uuid, the node is its own activity.
				if (this.node.isActivity()) {
					this.node.setContentUri(null);
					if (this.node.getActivityUuid() == null) {
						this.node.setActivityUuid(this.node.getUuid());
					}
				}

				// Hands the collected ACL entries to the outer parser; aclentries keeps its old
				// value when no ACL list was started.
				if (this.acl != null) {
					BaseNodeParser.this.aclentries = (AclEntry[]) this.acl
							.toArray(new AclEntry[this.acl.size()]);
				}
			}
		}

		// IEntryHandler
		public void setID(String id) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_SOURCE))
				return;
			// Stores whatever getID yields, including null.
			this.node.setUuid(getID(id));
		}

		/**
		 * A null id is rejected. Otherwise the id counts only while the node has no uuid yet and
		 * starts, ignoring case, with the 20-character URN prefix, and the text after the prefix
		 * is returned; anything else gives null. For example, the prefix followed by abc123 yields
		 * abc123.
		 */
		private String getID(String id) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return null;

			if (id == null) {
				throw new UnacceptableContentException(BaseNodeParser.this._resources
						.getString("err.nullatomid"));
			} else if (this.node.getUuid() == null
					&& id.toLowerCase().startsWith("urn:lsid:ibm.com:oa:")) {
				return id.substring(20);
			} else {
				return null;
			}
		}

		// IEntryHandler
		public void setPublished(Date date) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// published may come before or after author, so the stamp is created by whichever
			// arrives first.
			if (this.created == null) {
				this.created = new MemberStamp();
			}

			this.created.setDate(date);
		}

		// IEntryHandler
		public void setUpdated(Date date) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Same lazy creation as setPublished, on the modified stamp that contributors also
			// fill.
			if (this.modified == null) {
				this.modified = new MemberStamp();
			}

			this.modified.setDate(date);
		}

		// IPersonHandler
		public void startPerson(String elementURI, String elementName,
				URL defaultURI, String qName, Attributes attributes)
				throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Only Atom author and contributor elements count. An author fills the profile of the
			// created stamp, creating the stamp and profile when missing.
			if ("http://www.w3.org/2005/Atom".equals(elementURI)) {
				if ("author".equals(elementName)) {
					this.state |= STATE_AUTHOR;

					if (this.created == null) {
						this.created = new MemberStamp();
					}

					if (this.created.getMemberProfile() == null) {
						MemberProfile member = new MemberProfile();
						this.created.setMemberProfile(member);
					}
				} else if ("contributor".equals(elementName)) {
					// For activity nodes each contributor becomes an ACL entry. The type test
					// compares identity with the literal that startCategory passes to setType, so
					// it depends on the type category having been handled before the contributor.
					// For other nodes the contributor fills the modified stamp's profile.
					this.state |= STATE_CONTRIBUTOR;

					if (this.node.getType() == "application/activity") {
						aclEntryStart(elementURI, attributes);
					} else {
						if (this.modified == null) {
							this.modified = new MemberStamp();
						}

						if (this.modified.getMemberProfile() == null) {
							MemberProfile member = new MemberProfile();
							this.modified.setMemberProfile(member);
						}
					}
				}
			}
		}

		/**
		 * Opens a new ACL entry by sending a fresh AclHandler an entry start and then a
		 * contributor start, both carrying the contributor's attributes, so the person callbacks
		 * that follow can be replayed into it as child elements. SAX errors are wrapped as
		 * ParsingException.
		 */
		private void aclEntryStart(final String elementURI,
				final Attributes attributes) throws FeedException {
			try {
				this.state |= BaseNodeHandler.STATE_ACL_ENTRY;

				this._aclHandler = new AclHandler();

				if (this.acl == null) {
					this.acl = new ArrayList();
				}

				this._aclHandler.startElement(elementURI, "entry", null,
						attributes);
				this._aclHandler.startElement(elementURI, "contributor", null,
						attributes);
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		/**
		 * Closes contributor and then entry, the reverse of aclEntryStart, asks the handler for
		 * its entry, drops the handler and clears the ACL bit. Any exception, not only SAX ones,
		 * is wrapped as ParsingException.
		 */
		private void aclEntryEnd() throws FeedException {
			try {
				this._aclHandler.endElement("http://www.w3.org/2005/Atom", "contributor",
						null);
				this._aclHandler.endElement("http://www.w3.org/2005/Atom", "entry", null);

				this._aclHandler.getAclEntry();
				this._aclHandler = null;

				this.state ^= BaseNodeHandler.STATE_ACL_ENTRY;
			} catch (Exception e) {
				throw new ParsingException(e);
			}
		}

		// IPersonHandler
		public void endPerson() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Clears whichever person bit is set; a contributor of an activity also closes its ACL
			// entry.
			if (checkState(STATE_AUTHOR)) {
				this.state ^= STATE_AUTHOR;
			} else if (checkState(STATE_CONTRIBUTOR)) {
				this.state ^= STATE_CONTRIBUTOR;

				if (this.node.getType() == "application/activity") {
					aclEntryEnd();
				}
			}
		}

		/**
		 * Called from endElement when a userid element closes, reading the buffered text; empty
		 * text is ignored. Under an author it sets the created profile's external id, under a
		 * contributor either the ACL entry's userid or the modified profile's. FeedException is
		 * wrapped as SAXException because endElement can only throw SAXException.
		 */
		public void setExid() throws SAXException {
			try {
				String exid = this._buffer.toString();
				if (exid.length() > 0) {
					if (checkState(STATE_AUTHOR)) {
						this.created.getMemberProfile().setExId(exid);
					} else if (checkState(STATE_CONTRIBUTOR)) {
						if (checkState(STATE_ACL_ENTRY)) {
							aclEntryExid(exid);
						} else {
							this.modified.getMemberProfile().setExId(exid);
						}
					}
				}
			} catch (FeedException e) {
				throw new SAXException(e);
			}
		}

		/**
		 * Passes the value to the AclHandler as the text of a synthetic sn userid element: the
		 * text is set first, then a start and an end without attributes are sent. Nothing happens
		 * without an open AclHandler.
		 */
		private final void aclEntryExid(final String exid)
				throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.setStringBuffer(exid);
					this._aclHandler.startElement(
							"http://www.ibm.com/xmlns/prod/sn", "userid",
							null, null);
					this._aclHandler.endElement(
							"http://www.ibm.com/xmlns/prod/sn", "userid", null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		/**
		 * Counterpart of setExid for ldapid elements, setting member ids instead of external ids.
		 */
		public void setMemberid() throws SAXException {
			try {
				String memberid = this._buffer.toString();
				if (memberid.length() > 0) {
					if (checkState(STATE_AUTHOR)) {
						this.created.getMemberProfile().setMemberId(memberid);
					} else if (checkState(STATE_CONTRIBUTOR)) {
						if (checkState(STATE_ACL_ENTRY)) {
							aclEntryMemberid(memberid);
						} else {
							this.modified.getMemberProfile()
									.setMemberId(memberid);
						}
					}
				}
			} catch (FeedException e) {
				throw new SAXException(e);
			}
		}

		/**
		 * Same replay as aclEntryExid, as an sn ldapid element.
		 */
		private final void aclEntryMemberid(final String memberid)
				throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.setStringBuffer(memberid);
					this._aclHandler.startElement(
							"http://www.ibm.com/xmlns/prod/sn", "ldapid",
							null, null);
					this._aclHandler.endElement(
							"http://www.ibm.com/xmlns/prod/sn", "ldapid", null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		// IPersonHandler
		public void setEmail(String email) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Routes the e-mail like setName and setExid: to the author, the ACL contributor or
			// the plain contributor. With neither person bit set it is dropped.
			if (checkState(STATE_AUTHOR)) {
				this.created.getMemberProfile().setEmail(email);
			} else if (checkState(STATE_CONTRIBUTOR)) {
				if (checkState(STATE_ACL_ENTRY)) {
					aclEntryEmail(email);
				} else {
					this.modified.getMemberProfile().setEmail(email);
				}
			}
		}

		/**
		 * Replays the e-mail as an Atom email element into the AclHandler.
		 */
		private final void aclEntryEmail(final String email)
				throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.setStringBuffer(email);
					this._aclHandler.startElement("http://www.w3.org/2005/Atom", "email",
							null, null);
					this._aclHandler.endElement("http://www.w3.org/2005/Atom", "email", null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		// IPersonHandler
		public void setName(String name) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// The display name goes to the created or modified profile that startPerson created,
			// or to the open ACL entry.
			if (checkState(STATE_AUTHOR)) {
				this.created.getMemberProfile().setDisplayName(name);
			} else if (checkState(STATE_CONTRIBUTOR)) {
				if (checkState(STATE_ACL_ENTRY)) {
					aclEntryName(name);
				} else {
					this.modified.getMemberProfile().setDisplayName(name);
				}
			}
		}

		/**
		 * Replays the name as an Atom name element.
		 */
		private final void aclEntryName(String name) throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.setStringBuffer(name);
					this._aclHandler.startElement("http://www.w3.org/2005/Atom", "name",
							null, null);
					this._aclHandler
							.endElement("http://www.w3.org/2005/Atom", "name", null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		// IPersonHandler
		public void setURI(String uri) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (uri == null) {
				return;
			}

			if (uri.toLowerCase().startsWith("ldap:///")) {
				String memberid = uri.substring("ldap:///".length());
				if (checkState(STATE_AUTHOR)) {
					this.created.getMemberProfile().setMemberId(memberid);
				} else if (checkState(STATE_CONTRIBUTOR)) {
					if (checkState(STATE_ACL_ENTRY)) {
						aclEntryURI(memberid);
					} else {
						this.modified.getMemberProfile().setMemberId(memberid);
					}
				}
				return;
			}
		}

		/**
		 * Replays the stripped member id, not the whole URI, as an Atom uri element.
		 */
		private final void aclEntryURI(final String uri) throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.setStringBuffer(uri);
					this._aclHandler
							.startElement("http://www.w3.org/2005/Atom", "uri", null, null);
					this._aclHandler.endElement("http://www.w3.org/2005/Atom", "uri", null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		/**
		 * True for a null type, the Atom value text, or a type MimeTypeHelper counts as text,
		 * unless is_html_content also accepts it, in which case false. Case is ignored.
		 */
		private final boolean is_text_content(final String type) {
			String t = type;
			if (t != null) {
				t = t.toLowerCase();
			}
			if (((t != null) && !"text".equals(t))
					&& !MimeTypeHelper.isTextType(t)) {
				return false;
			}
			if (is_html_content(t)) {
				return false;
			}
			return true;
		}

		/**
		 * True for the Atom value html or any type MimeTypeHelper counts as HTML, ignoring case.
		 */
		private final boolean is_html_content(final String type) {
			String t = type;
			if (t != null) {
				t = t.toLowerCase();
			}
			if (!("html".equals(t)) && !MimeTypeHelper.isHtmlType(t)) {
				return false;
			}
			return true;
		}

		/**
		 * Only the Atom value xhtml, in any case; a MIME type such as application/xhtml+xml gives
		 * false.
		 */
		private final boolean is_xhtml_content(final String type) {
			String t = type;
			if (t != null) {
				t = t.toLowerCase();
			}
			return "xhtml".equals(t);
		}

		// ITextHandler
		public void startText(String elementURI, String elementName,
				String type, URL defaultURI, String qName, Attributes attributes)
				throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Marks the title or summary element; a title typed html or xhtml is rejected before
			// its bit is set.
			if ("http://www.w3.org/2005/Atom".equals(elementURI)) {
				if ("title".equals(elementName)) {
					if (is_html_content(type) || is_xhtml_content(type)) {
						throw new UnacceptableContentException(BaseNodeParser.this._resources
								.getString("err.implementation.notallowmarkup"));
					}
					this.state |= STATE_TITLE;
				} else if ("summary".equals(elementName)) {
					this.state |= STATE_SUMMARY;
				}
			}
		}

		// ITextHandler
		public void endText() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Clears both bits independently, since only one of them is set for a given text
			// element.
			if (checkState(STATE_TITLE)) {
				this.state ^= STATE_TITLE;
			}
			if (checkState(STATE_SUMMARY)) {
				this.state ^= STATE_SUMMARY;
			}
		}

		// ITextHandler
		public void setTextValue(String value) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// The first title wins; later title values do not replace a name that is already set.
			if (checkState(STATE_TITLE) && this.node.getName() == null) {
				this.node.setName(value);
			}
		}

		// IContentHandler
		public DefaultHandler getXHTMLHandler(IParseContext parseContext)
				throws FeedException {
			if (!checkState(STATE_ENTRY))
				return null;
			if (checkState(STATE_EXTENSION))
				return null;
			if (checkState(STATE_SOURCE))
				return null;
			if (checkState(STATE_LINK))
				return null;
			if (checkState(STATE_CATEGORY))
				return null;

			// Each xhtml element gets a new 512-byte buffer and handler, replacing the previous
			// ones; endContent or endSummary read the result. Returns null in states where the
			// content is ignored.
			this.xhtmlout = new ByteArrayOutputStream(512);
			this.xhtmlhandler = new XhtmlHandler(parseContext, this.xhtmlout);
			return this.xhtmlhandler;
		}

		// ISourceHandler
		public void endSource() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Clears the source bit so entry-level callbacks resume.
			this.state ^= STATE_SOURCE;
		}

		// ISourceHandler
		public void startSource(URL defaultURI, String qName,
				Attributes attributes) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// While the source bit is set, entry metadata callbacks return early, so a source's
			// title, id and authors do not overwrite the entry's.
			this.state |= STATE_SOURCE;
		}

		// IContentHandler
		public void startContent(String type, Object data, URL defaultURI,
				String qName, Attributes attributes) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_SUMMARY))
				return;
			// Only the first of content and summary to arrive describes the node: once a
			// description exists no mode bits are set, and setContentValue drops the value. xhtml
			// gets the XHTML MIME type; any type that is neither text, HTML nor xhtml is stored as
			// given and handled as text.
			if (this.node.getDescription() == null) {
				if (is_text_content(type) && !is_html_content(type)) {
					this.state |= STATE_TEXT_CONTENT;
					this.node.setDescriptionMimeType("text/plain");
				} else if (is_html_content(type)) {
					this.state |= STATE_HTML_CONTENT;
					this.node.setDescriptionMimeType("text/html");
				} else if (is_xhtml_content(type)) {
					this.state |= STATE_XHTML_CONTENT;
					this.node
							.setDescriptionMimeType("application/xhtml+xml");
				} else {
					this.state |= STATE_TEXT_CONTENT;
					this.node.setDescriptionMimeType(type);
				}
			}
		}

		// IContentHandler
		public void endContent() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_SUMMARY))
				return;
			// The mode bits are cleared before STATE_CONTENT, and the XHTML value is stored while
			// CONTENT and XHTML are both still set, because setContentValue accepts it only under
			// STATE_XHTML_CONTENT. Clearing STATE_CONTENT first would lose the markup.
			if (checkState(STATE_TEXT)) {
				this.state ^= STATE_TEXT;
			}
			if (checkState(STATE_HTML)) {
				this.state ^= STATE_HTML;
			}
			if (checkState(STATE_XHTML)) {
				if (this.xhtmlhandler != null) {
					this.xhtmlhandler.finish();
					setContentValue(this.xhtmlout.toString());
				}
				this.state ^= STATE_XHTML;
			}
			if (checkState(STATE_CONTENT)) {
				this.state ^= STATE_CONTENT;
			}
		}

		// IContentHandler
		public DefaultHandler getXMLHandler(IParseContext parseContext)
				throws FeedException {
			// Offers no handler for XML content.
			return null;
		}

		// IContentHandler
		public void setContentValue(String value) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_SUMMARY))
				return;
			// Every content mode stores the value the same way; a value arriving with no mode bit
			// set, because a description already existed, is discarded.
			if (checkState(STATE_TEXT_CONTENT)) {
				this.node.setDescription(value);
			} else if (checkState(STATE_HTML_CONTENT)) {
				this.node.setDescription(value);
			} else if (checkState(STATE_XHTML_CONTENT)) {
				this.node.setDescription(value);
			}
		}

		// ISummaryHandler
		public void startSummary(String type, Object data, URL defaultURI,
				String qName, Attributes attributes) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_CONTENT))
				return;
			// Mirrors startContent with the summary bits, so whichever of summary and content
			// comes first supplies the description and its MIME type.
			if (this.node.getDescription() == null) {
				if (is_text_content(type) && !is_html_content(type)) {
					this.state |= STATE_TEXT_SUMMARY;
					this.node.setDescriptionMimeType("text/plain");
				} else if (is_html_content(type)) {
					this.state |= STATE_HTML_SUMMARY;
					this.node.setDescriptionMimeType("text/html");
				} else if (is_xhtml_content(type)) {
					this.state |= STATE_XHTML_SUMMARY;
					this.node
							.setDescriptionMimeType("application/xhtml+xml");
				} else {
					this.state |= STATE_TEXT_SUMMARY;
					this.node.setDescriptionMimeType(type);
				}
			}
		}

		// ISummaryHandler
		public void endSummary() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_CONTENT))
				return;
			// Same ordering as endContent: STATE_SUMMARY is cleared last so setSummaryValue still
			// sees STATE_XHTML_SUMMARY.
			if (checkState(STATE_TEXT)) {
				this.state ^= STATE_TEXT;
			}
			if (checkState(STATE_HTML)) {
				this.state ^= STATE_HTML;
			}
			if (checkState(STATE_XHTML)) {
				if (this.xhtmlhandler != null) {
					this.xhtmlhandler.finish();
					setSummaryValue(this.xhtmlout.toString());
				}
				this.state ^= STATE_XHTML;
			}
			if (checkState(STATE_SUMMARY)) {
				this.state ^= STATE_SUMMARY;
			}
		}

		// ISummaryHandler
		public void setSummaryValue(String value) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_CONTENT))
				return;
			// Stored like content; ignored while inside content.
			if (checkState(STATE_TEXT_SUMMARY)) {
				this.node.setDescription(value);
			} else if (checkState(STATE_HTML_SUMMARY)) {
				this.node.setDescription(value);
			} else if (checkState(STATE_XHTML_SUMMARY)) {
				this.node.setDescription(value);
			}
		}

		// ICategoryHandler
		public void startCategory(String term, String scheme, String label,
				URL defaultURI, String qName, Attributes attributes)
				throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// The category bit is set before the scheme is examined, so nested callbacks are
			// ignored until endCategory. Reserved schemes set node properties; any other category,
			// including one without a scheme, becomes a tag.
			this.state |= STATE_CATEGORY;

			if (scheme != null && is_excluded_scheme(scheme)) {
				scheme = scheme.toLowerCase();
				if ("http://www.ibm.com/xmlns/prod/sn/type".equals(scheme)) {
					// Inside an activity's ACL contributor, a type category describes the member
					// and is replayed into the AclHandler instead of typing the node.
					if (checkState(BaseNodeHandler.STATE_ACL_ENTRY)) {
						aclEntryCategory(attributes);
					} else {
						term = term.toLowerCase();
						this.node.setFamily(NodeSummary.NodeFamily.NODE);
						// A non-empty sn template-id attribute records the node's type uuid; the
						// family starts as NODE and is overwritten for activities.
						String typeuuid = attributes.getValue(
								"http://www.ibm.com/xmlns/prod/sn", "template-id");
						if (typeuuid != null && typeuuid.length() > 0) {
							this.node.setTypeUuid(typeuuid);
						}
						// A lowercased term ending in "activity" makes an activity (not an
						// activity link), and one containing "community_activity"
						// also marks a community activity. Only the exact term
						// "explicit_membership_community_activity" adds explicit membership.
						if (term.endsWith("activity")) {
							this.node.setType("application/activity");
							this.node.setFamily(NodeSummary.NodeFamily.ACTIVITY);
							// Uses the uuid known so far, so when the id element follows this
							// category the activity uuid is null here, and endEntry then fills it
							// from the uuid.
							this.node.setActivityUuid(this.node.getUuid());
							if (term.contains("community_activity")) {
								this.node.setCommunityActivity(true);
								if ("explicit_membership_community_activity"
										.equalsIgnoreCase(term)) {
									this.node.setExplicitMembershipCommunityActivity(true);
								}
							}
						} else if ("entry".equalsIgnoreCase(term)) {
							this.node.setType("activities/entry");
						} else if ("todo".equalsIgnoreCase(term)) {
							this.node.setType("activities/task");
						} else if ("section".equalsIgnoreCase(term)) {
							this.node.setType("activities/section");
						} else if ("reply".equalsIgnoreCase(term)) {
							this.node.setType("activities/reply");
						} else if ("email".equalsIgnoreCase(term)) {
							this.node.setType("activities/email");
						} else if ("chat".equalsIgnoreCase(term)) {
							this.node.setType("activities/chat");
						} else if ("placeholder".equalsIgnoreCase(term)) {
							this.node.setType("activities/placeholder");
						} else if ("entrytemplate".equalsIgnoreCase(term)) {
							this.node
									.setType("application/activitynode+template");
						} else if ("weblink".equals(term) || "bookmark".equals(term)
								|| "comment".equals(term)
								|| "file".equalsIgnoreCase(term)) {
							// These terms are refused with the markup error message, before
							// typeIsSet is set.
							throw new UnacceptableContentException(BaseNodeParser.this._resources
									.getString("err.implementation.notallowmarkup"));
						} else {
							// Any other term becomes the type as written, lowercased.
							this.node.setType(term.toLowerCase());
							this.node
									.setFamily(term
											.equalsIgnoreCase("application/activity") ? 0
											: 1);
						}
						BaseNodeParser.this.typeIsSet = true;
					}
				} else if ("http://www.ibm.com/xmlns/prod/sn/flags"
						.equals(scheme)) {
					// Each known flag sets one property, and completed sets completed state 1.
					// template only records templateIsSet, and unknown flags are ignored.
					String flagTerm = term.toLowerCase();
					if ("private".equals(flagTerm)) {
						this.node.setPrivate(true);
						BaseNodeParser.this.privateIsSet = true;
					} else if ("completed".equals(flagTerm)) {
						this.node
								.setCompletedState(1);
						BaseNodeParser.this.completedIsSet = true;
					} else if ("deleted".equals(flagTerm)) {
						this.node.setDeleted(true);
					} else if ("template".equals(flagTerm)) {
						BaseNodeParser.this.templateIsSet = true;
					}
				} else if ("http://www.ibm.com/xmlns/prod/sn/priority"
						.equals(scheme)) {
					// The term must be a decimal integer, so 3 gives priority 3; anything else is
					// refused with an error naming the value.
					String priority = term.toLowerCase();
					try {
						int ipriority = Integer.parseInt(priority);
						this.node.setPriority(ipriority);
					} catch (NumberFormatException e) {
						throw new UnacceptableContentException(BaseNodeParser.this._resources
								.getString("err.invalid.priority", priority));
					}
				} else if ("http://www.ibm.com/xmlns/prod/sn/due"
						.equals(scheme)) {
					// DateHelper parses the term; any exception becomes an
					// UnacceptableContentException naming the term, and dueIsSet stays unchanged.
					try {
						this.node.setDueDate(DateHelper.parse(term));
						BaseNodeParser.this.dueIsSet = true;
					} catch (Exception e) {
						throw new UnacceptableContentException(BaseNodeParser.this._resources.getString(
								"err.invalid.duedate", term));
					}
				}
			} else {
				if (this.tags == null) {
					this.tags = new ArrayList();
				}
				// The tag name keeps its original case. A non-empty sn frequency attribute must be
				// numeric or Integer.parseInt throws NumberFormatException. A tag equal, by
				// Tag.equals, to one already listed is not added again.
				Tag tag = new Tag();
				tag.setName(term);

				String frequency = attributes.getValue("http://www.ibm.com/xmlns/prod/sn",
						"frequency");
				if (frequency != null && frequency.length() > 0) {
					tag.setFrequency(Integer.parseInt(frequency));
				}

				if (!this.tags.contains(tag)) {
					this.tags.add(tag);
				}
			}
		}

		/**
		 * Sends the category, with its attributes, as a start and end pair to the AclHandler.
		 */
		private final void aclEntryCategory(final Attributes attributes)
				throws FeedException {
			try {
				if (this._aclHandler != null) {
					this._aclHandler.startElement("http://www.w3.org/2005/Atom", "category",
							null, attributes);
					this._aclHandler.endElement("http://www.w3.org/2005/Atom", "category",
							null);
				}
			} catch (SAXException e) {
				throw new ParsingException(e);
			}
		}

		// ICategoryHandler
		public void endCategory() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;

			// Precondition: startCategory set the bit, since ^= would otherwise set it.
			this.state ^= STATE_CATEGORY;
		}

		// ILinkHandler
		public void endLink() throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			if (checkState(STATE_LINK))
				this.state ^= STATE_LINK;
		}

		// ILinkHandler
		public void startLink(String rel, String type, Object data,
				String title, String language, Long length, URL defaultURI,
				String qName, Attributes attributes) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_SOURCE))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;

			// Each link is handled once, at its start; the link bit then keeps nested callbacks
			// out until endLink.
			this.state |= STATE_LINK;

			if (data != null) {
				// Links without data are skipped. A link without rel gives the content URI, its
				// type and its length; only the first enclosure sets the description URI and size.
				// edit, member-list and entry-collection links go to the outer parser's URI
				// fields, later ones overwriting earlier ones.
				if (rel == null) {
					this.node.setContentUri(data.toString());
					this.altlinktype = type;
					if (length != null) {
						this.node.setContentSize(length.longValue());
					}
				} else if ("enclosure".equalsIgnoreCase(rel)
						&& this.node.getDescriptionUri() == null) {
					this.node.setDescriptionUri(data.toString());
					if (length != null) {
						this.node.setDescriptionSize(length.longValue());
					}
				} else if ("edit".equalsIgnoreCase(rel)) {
					BaseNodeParser.this.editURI = data.toString();
				} else if ("http://www.ibm.com/xmlns/prod/sn/member-list"
						.equalsIgnoreCase(rel)) {
					BaseNodeParser.this.aclURI = data.toString();
				} else if ("http://ibm.com/oa/entry-collection"
						.equalsIgnoreCase(rel)) {
					BaseNodeParser.this.feedURI = data.toString();
				}
			}
		}

		// IModuleHandler
		public DefaultHandler getModuleHandler(IParseContext parseContext)
				throws FeedException {
			if (!checkState(STATE_ENTRY))
				return null;
			if (checkState(STATE_EXTENSION))
				return null;
			if (checkState(STATE_SOURCE))
				return null;
			if (checkState(STATE_LINK))
				return null;
			if (checkState(STATE_CATEGORY))
				return null;

			// Elements in the sn and threading namespaces are handled by this object itself
			// through startElement, endElement and characters. Any other namespace gets a handler
			// that only counts depth, so its content is skipped while the extension bit is set.
			String namespace = parseContext.getElementURI();

			if ("http://www.ibm.com/xmlns/prod/sn".equalsIgnoreCase(namespace)
					|| "http://purl.org/syndication/thread/1.0"
							.equalsIgnoreCase(namespace)) {
				return this;
			} else {
				// Unknown extension: only track nesting so the extension state is cleared at its end
				return new DefaultHandler() {
					int depth = 0;

					public void startElement(String namespaceURI, String name,
							String qName, Attributes attributes)
							throws SAXException {
						if (!checkState(STATE_EXTENSION))
							state |= STATE_EXTENSION;
						// For an element a holding one child b: a sets the bit at depth 1, b
						// reaches depth 2, the end of b returns to 1, and the end of a reaches 0
						// and clears the bit.
						depth++;
					}

					public void endElement(String namespaceURI, String name,
							String qName) throws SAXException {
						depth--;
						if (depth <= 0)
							state ^= STATE_EXTENSION;
					}
				};
			}
		}

		/**
		 * Nesting level inside the current recognized extension element. startElement raises it
		 * before anything else and endElement lowers it last, so depth 1 means the extension
		 * element itself, and reaching 0 clears the extension bit.
		 */
		private int depth = 0;

		public void characters(final char[] ch, final int start,
				final int length) throws SAXException {
			// Text is kept only inside a recognized extension and only while one of the listed
			// value elements is open; text of any other element is dropped. SAX may split one text
			// node over several calls, which append to the same buffer.
			if (!checkState(STATE_EXTENSION))
				return;

			if (checkState(BaseNodeHandler.STATE_OA_CHILDREN)
					|| checkState(BaseNodeHandler.STATE_OA_COMMUUID)
					|| checkState(BaseNodeHandler.STATE_OA_DEPTH)
					|| checkState(BaseNodeHandler.STATE_OA_PERMISSIONS)
					|| checkState(BaseNodeHandler.STATE_OA_ACTIVITY)
					|| checkState(BaseNodeHandler.STATE_OA_FIELD)
					|| checkState(BaseNodeHandler.STATE_OA_DELETED)
					|| checkState(BaseNodeHandler.STATE_OA_PATTERN)
					|| checkState(BaseNodeHandler.STATE_OA_ASSIGNEDTO)
					|| checkState(BaseNodeHandler.STATE_OA_NODEALIAS)
					|| checkState(BaseNodeHandler.STATE_OA_LASTACCESSED)
					|| checkState(BaseNodeHandler.STATE_OA_DUEDATE)
					|| checkState(BaseNodeHandler.STATE_OA_TUNEDOUT)
					|| checkState(BaseNodeHandler.STATE_OA_POSITION)
					|| checkState(BaseNodeHandler.STATE_ACL_ENTRY_ROLE)
					|| checkState(BaseNodeHandler.STATE_ACL_ENTRY_COMMUNITYUUID)
					|| checkState(BaseNodeHandler.STATE_ACL_ENTRY_USERID)) {
				this._buffer.append(ch, start, length);
			}
		}

		public void endElement(final String elementURI,
				final String elementName, final String qName)
				throws SAXException {
			// While a field is open every end tag goes to endField first, so field children never
			// reach the element cases below.
			if (checkState(BaseNodeHandler.STATE_OA_FIELD)) {
				endField(elementURI, elementName);
			} else if ("http://purl.org/syndication/thread/1.0"
					.equals(elementURI)) {
				// Closing the top-level in-reply-to clears the thread bit.
				if ("in-reply-to".equals(elementName) && this.depth == 1) {
					this.state ^= STATE_OA_THREAD;
				}
			} else if ("http://www.ibm.com/xmlns/prod/sn".equals(elementURI)) {
				// Values are read only from the top-level sn element; nested sn elements only
				// lower depth.
				if ((this.depth == 1)) {
					// In an ACL contributor, role, permissions and communityuuid pass their
					// buffered text to the AclHandler; userid and ldapid go through setExid or
					// setMemberid, which replay them there too, before the shared user-id bit is
					// cleared.
					if (checkState(BaseNodeHandler.STATE_ACL_ENTRY)) {
						// ACL contributor elements
						if ("role".equalsIgnoreCase(elementName)) {
							this.state ^= STATE_ACL_ENTRY_ROLE;
							aclEntryEndElement(elementURI, elementName);
						} else {
							if ("permissions".equalsIgnoreCase(elementName)) {
								this.state ^= STATE_OA_PERMISSIONS;
								aclEntryEndElement(elementURI, elementName);
							} else {
								if ("communityuuid"
										.equalsIgnoreCase(elementName)) {
									this.state ^= STATE_ACL_ENTRY_COMMUNITYUUID;
									aclEntryEndElement(elementURI, elementName);
								} else if ("userid"
										.equalsIgnoreCase(elementName)) {
									setExid();
									this.state ^= STATE_ACL_ENTRY_USERID;
									resetBuffer();
								} else if ("ldapid"
										.equalsIgnoreCase(elementName)) {
									setMemberid();
									this.state ^= STATE_ACL_ENTRY_USERID;
									resetBuffer();
								}
							}
						}
					} else if ("position".equals(elementName)) {
						// The trimmed text is parsed as an integer, so 12 padded with spaces gives
						// 12; non-numeric text throws NumberFormatException.
						this.state ^= STATE_OA_POSITION;
						if (this._buffer.length() > 0) {
							this.node.setPosition(Integer.parseInt(this._buffer
									.toString().trim()));
							resetBuffer();
						}
					} else if ("depth".equals(elementName)) {
						// The depth text goes to parseInt untrimmed and becomes the node level;
						// non-numeric text, including padding, throws NumberFormatException.
						this.state ^= STATE_OA_DEPTH;
						if (this._buffer.length() > 0) {
							this.node.setLevel(Integer.parseInt(this._buffer
									.toString()));
							resetBuffer();
						}
					} else if ("permissions".equals(elementName)) {
						// PermissionsHelper turns the permission text into the node's mask.
						this.state ^= STATE_OA_PERMISSIONS;
						if (this._buffer.length() > 0) {
							String permissions = this._buffer.toString();
							this.node.setPermissions(PermissionsHelper
									.toMask(permissions));
							resetBuffer();
						}
					} else if ("commuuid".equalsIgnoreCase(elementName)) {
						this.state ^= STATE_OA_COMMUUID;
						if (this._buffer.length() > 0) {
							this.node.setCommunityUuid(this._buffer.toString());
							resetBuffer();
						}
					} else if ("userid".equals(elementName)) {
						// Outside an ACL entry, a top-level userid or ldapid sets the author's or
						// contributor's ids through setExid or setMemberid; with neither person
						// bit set, the text is only discarded.
						setExid();
						this.state ^= STATE_ACL_ENTRY_USERID;
						resetBuffer();
					} else if ("ldapid".equalsIgnoreCase(elementName)) {
						setMemberid();
						this.state ^= STATE_ACL_ENTRY_USERID;
						resetBuffer();
					} else if ("activity".equals(elementName)) {
						// Sets the activity uuid from the trimmed text; an activity-type category
						// handled later would replace it with the node's own uuid.
						this.state ^= STATE_OA_ACTIVITY;
						if (this._buffer.length() > 0) {
							this.node.setActivityUuid(this._buffer.toString()
									.trim());
							resetBuffer();
						}
					} else if ("deleted".equals(elementName)) {
						// Only yes, in any case, marks the node deleted; any other non-empty text
						// sets it false.
						this.state ^= STATE_OA_DELETED;
						if (this._buffer.length() > 0) {
							this.node.setDeleted("yes"
									.equalsIgnoreCase(this._buffer.toString()));
							resetBuffer();
						}
					} else if ("assignedto".equals(elementName)) {
						// The trimmed text is the e-mail of an assignee whose start tag had a
						// userid, else a display name, or "REMOVE" in any case to clear the
						// assignee.
						if (checkState(STATE_OA_ASSIGNEDTO)) {
							// assignedIsSet is set here only when text was present; an empty
							// element leaves any assignee built from the start tag in place.
							// Lowercase remove also clears the assignee.
							this.state ^= STATE_OA_ASSIGNEDTO;
							if (this._buffer.length() > 0) {
								String assignedTo = this._buffer.toString()
										.trim();
								if (REMOVE_TAG.equalsIgnoreCase(assignedTo)) {
									this.node.setAssignedTo(null);
								} else if (this.node.getAssignedTo() != null && this.node.getAssignedTo().getExId() != null) {
									this.node.getAssignedTo().setEmail(assignedTo);
								} else {
									MemberProfile profile = new MemberProfile();
									profile.setDisplayName(assignedTo);
									if (profile != null) {
										this.node.setAssignedTo(profile);
									}
								}
								BaseNodeParser.this.assignedIsSet = true;

								resetBuffer();
							}
						}
					} else if ("duedate".equals(elementName)) {
						// remove in any case clears the due date. Text DateHelper cannot parse
						// leaves both the due date and dueIsSet untouched, since the exception
						// skips those assignments; the buffer is cleared either way.
						this.state ^= STATE_OA_DUEDATE;
						if (this._buffer.length() > 0) {
							try {
								String dueDate = this._buffer.toString().trim();
								if (REMOVE_TAG.equalsIgnoreCase(dueDate)) {
									this.node.setDueDate(null);
								} else {
									this.node.setDueDate(DateHelper
											.parse(dueDate));
								}
								BaseNodeParser.this.dueIsSet = true;
							} catch (Exception e) {
								// an unparsable due date is ignored
							}
							resetBuffer();
						}
					} else if ("lastaccessed".equals(elementName)) {
						// The text is parsed untrimmed; a date that fails to parse is dropped and
						// the last-accessed value stays unchanged.
						this.state ^= STATE_OA_LASTACCESSED;
						if (this._buffer.length() > 0) {
							try {
								this.node.setLastAccessed(DateHelper
										.parse(this._buffer.toString()));
							} catch (Exception e) {
								// an unparsable date is ignored
							}
							resetBuffer();
						}
					} else if ("nodealias".equals(elementName)) {
						this.state ^= STATE_OA_NODEALIAS;
						if (this._buffer.length() > 0) {
							this.node.setNodeAlias(this._buffer.toString());
							resetBuffer();
						}
					} else if ("tunedout".equals(elementName)) {
						this.state ^= STATE_OA_TUNEDOUT;
						if (this._buffer.length() > 0) {
							// Only yes sets the tuned-out priority; other text leaves the priority
							// unchanged, unlike deleted and children, which become false.
							if ("yes".equalsIgnoreCase(this._buffer.toString())) {
								this.node.setPriority(NodeRetrievalOptions.Priority.TUNED_OUT);
							}
							resetBuffer();
						}
					} else if ("template".equals(elementName)) {
						this.state ^= STATE_OA_PATTERN;
						if (this._buffer.length() > 0) {
							// The pattern flag is true only for yes, in any case.
							this.node.setPattern("yes"
									.equalsIgnoreCase(this._buffer.toString()));
							resetBuffer();
						}
					} else if ("children".equals(elementName)) {
						this.state ^= STATE_OA_CHILDREN;
						if (this._buffer.length() > 0) {
							this.node.setHasChildren("yes"
									.equalsIgnoreCase(this._buffer.toString()));
							resetBuffer();
						}
					} else if (this._buffer.length() > 0) {
						resetBuffer();
					}
				}
			}
			// Runs for every end tag, field or not, matching the increment in startElement; at
			// zero the extension bit clears and entry-level callbacks resume.
			this.depth--;
			if (this.depth == 0) {
				this.state ^= STATE_EXTENSION;
			}
		}

		public void startElement(final String elementURI,
				final String elementName, final String qName,
				final Attributes attributes) throws SAXException {
			// Depth rises before any test, so a top-level extension element is seen at depth 1.
			this.depth++;
			if (!checkState(STATE_EXTENSION)) {
				this.state |= STATE_EXTENSION;
			}
			// An element named field in any namespace, or any element inside an open field, goes
			// to startField.
			if ("field".equals(elementName) || checkState(STATE_OA_FIELD)) {
				startField(elementURI, elementName, attributes);
			} else if ("http://purl.org/syndication/thread/1.0"
					.equals(elementURI)) {
				if (this.depth == 1) {
					if ("in-reply-to".equals(elementName)) {
						this.state |= STATE_OA_THREAD;
						// A missing ref is rejected; a ref with the 20-character URN prefix gives
						// the parent uuid, and any other ref is ignored.
						String ref = attributes.getValue("ref");
						if (ref == null) {
							throw new SAXException(
									new UnacceptableContentException(
											"In-Reply-To ref must not be null"));
						} else if (ref.toLowerCase().startsWith(
								"urn:lsid:ibm.com:oa:")) {
							this.node.setParentUuid(ref
									.substring("urn:lsid:ibm.com:oa:".length()));
						}
					}
				}
			} else if ("http://www.ibm.com/xmlns/prod/sn".equals(elementURI)) {
				// Inside an ACL contributor, sn elements are recognized at any depth: role,
				// permissions and communityuuid are forwarded with their attributes, while userid
				// and ldapid only open text collection.
				if (checkState(BaseNodeHandler.STATE_ACL_ENTRY)) {
					// ACL contributor elements
					if ("role".equalsIgnoreCase(elementName)) {
						this.state |= STATE_ACL_ENTRY_ROLE;
						aclEntryStartElement(elementURI, elementName,
								attributes);
					} else {
						if ("permissions".equalsIgnoreCase(elementName)) {
							this.state |= STATE_OA_PERMISSIONS;
							aclEntryStartElement(elementURI, elementName,
									attributes);
						} else {
							if ("communityuuid".equalsIgnoreCase(elementName)) {
								this.state |= STATE_ACL_ENTRY_COMMUNITYUUID;
								aclEntryStartElement(elementURI, elementName,
										attributes);
							} else if ("userid".equalsIgnoreCase(elementName)
									|| "ldapid".equalsIgnoreCase(elementName)) {
								this.state |= STATE_ACL_ENTRY_USERID;
							}
						}
					}
				} else if ((this.depth == 1)) {
					// Outside ACL entries only top-level sn elements start a value; each sets the
					// bit that lets characters buffer its text.
					if ("position".equals(elementName)) {
						this.state |= STATE_OA_POSITION;
					} else if ("depth".equals(elementName)) {
						this.state |= STATE_OA_DEPTH;
					} else if ("permissions".equals(elementName)) {
						this.state |= STATE_OA_PERMISSIONS;
					} else if ("commuuid".equalsIgnoreCase(elementName)) {
						this.state |= STATE_OA_COMMUUID;
					} else if ("userid".equalsIgnoreCase(elementName)
							|| "ldapid".equalsIgnoreCase(elementName)) {
						this.state |= STATE_ACL_ENTRY_USERID;
					} else if ("activity".equals(elementName)) {
						this.state |= STATE_OA_ACTIVITY;
					} else if ("deleted".equals(elementName)) {
						this.state |= STATE_OA_DELETED;
					} else if ("assignedto".equals(elementName)) {
						// With a userid attribute, the assignee is built from the attributes and
						// endElement reads the text as its e-mail. Without the attribute,
						// endElement reads the text as a display name.
						String exid = attributes.getValue("userid");
						if (exid != null && !exid.equals("")) {
							MemberProfile profile = new MemberProfile();
							profile.setExId(exid);

							String name = attributes.getValue("name");
							if (name != null) {
								profile.setDisplayName(name);
							}

							this.node.setAssignedTo(profile);
							BaseNodeParser.this.assignedIsSet = true;
						}
						this.state |= STATE_OA_ASSIGNEDTO;
					} else if ("duedate".equals(elementName)) {
						this.state |= STATE_OA_DUEDATE;
					} else if ("nodealias".equals(elementName)) {
						this.state |= STATE_OA_NODEALIAS;
					} else if ("lastaccessed".equals(elementName)) {
						this.state |= STATE_OA_LASTACCESSED;
					} else if ("tunedout".equals(elementName)) {
						this.state |= STATE_OA_TUNEDOUT;
					} else if ("template".equals(elementName)) {
						this.state |= STATE_OA_PATTERN;
					} else if ("children".equals(elementName)) {
						this.state |= STATE_OA_CHILDREN;
					}
				}
			}
		}

		/**
		 * Forwards a start tag to the open AclHandler; with none open it is dropped.
		 */
		private final void aclEntryStartElement(final String elementURI,
				final String elementName, final Attributes attributes)
				throws SAXException {
			if (this._aclHandler != null) {
				this._aclHandler.startElement(elementURI, elementName, null,
						attributes);
			}
		}

		/**
		 * Hands the buffered text to the AclHandler before the end tag, so the handler reads it as
		 * the element's value, then clears the buffer.
		 */
		private final void aclEntryEndElement(final String elementURI,
				final String elementName) throws SAXException {
			if (this._aclHandler != null) {
				if (this._buffer.length() > 0) {
					this._aclHandler.setStringBuffer(this._buffer.toString());
					resetBuffer();
				}

				this._aclHandler.endElement(elementURI, elementName, null);
			}
		}

		// IFieldHandler
		public void startField(String elementURI, String elementName,
				Attributes attributes) throws SAXException {
			// Works only inside an entry's extension element.
			if (!checkState(STATE_ENTRY))
				return;
			if (!checkState(STATE_EXTENSION))
				return;

			// Atom children of an open field complete link and file fields at once from the link's
			// attributes.
			if ("http://www.w3.org/2005/Atom".equals(elementURI)) {
				if (this.field != null) {
					if ("link".equals(elementName)) {
						String linkTitle = attributes.getValue("title");
						String linkHref = attributes.getValue("href");

						// link field
						if (this.field.getType() == Field.FieldType.URI) {
							// A link field takes the title and href and is added to the node
							// immediately; clearing field keeps the closing field element from
							// handling it again.
							FieldUriValue linkValue = ((FieldUriValue) this.field);

							linkValue.setUriTitle(linkTitle);
							linkValue.setUriValue(linkHref);

							this.node.addField(linkValue);

							this.field = null;
						// file field
						} else if (this.field.getType() == Field.FieldType.FILE) {
							String type = attributes.getValue("type");
							FieldFileValue fileConent = (FieldFileValue) this.field;
							fileConent.setContentUri(linkHref);

							// The size comes from the size attribute, else from length; a
							// non-numeric value makes the Integer constructor throw
							// NumberFormatException.
							if (attributes.getValue("size") != null) {
								fileConent.setContentSize(new Integer(
										attributes.getValue("size"))
										.intValue());
							} else if (attributes.getValue("length") != null) {
								fileConent.setContentSize(new Integer(
										attributes.getValue("length"))
										.intValue());
							}
							fileConent.setContentMimeType(type);
							// A file field records href as its content URI and the type attribute
							// as its MIME type before being added.
							this.node.addField(fileConent);

							this.field = null;
						}
					} else if ("summary".equals(elementName)) {
						// The summary type becomes the text field's MIME type, and the text itself
						// arrives in endField; the open field is cast to FieldTextValue, so it
						// must be a text field.
						String contentType = attributes.getValue("type");
						((FieldTextValue) this.field)
								.setShortTextMimeType(contentType);
					}
				}
			} else if ("http://www.ibm.com/xmlns/prod/sn".equals(elementURI)) {
				// An sn field element opens a field: its type attribute, in any case, picks the
				// value class among link, file, text, date and person, and its name attribute is
				// passed to that class. A missing or unknown type creates nothing.
				if ("field".equals(elementName)) {
					this.state |= STATE_OA_FIELD;

					String typeValue = attributes.getValue("type");
					String titleValue = attributes.getValue("name");

					if (typeValue != null && !typeValue.equals("")) {

						if (typeValue.equalsIgnoreCase("link")) {
							this.field = new FieldUriValue(titleValue);
						} else if (typeValue.equalsIgnoreCase("file")) {
							this.field = new FieldFileValue(titleValue);
						} else if (typeValue.equalsIgnoreCase("text")) {
							this.field = new FieldTextValue(titleValue);
						} else if (typeValue.equalsIgnoreCase("date")) {
							this.field = new FieldDateValue(titleValue);
						} else if (typeValue.equalsIgnoreCase("person")) {
							this.field = new FieldPersonValue(titleValue);
						}
					}

					// fid gives the uuid, position must be numeric or the Integer constructor
					// throws, and hidden is true only for the text true in any case.
					if (this.field != null) {
						String fidValue = attributes.getValue("fid");
						if (fidValue != null && !fidValue.equals("")) {
							this.field.setUuid(fidValue);
						}

						String positionValue = attributes.getValue("position");
						if (positionValue != null && !positionValue.equals("")) {
							Integer position = new Integer(positionValue);
							this.field.setPosition(position);
						}

						String hiddenValue = attributes.getValue("hidden");
						if (hiddenValue != null
								&& hiddenValue.equalsIgnoreCase("true")) {
							this.field.setHidden(true);
						} else {
							this.field.setHidden(false);
						}
					}
				}
			}
		}

		// IFieldHandler
		public void endField(String elementURI, String elementName)
				throws SAXException {
			if (!checkState(STATE_ENTRY))
				return;
			if (!checkState(STATE_OA_FIELD))
				return;

			// The trimmed text is taken before any reset, because the date branch below parses it
			// after the buffer has been cleared.
			String _value = this._buffer.toString().trim();
			if ("http://www.w3.org/2005/Atom".equals(elementURI)) {
				// Atom children carry the values: name and email build the person, and summary
				// completes a text field and adds it at once. Elements with no buffered text are
				// skipped.
				if (this.field != null && this._buffer.length() > 0) {
					// person field
					if (this.field.getType() == Field.FieldType.PERSON) {
						// The profile is created on the first name or email and kept until the
						// field closes.
						if (this.fieldMember == null) {
							this.fieldMember = new MemberProfile();
						}

						if ("name".equals(elementName)) {
							this.fieldMember.setDisplayName(_value);
						} else if ("email".equals(elementName)) {
							this.fieldMember.setEmail(_value);
						}
					// text field
					} else if ("summary".equals(elementName)
							&& this.field.getType() == Field.FieldType.TEXT) {
						FieldTextValue text = (FieldTextValue) this.field;
						text.setShortText(_value);

						this.node.addField(text);

						this.field = null;
					}
					resetBuffer();
				}
			} else if ("http://www.ibm.com/xmlns/prod/sn".equals(elementURI)) {
				// Closing the sn field ends field mode. A person field is added with the profile
				// gathered so far, which is null when no name or email arrived; a date field is
				// added with its parsed date, or without one when the text is empty or fails to
				// parse. Any field not completed earlier, such as a link field with no link child,
				// is dropped when field becomes null.
				if ("field".equals(elementName)) {
					this.state ^= STATE_OA_FIELD;
					resetBuffer();
					if (this.field != null) {
						// person field
						if (this.field.getType() == Field.FieldType.PERSON) {
							FieldPersonValue person = (FieldPersonValue) this.field;
							person.setPersonValue(this.fieldMember);
							this.node.addField(person);

							this.fieldMember = null;
						// date field
						} else if (this.field.getType() == Field.FieldType.DATE) {
							FieldDateValue date = (FieldDateValue) this.field;

							try {
								String sValue = _value.trim();

								if (!sValue.equals("")) {
									date.setDateValue(DateHelper.parse(sValue));
								}
							} catch (FeedException e) {
								e.printStackTrace();
							}

							this.node.addField(date);
							resetBuffer();
						}
						this.field = null;
					}
				} else if (this._buffer.length() > 0) {
					resetBuffer();
				}
			}
		}

		// IReplyToHandler
		public String getParent(String ref) throws FeedException {
			// Same prefix rule as getID but without the uuid check: a null ref is rejected and a
			// ref without the prefix gives null.
			if (!checkState(STATE_ENTRY))
				return null;
			if (ref == null) {
				throw new UnacceptableContentException(BaseNodeParser.this._resources
						.getString("err.atom.inreplyto.nullref"));
			} else if (ref.toLowerCase().startsWith("urn:lsid:ibm.com:oa:")) {
				return ref.substring("urn:lsid:ibm.com:oa:".length());
			} else {
				return null;
			}
		}

		// IReplyToHandler
		public void setParent(String ref) throws FeedException {
			if (!checkState(STATE_ENTRY))
				return;
			if (checkState(STATE_EXTENSION))
				return;
			if (checkState(STATE_LINK))
				return;
			if (checkState(STATE_CATEGORY))
				return;
			if (checkState(STATE_SOURCE))
				return;

			// Ignored inside extensions, where the threading in-reply-to element is handled by
			// startElement.
			this.node.setParentUuid(getParent(ref));
		}

		/**
		 * Empties the buffer while keeping the same object.
		 */
		private void resetBuffer() {
			this._buffer.delete(0, this._buffer.length());
		}
	}
}
