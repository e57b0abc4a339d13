/*
 * Splits a character stream into tokens: maximal runs of space characters, maximal runs of
 * letters, and each other character alone. nextToken reads one char to pick the kind, then, for
 * space and letter runs, reads on until a char of another kind and pushes it back so the next call
 * starts there. It returns null at end of input. Example: "ab, c" gives "ab", ",", " ", "c".
 */
package com.ibm.trl.acf.wordfilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

class Tokenizer {
	
	private PushbackReader reader;
	
	public Tokenizer(InputStream is) {
		this(new InputStreamReader(is));
	}
	
	public Tokenizer(Reader reader) {
		// One char of pushback is enough, since at most one char is unread before the next read.
		this.reader = new PushbackReader(new BufferedReader(reader));
	}
	
	public Token nextToken() throws IOException {
		StringBuffer buf = new StringBuffer();
		int t = reader.read();
		if (t < 0) {
			return null;
		}
		
		int tokenType;
		// isSpaceChar is false for tab and newline, so each of those becomes its own NONWORD
		// token.
		if (Character.isSpaceChar((char)t)) {
			tokenType = Token.TOKEN_SPACE;
		} else if (Character.isLetter((char)t)) {
			tokenType = Token.TOKEN_WORD;
		} else {
			tokenType = Token.TOKEN_NONWORD;
		}
		
		buf.append((char)t);
		
		switch (tokenType) {
		case Token.TOKEN_SPACE:
			break;
		case Token.TOKEN_NONWORD:
			// A non-word token is always a single char, so it returns at once.
			return new Token(buf.toString(), Token.TOKEN_NONWORD);
		case Token.TOKEN_WORD:
			break;
		default:
			throw new RuntimeException("shouldn't happen");
		}
			
		switch (tokenType) {
		case Token.TOKEN_SPACE:
			while((t = reader.read()) >= 0) {
				if (!Character.isSpaceChar((char)t)) {
					// The char that ended the run is pushed back, so no input is lost between
					// tokens.
					reader.unread(t);
					break;
				}
				
				buf.append((char)t);
			}
			return new Token(buf.toString(), Token.TOKEN_SPACE);
		case Token.TOKEN_WORD:
			while((t = reader.read()) >= 0) {
				if (!Character.isLetter((char)t)) {
					reader.unread(t);
					break;
				}
				buf.append((char)t);
			}
			return new Token(buf.toString(), Token.TOKEN_WORD);
		default:
			throw new RuntimeException("shouldn't happen");
		}
		
	}
}
