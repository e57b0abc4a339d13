/*
 * Reads an Atom event-log feed into EventLogEntry objects. startElement opens an entry, takes the
 * object uuid from a link href and the type from a category term, and otherwise sets a
 * ParsingState from the element's local name. characters collects text only inside an entry while
 * a state is set. endElement passes non-blank text to handleData, which fills the entry and its
 * created stamp. Closing an entry adds it to the list that getEventLogs returns.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventLogHandler extends DefaultHandler {
	
	/**
	 * Maps a local name to the field being read; any name not listed, including elements such as
	 * author or content, maps to NONE.
	 */
	private static enum ParsingState { 
		NONE(""),
		ID("id"),
		TITLE("title"),
		SUMMARY("summary"),
		UPDATED_DATE("updated"),
		NAME("name"),
		EMAIL("email"); 
		
		private final String localName;
		ParsingState(String str) { localName = str; }
		
		public static ParsingState getState(String str) {
			for(ParsingState state : ParsingState.values()) {
				if(state.localName.equals(str)) {
					return state;
				}
			}
			return NONE;
		}
		
		/**
		 * This overload takes a String, so currentState.equals(localName) compares the state's
		 * name with the trimmed tag name rather than comparing enums.
		 */
		public boolean equals(String str) {
			return localName.equals(str.trim());
		}
		
	}
	
	private final static String OBJECT_UUID_INFIX = "/service/html/activity/history?activityUuid=";
	
	private StringBuilder data = new StringBuilder();
	private EventLogEntry currentEntry;
	private ParsingState currentState = ParsingState.NONE;
	private List<EventLogEntry> entries = new ArrayList<EventLogEntry>();
	
	public List<EventLogEntry> getEventLogs() {
		return entries;
	}
	
	public void characters(char ch[], int start, int length)
			throws SAXException {
		
		// Feed-level id or title text is ignored because no entry is open, so the buffer stays
		// empty for those elements.
		if(currentEntry == null || currentState == ParsingState.NONE) {
			return;
		}
		
		data.append(ch, start, length);
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equals("entry")) {
			entries.add(currentEntry);
			currentEntry = null;
			currentState = ParsingState.NONE;
		} else if(currentState.equals(localName)) {
			
			// only handle and reset state when there is data
			if ( data.toString().trim().length() <= 0 )
			    return;
			
			handleData(data.toString().trim());
			currentState = ParsingState.NONE;
			data.setLength(0);
		}
	}
	
	private void handleData(final String str) {
		
		switch(currentState) {
		case ID:
			// Drops as many leading characters as the urn prefix has, so the id is expected to
			// start with that prefix.
			currentEntry.setUuid(str.substring("urn:lsid:ibm.com:oa:".length()));
			break;
		case UPDATED_DATE:
			// The stamp created here also holds the name and email, and those cases create
			// it too when the author comes before the updated element.
			if(currentEntry.getCreated() == null) {
				currentEntry.setCreated(new MemberStamp());
			}
			
			try {
				currentEntry.getCreated().setDate(DateHelper.parse(str));
			} catch (FeedException e) {
				e.printStackTrace();
			}
			break;
		case SUMMARY:
			currentEntry.setObjectData(str);
			break;
		case NAME:
			if(currentEntry.getCreated() == null) {
				currentEntry.setCreated(new MemberStamp());
			}
			if(currentEntry.getCreated().getMemberProfile() == null) {
				currentEntry.getCreated().setMemberProfile(new MemberProfile());
			}
			currentEntry.getCreated().getMemberProfile().setDisplayName(str);
			break;
		case EMAIL:
			if(currentEntry.getCreated() == null) {
				currentEntry.setCreated(new MemberStamp());
			}
			if(currentEntry.getCreated().getMemberProfile() == null) {
				currentEntry.getCreated().setMemberProfile(new MemberProfile());
			}
			currentEntry.getCreated().getMemberProfile().setEmail(str);
			break;
		case TITLE:
			currentEntry.setObjectTitle(str);
			break;
		}
		
	}


	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if(localName.equals("entry")) {
			currentEntry = new EventLogEntry();
		} else if(localName.equals("link")) {
			String link = atts.getValue("href");
			if(currentEntry != null && link != null && link.indexOf(OBJECT_UUID_INFIX) >= 0) {
				
				// Keeps everything after the infix, so "...history?activityUuid=abc" gives "abc".
				// A link without href, or without the infix, is skipped.
				currentEntry.setObjectUuid(link.substring(link.indexOf(OBJECT_UUID_INFIX) + OBJECT_UUID_INFIX.length()));
			}
		} else if(localName.equals("category")) {
			if(currentEntry != null) {
				// A category without a term passes null to Type.getType.
				currentEntry.setType(EventLogEntry.Type.getType(atts.getValue("term")));
			}
		} else {
			currentState = ParsingState.getState(localName);
		}
	}

}
