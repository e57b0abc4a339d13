/*
 * Carries a UI event about one NodeSummary, with two untyped payloads (data and aux) and an
 * optional type string such as the DROP_* constants. Each constructor sets only the fields it
 * takes, and the rest stay null, so any getter may return null. The event source is held by
 * EventObject.
 */
package com.ibm.openactivities.client.common.events;

import com.ibm.openactivities.data.NodeSummary;

import java.util.EventObject;

public class AMObjectUIEvent extends EventObject {

	NodeSummary amObject;
	Object data;
	Object aux;
	String type;

	public static final String DROP_FILE = "drop_file";
	public static final String DROP_URL = "drop_url";
	public static final String DROP_MEMBER = "drop_member";
	public static final String DROP_ACTIVITY = "drop_object";

	public AMObjectUIEvent(Object source) {
		super(source);
	}

	public AMObjectUIEvent(Object source, NodeSummary amObject) {
		super(source);
		this.amObject = amObject;
	}

	public AMObjectUIEvent(Object source, NodeSummary amObject, Object data) {
		super(source);
		this.amObject = amObject;
		this.data = data;
	}

	public AMObjectUIEvent(Object source, NodeSummary amObject, Object data, String type) {
		super(source);
		this.amObject = amObject;
		this.data = data;
		this.type = type;
	}

	public AMObjectUIEvent(Object source, NodeSummary amObject, Object data, Object aux, String type) {
		super(source);
		this.amObject = amObject;
		this.data = data;
		this.aux = aux;
		this.type = type;
	}

	/**
	 * Leaves type null. Otherwise it matches the five-argument form.
	 */
	public AMObjectUIEvent(Object source, NodeSummary amObject, Object data, Object aux) {
		super(source);
		this.amObject = amObject;
		this.data = data;
		this.aux = aux;
	}

	public NodeSummary getAmObject() {
		return amObject;
	}

	public Object getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public Object getAux() {
		return aux;
	}

}
