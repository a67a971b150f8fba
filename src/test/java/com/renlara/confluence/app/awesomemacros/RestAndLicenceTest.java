/*
 * Exercises the favourite-space REST path over HTTP and checks that a licensed macro falls back to
 * a notice without a valid licence. The site builder is kept so each test can start further hosts
 * from the same pages for another user or licence. Hosts started inside a test are stopped in
 * finally, while the main host is stopped after the class.
 */
package com.renlara.confluence.app.awesomemacros;

import static com.renlara.confluence.app.awesomemacros.SiteHost.macro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import host.UnlicensedPluginLicenseManager;

import io.atlassian.fugue.Option;
import org.jsoup.nodes.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The favourite-space REST resource over HTTP, and the licence gate. */
public class RestAndLicenceTest {
    /**
     * Adding takes a JSON body carrying the space key, and removing takes the key as a query
     * parameter.
     */
    private static final String FAVOURITE = "/rest/awesome-macros/1.0/space/favourite";
    private static SiteHost site;
    private static SiteHost alice;

    @BeforeClass
    public static void start() throws Exception {
        site = new SiteHost().page("Gated", "<p>Hi " + macro("am-user-name", null) + "</p>");
        alice = site.start("alice", SiteHost.VALID_LICENCE);
    }

    @AfterClass
    public static void stop() {
        alice.stop();
    }

    @Test
    public void favouriteIsAddedAndRemoved() throws Exception {
        SiteHost.Response added = alice.request("POST", FAVOURITE, "{\"key\":\"DOC\"}");
        assertEquals(200, added.status);
        assertEquals(200, alice.request("DELETE", FAVOURITE + "?key=DOC", null).status);
    }

    @Test
    public void favouriteIsNotModifiedWithoutSpaceUserOrPermission() throws Exception {
        // Each refused case answers 304 Not Modified rather than an error.
        assertEquals(304, alice.request("POST", FAVOURITE, "{\"key\":\"NOPE\"}").status);
        assertEquals(304, alice.request("POST", FAVOURITE, "{\"key\":\"PRIV\"}").status);
        assertEquals(304, alice.request("DELETE", FAVOURITE + "?key=PRIV", null).status);
        // A host started with a null user makes its requests anonymously.
        SiteHost anonymous = site.start(null, SiteHost.VALID_LICENCE);
        try {
            assertEquals(304, anonymous.request("POST", FAVOURITE, "{\"key\":\"DOC\"}").status);
            assertEquals(304, anonymous.request("DELETE", FAVOURITE + "?key=DOC", null).status);
        } finally {
            anonymous.stop();
        }
    }

    @Test
    public void favouriteFailureAnswers500WithTheMessageAsJsonString() throws Exception {
        // A literal JSON null body makes the resource fail, and it answers 500 with its message as
        // a quoted JSON string that names spaceVo.
        SiteHost.Response failed = alice.request("POST", FAVOURITE, "null");
        assertEquals(500, failed.status);
        assertTrue(failed.body, failed.body.startsWith("\"") && failed.body.contains("spaceVo"));
    }

    @Test
    public void licensedMacroShowsOnlyTheNoticeWithoutAValidLicence() throws Exception {
        // PluginLicense is implemented here by a lambda that reports EXPIRED as its error, and the
        // second host's licence manager returns it through Option.some.
        PluginLicense expired = () -> Option.some(LicenseError.EXPIRED);
        for (SiteHost host : new SiteHost[] {site.start("alice", new UnlicensedPluginLicenseManager()),
                site.start("alice", () -> Option.some(expired))}) {
            try {
                Element content = host.view("Gated").selectFirst("#main-content");
                // The macro's output is replaced by the notice inline, inside the page's own
                // paragraph.
                assertEquals("Hi This app is not licensed. Ask an administrator to license it so that this macro can be shown.",
                        content.text());
                assertEquals(1, content.select("> p > .am-no-license").size());
                // Without a licence, no macro resources are linked into the head.
                assertEquals(0, host.view("Gated").select("head link").size());
            } finally {
                host.stop();
            }
        }
    }
}
