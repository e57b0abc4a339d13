/*
 * Extends AtomWriter with elements in the snx namespace: ACL member lists, tag and statement
 * lists, typed field values, yes/no flags, task assignees and contributors with roles. Each public
 * method emits balanced start and end tags through the inherited SAX helpers. tagList and
 * statementList also open and close the document on the handler themselves, so they form complete
 * documents alone. The other methods expect a document that has already been started. namespaces()
 * extends the inherited declarations with the snx prefix once and caches the result.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldDateValue;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.helper.PermissionMaskHelper;

import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OaxWriter extends AtomWriter {
	/**
	 * Indexed by the numeric member type from the ACL entry.
	 */
	private static final String[] MEMBER_TYPES = {
		"person",		// member type 0
		"group",		// member type 1
	};
	private String memberTypeAsString(AclEntry entry) {
		// Out-of-range types are clamped to index 0: a type of 5 or -1 is written as "person".
		int type = entry.getMemberType() >= MEMBER_TYPES.length ? 0 :
			   entry.getMemberType() < 0 ? 0 : entry.getMemberType();
	    return MEMBER_TYPES[type];
	}


	/**
	 * Built once per class from the role masks and shared by every writer instance.
	 */
	private static final PermissionMaskHelper _owner = new PermissionMaskHelper(Role.OWNER.getMask());
	private static final PermissionMaskHelper _contributor = new PermissionMaskHelper(Role.MEMBER.getMask());
	private static final PermissionMaskHelper _reader = new PermissionMaskHelper(Role.READER.getMask());
    private String roleAsString(AclEntry entry) {
    	String roleName = null;
    	
    	final int mask = entry.getPermissions();

	    // The reader mask is tested first, then member, then owner, so the first role whose helper
	    // accepts the mask wins; if none accepts it, null is returned.
	    if (_reader.hasPermission(mask)) roleName = Role.READER.getName();
    	else if (_contributor.hasPermission(mask)) roleName = Role.MEMBER.getName();
    	else if (_owner.hasPermission(mask)) roleName = Role.OWNER.getName();
    	
    	return roleName;
    }
    
    
    //
	// OAX namespace declarations
	// 
	protected Attributes namespaces() {
        // The inherited _xmlns cache is filled on the first call and reused afterwards, so the snx
        // declaration is added only once per writer.
        if (_xmlns == null) {
            AttributesImpl attrs = new AttributesImpl(super.namespaces());
            attrs.addAttribute("", "xmlns:snx", "xmlns:snx", "CDATA", "http://www.ibm.com/xmlns/prod/sn");
            _xmlns = attrs;
        }
		return _xmlns;
	}
	
    public void members(Acl acl) throws SAXException {
		startElement("http://www.ibm.com/xmlns/prod/sn", "members", null);
		AclEntry[] entries = acl.getEntries();
        // A null entries array produces an empty members element rather than an error.
        for (int i = 0; entries != null && i < entries.length; i++) {
            member(entries[i]);
        }
        endElement("http://www.ibm.com/xmlns/prod/sn", "members");
    }
    
    
    public void member(AclEntry entry) throws SAXException {
    	final AttributesImpl attrs = new AttributesImpl();
    	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "id", "id", "CDATA", entry.getMemberId());
		String roleName = roleAsString(entry);
    	// An entry whose mask matched no role is written as "reader".
    	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "role", "role", "CDATA", roleName == null ? "reader" : roleName);
    	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", memberTypeAsString(entry));

    	emptyElement("http://www.ibm.com/xmlns/prod/sn", "member", attrs);
    }

    //
    // OAX tag set
    //
    public void tagList(String[] tags) throws SAXException {
		// The document is opened and closed here, so this is called on a fresh writer, as
		// TagSerializer does, and not inside another document.
		_handler.startDocument();
		startElement("http://www.ibm.com/xmlns/prod/sn", "category-list", null);
    	for (int i = 0; tags != null && i < tags.length; i++) {
    		final AttributesImpl attrs = new AttributesImpl();
    		// Each tag becomes an Atom category whose scheme is the snx namespace URI; a null
    		// array yields an empty category-list.
    		attrs.addAttribute("http://www.w3.org/2005/Atom", "scheme", "scheme", "CDATA", "http://www.ibm.com/xmlns/prod/sn");
    		attrs.addAttribute("http://www.w3.org/2005/Atom", "term", "term", "CDATA", tags[i]);
        	emptyElement("http://www.w3.org/2005/Atom", "category", attrs);
    	}
		endElement("http://www.ibm.com/xmlns/prod/sn", "category-list");
		_handler.endDocument();
    }
    
    
    public void tunedOut(boolean many )throws SAXException {
        booleanHelper("tunedout", many);
    }

    public void pattern(boolean many )throws SAXException {
        booleanHelper("template", many);
    }

    /**
     * Writes the boolean as the text "yes" or "no" inside an snx element of the given name.
     */
    private void booleanHelper(String element, boolean value) throws SAXException {
		startElement("http://www.ibm.com/xmlns/prod/sn", element, null);
		characterData(value ? "yes" : "no");
		endElement("http://www.ibm.com/xmlns/prod/sn", element);
    }
    
    
    //
    // OAX statement set
    //
    public void statementList(Statement[] statements) throws SAXException {
		// Like tagList, this forms a whole document by itself, bracketed by startDocument and
		// endDocument.
		_handler.startDocument();
		startElement("http://www.ibm.com/xmlns/prod/sn", "statement-list", null);
    	for (int i = 0; statements != null && i < statements.length; i++) {
    		statement(statements[i]);
    	}
		endElement("http://www.ibm.com/xmlns/prod/sn", "statement-list");
		_handler.endDocument();
    }
    
    
    private void statement(Statement statement) throws SAXException {
    	AttributesImpl attrs = new AttributesImpl();
    	// The id attribute appears only when the statement has a uuid.
    	if (statement.getUuid() != null) {
    		attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "id", "id", "CDATA", statement.getUuid());
    	}
		startElement("http://www.ibm.com/xmlns/prod/sn", "statement", attrs);
		
		startElement("http://www.ibm.com/xmlns/prod/sn", "subject", null);
		characterData(statement.getSubject());
		endElement("http://www.ibm.com/xmlns/prod/sn", "subject");
		
		attrs = new AttributesImpl();
    	String type = null;
    	String value = null;
    	// The target type selects both the type attribute and the text. For example, INTEGER with
    	// 42 gives type "integer" and text "42"; DATE is formatted through DateHelper. Any other
    	// code leaves both null.
    	switch (statement.getTargetType()) {
    		case Statement.TargetType.STRING:
    			type = "string";
    			value = statement.getTargetString();
    			break;
    		case Statement.TargetType.INTEGER:
    			type = "integer";
    			value = String.valueOf(statement.getTargetInt());
    			break;
    		case Statement.TargetType.DATE:
    			type = "date";
    			value = DateHelper.format(statement.getTargetDate());
    			break;
    		case Statement.TargetType.MEMBER:
    			type = "member";
    			value = statement.getTargetString();
    			break;
    		case Statement.TargetType.URI:
    			type = "uri";
    			value = statement.getTargetString();
    			break;
    	}
		// Attributes are complete before the property start tag is written, because SAX takes them
		// with startElement.
		attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", type);
		attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "name", "name", "CDATA", statement.getPredicate());

		startElement("http://www.ibm.com/xmlns/prod/sn", "property", attrs);
		characterData(value);
		endElement("http://www.ibm.com/xmlns/prod/sn", "property");
		
		endElement("http://www.ibm.com/xmlns/prod/sn", "statement");
    }
    
    //
    // OAX field value set
    //
    public void field(Field field) throws SAXException {
    	AttributesImpl attrs = new AttributesImpl();
    	// Name and fid are omitted when null or empty; position is always written, e.g. "0".
    	if ((field.getName() != null) && (field.getName().equals("") == false))
        	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "name", "name", "CDATA", field.getName());
    	if ((field.getUuid() != null) && (field.getUuid().equals("") == false))
    		attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "fid", "fid", "CDATA", field.getUuid());
    	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "position", "position", "CDATA", String.valueOf(field.getPosition()));

    	// Each branch adds its type attribute before opening the field element, because the
    	// attributes travel with the start tag. STRING and INTEGER fields are written without
    	// content.
    	switch (field.getType()) {
    		case Field.FieldType.STRING:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "string");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			break;
    		case Field.FieldType.INTEGER:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "integer");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			break;
    		case Field.FieldType.DATE:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "date");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			// Each value case casts to its subclass, so the field object must match its
    			// declared type or the cast throws ClassCastException.
    			characterData(DateHelper.format(((FieldDateValue)field).getDateValue()));
    			break;
    		case Field.FieldType.PERSON:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "person");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			MemberProfile profile = ((FieldPersonValue)field).getPersonValue();
    			// A person field writes name and email only; the id argument is null.
    			person(profile.getDisplayName(), profile.getEmail(), null);
    			break;
    		case Field.FieldType.URI:
    			// URI fields use the type name "link" and write an Atom link with title but no rel
    			// or mime type.
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "link");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			FieldUriValue target = (FieldUriValue)field;
    			link(null, target.getUriValue(), target.getUriTitle(), null, null);
    			break;
    		case Field.FieldType.TEXT:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "text");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			FieldTextValue textTarget = (FieldTextValue)field;
    			summary(textTarget.getShortText(), textTarget.getShortTextMimeType());
    			break;
    		case Field.FieldType.FILE:
    			attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "type", "type", "CDATA", "file");
    			startElement("http://www.ibm.com/xmlns/prod/sn", "field", attrs);
    			FieldFileValue fileTarget = (FieldFileValue)field;
    			// File fields become an enclosure link whose length is the content size as a
    			// decimal string.
    			link("enclosure", fileTarget.getContentUri(), null, fileTarget.getContentMimeType(), String.valueOf(fileTarget.getContentSize()));
    			break;
    	}
		endElement("http://www.ibm.com/xmlns/prod/sn", "field");     
    }
    
    
    public void assignedTo(String email, String xid, boolean lookup) throws SAXException {
		// without lookup the value is written as text, otherwise as userid attribute
    	if (lookup == false) {
    		startElement("http://www.ibm.com/xmlns/prod/sn", "assignedto", null);
    		characterData(email);
    		endElement("http://www.ibm.com/xmlns/prod/sn", "assignedto");
    	} else {
    		AttributesImpl path = new AttributesImpl();
    		path.addAttribute("http://www.ibm.com/xmlns/prod/sn", "userid", "userid", "CDATA", email);
    		startElement("http://www.ibm.com/xmlns/prod/sn", "assignedto", path);
    		endElement("http://www.ibm.com/xmlns/prod/sn", "assignedto");
    	}
    }

    /**
     * Writes an Atom contributor holding the member's person data plus an snx role element whose
     * component attribute names the activities component.
     */
    public void contributor(AclEntry rs) throws SAXException {
    	startAtomElement("contributor");
    	MemberProfile profile = rs.getMemberProfile();
    	person(profile.getDisplayName(), profile.getEmail(), profile.getMemberId());
    	
    	final AttributesImpl attrs = new AttributesImpl();
    	attrs.addAttribute("http://www.ibm.com/xmlns/prod/sn", "component", "component", "CDATA", "http://www.ibm.com/xmlns/prod/sn/activities");
    	// The role element goes straight to the handler, with no namespace or attribute handling
    	// by the writer.
    	_handler.startElement("http://www.ibm.com/xmlns/prod/sn", "role", "role", attrs);
    	characterData(rs.getRole());
    	_handler.endElement("http://www.ibm.com/xmlns/prod/sn", "role", "role");
    	
    	endAtomElement("contributor");
    }
    
    
    //
    // constructors
    //
	public OaxWriter(OutputStream out) {
    	super(out);
    }
}
