/*
 * One token: its original text, its kind, the label used to match it, and how many live partial
 * matches start at it.
 */
package com.ibm.trl.acf.wordfilter;

class Token {

	public static final int TOKEN_SPACE = 0;
	public static final int TOKEN_NONWORD = 1;
	public static final int TOKEN_WORD = 2;
	
	public static final int TOKEN_INVALID = -1;
	
	
	public String word;
	public int type;
	public String label;
	public int refCount;
	
	public Token(String word, int type) {
		this.word = word;
		this.type = type;
		this.refCount = 0;
		
		switch(type) {
		case TOKEN_SPACE:
			// Every run of spaces gets the same label, so filter words match whatever the spacing
			// is.
			this.label = " ";
			break;
		case TOKEN_NONWORD:
		case TOKEN_WORD:
			// The label is lower-cased, so matching ignores case while word keeps the original
			// text for output.
			this.label = word.toLowerCase();
			break;
		default:
			throw new IllegalArgumentException("type");
		}
		
	}

	public Token() {
		this(null, TOKEN_INVALID);
	}
}
