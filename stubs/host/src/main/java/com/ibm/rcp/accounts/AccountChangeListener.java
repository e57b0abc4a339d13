/*
 * Stand-in for the host platform's accounts API: told of each account change.
 */
package com.ibm.rcp.accounts;

public interface AccountChangeListener {

	void accountChanged(AccountEvent event);
}
