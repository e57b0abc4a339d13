package com.ibm.openactivities.constant;

public interface NodeTypes
{
	// Node types
	static final String ACTIVITY = "application/activity";
	static final String ACTIVITY_FEED = "activity";
	static final String COMMUNITY_ACTIVITY = "application/community_activity";
	static final String COMMUNITY_ACTIVITY_FEED = "community_activity";
	
	static final String NODE = "application/activitynode";
	/**
	 * NODE_FEED and ENTRY_FEED both hold "entry", so a feed name alone cannot tell a generic node
	 * from an entry when mapping back to a type.
	 */
	static final String NODE_FEED = "entry";
	
	static final String SECTION = "activities/section";
	static final String SECTION_FEED = "section";
	
	static final String FIELD = "application/activityfield";
	static final String FIELD_FEED = "field";

	static final String ENTRY = "activities/entry";
	static final String ENTRY_FEED = "entry";
	static final String REPLY = "activities/reply";
	static final String REPLY_FEED = "reply";

	static final String TASK = "activities/task";
	static final String TASK_FEED = "todo";
	
	static final String PLACEHOLDER = "activities/placeholder";
	static final String PLACEHOLDER_FEED = "placeholder";

	static final String EMAIL = "activities/email";
	static final String EMAIL_FEED = "email";
	
    static final String CHAT = "activities/chat";
    static final String CHAT_FEED = "chat";

    static final String RELATED_ACTIVITY = "activities/activitylink";
    static final String RELATED_ACTIVITY_FEED = "related activity";

	static final String RELATED_TEMPLATE = "activities/activitylink+template";
	static final String RELATED_TEMPLATE_FEED = "related template";

	static final String NODE_TEMPLATE = "application/activitynode+template";
	static final String NODE_TEMPLATE_FEED = "entrytemplate";

	/**
	 * Only the type string exists for the unknown kind; it has no feed counterpart.
	 */
	static final String UNKNOWN_TYPE = "activities/unknown";

	// Entry types - comment, link, file
	
	static final String COMMENT = "activities/comment";

	static final String COMMENT_DISPLAY = "message";
	
	static final String LINK = "activities/weblink";

	static final String LINK_DISPLAY = "link";
	
	static final String FILE = "activities/file";

	static final String FILE_DISPLAY = "file";

	static final String RESPONSE_ = "activities/response";
	
	static final String BOOKMARK = "activities/bookmark";

    static final String R2CONTENT = "activities/r2content";
}
