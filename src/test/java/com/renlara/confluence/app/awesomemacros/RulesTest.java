/*
 * Starts one set of pages twice, once anonymously and once as a named user, and checks the edge
 * rules of the macros: button link precedence, accordion positions, space visibility and
 * favourites, attachment location and regex filter, extracted-panel permissions, summary images
 * and excerpt, video sources, font URLs, card tags and empty feeds. Besides ordinary pages, the
 * pages include a private space, a blog post, a personal space and a space readable anonymously
 * through space.properties files. One test adds a favourite and never removes it, so afterwards
 * the named user's host differs from its starting state.
 */
package com.renlara.confluence.app.awesomemacros;

import static com.renlara.confluence.app.awesomemacros.SiteHost.macro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules and branches the macros rest on, grouped by macro, through the licensed host. */
public class RulesTest {
    private static SiteHost anonymous;
    private static SiteHost alice;

    @BeforeClass
    public static void start() throws Exception {
        // Files named space/Title.xml give pages outside the page() helper, such as the private
        // Secret page and the News blog post that the button and summary tests resolve.
        // space.properties gives a space its name, creator or anonymous access.
        SiteHost site = new SiteHost()
                .file("PRIV/Secret.xml", macro("am-extractable-panel", "<p>hidden part</p>", "name=box"))
                .file("PRIV/Secret/secret.txt", "secret")
                .file("DOC/blog/News.xml", "<p>news</p>")
                .page("Button Rules", "<h2>Intro</h2>" + macro("am-button", null, "text=a", "url=#Intro")
                        + macro("am-button", null, "text=b", "url=http://ignored.test", "page=Target")
                        + macro("am-button", null, "text=c", "page=PRIV:Secret")
                        + macro("am-button", null, "text=d", "page=News")
                        + macro("am-button", null, "text=e", "url=%%BASE_URL%%/display/DOC/Target"))
                .page("Target", "<p>target</p>")
                .page("Accordion Rules", accordions("expandedAccordion=0") + accordions() + accordions("expandedAccordion=x"))
                .page("Space Rules", macro("am-space-list", null, "numCols=2", "backgroundColor=gray"))
                .file("ZED/space.properties", "name=Zed\nanonymous=true\n")
                .file("~alice/space.properties", "name=Alice's space\ncreator=alice\n")
                .file("~alice/Notes.xml", macro("am-attachment-table", null)).file("~alice/Notes/n.txt", "n")
                .page("Attachment Rules", macro("am-attachment-table", null, "filter=\\.txt$")
                        + macro("am-attachment-table", null, "location=page", "filter=[")
                        + macro("am-attachment-table", null, "location=page", "filter=^b")
                        + macro("am-attachment-table", null, "filter=\\.roadmap$"))
                .file("DOC/Attachment Rules/a.pdf", "a").file("DOC/Attachment Rules/b.zip", "b")
                .file("DOC/Target/c.txt", "c").file("DOC/Target/d.roadmap", "d")
                .page("Extract Rules", macro("am-extractable-panel", "<p>flags off</p>", "name=flags", "showTitle=false", "hidden=false")
                        + macro("am-extracted-panel", null, "page=Target", "name=box")
                        + macro("am-extracted-panel", null, "page=PRIV:Secret", "name=box")
                        + macro("am-extracted-panel", null, "page=Holder", "name=box"))
                .page("Holder", macro("am-extractable-panel", macro("am-message", "<p>inner</p>", "title=Inside"), "name=box"))
                .page("Summary Rules", macro("am-content-summary", null, "page=Pictured")
                        + macro("am-content-summary", null, "page=Pictured", "image=default")
                        + macro("am-content-summary", null, "page=Pictured", "image=pic.png")
                        + macro("am-content-summary", null, "page=Target", "image=first")
                        + macro("am-content-summary", null, "page=News")
                        + macro("am-content-summary", null, "page=Missing")
                        + macro("am-content-summary", null, "page=Framed"))
                .page("Pictured", "<p>" + String.join(" ", java.util.Collections.nCopies(60, "word")) + "</p>"
                        + "<ac:parameter ac:name=\"x\">param text</ac:parameter><img src=\"http://img.test/first.png\"/>")
                .file("DOC/Pictured/pic.png", "png")
                .page("Framed", "<img data-macro-name=\"am-image\" data-macro-parameters=\"name=pic.png|width=100\"/>")
                .file("DOC/Framed/pic.png", "png")
                .page("Video Rules", macro("am-video", null, "source=https://vimeo.com/42", "autoplay=true")
                        + macro("am-video", null, "name=clip.mp4", "controls=true", "loop=true")
                        + macro("am-video", null, "source=https://www.youtube.com/watch?v=xyz", "controls=true", "loop=true"))
                .file("DOC/Video Rules/clip.mp4", "mp4")
                .page("Font Rules", macro("am-font", "<p>x</p>", "font=Ubuntu-M.ttf")
                        + macro("am-font", "<p>y</p>", "fontUrl=http://fonts.test/f.woff"))
                .page("Card Rules", macro("am-card-container", macro("am-card-image", "<p>untagged</p>", "image=http://img.test/c.png")
                        + macro("am-card-image", "<p>tagged</p>", "image=http://img.test/d.png", "tags=zeta alpha"), "cardsPerRow=5"))
                .page("Feed Rules", macro("am-instagram-feed", null, "name=nobody") + macro("am-twitter-feed", null, "name=quiet", "entries=3"))
                .file("instagram/quiet/readme.md", "no posts");
        // Both hosts come from the same builder, so they see the same pages and files.
        anonymous = site.start(null, SiteHost.VALID_LICENCE);
        alice = site.start("alice", SiteHost.VALID_LICENCE);
    }

    @AfterClass
    public static void stop() {
        anonymous.stop();
        alice.stop();
    }

    /**
     * Builds two accordions titled 1 and 2 with matching bodies, under whatever container
     * parameters are passed in.
     */
    private static String accordions(String... parameters) {
        return macro("am-accordions-container", macro("am-accordion", "<p>1</p>", "title=1") + macro("am-accordion", "<p>2</p>", "title=2"),
                parameters);
    }

    private static List<String> attr(Elements elements, String name) {
        return elements.eachAttr(name);
    }

    @Test
    public void buttonUrlPrecedence() throws Exception {
        List<String> urls = attr(alice.view("Button Rules").select("a.am-button"), "href");
        // A bare anchor becomes a link to the heading on this page, with the page title
        // plus-encoded and the anchor prefixed by the title without spaces, so #Intro gives
        // Button+Rules#ButtonRules-Intro.
        assertEquals("Button+Rules#ButtonRules-Intro", urls.get(0));
        // With both url and page set, page wins.
        assertEquals(alice.baseUrl + "/display/DOC/Target", urls.get(1));
        // A SPACE:Title page reaches another space, even one this user cannot view.
        assertEquals(alice.baseUrl + "/display/PRIV/Secret", urls.get(2));
        // A page title also finds a blog post in the current space.
        assertEquals(alice.baseUrl + "/display/DOC/News", urls.get(3));
        // The %%BASE_URL%% placeholder in a url is replaced by the host's base URL.
        assertEquals(alice.baseUrl + "/display/DOC/Target", urls.get(4));
    }

    @Test
    public void expandedAccordionOpensOnlyAValidPosition() throws Exception {
        Elements containers = alice.view("Accordion Rules").select(".am-accordions");
        // expandedAccordion=0 opens the first accordion, while no parameter, or a non-number such
        // as x, opens none.
        assertEquals("[1]", containers.get(0).select("> .is-active .message-body").eachText().toString());
        assertEquals(0, containers.get(1).select("> .is-active").size());
        assertEquals(0, containers.get(2).select("> .is-active").size());
    }

    @Test
    public void spaceListColumnsColoursAndViewers() throws Exception {
        Document page = alice.view("Space Rules");
        Element list = page.selectFirst(".am-space-list");
        // backgroundColor=gray maps to the same #f5f5f5 that the vertical panel uses.
        assertEquals("background-color:#f5f5f5;", list.attr("style"));
        // Exactly two spaces are listed to the named user, one per is-half column; the private
        // space and the personal space are not among them.
        Elements columns = list.select("> .column.is-half");
        assertEquals("[Documentation]|[Zed]", columns.stream().map(c -> c.select(".media-content").eachText().toString())
                .collect(Collectors.joining("|")));
        // A signed-in viewer gets one star for each listed space.
        assertEquals(2, page.select(".am-space-star").size());

        Document anonymousPage = anonymous.view("Space Rules");
        // Anonymous viewers see the same two spaces but no stars, matching the 304 answered to
        // anonymous favourite requests.
        assertEquals("[Documentation, Zed]", anonymousPage.select(".media-content").eachText().toString());
        assertEquals(0, anonymousPage.select(".am-space-star").size());

        // Favouriting ZED flips its star to "true" with a filled ★, and the favourite stays in
        // place afterwards.
        assertEquals(200, alice.request("POST", "/rest/awesome-macros/1.0/space/favourite", "{\"key\":\"ZED\"}").status);
        Element star = alice.view("Space Rules").select(".am-space-star").get(1);
        assertEquals("true", star.attr("data-faved"));
        assertEquals("★", star.text());
    }

    @Test
    public void attachmentTableLocationAndFilter() throws Exception {
        Elements tables = alice.view("Attachment Rules").select(".am-attachment-table");
        // With no location, the filter runs over attachments across the space, so only c.txt from
        // Target matches \.txt$, while the PRIV and personal-space .txt files stay out.
        assertEquals("[c.txt]", tables.get(0).select("tbody td:eq(0)").eachText().toString());
        // An invalid regex such as "[" filters nothing, so both attachments on this page are
        // listed.
        assertEquals("[a.pdf, b.zip]", tables.get(1).select("tbody td:eq(0)").eachText().toString());
        // ^b keeps only b.zip, whose type shows as Archive.
        assertEquals("[b.zip]", tables.get(2).select("tbody td:eq(0)").eachText().toString());
        assertEquals("Archive", tables.get(2).selectFirst("tbody td:eq(1)").text());
        // A type with no known name shows the attachment's own type.
        assertEquals("File", tables.get(3).selectFirst("tbody td:eq(1)").text());
        // A personal space's key starts with ~.
        Document personal = Jsoup.parse(alice.request("GET", "/display/~alice/Notes", null).body);
        assertEquals("[n.txt]", personal.select(".am-attachment-table tbody td:eq(0)").eachText().toString());
    }

    @Test
    public void extractedPanelFoundNotFoundAndNotPermitted() throws Exception {
        Document page = alice.view("Extract Rules");
        // Flags switched off in the editor are stored as "false".
        Element flagsOff = page.selectFirst(".am-extractable-panel");
        // With showTitle and hidden both false, no title is shown and no style is set.
        assertNull(flagsOff.selectFirst(".title"));
        assertFalse(flagsOff.hasAttr("style"));
        Elements panels = page.select(".am-extracted-panel");
        String notFound = "The content you are looking for could not be found, or you may not view it.";
        // Target has no panel named box, which gives the not-found text.
        assertEquals(notFound, panels.get(0).text());
        assertTrue(panels.get(0).selectFirst("img").attr("src").endsWith(":awesome-macros/images/samples/not-found.jpg"));
        // A panel on a page the user cannot view gives exactly the same text, so the two cases
        // cannot be told apart.
        assertEquals(notFound, panels.get(1).text());
        // A macro nested in the named panel is rendered, not copied as raw storage.
        assertEquals("Inside inner", panels.get(2).text());
        // The not-found image is an absolute URL, so only its path is requested to prove that the
        // host serves it.
        assertEquals(200, alice.request("GET", new java.net.URL(panels.get(0).selectFirst("img").attr("src")).getPath(), null).status);
    }

    @Test
    public void contentSummaryImageRulesAndExcerpt() throws Exception {
        Elements cards = alice.view("Summary Rules").select(".am-content-summary");
        // With no image parameter, the first img on the page is used.
        assertEquals("http://img.test/first.png", cards.get(0).selectFirst("img").attr("src"));
        String excerpt = cards.get(0).selectFirst(".content").text();
        // Sixty four-letter words make 299 characters; the excerpt is cut to 258 in all, the last
        // three being the dots, and parameter text is left out.
        assertEquals(258, excerpt.length());
        assertTrue(excerpt.endsWith("...") && !excerpt.contains("param text"));
        // image=default uses the bundled sample picture.
        assertTrue(cards.get(1).selectFirst("img").attr("src").endsWith("/images/samples/sample-document.jpg"));
        // An attachment name resolves to that attachment on the summarised page.
        assertTrue(cards.get(2).selectFirst("img").attr("src").matches(alice.baseUrl + "/download/attachments/\\d+/pic.png"));
        // image=first on a page with no img falls back to the sample picture.
        assertTrue(cards.get(3).selectFirst("img").attr("src").endsWith("/images/samples/sample-document.jpg"));
        assertEquals(alice.baseUrl + "/display/DOC/News", cards.get(4).selectFirst(".title a").attr("href"));
        // A missing page gives a card with no image and an empty title rather than an error.
        assertNull(cards.get(5).selectFirst("img"));
        assertEquals("", cards.get(5).selectFirst(".title").text());
        // An am-image named by its attachment resolves to the attachment's URL.
        assertTrue(cards.get(6).selectFirst("img").attr("src").matches(alice.baseUrl + "/download/attachments/\\d+/pic.png"));
    }

    @Test
    public void videoSources() throws Exception {
        Elements videos = alice.view("Video Rules").select(".am-video");
        // A Vimeo page URL becomes a player URL, and autoplay=true adds autoplay=1.
        assertEquals("https://player.vimeo.com/video/42?autoplay=1", videos.get(0).selectFirst("iframe").attr("src"));
        Element video = videos.get(1).selectFirst("video");
        assertTrue(video.attr("src").matches(alice.baseUrl + "/download/attachments/\\d+/clip.mp4"));
        // An attachment plays in a video element whose flags follow the parameters, and autoplay
        // is absent when it is unset.
        assertTrue(video.hasAttr("controls") && video.hasAttr("loop") && !video.hasAttr("autoplay"));
        // With controls on, no controls=0 is added, and loop=true adds loop=1.
        assertEquals("https://www.youtube.com/embed/xyz?&modestbranding=1&loop=1", videos.get(2).selectFirst("iframe").attr("src"));
    }

    @Test
    public void fontUrlFromStandardFontOrFontUrl() throws Exception {
        Elements styles = alice.view("Font Rules").select("style");
        // The font parameter names a bundled file that is served under the plugin's download path.
        assertTrue(styles.get(0).data().contains("url('" + alice.baseUrl
                + "/download/resources/com.renlara.confluence.app.awesome-macros/fonts/Ubuntu-M.ttf')"));
        // fontUrl is used exactly as given.
        assertTrue(styles.get(1).data().contains("url('http://fonts.test/f.woff')"));
    }

    @Test
    public void cardContainerTagsAndCardsPerRow() throws Exception {
        Document page = alice.view("Card Rules");
        // Filter tags are sorted, so "zeta alpha" is listed as alpha, zeta.
        assertEquals("[All, alpha, zeta]", page.select(".am-card-filter").eachText().toString());
        // An untagged card gets * as its data-tag.
        assertEquals("[*, zeta alpha]", attr(page.select(".am-card-cell"), "data-tag").toString());
        // Five cards per row gives is-2, one unit less than the is-3 that four per row gives.
        assertTrue(page.selectFirst(".am-card-cell").hasClass("is-2"));
    }

    @Test
    public void feedWithoutPostsOrAccount() throws Exception {
        // An account with no folder, and one whose folder holds no post file, both show the empty
        // message.
        assertEquals("[There are no posts to show., There are no posts to show.]",
                alice.view("Feed Rules").select(".am-feed").eachText().toString());
        // The feed endpoint itself answers 404 for an unknown account.
        assertEquals(404, alice.request("GET", "/instagram/nobody/?__a=1", null).status);
    }
}
