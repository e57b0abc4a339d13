/*
 * Copies text from reader to writer and replaces each phrase found in the automaton with the
 * replacement string. A new partial match starts at every token, and all live matches advance
 * together on each token's label. Tokens are buffered while any match might still cover them;
 * refCount counts the live matches that start at a token. Leading tokens whose count drops to zero
 * are written out. The tokens and conds fields persist on the instance, and each filter call
 * clears them at its end.
 */
package com.ibm.trl.acf.wordfilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

class WordFilter {
	
	private static final String DEFAULT_REPLACED_STRING = "xxx";
	
	private WordFilterAutomata automata;
	private ArrayList conds;
	private ArrayList tokens;
	private String replaced; 
	
	public WordFilter(WordFilterAutomata automata) {
		if (automata == null) throw new NullPointerException();
		this.automata = automata;
		this.conds = new ArrayList();
		this.tokens = new ArrayList();
		this.replaced = DEFAULT_REPLACED_STRING;
	}
	
	public void filter(InputStream is, OutputStream os) throws IOException {
		// The reader and writer use the platform default charset.
		filter(new InputStreamReader(is), new OutputStreamWriter(os));
	}

	public void filter(Reader reader, Writer writer) throws IOException {
		Tokenizer tokenizer = new Tokenizer(reader);
		PrintWriter out = new PrintWriter(writer);
		
		tokenLoop:
		for (Token token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
			
			tokens.add(token);
			// Starting a match at every token lets a phrase begin anywhere, and this match is
			// tested against the same token below, so a one-token word matches at once.
			conds.add(new AutomataCondition(automata.getInitialState(), token));
			token.refCount++;
			
			ArrayList newConds = new ArrayList();
			
			for (Iterator condIt = conds.iterator(); condIt.hasNext(); ) {
				AutomataCondition cond = (AutomataCondition)condIt.next();
				
				if (cond.state.nextState.containsKey(token.label)) {

					cond.state = (State)cond.state.nextState.get(token.label);
					
					if (cond.state.isFinal) {
						for (Iterator it = tokens.iterator(); it.hasNext(); ) {
							Token t = (Token)it.next();
							// Only tokens before the match's first token are written, so the
							// matched tokens themselves are dropped and replaced.
							if (t == cond.initialToken) break;
							out.print(t.word);
						}
						out.print(replaced);
						tokens.clear();
						conds.clear();
						// a match discards all pending tokens and partial matches
						continue tokenLoop;
					} else {
						newConds.add(cond);
					}
				} else {
					// The match failed, so its first token loses one reference; a match that
					// advances keeps its count unchanged.
					cond.initialToken.refCount--;
				}
			}
			
			conds = newConds;
			
			// Flushing stops at the first token that is still referenced, which keeps output
			// order. Example with word "bad word" and input "a bad x": "a" is written at once,
			// while "bad" and " " are held until "x" kills the match, and then all three are
			// written.
			while (!tokens.isEmpty()) {
				Token t = (Token)tokens.get(0);
				if (t.refCount == 0) {
					out.print(t.word);
					tokens.remove(0);
				} else {
					break;
				}
			}
		}
		// Partial matches still open at end of input are written unchanged.
		for (Iterator it = tokens.iterator(); it.hasNext(); ) {
			Token t = (Token)it.next();
			out.print(t.word);
		}
		tokens.clear();
		conds.clear();
		out.flush();
	}

	public String getReplacedString() {
		return replaced;
	}
	
	public void setReplacedString(String replaced) {
		// Null resets to the default "xxx".
		if (replaced == null) replaced = DEFAULT_REPLACED_STRING;
		this.replaced = replaced;
	}

}
