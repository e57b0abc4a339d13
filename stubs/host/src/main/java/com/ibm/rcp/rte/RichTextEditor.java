/*
 * Stand-in for the host platform's API (mail client platform): the rich text editor, here HTML in
 * and out over a plain SWT text widget. The body of the HTML that is set is shown as text (line
 * breaks for blocks, links underlined; a click on a link is handed to the navigation listeners).
 * The HTML given out is the one that was set, until the text is edited: then the body becomes the
 * edited text, escaped, with <br> for line breaks. What stands around the body is kept, and the
 * BODY tag carries the attributes of getHtmlDocument().getBody().
 */
package com.ibm.rcp.rte;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class RichTextEditor extends StyledText {

	private static final Pattern BODY_OPEN = Pattern.compile("<(body)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

	private static final Pattern BODY_CLOSE = Pattern.compile("</body\\s*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

	private static final Pattern TOKEN = Pattern.compile(
			"<!--.*?-->|<(script|style|head|title)\\b.*?</\\1\\s*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|[^<]+|<",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");

	private static final List<String> BLOCKS = List.of("p", "div", "li", "tr", "table", "ul", "ol", "h1", "h2", "h3",
			"h4", "h5", "h6", "blockquote", "pre");

	private final HtmlDocument document;

	private final List<NavigationEventListener> navigationListeners = new ArrayList<>();

	private final List<RTEEventListener> pasteListeners = new ArrayList<>();

	private String head = ""; //$NON-NLS-1$

	private String bodyTag;

	private String bodyHtml = ""; //$NON-NLS-1$

	private String tail = ""; //$NON-NLS-1$

	private String loadedText = ""; //$NON-NLS-1$

	RichTextEditor(Composite parent, int style, boolean readOnly) {
		super(parent, style | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | (readOnly ? SWT.READ_ONLY : 0));
		try {
			document = new HtmlDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		document.body = document.document.createElement("body"); //$NON-NLS-1$
		document.document.appendChild(document.body);
		addListener(SWT.MouseUp, event -> {
			if (event.button != 1 || getSelectionCount() > 0)
				return;
			int offset = getOffsetAtPoint(new Point(event.x, event.y));
			StyleRange range = offset < 0 ? null : getStyleRangeAtOffset(offset);
			if (range != null && range.data instanceof String) {
				NavigationEvent navigation = new NavigationEvent((String) range.data);
				for (NavigationEventListener listener : new ArrayList<>(navigationListeners))
					listener.navigate(navigation);
			}
		});
		addListener(SWT.MouseDoubleClick, event -> {
			Event domEvent = ((DocumentEvent) document.document).createEvent("Events"); //$NON-NLS-1$
			domEvent.initEvent("dblclick", true, true); //$NON-NLS-1$
			((EventTarget) document.body).dispatchEvent(domEvent);
		});
	}

	public void setSourceContent(String html) {
		Matcher open = BODY_OPEN.matcher(html);
		Element body;
		if (open.find()) {
			bodyTag = open.group(1);
			head = html.substring(0, open.start());
			Matcher close = BODY_CLOSE.matcher(html);
			int end = close.find(open.end()) ? close.start() : html.length();
			bodyHtml = html.substring(open.end(), end);
			tail = html.substring(end);
			body = document.document.createElement(bodyTag);
			Matcher attribute = ATTRIBUTE.matcher(open.group(2));
			while (attribute.find()) {
				String value = attribute.group(2) == null ? "" : attribute.group(2); //$NON-NLS-1$
				if (value.startsWith("\"") || value.startsWith("'")) //$NON-NLS-1$ //$NON-NLS-2$
					value = value.substring(1, value.length() - 1);
				try {
					body.setAttribute(attribute.group(1), decode(value));
				} catch (DOMException e) {
					// not an attribute name: left out
				}
			}
		} else {
			bodyTag = null;
			head = tail = ""; //$NON-NLS-1$
			bodyHtml = html;
			body = document.document.createElement("body"); //$NON-NLS-1$
		}
		document.document.replaceChild(body, document.body);
		document.body = body;

		StringBuilder text = new StringBuilder();
		List<StyleRange> links = new ArrayList<>();
		String href = null;
		int linkStart = 0;
		Matcher token = TOKEN.matcher(bodyHtml);
		while (token.find()) {
			String name = token.group(3);
			if (name == null) {
				if (token.group(1) == null && !token.group().startsWith("<!--")) //$NON-NLS-1$
					text.append(decode(token.group().replaceAll("\\s+", " "))); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			name = name.toLowerCase();
			boolean closing = token.group(2).length() > 0;
			if (name.equals("br")) { //$NON-NLS-1$
				text.append('\n');
			} else if (BLOCKS.contains(name)) {
				if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
					text.append('\n');
			} else if (name.equals("a") && !closing) { //$NON-NLS-1$
				Matcher link = HREF.matcher(token.group(4));
				href = link.find() ? decode(link.group(1).replaceAll("^[\"']|[\"']$", "")) : null; //$NON-NLS-1$ //$NON-NLS-2$
				linkStart = text.length();
			} else if (name.equals("a") && href != null) { //$NON-NLS-1$
				StyleRange range = new StyleRange(linkStart, text.length() - linkStart, getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND), null);
				range.underline = true;
				range.underlineStyle = SWT.UNDERLINE_LINK;
				range.data = href;
				links.add(range);
				href = null;
			}
		}
		int end = links.isEmpty() ? 0 : links.get(links.size() - 1).start + links.get(links.size() - 1).length;
		while (text.length() > end && text.charAt(text.length() - 1) == '\n')
			text.setLength(text.length() - 1);
		loadedText = text.toString();
		setText(loadedText);
		setStyleRanges(links.toArray(new StyleRange[0]));
	}

	public String getSourceContent() {
		String inner = isDirty() ? toHtml(getText()) : bodyHtml;
		if (bodyTag == null)
			return inner;
		StringBuilder html = new StringBuilder(head).append('<').append(bodyTag);
		NamedNodeMap attributes = document.body.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			html.append(' ').append(attribute.getNodeName()).append("=\"") //$NON-NLS-1$
					.append(attribute.getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return html.append('>').append(inner).append(tail).toString();
	}

	public boolean isDirty() {
		return !getText().equals(loadedText);
	}

	public HtmlDocument getHtmlDocument() {
		return document;
	}

	/** -1 for right to left, otherwise left to right. */
	public void setDirection(int direction) {
		setOrientation(direction < 0 ? SWT.RIGHT_TO_LEFT : SWT.LEFT_TO_RIGHT);
	}

	public void addNavigationListener(NavigationEventListener listener) {
		navigationListeners.add(listener);
	}

	public void addPasteListener(RTEEventListener listener) {
		pasteListeners.add(listener);
	}

	/** Listens on the document for a DOM event of the given type; the editor sends "dblclick". */
	public void addDocumentEventListener(String type, EventListener listener) {
		((EventTarget) document.document).addEventListener(type, listener, false);
	}

	@Override
	public void paste() {
		super.paste();
		RTEEvent event = new RTEEvent(this);
		for (RTEEventListener listener : new ArrayList<>(pasteListeners))
			listener.handleEvent(event);
	}

	private static String toHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				.replace("\r\n", "\n").replace("\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String decode(String text) {
		Matcher entity = ENTITY.matcher(text);
		StringBuilder decoded = new StringBuilder();
		while (entity.find()) {
			String name = entity.group(1);
			String character;
			if (name.startsWith("#x")) //$NON-NLS-1$
				character = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			else if (name.startsWith("#")) //$NON-NLS-1$
				character = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			else
				character = switch (name) {
					case "amp" -> "&"; //$NON-NLS-1$ //$NON-NLS-2$
					case "lt" -> "<"; //$NON-NLS-1$ //$NON-NLS-2$
					case "gt" -> ">"; //$NON-NLS-1$ //$NON-NLS-2$
					case "quot" -> "\""; //$NON-NLS-1$ //$NON-NLS-2$
					case "apos" -> "'"; //$NON-NLS-1$ //$NON-NLS-2$
					default -> "\u00a0"; //$NON-NLS-1$
				};
			entity.appendReplacement(decoded, Matcher.quoteReplacement(character));
		}
		return entity.appendTail(decoded).toString();
	}
}
