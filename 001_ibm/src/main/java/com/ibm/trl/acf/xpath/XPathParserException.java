/*
 * Checked exception thrown by XPathParser for malformed paths and for disable targets that lie
 * outside the scope.
 */
package com.ibm.trl.acf.xpath;

public class XPathParserException extends Exception {

	public XPathParserException(){
		super();
	}
	
	public XPathParserException(String message){
		super(message);
		
	}
	
	public XPathParserException(Throwable cause){
		super(cause);
		
	}
	
	public XPathParserException(String message, Throwable cause){
		super(message, cause);
		
	}
	
}
