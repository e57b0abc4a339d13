/*
 * Sets up the connection the inherited client methods rely on: setConnector builds an
 * OapConnector2, takes its server details, then resolves the member profile, using the current
 * account name when no user name is given.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.exception.OpenActivitiesException;

public class OpenActivitiesClientJavaNetImpl extends OpenActivitiesClientImpl
{

	public void setConnector(String hostName, String userName, String password)
	{
		_oap = new OapConnector2(hostName, userName, password);
		_serverDetails = ((OapConnector2)_oap).getServerDetails();
		
		if (userName == null)
			userName = ActivitiesAccountsHelper.getCurrentUserName();
		
		if (userName != null) 
		{
			if (_serverDetails != null)
				_serverDetails.setServerProperty("UserName", userName);

			try
			{
				_profile = null;
				
				// Names containing "@" are tried as an email first, and a null result falls
				// through to the login-name lookup.
				if (userName.contains("@"))
					_profile = _oap.getMemberProfileByEmail(userName);
				
				if (_profile == null)
					_profile = _oap.getMemberProfileByLoginName(userName);
			}
			catch (OpenActivitiesException oe)
			{
				// A failed lookup still leaves a profile built from the user name, so later member
				// stamps are not null.
				_profile = new MemberProfile(userName);
			}
						
			traceConnector("java.net");
		}
	}
	
}
