/*
 * Stand-in for the host platform's accounts API: an account was added, updated or deleted.
 */
package com.ibm.rcp.accounts;

public class AccountEvent {

	public static final int ADDED = 100;
	public static final int UPDATED = 102;
	public static final int DELETED = 104;

	private final int event;
	private final Account account;

	public AccountEvent(int event, Account account) {
		this.event = event;
		this.account = account;
	}

	public int getEvent() {
		return event;
	}

	public Account getAccount() {
		return account;
	}
}
