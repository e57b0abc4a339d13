/*
 * An OpenAction whose open does nothing, so opening by URI or with context has no effect.
 */
package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.eclipse.api.OpenAction;

import java.net.URI;

public class CommandAction implements OpenAction{

	@Override
	public void open(URI uri) {
	}

	public void openWithContext(URI uri, Object context){
    	open(uri);
    }
		
}
