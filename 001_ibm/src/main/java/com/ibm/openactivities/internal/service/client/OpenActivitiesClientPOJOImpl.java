/*
 * Adapts the inherited client to a POJO connector and fills in creation and modification stamps
 * before writes. setConnector must run first: it builds the OapConnectorPOJO in _oap and caches
 * its member profile and server details, and every other method casts _oap to that type. The
 * create and update methods build MemberStamp values from the current user and time, or, while
 * sync is active, from the stamps already on the incoming document, with the member profile looked
 * up again through this client. They then hand off to the base class. The read, search,
 * external-id and date methods forward straight to the connector.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.client.ISyncData;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Date;
import java.util.List;

/**
 * POJO synchronous local or remote client
 */
public class OpenActivitiesClientPOJOImpl extends OpenActivitiesClientImpl implements ISyncData {
	/**
	 * Keeps the server URL and user id from the last setConnector call; they are used to build the
	 * connector.
	 */
	String					_onlineServer		= null;
	String					_userId				= null;

	/** Set up the POJO connector for the given server and user
	 * @param resourceServerUrl
	 * @param userId
	 */
	public void setConnector(String resourceServerUrl, String userId) {
		_onlineServer = resourceServerUrl;
		_userId = userId;
		// Build the connector first: the profile and server details below are read from it. A
		// second call replaces the connector and both cached values.
		_oap = new OapConnectorPOJO(_onlineServer, _userId);
		_profile = ((OapConnectorPOJO) _oap).getMemberProfile();
		_serverDetails = ((OapConnectorPOJO) _oap).getServerDetails();
	}

	@Override
	public void clearService() {
		// Does nothing if setConnector has not yet created a connector.
		if (_oap != null) {
			OapConnectorPOJO connector = (OapConnectorPOJO) _oap;
			connector.clearService();
		}
	}
	/**
	 * The cast assumes _oap holds the connector created by setConnector.
	 */
	protected OapConnectorPOJO getService() {
		return ((OapConnectorPOJO) _oap);
	}

	@Override
	public String createActivity(Activity activity) throws OpenActivitiesException {

		// Taken once, so when both stamps fall back to "now" they carry the same instant.
		Date currentTimestamp = DateHelper.getCurrentTimestamp();

		// In sync mode the supplied stamps are kept, but their profile is replaced by the one this
		// client finds for the same member.
		if (_syncActive) {

			// if this is "sync", we need to determine the "Profile" within this Activity Document that is to be used as
			// the actual "Profile"
			// within the Activity store

			MemberProfile memberProfile = null;
			Date date;

			// Lookup order is exId, then email, then memberId, using only the first that is
			// non-null. For example, a profile with no exId but an email e is replaced by
			// getMemberProfileByEmail(e). A profile with none of the three is kept as supplied.
			if (activity.getCreated() != null) {
				memberProfile = activity.getCreated().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile.getExId() != null) {
						memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
					} else {
						if (memberProfile.getEmail() != null) {
							memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
						} else {
							if (memberProfile.getMemberId() != null) {
								memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
							}
						}
					}
				}
				// If the stamp has no date, the creation time becomes the current timestamp, and
				// the resolved profile is still used.
				if (activity.getCreated().getDate() != null) {
					date = activity.getCreated().getDate();
				} else {
					date = currentTimestamp;
				}
				activity.setCreated(new MemberStamp(date, memberProfile));
			} else {
				// With no created stamp on the document, it is attributed to the connected user at
				// the current time.
				activity.setCreated(new MemberStamp(currentTimestamp, _profile));
			}

			// memberProfile is reassigned here from the lastModified stamp, so the profile
			// resolved for created does not carry over.
			if (activity.getLastModified() != null) {
				memberProfile = activity.getLastModified().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile != null) {
						if (memberProfile.getExId() != null) {
							memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
						} else {
							if (memberProfile.getEmail() != null) {
								memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
							} else {
								if (memberProfile.getMemberId() != null) {
									memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
								}
							}
						}
					}
				}
				if (activity.getLastModified().getDate() != null) {
					date = activity.getLastModified().getDate();
				} else {
					date = currentTimestamp;
				}
				// The stamp is rebuilt rather than edited, so the profile found in the lookup
				// replaces the supplied one.
				activity.setLastModified(new MemberStamp(date, memberProfile));
			} else {
				activity.setLastModified(new MemberStamp(currentTimestamp, _profile));
			}

		} else {
			// Outside sync, any stamps on the document are overwritten with the connected user and
			// the current time.
			activity.setCreated(new MemberStamp(currentTimestamp, _profile));
			activity.setLastModified(new MemberStamp(currentTimestamp, _profile));
		}

		// The base class stores the activity with the stamps set above and returns its uuid.
		String uuid = super.createActivity(activity);

		return (uuid);

	}

	@Override
	public void updateActivity(Activity activity) throws OpenActivitiesException, NotFoundException {

		// Only lastModified is resolved, and only in sync mode. Outside sync, and when
		// lastModified is null, the activity reaches the base class with its stamps unchanged.
		if (_syncActive) {
			MemberProfile memberProfile = null;
			Date date;

			if (activity.getLastModified() != null) {

				memberProfile = activity.getLastModified().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile != null) {
						if (memberProfile.getExId() != null) {
							memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
						} else {
							if (memberProfile.getEmail() != null) {
								memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
							} else {
								if (memberProfile.getMemberId() != null) {
									memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
								}
							}
						}
					}
				}
				if (activity.getLastModified().getDate() != null) {
					date = activity.getLastModified().getDate();
				} else {
					// Unlike the create methods, the fallback time is read here, only when the
					// stamp has no date.
					date = DateHelper.getCurrentTimestamp();
				}
				activity.setLastModified(new MemberStamp(date, memberProfile));
			}
		}
		super.updateActivity(activity);

	}

	@Override
	public String createActivityNode(String rootUuid, ActivityNode node, List<Content> attachments)
			throws OpenActivitiesException {

		// One timestamp is shared by both stamps, as in createActivity.
		Date currentTimestamp = DateHelper.getCurrentTimestamp();

		if (_syncActive) {

			MemberProfile memberProfile = null;
			Date date;

			// Same exId, email, memberId precedence as for activities, applied to the node's
			// created stamp.
			if (node.getCreated() != null) {
				memberProfile = node.getCreated().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile.getExId() != null) {
						memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
					} else {
						if (memberProfile.getEmail() != null) {
							memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
						} else {
							if (memberProfile.getMemberId() != null) {
								memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
							}
						}
					}
				}

				if (node.getCreated().getDate() != null) {
					date = node.getCreated().getDate();
				} else {
					date = currentTimestamp;
				}

				node.setCreated(new MemberStamp(date, memberProfile));

			} else {
				// A node without a created stamp is attributed to the connected user at the
				// current time.
				node.setCreated(new MemberStamp(currentTimestamp, _profile));
			}

			if (node.getLastModified() != null) {

				// The lastModified profile is resolved on its own, independent of the one found
				// for created.
				memberProfile = node.getLastModified().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile.getExId() != null) {
						memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
					} else {
						if (memberProfile.getEmail() != null) {
							memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
						} else {
							if (memberProfile.getMemberId() != null) {
								memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
							}
						}
					}
				}
				if (node.getLastModified().getDate() != null) {
					date = node.getLastModified().getDate();
				} else {
					date = currentTimestamp;
				}
				node.setLastModified(new MemberStamp(date, memberProfile));

			} else {
				node.setLastModified(new MemberStamp(currentTimestamp, _profile));
			}

		} else {
			// Outside sync, both stamps are replaced with the connected user and the current time.
			node.setCreated(new MemberStamp(currentTimestamp, _profile));
			node.setLastModified(new MemberStamp(currentTimestamp, _profile));
		}

		// Forwards to the base class's four-argument overload with false as the last argument.
		String uuid = super.createActivityNode(rootUuid, node, attachments, false);

		return (uuid);

	}

	@Override
	public void updateActivityNode(ActivityNode node) throws OpenActivitiesException {

		// Same rule as updateActivity: in sync mode only lastModified is re-resolved, and
		// otherwise the node passes through unchanged.
		if (_syncActive) {
			MemberProfile memberProfile = null;
			Date date;

			if (node.getLastModified() != null) {

				memberProfile = node.getLastModified().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile.getExId() != null) {
						memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
					} else {
						if (memberProfile.getEmail() != null) {
							memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
						} else {
							if (memberProfile.getMemberId() != null) {
								memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
							}
						}
					}
				}
				if (node.getLastModified().getDate() != null) {
					date = node.getLastModified().getDate();
				} else {
					// The current time is used only when the supplied stamp has no date.
					date = DateHelper.getCurrentTimestamp();
				}
				node.setLastModified(new MemberStamp(date, memberProfile));
			}
		}
		super.updateActivityNode(node);

	}

	@Override
	public void updateActivityNode(ActivityNode node, List<Content> attachments) throws OpenActivitiesException {

		// Same stamping as the single-argument overload; the attachments go to the base class
		// untouched.
		if (_syncActive) {
			MemberProfile memberProfile = null;
			Date date;

			if (node.getLastModified() != null) {

				memberProfile = node.getLastModified().getMemberProfile();
				if (memberProfile != null) {
					if (memberProfile.getExId() != null) {
						memberProfile = this.getMemberProfileByExId(memberProfile.getExId());
					} else {
						if (memberProfile.getEmail() != null) {
							memberProfile = this.getMemberProfileByEmail(memberProfile.getEmail());
						} else {
							if (memberProfile.getMemberId() != null) {
								memberProfile = this.getMemberProfileByMemberId(memberProfile.getMemberId());
							}
						}
					}
				}
				if (node.getLastModified().getDate() != null) {
					date = node.getLastModified().getDate();
				} else {
					date = DateHelper.getCurrentTimestamp();
				}
				node.setLastModified(new MemberStamp(date, memberProfile));
			}
		}
		// Stamping runs before this call, so the base class receives the node with its
		// lastModified already resolved.
		super.updateActivityNode(node, attachments);

	}

	/** Get a node summary
	 * @param nodeUuid
	 *            - nodeUuid
	 * @return nodeSummary
	 * @throws OpenActivitiesException
	 */

	@Override
	public NodeSummary getNodeSummaryByUuid(String nodeUuid) throws OpenActivitiesException {
		// Forwarded to the connector; the cast relies on setConnector having built _oap.
		return ((OapConnectorPOJO) _oap).getNodeSummaryByUuid(nodeUuid);
	}

	/** Retrieve an ActivityNode by UUID
	 * @param nodeUuid
	 *            - nodeUuid
	 * @return activityNode
	 * @throws OpenActivitiesException
	 * @throws NotFoundException
	 */

	@Override
	public ActivityNode getActivityNodeByUuid(String nodeUuid, NodeRetrievalOptions opts)
			throws OpenActivitiesException, NotFoundException {
		// Both the uuid and the retrieval options go to the connector unchanged.
		return ((OapConnectorPOJO) _oap).getActivityNodeByUuid(nodeUuid, opts);
	}

	/** @param contentUuid
	 *            - content UUid
	 * @return content or null
	 * @throws OpenActivitiesException
	 */

	@Override
	public Content getContent(String contentUuid) throws OpenActivitiesException {
		// Called through _oap's declared type, without the connector cast the other getters use.
		return (_oap.getContent(contentUuid));
	}

	/**
	 * @param contentUuid
	 * @return content or null
	 * @throws OpenActivitiesException
	 */

	public Content getExtendedDescription(String contentUuid) throws OpenActivitiesException {
		// Forwards to the connector method of the same name and returns its result.
		return (((OapConnectorPOJO) _oap).getExtendedDescription(contentUuid));
	}

	/**
	 * @param contentUuid
	 * @return content or null
	 * @throws OpenActivitiesException
	 */

	@Override
	public Content getContentByUuid(String contentUuid) throws OpenActivitiesException {
		// Looks the content up by uuid through the connector, separately from getContent.
		return (((OapConnectorPOJO) _oap).getContentByUuid(contentUuid));
	}

	/**
	 * @param criteria
	 * @return memberProfiles - search results
	 * @throws OpenActivitiesException
	 */

	@Override
	public MemberProfile[] findMembers(String criteria) throws OpenActivitiesException {
		// The search criteria string goes to the connector unchanged.
		return (((OapConnectorPOJO) _oap).findMembers(criteria));
	}

	/**
	 * @param uuid
	 * @param externalUuid
	 * @throws OpenActivitiesException
	 */

	@Override
	public void setExternalUuid(String uuid, String externalUuid) throws OpenActivitiesException {
		((OapConnectorPOJO) _oap).setExternalUuid(uuid, externalUuid);
	}

	/**
	 * @param externalUuid
	 * @return uuid - or null
	 * @throws OpenActivitiesException
	 */

	@Override
	public String getUuidByExternalUuid(String externalUuid) throws OpenActivitiesException {
		// Reverse of getExternalUuidByUuid; both read the mapping stored by setExternalUuid.
		return (((OapConnectorPOJO) _oap).getUuidByExternalUuid(externalUuid));
	}

	/**
	 * @param uuid
	 * @return externalUuid - or null
	 * @throws OpenActivitiesException
	 */

	@Override
	public String getExternalUuidByUuid(String uuid) throws OpenActivitiesException {
		// Returns the connector's result for the internal uuid.
		return (((OapConnectorPOJO) _oap).getExternalUuidByUuid(uuid));
	}

	/**
	 * @param uuid
	 * @return the date of a sync or null if not found
	 * @throws OpenActivitiesException
	 */

	@Override
	public Date getActivitySyncDate(String uuid) throws OpenActivitiesException {
		// Reads the value stored through setActivitySyncDate for the same uuid.
		return (((OapConnectorPOJO) _oap).getActivitySyncDate(uuid));
	}

	/**
	 * @param uuid
	 * @param syncDate
	 * @throws OpenActivitiesException
	 */

	@Override
	public void setActivitySyncDate(String uuid, Date syncDate) throws OpenActivitiesException {
		((OapConnectorPOJO) _oap).setActivitySyncDate(uuid, syncDate);
	}

	/**
	 * @param nodeUuid
	 * @return the date of a replay or null if not found
	 * @throws OpenActivitiesException
	 */

	@Override
	public Date getNodeReplayDate(String nodeUuid) throws OpenActivitiesException {
		// Reads the value stored through setNodeReplayDate for the same node uuid.
		return (((OapConnectorPOJO) _oap).getNodeReplayDate(nodeUuid));
	}

	/**
	 * @param nodeUuid
	 * @param replayDate
	 * @throws OpenActivitiesException
	 */

	@Override
	public void setNodeReplayDate(String nodeUuid, Date replayDate) throws OpenActivitiesException {
		((OapConnectorPOJO) _oap).setNodeReplayDate(nodeUuid, replayDate);
	}

	/**
	 * Turns mutation event recording on or off in the connector.
	 */

	@Override
	public void setRecordingActive(boolean value) {
		((OapConnectorPOJO) _oap).setRecordingActive(value);
	}

	/**
	 * Sets whether sync is active; while active, created and modified stamps are taken from the supplied
	 * documents instead of the current user and time.
	 */

	@Override
	public void setSyncActive(boolean value) {

		// The local flag decides how this class stamps writes, and the same value is then passed
		// to the connector. Both must be set, or the client and connector would disagree about
		// sync mode.
		_syncActive = value;
		((OapConnectorPOJO) _oap).setSyncActive(value);
	}
}
