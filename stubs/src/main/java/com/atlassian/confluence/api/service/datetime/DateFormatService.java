/* Stand-in for part of Confluence's API (date formats), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.service.datetime;

public class DateFormatService {
    public String getDateFormatPatternForUser() {
        return "MMM dd, yyyy";
    }
}
