package com.ibm.lconn.client.base.common.platform;

import com.ibm.rcp.accounts.AccountChangeListener;
import com.ibm.rcp.accounts.AccountEvent;

/**
 * Remembers that the user cancelled the login to the Connections account, which stops the
 * client's network calls. A later change of that account (new credentials) clears it.
 */
public class ConnectionsAccountLoginListener implements AccountChangeListener {

	private static volatile boolean userHitCancel = false;

	public static boolean didUserHitCancel() {
		return userHitCancel;
	}

	static void setUserHitCancel(boolean cancelled) {
		userHitCancel = cancelled;
	}

	@Override
	public void accountChanged(AccountEvent event) {
		if (event.getEvent() == AccountEvent.UPDATED
				&& ConnectionsXpdAccounts.getAccountName().equals(event.getAccount().getName())) {
			userHitCancel = false;
		}
	}
}
