/*
 * Writes an array of statements as one standalone statement-list document, creating a fresh
 * OaxWriter for each writeTo call.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.data.Statement;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public class StatementSerializer implements CommonSerializerBase {

	private OaxWriter _oax;
	private final Statement[] statements;
	
	public StatementSerializer(Statement[] statemnts) {
		super();
		this.statements = statemnts;
	}

	public void writeTo(OutputStream os) throws SAXException {
		_oax = new OaxWriter(os);
		_oax.statementList(statements);
	}
}
