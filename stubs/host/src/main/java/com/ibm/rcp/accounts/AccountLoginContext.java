/*
 * Stand-in for the host platform's accounts API: the login of an account. The host would ask the
 * user for a missing password; the stand-in has no prompt and answers with the stored one.
 */
package com.ibm.rcp.accounts;

public class AccountLoginContext {

	private final Account account;

	AccountLoginContext(Account account) {
		this.account = account;
	}

	public String getPassword() {
		return account.getPassword();
	}
}
