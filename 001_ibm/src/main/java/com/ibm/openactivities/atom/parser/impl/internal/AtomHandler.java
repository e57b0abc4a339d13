/*
 * Turns SAX events for an Atom feed or entry document, plus the publishing-protocol control and
 * draft elements, into callbacks on the handler held by the parse context. Only the callback
 * interfaces that handler implements are invoked. An integer bitmask records which constructs are
 * open. Text for simple elements is gathered into a buffer and handed over at the end tag. Nested
 * XHTML or XML content and unknown extension elements are forwarded to a delegate SAX handler,
 * with a depth counter deciding when to drop it. The constructor caches the handler's interfaces,
 * startElement sets bits and resets the buffer, characters fills it, and endElement clears bits by
 * XOR and emits values.
 */
package com.ibm.openactivities.atom.parser.impl.internal;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.events.ICategoryHandler;
import com.ibm.openactivities.atom.parser.events.IContentHandler;
import com.ibm.openactivities.atom.parser.events.IControlHandler;
import com.ibm.openactivities.atom.parser.events.IEntryHandler;
import com.ibm.openactivities.atom.parser.events.IFeedHandler;
import com.ibm.openactivities.atom.parser.events.IGeneratorHandler;
import com.ibm.openactivities.atom.parser.events.ILinkHandler;
import com.ibm.openactivities.atom.parser.events.IModuleHandler;
import com.ibm.openactivities.atom.parser.events.IPersonHandler;
import com.ibm.openactivities.atom.parser.events.IReplyToHandler;
import com.ibm.openactivities.atom.parser.events.ISourceHandler;
import com.ibm.openactivities.atom.parser.events.ISummaryHandler;
import com.ibm.openactivities.atom.parser.events.ITextHandler;
import com.ibm.openactivities.atom.parser.impl.FormatHandler;
import com.ibm.openactivities.atom.parser.resources.AtomResourceHelper;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.atom.util.MimeTypeHelper;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in instance fields and no method resets it after the root element ends, so one
 * instance follows one document.
 */
public final class AtomHandler extends FormatHandler {

	/**
	 * Supplies the localized messages used as the text of the SAXExceptions thrown below.
	 */
	private static ResourceBundleHelper _resources = AtomResourceHelper
			.getResourceHelper();
	/**
	 * Single-bit flags are ORed into state as elements open and XORed out as they close; a
	 * composite flag must be removed with the same composite value.
	 */
	private static final int STATE_NULL = 0x00;
	private static final int STATE_DOC = 0x01;
	private static final int STATE_FEED = 0x02;
	private static final int STATE_ENTRY = 0x04;
	private static final int STATE_PERSON = 0x08;
	private static final int STATE_LINK = 0x10;
	private static final int STATE_CONTENT = 0x20;
	private static final int STATE_TEXT = 0x40;
	private static final int STATE_VALUE = 0x80;
	private static final int STATE_SOURCE = 0x100;
	private static final int STATE_CATEGORY = 0x200;
	/**
	 * 0x480 is 0x400 plus the STATE_VALUE bit 0x80, so opening a date element also turns on
	 * character collection, and the XOR at its end clears both bits.
	 */
	private static final int STATE_DATE = 0x480;
	/**
	 * 0x880 is 0x800 plus STATE_VALUE, so the identifier text is buffered and both bits are
	 * cleared together at the end tag.
	 */
	private static final int STATE_ID = 0x880;
	/**
	 * 0x1080 is 0x1000 plus STATE_VALUE, so generator text is collected into the buffer.
	 */
	private static final int STATE_GENERATOR = 0x1080;
	private static final int STATE_SUMMARY = 0x2000;
	private static final int STATE_XHTML = 0x8000;
	private static final int STATE_XML = 0x10000;
	private static final int STATE_APP_CONTROL = 0x20000;
	/**
	 * 0x40080 is 0x40000 plus STATE_VALUE, so the draft element's text is collected for the yes/no
	 * test at its end tag.
	 */
	private static final int STATE_APP_DRAFT = 0x40080;
	/**
	 * Equals 0x03; in_feed compares state to this exactly, so a feed with an open entry (0x07) no
	 * longer matches.
	 */
	private static final int STATE_FEED_DOCUMENT = STATE_DOC | STATE_FEED;
	private static final int STATE_ENTRY_DOCUMENT = STATE_DOC | STATE_ENTRY;
	/**
	 * Bitmask of the open constructs; it is STATE_NULL only until the root element has been seen.
	 */
	private int state = STATE_NULL;
	/**
	 * Character buffer that startElement replaces after every start tag, so it holds only the text
	 * since the most recent start tag.
	 */
	private StringBuilder value;
	/**
	 * Delegate that receives nested markup and text; non-null while inside XHTML/XML content or an
	 * extension element.
	 */
	private DefaultHandler subhandler = null;
	/**
	 * Element nesting count inside the delegate; when endElement brings it to zero or below, the
	 * delegate is dropped.
	 */
	private int depth = 0;

	/**
	 * Capability bits, one per callback interface the context handler may implement.
	 */
	private static final int CATEGORYHANDLER = 0x01;
	private static final int CONTENTHANDLER = 0x02;
	private static final int ENTRYHANDLER = 0x04;
	private static final int FEEDHANDLER = 0x08;
	private static final int GENERATORHANDLER = 0x10;
	private static final int LINKHANDLER = 0x20;
	private static final int MODULEHANDLER = 0x40;
	private static final int PERSONHANDLER = 0x80;
	private static final int TEXTHANDLER = 0x100;
	private static final int SOURCEHANDLER = 0x200;
	private static final int CONTROLHANDLER = 0x400;
	private static final int SUMMARYHANDLER = 0x800;
	/**
	 * Bits for the interfaces the context handler implements, computed once in the constructor.
	 */
	private int handler_type = 0;

	public AtomHandler(IParseContext context) {
		super(context);
		initHandler();
	}

	/**
	 * Each instanceof test adds its bit independently, so a handler implementing several
	 * interfaces gets several bits; a null handler leaves 0 and no callbacks are made.
	 */
	private final void initHandler() {
		IHandler handler = parseContext.getHandler();

		if (handler != null) {
			if (handler instanceof ICategoryHandler) {
				handler_type |= CATEGORYHANDLER;
			}
			if (handler instanceof IContentHandler) {
				handler_type |= CONTENTHANDLER;
			}
			if (handler instanceof IEntryHandler) {
				handler_type |= ENTRYHANDLER;
			}
			if (handler instanceof IFeedHandler) {
				handler_type |= FEEDHANDLER;
			}
			if (handler instanceof IGeneratorHandler) {
				handler_type |= GENERATORHANDLER;
			}
			if (handler instanceof ILinkHandler) {
				handler_type |= LINKHANDLER;
			}
			if (handler instanceof IModuleHandler) {
				handler_type |= MODULEHANDLER;
			}
			if (handler instanceof IPersonHandler) {
				handler_type |= PERSONHANDLER;
			}
			if (handler instanceof ITextHandler) {
				handler_type |= TEXTHANDLER;
			}
			if (handler instanceof ISourceHandler) {
				handler_type |= SOURCEHANDLER;
			}
			if (handler instanceof IControlHandler) {
				handler_type |= CONTROLHANDLER;
			}
			if (handler instanceof ISummaryHandler) {
				handler_type |= SUMMARYHANDLER;
			}
		}
	}

	/**
	 * True only when every bit of ht is present; with the single-bit constants this is a cached
	 * instanceof test.
	 */
	private final boolean isHandler(int ht) {
		if ((handler_type & ht) == ht) {
			return true;
		}

		return false;
	}

	/**
	 * All bits of check must be set, so a composite flag such as STATE_DATE (0x480) needs both
	 * 0x400 and 0x80.
	 */
	private final boolean state_check(int check) {
		if ((state & check) == check) {
			return true;
		}

		return false;
	}

	/**
	 * True while any feed or entry is open, including an entry nested inside a feed.
	 */
	private final boolean in_feed_or_entry() {
		if (state_check(STATE_FEED) || state_check(STATE_ENTRY))
			return true;
		else
			return false;
	}

	/**
	 * Exact match against 0x03, so it holds only at feed level: inside an entry (0x07), inside a
	 * person or link, or in an entry document it is false.
	 */
	private final boolean in_feed() {
		if (state == STATE_FEED_DOCUMENT) {
			return true;
		}
		return false;
	}

	private final boolean in_entry() {
		if ((state & STATE_ENTRY) == STATE_ENTRY)
			return true;
		else
			return false;
	}

	/**
	 * Trims surrounding whitespace; it is used for ids, person fields, dates, generator and draft,
	 * while text, content and summary values are passed untrimmed.
	 */
	private String prepared_value() {
		return value.toString().trim();
	}

	private boolean is_xml_type(String type) {
		return MimeTypeHelper.isXmlType(type);
	}

	/**
	 * A missing type attribute counts as text, matching the Atom default.
	 */
	private boolean is_text_type(String type) {
		if ((type == null) || "text".equalsIgnoreCase(type) || MimeTypeHelper.isTextType(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the exact lowercase token xhtml matches; any other spelling falls through to the XML or
	 * fallback test.
	 */
	private boolean is_xhtml_type(String type) {
		return "xhtml".equals(type);
	}

	private boolean is_html_type(String type) {
		return MimeTypeHelper.isHtmlType(type);
	}

	/**
	 * Characters go to the buffer while a value bit is set; otherwise they go to the delegate if
	 * one exists, and are dropped when neither applies.
	 */
	public void characters(char[] chpassed, int start, int length)
	throws SAXException {
		// Composite flags such as STATE_ID and STATE_DATE include this bit, so their text lands
		// here too.
		if (state_check(STATE_VALUE)) {
			value.append(chpassed, start, length);
		} else if ((state_check(STATE_TEXT) || state_check(STATE_CONTENT) || state_check(STATE_SUMMARY)) && (depth > 0) && (subhandler != null)) {
			subhandler.characters(chpassed, start, length);
		} else if (subhandler != null) {
			subhandler.characters(chpassed, start, length);
		}
	}

	/**
	 * Sets state bits and emits start callbacks for the element just opened, then always replaces
	 * the value buffer. A FeedException from any callback is rethrown wrapped in a SAXException.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		String type;
		String src;
		URL contentURL;

		try {
			// Elements collecting plain text may not contain child markup; any start tag while the
			// value bit is set aborts the parse.
			if (state_check(STATE_VALUE))
				throw new SAXException(_resources.getString(
				"err.unexpected.markup", localName));

			IHandler parent_handler = parseContext.getHandler();

			// The root must be feed or entry in the Atom namespace; anything else, including
			// another namespace, aborts the parse.
			if (state == STATE_NULL) {
				// Ensure that the first element is <entry> or <feed> from
				// the Atom namespace

				if (!"http://www.w3.org/2005/Atom".equals(uri)) {
					throw new SAXException(_resources
							.getString("err.unsupported.docelement"));
				}

				if ("feed".equals(localName)) {
					// Sets STATE_DOC and STATE_FEED together (0x03), which later structural checks
					// rely on.
					state |= STATE_FEED_DOCUMENT;

					if (isHandler(FEEDHANDLER)) {
						((IFeedHandler) parent_handler).startFeed(
								"http://www.w3.org/2005/Atom",
								parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else if ("entry".equals(localName)) {
					// An entry document gives 0x05, so in_feed is false for its whole lifetime.
					state |= STATE_ENTRY_DOCUMENT;

					if (isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).startEntry(
								"http://www.w3.org/2005/Atom",
								parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else {
					throw new SAXException(_resources
							.getString("err.unsupported.docelement"));
				}
			} else if ((("http://www.w3.org/2005/Atom".equals(uri))
					|| ("http://www.w3.org/2007/app".equals(uri)) || ("http://purl.org/atom/app#"
							.equals(uri))) && (subhandler == null)) {
				// Atom and protocol elements are interpreted here only while no delegate is
				// active; with a delegate they fall to the final branch and are forwarded. An
				// entry while one is already open matches no branch and is ignored.
				if ("entry".equals(localName) && !state_check(STATE_ENTRY)) {
					// An entry inside a feed starts a new entry
					state |= STATE_ENTRY;

					if (isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).startEntry(
								"http://www.w3.org/2005/Atom",
								parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else if ("control".equals(localName)) {
					// The control callback is made only when the handler implements
					// IControlHandler; the state bit is set either way.
					state |= STATE_APP_CONTROL;

					if (isHandler(CONTROLHANDLER)) {
						((IControlHandler) parent_handler).startControl(
								parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else if ("draft".equals(localName)) {
					// No callback here; the draft flag is reported from the buffered text when the
					// element ends.
					state |= STATE_APP_DRAFT;
				} else if ("id".equals(localName) && in_feed_or_entry()) {
					// Accepted in a feed or an entry; endElement decides from the remaining bits
					// which handler receives the id.
					state |= STATE_ID;
				} else if (("author".equals(localName) || "contributor"
						.equals(localName))
						&& in_feed_or_entry()) {
					// Author and contributor share one state bit; the element name is passed on so
					// the handler can tell them apart.
					state |= STATE_PERSON;

					if (isHandler(PERSONHANDLER)) {
						((IPersonHandler) parent_handler).startPerson(uri,
								localName, parseContext.getBaseURL(),
								parseContext.getLanguage(), atts);
					}
				} else if ("name".equals(localName) && state_check(STATE_PERSON)) {
					// Person sub-elements just collect text; endElement sends it to setName,
					// setEmail or setURI.
					state |= STATE_VALUE;
				} else if ("email".equals(localName) && state_check(STATE_PERSON)) {
					state |= STATE_VALUE;
				} else if ("uri".equals(localName) && state_check(STATE_PERSON)) {
					state |= STATE_VALUE;
				} else if ("category".equals(localName) && in_feed_or_entry()) {
					// category is a tagless element
					state |= STATE_CATEGORY;

					// Category data is carried entirely in attributes, so term, scheme and label
					// are read here and passed directly to the callback.
					if (isHandler(CATEGORYHANDLER)) {
						String term = atts.getValue("term");
						String scheme = atts.getValue("scheme");
						String label = atts.getValue("label");

						((ICategoryHandler) parent_handler).startCategory(
								term, scheme, label, parseContext.getBaseURL(),
								parseContext.getLanguage(), atts);
					}
				} else if ("generator".equals(localName) && in_feed()) {
					// Recognized only at feed level, because in_feed requires state to be exactly
					// 0x03.
					state |= STATE_GENERATOR;

					String u = atts.getValue("uri");
					String version = atts.getValue("version");

					if (isHandler(GENERATORHANDLER)) {
						((IGeneratorHandler) parent_handler).startGenerator(u,
								version, parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else if ((("icon".equals(localName)) || ("logo".equals(localName)))
						&& in_feed()) {
					// Icon and logo only collect text here; the buffered text is resolved to a URL
					// at the end tag.
					state |= STATE_VALUE;
				} else if ("in-reply-to".equals(localName)) {
					// Handled only inside an entry, and only the ref attribute is passed on, to
					// setParent.
					if (state_check(STATE_ENTRY)) {
						if (isHandler(ENTRYHANDLER)) {
							((IReplyToHandler) parent_handler).setParent(atts
									.getValue("ref"));
						}
					}
				} else if ("link".equals(localName) && in_feed_or_entry()) {
					// link is a tagless element
					state |= STATE_LINK;
					// Attributes are read only when the handler implements ILinkHandler; otherwise
					// only the state bit changes.
					if (isHandler(LINKHANDLER)) {
						String href = atts.getValue("href");
						String linktype = atts.getValue("rel");
						String mimetype = atts.getValue("type");
						String lang = atts.getValue("hreflang");
						String title = atts.getValue("title");
						String _length = atts.getValue("length");

						contentURL = null;

						// A relative href is resolved against the context; if resolution or URL
						// parsing fails, the raw href string is passed instead, and a null href
						// passes through as null.
						try {
							if (parseContext.isRelativeURI(href)) {
								contentURL = parseContext.resolveURL(href);
							} else {
								contentURL = new java.net.URL(href);
							}
						} catch (Exception ex) {
						}

						((ILinkHandler) parent_handler).startLink(linktype,
								mimetype, ((contentURL != null) ? contentURL
										: href), lang, title,
										((_length != null) ? Long.valueOf(_length) : null),
										parseContext.getBaseURL(), parseContext.getLanguage(), atts);
					}
				} else if ((("rights".equals(localName))
						|| ("subtitle".equals(localName)) || ("title"
								.equals(localName))) && in_feed_or_entry()) {
					// Text constructs: for type null, text or html the text is buffered, xhtml
					// sends markup to a delegate, and any other type sets neither bit, so only a
					// delegate, if one exists, gets the characters.
					state |= STATE_TEXT;
					type = atts.getValue("type");

					if ((type == null) || "text".equals(type)
							|| "html".equals(type)) {
						state |= STATE_VALUE;
					} else if ("xhtml".equals(type)) {
						// Depth starts at zero so the first XHTML element seen counts as the
						// wrapper div.
						depth = 0;
						state |= STATE_XHTML;
					}

					if (isHandler(TEXTHANDLER)) {
						((ITextHandler) parent_handler).startText(uri,
								localName, atts.getValue("type"),
								parseContext.getBaseURL(),
								parseContext.getLanguage(), atts);

						// The delegate is requested only when the handler implements ITextHandler;
						// without it XHTML children reach no delegate from here.
						if (state_check(STATE_XHTML)) {
							subhandler = ((ITextHandler) parent_handler)
							.getXHTMLHandler(parseContext);
						}
					}
				} else if ("source".equals(localName) && in_entry()) {
					// Source is accepted anywhere inside an entry, whether in an entry document or
					// within a feed.
					state |= STATE_SOURCE;
					if (isHandler(SOURCEHANDLER)) {
						((ISourceHandler) parent_handler).startSource(
								parseContext.getBaseURL(), parseContext
								.getLanguage(), atts);
					}
				} else if ("content".equals(localName) && in_entry()) {
					// Content element can always take a SRC= attribute;
					// if present, then content is expressed as a url.
					// If not, then the type attribute defines how we deal
					// with the value
					state |= STATE_CONTENT;
					type = atts.getValue("type");
					src = atts.getValue("src");

					// Without src the type picks the mode: null, text and html types buffer text,
					// xhtml and XML types use a delegate, and anything else is buffered as well.
					if (src == null) {
						if ((type == null) || is_text_type(type)
								|| is_html_type(type)) {
							state |= STATE_VALUE;
						} else if (is_xhtml_type(type)) {
							depth = 0;
							state |= STATE_XHTML;
						} else if (is_xml_type(type)) {
							depth = 0;
							state |= STATE_XML;
						} else {
							state |= STATE_VALUE;
						}

						if (isHandler(CONTENTHANDLER)) {
							IContentHandler content_handler = (IContentHandler) parent_handler;

							content_handler.startContent(type, null, parseContext
									.getBaseURL(), parseContext.getLanguage(),
									atts);

							if (state_check(STATE_XHTML)
									|| state_check(STATE_XML)) {
								subhandler = content_handler
								.getXHTMLHandler(parseContext);
							}
						}
					} else {
						// With src no value bit is set and no delegate is requested; the handler
						// gets a resolved URL or, on failure, the raw src string.
						if (isHandler(CONTENTHANDLER)) {
							IContentHandler content_handler = (IContentHandler) parent_handler;

							contentURL = null;

							try {
								if (parseContext.isRelativeURI(src)) {
									contentURL = parseContext.resolveURL(src);
								} else {
									contentURL = new java.net.URL(src);
								}
							} catch (Exception ex) {
							}

							content_handler.startContent(type,
									((contentURL != null) ? contentURL : src),
									parseContext.getBaseURL(), parseContext
									.getLanguage(), atts);
						}
					}
				} else if ("summary".equals(localName) && in_entry()) {
					// Same as content tag
					state |= STATE_SUMMARY;
					type = atts.getValue("type");
					src = atts.getValue("src");

					// Mirrors the content logic, reporting to ISummaryHandler instead.
					if (src == null) {
						if ((type == null) || is_text_type(type)
								|| is_html_type(type)) {
							state |= STATE_VALUE;
						} else if (is_xhtml_type(type)) {
							depth = 0;
							state |= STATE_XHTML;
						} else if (is_xml_type(type)) {
							depth = 0;
							state |= STATE_XML;
						} else {
							state |= STATE_VALUE;
						}

						if (isHandler(SUMMARYHANDLER)) {
							ISummaryHandler summary_handler = (ISummaryHandler) parent_handler;

							summary_handler.startSummary(type, null,
									parseContext.getBaseURL(), parseContext
									.getLanguage(), atts);

							if (state_check(STATE_XHTML)
									|| state_check(STATE_XML)) {
								subhandler = summary_handler
								.getXHTMLHandler(parseContext);
							}
						}
					} else {
						if (isHandler(SUMMARYHANDLER)) {
							ISummaryHandler summary_handler = (ISummaryHandler) parent_handler;

							contentURL = null;

							try {
								if (parseContext.isRelativeURI(src)) {
									contentURL = parseContext.resolveURL(src);
								} else {
									contentURL = new java.net.URL(src);
								}
							} catch (Exception ex) {
							}

							summary_handler.startSummary(type,
									((contentURL != null) ? contentURL : src),
									parseContext.getBaseURL(), parseContext
									.getLanguage(), atts);
						}
					}
				} else if (("updated".equals(localName))
						|| ("published".equals(localName))) {
					// Updated and published are not restricted to a feed or entry here; endElement
					// decides from the remaining state which handler receives the date.
					state |= STATE_DATE;
				}
			} else if ((state_check(STATE_TEXT) || state_check(STATE_CONTENT) || state_check(STATE_SUMMARY))
					&& ("http://www.w3.org/1999/xhtml".equals(uri))
					&& ((subhandler != null))) {
				// Inside XHTML text or content the first element must be div; it is checked and
				// counted but not forwarded, so the delegate sees only its children.
				if (subhandler != null) {
					// The wrapping element itself is checked but not passed on
					if (depth++ == 0) {
						if (!("div".equals(localName)))
							throw new SAXException(_resources
									.getString("err.unacceptable.element"));
					} else {
						subhandler.startElement(uri, localName, qName, atts);
					}
				}
			} else {
				// Unrecognized markup with no active delegate asks a module handler for one; depth
				// restarts so the delegate lasts exactly as long as this outermost element.
				if ((subhandler == null) && (isHandler(MODULEHANDLER))) {
					// If we have an available module handler, ask
					// it for a handler, then start this element
					depth = 0;

					subhandler = ((IModuleHandler) parent_handler)
					.getModuleHandler(parseContext);
				}

				// Every element forwarded here raises depth by one, and the matching end tag
				// lowers it.
				if (subhandler != null) {
					depth++;
					subhandler.startElement(uri, localName, qName, atts);
				}
			}

			// Reset our value
			value = new StringBuilder();
		} catch (FeedException e) {
			throw new SAXException(e);
		}
	}// startElement

	/**
	 * Either forwards the end tag to the active delegate or removes the element's state bits and
	 * emits its end callback and value. A FeedException is rethrown wrapped in a SAXException, and
	 * any value bit left set is cleared at the end.
	 */
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		String text;
		URL contentURL;

		try {
			IHandler parent_handler = parseContext.getHandler();

			// Delegated path: the end tag is outside the Atom and protocol namespaces, or a
			// delegate is active, in which case even Atom-namespace end tags are forwarded.
			if (!(("http://www.w3.org/2005/Atom".equals(uri))
					|| (("http://www.w3.org/2007/app".equals(uri)) || ("http://purl.org/atom/app#"
							.equals(uri)))) || (subhandler != null)) {
				if ((state_check(STATE_TEXT) || state_check(STATE_CONTENT) || state_check(STATE_SUMMARY))
						&& ("http://www.w3.org/1999/xhtml".equals(uri))) {
					// Depth 1 is the wrapper div, whose end is withheld just as its start was; for
					// example, div then p gives depth 2, so the p end is forwarded and the div end
					// is not.
					if ((subhandler != null) && (depth > 1)) {
						subhandler.endElement(uri, localName, qName);
					}
				} else {
					if ((state_check(STATE_CONTENT) || state_check(STATE_SUMMARY))
							&& state_check(STATE_XML)) {

						// XML content forwards every nested end tag, because its start tags were
						// counted from depth 0 without a wrapper.
						if ((subhandler != null) && (depth > 0)) {
							subhandler.endElement(uri, localName, qName);
						}
					} else {
						if (subhandler != null) {
							subhandler.endElement(uri, localName, qName);
						}
					}
				}

				// When depth reaches zero the delegate is released, so the next Atom end tag, such
				// as the content element itself, goes to the structural branch.
				--depth;

				if (depth <= 0) {
					subhandler = null;
				}
			} else {
				if ("entry".equals(localName)) {
					// XOR removes the bit set at the matching start tag; it assumes that start tag
					// was accepted, since XOR on an unset bit would set it.
					state ^= STATE_ENTRY;

					if (isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).endEntry();
					}
				} else if ("control".equals(localName)) {
					state ^= STATE_APP_CONTROL;

					if (isHandler(CONTROLHANDLER)) {
						((IControlHandler) parent_handler).endControl();
					}
				} else if ("draft".equals(localName)) {
					state ^= STATE_APP_DRAFT;

					if (isHandler(CONTROLHANDLER)) {
						boolean draft;
						
						// Only the text yes, ignoring case and surrounding whitespace, means
						// draft; any other text, including empty, reports false.
						draft = ("yes".equalsIgnoreCase(prepared_value())) ? true : false;
						((IControlHandler) parent_handler).setDraft(draft);
					}
				} else if ("feed".equals(localName)) {
					state ^= STATE_FEED;

					if (isHandler(FEEDHANDLER)) {
						((IFeedHandler) parent_handler).endFeed();
					}
				} else if ("source".equals(localName)) {
					state ^= STATE_SOURCE;

					if (isHandler(SOURCEHANDLER)) {
						((ISourceHandler) parent_handler).endSource();
					}
				} else if ("id".equals(localName)) {
					// Removes both the id and value bits; the entry bit is tested first, so an id
					// inside an entry within a feed goes to the entry handler.
					state ^= STATE_ID;

					if (state_check(STATE_ENTRY) && isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).setID(prepared_value());
					} else if (state_check(STATE_FEED)
							&& isHandler(FEEDHANDLER)) {
						((IFeedHandler) parent_handler).setID(prepared_value());
					}
				} else if ("author".equals(localName)) {
					// Author and contributor end the same way, closing the shared person bit.
					state ^= STATE_PERSON;

					if (isHandler(PERSONHANDLER)) {
						((IPersonHandler) parent_handler).endPerson();
					}
				} else if ("contributor".equals(localName)) {
					state ^= STATE_PERSON;

					if (isHandler(PERSONHANDLER)) {
						((IPersonHandler) parent_handler).endPerson();
					}
				} else if ("name".equals(localName)) {
					state ^= STATE_VALUE;

					if (isHandler(PERSONHANDLER)) {
						((IPersonHandler) parent_handler)
						.setName(prepared_value());
					}
				} else if ("email".equals(localName)) {
					state ^= STATE_VALUE;

					if (isHandler(PERSONHANDLER)) {
						((IPersonHandler) parent_handler)
						.setEmail(prepared_value());
					}
				} else if ("uri".equals(localName)) {
					state ^= STATE_VALUE;

					if (isHandler(PERSONHANDLER)) {
						// A relative person URI is resolved to its external form; if resolution
						// fails the trimmed text is kept as it is.
						text = prepared_value();

						try {
							if (parseContext.isRelativeURI(text)) {
								text = parseContext.resolveURL(text)
								.toExternalForm();
							}
						} catch (Exception ex) {
						}

						((IPersonHandler) parent_handler).setURI(text);
					}
				} else if ("category".equals(localName)) {
					state ^= STATE_CATEGORY;

					if (isHandler(CATEGORYHANDLER)) {
						((ICategoryHandler) parent_handler).endCategory();
					}
				} else if ("generator".equals(localName) && state_check(STATE_GENERATOR)) {
					// The state check skips generator elements that were not accepted at feed
					// level, so their bit is never toggled on.
					state ^= STATE_GENERATOR;

					if (isHandler(GENERATORHANDLER)) {
						((IGeneratorHandler) parent_handler)
						.setGeneratorText(prepared_value());

						((IGeneratorHandler) parent_handler).endGenerator();
					}
				} else if ("icon".equals(localName) && state_check(STATE_VALUE)) {
					state ^= STATE_VALUE;

					// Unlike links, a URL that cannot be built means setIcon is not called at all,
					// because the call sits inside the try.
					if (isHandler(FEEDHANDLER)) {
						text = prepared_value();
						try {
							contentURL = null;

							if (parseContext.isRelativeURI(text)) {
								contentURL = parseContext.resolveURL(text);
							} else {
								contentURL = new java.net.URL(text);
							}

							((IFeedHandler) parent_handler).setIcon(contentURL);
						} catch (Exception ex) {
						}
					}
				} else if ("in-reply-to".equals(localName)) {
					// Ignore
				} else if ("link".equals(localName)) {
					// Link data was delivered at the start tag, so only the end callback remains.
					state ^= STATE_LINK;

					if (isHandler(LINKHANDLER)) {
						((ILinkHandler) parent_handler).endLink();
					}
				} else if ("logo".equals(localName) && state_check(STATE_VALUE)) {
					state ^= STATE_VALUE;

					if (isHandler(FEEDHANDLER)) {
						text = prepared_value();

						try {
							contentURL = null;

							if (parseContext.isRelativeURI(text)) {
								contentURL = parseContext.resolveURL(text);
							} else {
								contentURL = new java.net.URL(text);
							}

							((IFeedHandler) parent_handler).setLogo(contentURL);
						} catch (Exception ex) {
						}
					}
				} else if ("rights".equals(localName)
						|| "subtitle".equals(localName)
						|| "title".equals(localName)) {
					// The handler cast is done before the state change so the value and end
					// callbacks below can share it.
					ITextHandler textHandler = null;

					if (isHandler(TEXTHANDLER)) {
						textHandler = (ITextHandler) parent_handler;
					}

					state ^= STATE_TEXT;

					// The value bit is set only for null, text or html types, so setTextValue
					// receives the raw, untrimmed buffer; xhtml text was already delivered through
					// the delegate.
					if (state_check(STATE_VALUE)) {
						state ^= STATE_VALUE;
						if (textHandler != null) {
							textHandler.setTextValue(value.toString());
						}
					} else if (state_check(STATE_XHTML)) {
						state ^= STATE_XHTML;
					}

					if (textHandler != null) {
						textHandler.endText();
					}

					// Drops any delegate obtained for XHTML text so later markup is not routed to
					// it.
					if (subhandler != null) {
						subhandler = null;
					}
				} else if ("content".equals(localName)) {
					IContentHandler content_handler = null;

					if (isHandler(CONTENTHANDLER)) {
						content_handler = (IContentHandler) parent_handler;
					}

					// Exactly one of the value, XHTML or XML bits is cleared, matching whichever
					// mode the start tag chose.
					state ^= STATE_CONTENT;

					if (state_check(STATE_VALUE)) {
						state ^= STATE_VALUE;
						if (content_handler != null) {
							content_handler.setContentValue(value.toString());
						}
					} else if (state_check(STATE_XHTML)) {
						state ^= STATE_XHTML;
					} else if (state_check(STATE_XML)) {
						state ^= STATE_XML;
					}

					if (content_handler != null) {
						content_handler.endContent();
					}

					if (subhandler != null) {
						subhandler = null;
					}
				} else if ("summary".equals(localName)) {
					ISummaryHandler summary_handler = null;

					if (isHandler(SUMMARYHANDLER)) {
						summary_handler = (ISummaryHandler) parent_handler;
					}

					state ^= STATE_SUMMARY;

					// Same pattern as content: only buffered summaries pass their text to
					// setSummaryValue.
					if (state_check(STATE_VALUE)) {
						state ^= STATE_VALUE;
						if (summary_handler != null) {
							summary_handler.setSummaryValue(value.toString());
						}
					} else if (state_check(STATE_XHTML)) {
						state ^= STATE_XHTML;
					} else if (state_check(STATE_XML)) {
						state ^= STATE_XML;
					}

					if (summary_handler != null) {
						summary_handler.endSummary();
					}

					if (subhandler != null) {
						subhandler = null;
					}
				} else if ("updated".equals(localName)) {
					// Removing 0x480 clears the value bit too; the entry bit is tested first, so
					// an entry's date does not go to the feed handler.
					state ^= STATE_DATE;
					Date d = DateHelper.parse(prepared_value());

					if (state_check(STATE_ENTRY) && isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).setUpdated(d);
					} else if (state_check(STATE_FEED)
							&& isHandler(FEEDHANDLER)) {
						((IFeedHandler) parent_handler).setUpdated(d);
					}
				} else if ("published".equals(localName)) {
					// Published dates are reported only inside an entry; at feed level the parsed
					// date is discarded.
					state ^= STATE_DATE;
					Date d = DateHelper.parse(prepared_value());

					if (state_check(STATE_ENTRY) && isHandler(ENTRYHANDLER)) {
						((IEntryHandler) parent_handler).setPublished(d);
					}
				}
			}
		} catch (FeedException e) {
			throw new SAXException(e);
		}
		// Clears a value bit still set after any end tag, such as that of an icon or logo element
		// outside feed level, so text collection does not leak past the element.
		if (state_check(STATE_VALUE)) {
			state ^= STATE_VALUE;
		}
	}// endElement()
}
