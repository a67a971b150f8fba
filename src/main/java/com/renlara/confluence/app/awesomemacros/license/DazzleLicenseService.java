/*
 * Wraps the plugin license manager so that macros can ask whether the app is licensed, and
 * supplies a fixed page address for unlicensed users.
 */
package com.renlara.confluence.app.awesomemacros.license;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

@Scanned
@ConfluenceComponent
public class DazzleLicenseService {
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    private static final String URL_FOR_UNLICENSED_USER = "https://marketplace.atlassian.com/manage/apps/1223534/versions";

    public DazzleLicenseService(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Returns true only when a license is present and carries no error, so a missing license
     * counts as unlicensed. The license is fetched twice, once to test for it and once to read it.
     */
    public boolean isAddonLicensed() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            return !license.getError().isDefined();
        }
        return false;
    }

    public String getURLForUnlicensedUser() {
        return URL_FOR_UNLICENSED_USER;
    }
}
