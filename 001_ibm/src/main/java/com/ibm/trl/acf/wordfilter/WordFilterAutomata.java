/*
 * Builds the token trie that WordFilter walks. Each filter word is split by the same Tokenizer,
 * and its token labels form a path from the initial state that ends in a final state. Words with a
 * shared leading token sequence share states, and matching ignores case because labels are
 * lower-cased.
 */
package com.ibm.trl.acf.wordfilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

public class WordFilterAutomata {
	
	private State initialState;
	
	public WordFilterAutomata() { 
		initialState = new State();
	}

	State getInitialState() {
		return initialState;
	}

	public void resetFilterWords() {
		// A WordFilter fetches the initial state on every token, so it uses the new empty trie
		// from its next token on.
		initialState = new State();
	}
	
	public void addFilterWord(String word) {
		Tokenizer tokenizer = new Tokenizer(new StringReader(word));
		try {
			State s = initialState;
			for (Token token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
				if (s.nextState.containsKey(token.label)) {
					s = (State)s.nextState.get(token.label);
				} else {
					State ns = new State();
					s.nextState.put(token.label, ns);
					s = ns;
				}
			}
			// An empty word has no tokens, so it marks the initial state itself final.
			s.isFinal = true;

		} catch(IOException e) {
			// Reading from a StringReader raises no IOException here.
			throw new RuntimeException("shouldn't happen");
		}
	}
	
	public void prepareFromFile(String fileName) throws IOException {
		prepareFromFile(new File(fileName));
	}
	
	public void prepareFromFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			// Each line is one filter word, and a line with spaces becomes a multi-token phrase.
			while((line = reader.readLine()) != null) {
				addFilterWord(line);
			}
		} finally {
			reader.close();
		}
	}
}
