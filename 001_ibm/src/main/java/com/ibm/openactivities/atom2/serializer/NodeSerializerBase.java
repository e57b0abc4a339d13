/*
 * Serializes a node as Atom output by a fixed template. writeTo creates one OaxWriter on the
 * stream, then calls the four abstract hooks in order (start document, metadata, data, end
 * document) and clears the writer afterwards. Subclasses implement the hooks and call the
 * protected helpers. Each helper reads one property of a Node and writes the matching Atom or snx
 * element through atom() or oax(), which both return that writer. Helpers therefore only work
 * while writeTo is running, and most of them write nothing when their value is null or out of
 * range.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.Tag;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public abstract class NodeSerializerBase implements Constants, CommonSerializerBase {
	/**
	 * Writer for the current writeTo call. It is null before and after that call, so a helper
	 * invoked outside writeTo gets null from atom() and oax().
	 */
	private OaxWriter _w;
	
	/**
	 * atom() and oax() return the same object; they differ only in the declared type, so Atom-only
	 * and snx calls read distinctly.
	 */
	protected AtomWriter atom() {
		return _w;
	}

	protected OaxWriter oax() {
		return _w;
	}
	
	public NodeSerializerBase() {
		super();
	}

	public void writeTo(OutputStream os) throws SAXException {
		_w = new OaxWriter(os);
		onStartDocument();
		onMetadata();
		onData();
		onEndDocument();
		_w = null;
	}
	
	protected abstract void onStartDocument() throws SAXException;
	protected abstract void onEndDocument() throws SAXException;
	protected abstract void onMetadata() throws SAXException;
	protected abstract void onData() throws SAXException;
	
	protected void uuid(Node node) throws SAXException {
		String uuid = node.getUuid();
		if (uuid == null) return;
		// The id is a fixed URN prefix followed by the uuid; a node without a uuid gets no id
		// element.
		atom().id("urn:lsid:ibm.com:oa:" + uuid);
	}
	
    protected void created(Node node) throws SAXException {
       	// Author and published are decided separately, so a missing profile still lets the
       	// creation date through, and a missing date still lets the author through.
       	MemberProfile profile = node.getCreated().getMemberProfile();
		if (profile != null)
	           atom().author(profile.getDisplayName(), profile.getEmail(), profile.getMemberId());

		Date created = node.getCreated().getDate();
		if (created != null)  
           atom().published(created);
    }
    
    protected void modified(Node node) throws SAXException {
    	// Mirrors created(): contributor and updated are written independently, each only when its
    	// value is present.
    	MemberProfile profile = node.getLastModified().getMemberProfile();
    	if (profile != null)
        	atom().contributor(profile.getDisplayName(), profile.getEmail(), profile.getMemberId());
    	
    	Date updated = node.getLastModified().getDate();
    	if (updated != null)
	        atom().updated(updated);
    }
    
    protected void lastaccessed(Node node) throws SAXException {
    	Date date = node.getLastAccessed();
    	if (date != null)
	        atom().lastaccessed(date);   	      	
    }
    
    protected void visibility(Node node) throws SAXException {
        if (node.isPrivate()) atom().category("http://www.ibm.com/xmlns/prod/sn/flags", "private", "private");
    }

    protected void priority(Node node) throws SAXException {
        int priority = node.getPriority();
        // A negative priority means no category; zero and above become the term, e.g. 3 gives term
        // "3".
        if (priority < 0) return;
        atom().category("http://www.ibm.com/xmlns/prod/sn/priority", Integer.toString(priority), null);
    }

    protected void completionState(Node node) throws SAXException {
        // Only a completed state of exactly 1 writes the flag; 0, 2 or any other value writes
        // nothing.
        if (node.getCompletedState() != 1) return;
        atom().category("http://www.ibm.com/xmlns/prod/sn/flags", "completed", "completed");
    }

    protected void due(Node node) throws SAXException {
        Date due = node.getDueDate();
        if (due == null) return;
        atom().category("http://www.ibm.com/xmlns/prod/sn/due", DateHelper.format(due), null);
    }

    protected void name(Node node) throws SAXException {
        atom().title(node.getName());
    }

    protected void tags(Node node) throws SAXException {
    	List tags = node.getTags();
    	// Each tag becomes a category with no scheme and no label; an empty list writes nothing.
    	for (int i = 0; i < tags.size(); i++) {
    		Tag tag = (Tag)tags.get(i);
    		atom().category(null, tag.getName(), null);
    	}
    }
    
    protected void parentUuid(Node node) throws SAXException {
    	if (node.getParentUuid() == null) return;
        atom().inReplyTo(node.getParentUuid());
    }

    protected void description(Node node) throws SAXException {
        // Without description text nothing is written, even if a URI is set. With a URI, the
        // description goes out as an enclosure link carrying its mime type and size as text;
        // otherwise it is inlined, with the text type chosen from the mime type.
        if (node.getDescription() == null) return;
        if (node.getDescriptionUri() != null) {
	        atom().link("enclosure", node.getDescriptionUri(), null,
        						node.getDescriptionMimeType(), node.getDescriptionSize() + ""); 
        } else {    	
	        atom().contentInline(node.getDescription(),
							        AtomWriter.TextType.valueOfMimeType(node.getDescriptionMimeType()));
        }
    }

    protected void nodeType(String type) throws SAXException {
    	// map node types to category terms; other types are written unchanged
    	if (type.equals("activities/section"))
    		type = "section";
    	else if (type.equals("application/activitynode"))
    		type = "entry";
    	else if (type.equals("activities/entry"))
    		type = "entry";
    	else if (type.equals("activities/reply"))
    		type = "reply";
    	else if (type.equals("activities/task")) 
        	type = "todo";
    	else if (type.equals("activities/chat"))
    		type = "chat";
    	else if (type.equals("activities/email"))
        	type = "email";
    	else if (type.equals("activities/file"))
    		type = "entry";
    	
        atom().category("http://www.ibm.com/xmlns/prod/sn/type", type, null);
    }

    protected void nodeAlias(Node node) throws SAXException {
    	if (node.getNodeAlias() == null) return;
    	atom().alias(node.getNodeAlias());
    }

    /**
     * Written unconditionally, as is the parent activity uuid below; null handling is left to the
     * writer.
     */
    protected void activityUuid(Node node) throws SAXException {
    	atom().activityUuid(node.getActivityUuid());
    }

    protected void parentActivityUuid(Node node) throws SAXException {
    	atom().parentActivityUuid(node.getParentActivityUuid());
    }
    
    protected void assignedTo(Node node) throws SAXException {
    	// Only task nodes get an assignee. An email wins and is written as text; otherwise an
    	// external id is written with lookup on, together with the member id; with neither, the
    	// literal "REMOVE" is written as text.
    	if (node.getType().equals("activities/task") == false)
    		return;
    	
    	if (node.getAssignedToEmail() != null) {
    		oax().assignedTo(node.getAssignedToEmail(), "", false);
    	} else if ((node.getAssignedTo() != null) && (node.getAssignedTo().getExId() != null)) {
    		oax().assignedTo(node.getAssignedTo().getExId(), node.getAssignedTo().getMemberId(), true);
    	} else {
    		oax().assignedTo("REMOVE", "", false);
    	}
    }
}
