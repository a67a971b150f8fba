/* Stand-in for part of Confluence's API (the UPM licensing API), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
