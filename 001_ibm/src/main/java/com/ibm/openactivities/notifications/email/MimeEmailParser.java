/*
 * Every constructor here throws UnsupportedOperationException, so neither the parser nor its inner
 * NodeData class can be instantiated through this code.
 */
package com.ibm.openactivities.notifications.email;

import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;

import javax.mail.Message;

public class MimeEmailParser {
    public MimeEmailParser(Message message, String content, ActivityNode node) {
        throw new UnsupportedOperationException();
    }
    
    public class NodeData {
    	public NodeData(ActivityNode node, Content content, String entryKey) {
    		throw new UnsupportedOperationException();
    	}
    }
}
