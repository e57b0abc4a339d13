package com.ibm.openactivities.atom2.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the URLs of the activities server's Atom API, beneath
 * {@code <host>/<context>/service/atom2/}. The layout below that base is the one the server
 * documents (stubs/server, ActivitiesServer); query values are URL-encoded in UTF-8 and options
 * with a null value are left out.
 * <p>
 * A host without a scheme (the host name of a configured commons HttpClient) gives URLs that start
 * with the path, so that the client's own host configuration supplies scheme, host and port.
 */
public class UrlBuilder {

	/** The views of {@link #urlFor}. */
	private static final int VIEW_BASE = 0;
	private static final int VIEW_NODES_IN_ACTIVITY = 3;
	private static final int VIEW_RELATED_TO_URI = 13;
	private static final int VIEW_RELATED_MEMBERS = 17;
	private static final int VIEW_ANCESTORS = 24;
	private static final int VIEW_DESCENDANTS = 25;
	private static final int VIEW_CHILDREN = 50;

	/** {@code <host>/<context>/service/} */
	private final String _service;

	/** {@code <host>/<context>/service/atom2/} */
	private final String _base;

	/**
	 * @param host	scheme, host and port, such as {@code http://server:9080}
	 * @param context	the context root, such as {@code activities}; "activities" when null
	 */
	public UrlBuilder(String host, String context) {
		String h = host == null || host.indexOf("://") < 0 ? "" : host.replaceAll("/+$", "");
		String c = context == null ? "activities" : context.replaceAll("^/+|/+$", "");
		_service = h + "/" + c + "/service/";
		_base = _service + "atom2/";
	}

	public String urlForVersion() {
		return _base + "version";
	}

	/**
	 * The URL of a view. View 0 is the base URL itself (ending in "/"), 3 the nodes of the activity
	 * {@code uuid}, 24 the ancestors, 25 the descendants and 50 the children of the node
	 * {@code uuid}, 13 the activities related to the "uri" option, 17 the related members. The node
	 * type, count (when not negative), tag and search are added as options; with {@code webLink}
	 * the browser page of {@code uuid} is returned.
	 */
	public String urlFor(String uuid, String nodeType, int count, boolean webLink, String tag, String search, int view,
			Map<String, String> options) {
		if (webLink && uuid != null)
			return urlForActivity(uuid, true);
		String url;
		switch (view) {
		case VIEW_BASE:
			url = _base;
			break;
		case VIEW_NODES_IN_ACTIVITY:
			url = _base + "activity?activityUuid=" + encode(uuid);
			break;
		case VIEW_ANCESTORS:
			url = _base + "ancestors?nodeUuid=" + encode(uuid);
			break;
		case VIEW_DESCENDANTS:
			url = _base + "descendants?nodeUuid=" + encode(uuid);
			break;
		case VIEW_CHILDREN:
			url = _base + "children?nodeUuid=" + encode(uuid);
			break;
		case VIEW_RELATED_TO_URI:
			url = _base + "related";
			break;
		case VIEW_RELATED_MEMBERS:
			url = _base + "relatedmembers";
			break;
		default:
			throw new IllegalArgumentException("Unknown view " + view);
		}
		url = param(url, "nodetype", nodeType);
		url = param(url, "count", count < 0 ? null : String.valueOf(count));
		url = param(url, "tag", tag);
		url = param(url, "search", search);
		return options(url, options);
	}

	public String urlFor(String uuid, int view, Map<String, String> options) {
		return urlFor(uuid, null, -1, false, null, null, view, options);
	}

	/** The node feed of an activity; a POST to it creates a node in the activity. */
	public String urlForActivity(String uuid) {
		return urlForActivity(uuid, (Map<String, String>) null);
	}

	public String urlForActivity(String uuid, Map<String, String> options) {
		return options(_base + "activity?activityUuid=" + encode(uuid), options);
	}

	/**
	 * With {@code webLink}, the browser page of the activity, as
	 * {@code <host>/<context>/service/html/mainpage#activitypage%2C<uuid>}.
	 */
	public String urlForActivity(String uuid, boolean webLink) {
		if (!webLink)
			return urlForActivity(uuid);
		return _service + "html/mainpage#activitypage%2C" + uuid;
	}

	/** The user's activities; a POST to it creates an activity. */
	public String urlForMyActivities(Map<String, String> options) {
		return options(_base + "activities", options);
	}

	public String urlForCompleted(Map<String, String> options) {
		return options(_base + "completed", options);
	}

	public String urlForTunedout(Map<String, String> options) {
		return options(_base + "tunedout", options);
	}

	public String urlForEverything(Map<String, String> options) {
		return options(_base + "everything", options);
	}

	public String urlForTodos(Map<String, String> options) {
		return options(_base + "todos", options);
	}

	public String urlForHistory(Map<String, String> options) {
		return options(_base + "history", options);
	}

	public String urlForActivityHistory(String uuid, Map<String, String> options) {
		return options(_base + "history?activityUuid=" + encode(uuid), options);
	}

	/** A node: GET reads it, PUT updates it, DELETE moves it to the trash. */
	public String urlForNode(String uuid) {
		return _base + "node?nodeUuid=" + encode(uuid);
	}

	/** A node in the trash: a PUT to it restores the node. */
	public String urlForNodeDelete(String uuid) {
		return _base + "trashednode?nodeUuid=" + encode(uuid);
	}

	/** Options: one of loginid, memberid, userid, email, name. */
	public String urlForMemberProfile(Map<String, String> options) {
		return options(_base + "profile", options);
	}

	/** The tags of a node, or of all the user's activities when {@code uuid} is null. */
	public String urlForTags(String uuid, Map<String, String> options) {
		String url = uuid == null ? _base + "tags" : _base + "tags?nodeUuid=" + encode(uuid);
		return options(url, options);
	}

	/** A POST to it removes the listed tags from the node. */
	public String urlForTagsDelete(String uuid) {
		return _base + "deletetags?nodeUuid=" + encode(uuid);
	}

	/** The members of an activity; carries a query string, so "&memberid=" can follow. */
	public String urlForAcl(String uuid) {
		return _base + "acl?activityUuid=" + encode(uuid);
	}

	public String urlForAclDelete(String uuid, String memberId) {
		return urlForAcl(uuid) + "&memberid=" + encode(memberId);
	}

	public String urlForCommunityMembers(String communityUuid, int max) {
		return _base + "communitymembers?communityUuid=" + encode(communityUuid) + "&count=" + max;
	}

	public String urlForCompletion(String uuid, int completion) {
		return _base + "completion?nodeUuid=" + encode(uuid) + "&completed=" + completion;
	}

	public String urlForPriority(String uuid, int priority) {
		return _base + "priority?activityUuid=" + encode(uuid) + "&priority=" + priority;
	}

	public String urlForTuneIn(String uuid) {
		return _base + "tunein?activityUuid=" + encode(uuid);
	}

	public String urlForTuneOut(String uuid) {
		return _base + "tuneout?activityUuid=" + encode(uuid);
	}

	/** One statement when {@code uuid} is given (to delete it), else the statements (options subject, predicate). */
	public String urlForStatements(String uuid, Map<String, String> options) {
		String url = uuid == null ? _base + "statements" : _base + "statements?statementUuid=" + encode(uuid);
		return options(url, options);
	}

	public String urlForAutoCompleteActivity(Map<String, String> options) {
		return options(_base + "activitynames", options);
	}

	public String urlForAutoCompleteEntry(String activityUuid, Map<String, String> options) {
		return options(_base + "entrynames?activityUuid=" + encode(activityUuid), options);
	}

	public String urlForAutoCompleteMemberName(Map<String, String> options) {
		return options(_base + "membernames", options);
	}

	/** A POST to it copies the activity (options pattern, dontCopyMembers, name). */
	public String urlForActivityDuplicate(String uuid, Map<String, String> options) {
		return options(_base + "duplicate?activityUuid=" + encode(uuid), options);
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String param(String url, String name, String value) {
		if (value == null)
			return url;
		return url + (url.indexOf('?') < 0 ? '?' : '&') + encode(name) + "=" + encode(value);
	}

	private static String options(String url, Map<String, String> options) {
		if (options != null) {
			for (Map.Entry<String, String> option : options.entrySet())
				url = param(url, option.getKey(), option.getValue());
		}
		return url;
	}
}
