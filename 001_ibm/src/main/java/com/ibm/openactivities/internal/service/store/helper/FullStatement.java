package com.ibm.openactivities.internal.service.store.helper;

import com.ibm.openactivities.data.Statement;

import java.sql.SQLException;
import java.util.Date;

// a full Statement, with all target attributes included
// this represents an object in the DB
// use this only internally or just to create Statements for DB, but never return directly to clients
public class FullStatement extends Statement {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the field matching the target type code is meaningful, using codes 0 to 4 as listed.
	 */
	private String targetUri;                    // target type = 4 uri
	private String targetString;                 // target type = 0 text | word
	private Date targetDate;                     // target type = 2 iso8601date
	private Integer targetInt;							     // target type = 1 number
	private String targetMember;                 // target type = 3 person

	/**
	 * Copies the fields shared with Statement. As target, it copies only the one field selected by
	 * the type code; an unknown code leaves the target unset.
	 */
	public Statement toStatement() throws SQLException {
		Statement rtn;
		rtn = new Statement();
		rtn.setUuid(getUuid());
		rtn.setSubject(getSubject());
		rtn.setPredicate(getPredicate());
		rtn.setTargetType(getTargetType());
		
		switch (getTargetType()) {
		case Statement.TargetType.STRING: rtn.setTarget(getTargetString()); break;
		// Uses the Integer field directly, so a missing number stays null instead of going through
		// the int getter.
		case Statement.TargetType.INTEGER: rtn.setTarget(targetInt); break;
		case Statement.TargetType.DATE: rtn.setTarget(getTargetDate()); break;
		case Statement.TargetType.MEMBER: rtn.setTarget(getTargetMember()); break;
		case Statement.TargetType.URI: rtn.setTarget(getTargetUri()); break;
		default: break;
		}
		
		return rtn;
	}
	
	
	@Override
	public Date getTargetDate() {
		return targetDate;
	}
	@Override
	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	@Override
	public int getTargetInt() {
		return targetInt;
	}
	@Override
	public void setTargetInt(Integer targetInt) {
		this.targetInt=targetInt;
	}
	
	@Override
	public String getTargetMember() {
		return targetMember;
	}
	@Override
	public void setTargetMember(String targetMember) {
		this.targetMember = targetMember;
	}
	@Override
	public String getTargetString() {
		return targetString;
	}
	@Override
	public void setTargetString(String targetString) {
		this.targetString = targetString;
	}
	
	@Override
	public String getTargetUri() {
		return targetUri;
	}
	@Override
	public void setTargetUri(String targetUri){
		this.targetUri = targetUri;
	}
}
