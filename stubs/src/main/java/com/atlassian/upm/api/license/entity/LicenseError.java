/* Stand-in for part of Confluence's API (the UPM licensing API), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
