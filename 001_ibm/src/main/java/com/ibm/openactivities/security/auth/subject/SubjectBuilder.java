/*
 * Holds integer constants 0 to 2 and one shared, empty Subject used as the anonymous subject.
 */
package com.ibm.openactivities.security.auth.subject;

import javax.security.auth.Subject;

public class SubjectBuilder {
    public static final int LOGIN = 0;
    public static final int EMAIL = 1;
    public static final int MEMBERID = 2;
	public static final Subject ANONYMOUS_SUBJECT = new Subject();
}
