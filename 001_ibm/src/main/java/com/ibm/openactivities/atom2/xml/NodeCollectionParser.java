package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses an Atom feed of activities and entries into a NodeCollection. Each entry is read by the
 * node parser, whose type comes from the entry's type category, so a contributor before that
 * category is the last modifier and not a member; the total comes from
 * opensearch:totalResults (else the number of entries) and the tags from the feed's own
 * category elements.
 */
public class NodeCollectionParser implements Constants {

	public NodeCollection parse(InputStream in, URL feedUrl) throws IOException, FeedException {
		Element feed;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(in);
			feed = doc.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ParsingException(e);
		}
		List<NodeSummary> nodes = new ArrayList<NodeSummary>();
		List<Tag> tags = new ArrayList<Tag>();
		int total = -1;
		for (Node n = feed.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (FEED_TYPE_ATOM10.equals(e.getNamespaceURI()) && ATOM_ENTRY.equals(e.getLocalName())) {
				nodes.add(parseEntry(e, feedUrl));
			} else if (FEED_TYPE_ATOM10.equals(e.getNamespaceURI()) && ATOM_CATEGORY.equals(e.getLocalName())) {
				Tag tag = new Tag(e.getAttribute("term"));
				String freq = e.getAttributeNS(OAX_NS, "frequency");
				if (freq.length() > 0)
					tag.setFrequency(Integer.parseInt(freq));
				tags.add(tag);
			} else if (OS_NS.equals(e.getNamespaceURI()) && "totalResults".equals(e.getLocalName())) {
				total = Integer.parseInt(e.getTextContent().trim());
			}
		}
		NodeCollection collection = new NodeCollection();
		collection.setNodes(nodes.toArray(new NodeSummary[nodes.size()]));
		collection.setTags(tags.toArray(new Tag[tags.size()]));
		collection.setTotal(total < 0 ? nodes.size() : total);
		return collection;
	}

	/**
	 * Writes the entry out as a document of its own and reads it with the node parser.
	 */
	private NodeSummary parseEntry(Element entry, URL feedUrl) throws IOException, FeedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(entry), new StreamResult(out));
		} catch (Exception e) {
			throw new ParsingException(e);
		}
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		return new ActivityNodeParser().parse(in, feedUrl);
	}
}
