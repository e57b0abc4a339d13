package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;

public class STPolicy {

	/**
	 * Look up the sametime policy for the indicated chat.
	 * @param communityId the community id of the targeted chat
	 * @return true -> the current user can save the chat as an Activity.
	 * Also true when no boolean policy value is set.
	 */
	public static boolean canSaveChat(String communityId) {
		// Saving is allowed when there is no policy or its value is not a Boolean.
		boolean canSave = true;
				
		Policy policy = PolicyCache.getInstance().getPolicy(communityId, "AllowSaveChat");
		
		if (policy != null){
			Object attr = policy.getAttrValue();
			if (attr instanceof Boolean) canSave = (Boolean)attr;
		}
		
		return canSave;

	}
}
