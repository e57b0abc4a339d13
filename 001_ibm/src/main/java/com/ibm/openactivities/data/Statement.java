/*
 * Holds one subject, predicate and target triple. The target is stored as a single Object, and a
 * separate int tag records its kind. The typed constructors set both the target and the tag, but
 * the typed getters only cast the stored object, so callers must choose the getter that matches
 * the tag. clone copies subject, predicate, target and tag, and leaves both uuids unset.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;
import java.util.Date;

public class Statement implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private String _subject;
	private String _predicate;
	private Object _target;
	private String _uuid;
	private String _nodeUuid;
	
	/**
	 * Defaults to STRING, so a statement built with only subject and predicate reports STRING with
	 * a null target.
	 */
	private int _targetType = TargetType.STRING;
	
	public static class TargetType {
		public static final int STRING = 0;
		public static final int INTEGER = 1;
		public static final int DATE = 2;
		public static final int MEMBER = 3;
		public static final int URI = 4;
	}
	
	public Statement() {}
	
	public Statement( String subject, String predicate ) {
		this._subject = subject;
		this._predicate = predicate;
	}
	
	public Statement( String subject, String predicate, String stringTarget ) {
		this( subject, predicate );
		setTarget( stringTarget );
		setTargetType( TargetType.STRING );
	}
	
	public Statement( String subject, String predicate, int intTarget ) {
		this( subject, predicate );
		// The int is autoboxed to Integer, which getTargetInt later unboxes.
		setTarget( intTarget );
		setTargetType( TargetType.INTEGER );
	}
	
	public Statement( String subject, String predicate, Date dateTarget ) {
		this( subject, predicate );
		setTarget( dateTarget );
		setTargetType( TargetType.DATE );
	}

	public String getPredicate() {
		return _predicate;
	}

	public void setPredicate(String predicate) {
		this._predicate = predicate;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public Object getTarget() {
		return _target;
	}

	public void setTarget(Object target) {
		this._target = target;
	}

	public int getTargetType() {
		return _targetType;
	}

	public void setTargetType(int targetType) {
		this._targetType = targetType;
	}
	
	/**
	 * The target reference is shared with the original, and uuid and node uuid stay null on the
	 * copy.
	 */
	public Object clone() {
		Statement s = new Statement();
		s.setPredicate(this.getPredicate());
		s.setSubject(this.getSubject());
		s.setTarget(this.getTarget());
		s.setTargetType(this.getTargetType());
		return s;
	}

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String uuid) {
		this._uuid = uuid;
	}
	
	public Date getTargetDate() {
		// A target that is not a Date throws ClassCastException here; the same holds for each
		// typed getter below.
		return (Date) _target;
	}
	
	public void setTargetDate(Date date) {
		_target = date;
	}
	
	public int getTargetInt() {
		// Unboxing a null target throws NullPointerException.
		return (Integer) _target;
	}
	
	/**
	 * The typed setters replace the target but leave _targetType unchanged, so callers must also
	 * call setTargetType.
	 */
	public void setTargetInt(Integer i) {
		_target = i;
	}
	
	public String getTargetMember() {
		return (String) _target;
	}
	
	public void setTargetMember(String member) {
		_target = member;
	}
	
	public String getTargetString() {
		return (String) _target;
	}
	
	public void setTargetString(String s) {
		_target = s;
	}
	
	public String getTargetUri() {
		return (String) _target;
	}

	public void setTargetUri(String uri) {
		_target = uri;
	}

	public String getNodeUuid() {
		return _nodeUuid;
	}

	public void setNodeUuid(String nodeUuid) {
		_nodeUuid = nodeUuid;
	}
	
}
