/* Stand-in for part of Confluence's API (users), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.user;

/** The user the current thread acts as; null for an anonymous viewer. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static String getUsername() {
        return USER.get() == null ? null : USER.get().getName();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
