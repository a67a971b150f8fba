/*
 * Builds one host with a page for each macro, plus the attachments and feed files those pages
 * read, starts it once for the whole class, then renders each page as parsed HTML and checks the
 * markup that macro produces. Each test fetches its own page through the shared static host and
 * only reads it, so the tests do not depend on one another's order. Selectors name the classes the
 * macro output carries, and texts flattens a selection into one pipe-joined string, so an ordered
 * list of texts fits in a single assertion.
 */
package com.renlara.confluence.app.awesomemacros;

import static com.renlara.confluence.app.awesomemacros.SiteHost.macro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a macro: a DOC page using it, rendered by the licensed host as alice, and the HTML that comes out. */
public class MacroJobsTest {
    /**
     * Set once in start and read by every test; stop shuts it down after the last test.
     */
    private static SiteHost host;

    @BeforeClass
    public static void start() throws Exception {
        // Each macro call wraps a body (null for macros that take none) and key=value parameters,
        // and nesting one macro call in another's body builds a container with its children.
        // Parameters carry storage-format entities such as &amp;, and the tests expect them
        // decoded in the output, which the FAQ label, button URL and map query checks rely on. A
        // file path made of space, page and name attaches that file to the page, and the gallery,
        // panel-video and attachment tests read it back.
        host = new SiteHost()
                .page("Tabs", macro("am-tabs-container", macro("am-tab", "<p>first</p>", "title=One")
                        + macro("am-tab", "<p>second</p>", "title=Two")))
                .page("Accordions", macro("am-accordions-container", macro("am-accordion", "<p>a1</p>", "title=A1")
                        + macro("am-accordion", "<p>a2</p>", "title=A2"), "expandedAccordion=2"))
                .page("Faq", macro("am-faq-container", macro("am-faq-item", "<p>answer one</p>", "label=Is \"express\" &amp; free?", "color=is-info")
                        + macro("am-faq-item", "<p>answer two</p>", "label=Q2")))
                .page("Cards", macro("am-card-container",
                        macro("am-card-image", "<p>image body</p>", "title=T1", "tags=news tech", "image=http://img.test/a.png",
                                "leftButton=Go", "leftLink=http://left.test")
                                + macro("am-card-header", "<p>header body</p>", "title=T2", "tags=tech", "icon=fas fa-bolt",
                                "iconUrl=http://icon.test")
                                + macro("am-card-map", null, "title=T3", "tags=news", "mapQuery=Barnes &amp; Noble #2", "pinAddress=Main St 1"),
                        "cardsPerRow=4"))
                .page("Flip", macro("am-flip-card", macro("am-flip-card-content", "<p>front</p>")
                        + macro("am-flip-card-content", "<p>back</p>"), "onClick=true"))
                .page("Columns", macro("am-columns-container", macro("am-column", "<p>left</p>", "width=is-half", "centered=true")
                        + macro("am-column", "<p>right</p>"), "verticalAlign=true"))
                .page("Buttons", macro("am-button-group", macro("am-button", null, "text=Go \"now\"", "url=http://go.test/?a=1&amp;b=2", "color=is-link")
                        + "<p>stray</p>" + macro("am-button", null, "text=Back", "url=http://back.test")))
                .page("Gallery", macro("am-image-gallery", macro("am-image", null, "name=photo.jpg")
                        + macro("am-image", null, "image=http://img.test/b.png"), "numColumns=2", "fixedHeight=100px"))
                .file("DOC/Gallery/photo.jpg", "jpeg bytes")
                .page("Panel", macro("am-panel", "<p>panel body</p>", "title=Panel title", "color=#ff0000"))
                .page("Message", macro("am-message", "<p>message body</p>", "title=Note", "color=is-warning"))
                .page("Toast", macro("am-toast", "<p>toast body</p>", "delay=3"))
                .page("Progress", macro("am-progress-bar", null, "value=70", "color=is-success", "label=Done"))
                .page("Countdown", macro("am-countdown", "<p>time is up</p>", "date=2030-01-01 10:00"))
                .page("Divider", macro("am-divider", null, "icon=fas fa-star", "size=is-medium") + macro("am-divider", null, "isVertical=false"))
                .page("Icon", macro("am-icon", null, "icon=fas fa-heart", "color=red", "size=big"))
                .page("Font", "<ac:structured-macro ac:name=\"am-font\" ac:macro-id=\"font1\"><ac:parameter ac:name=\"paragraph\">true"
                        + "</ac:parameter><ac:plain-text-body><![CDATA[line one\nline two]]></ac:plain-text-body></ac:structured-macro>")
                .page("Video", macro("am-video", null, "source=https://www.youtube.com/watch?v=abc", "autoplay=true"))
                .page("PanelVideo", macro("am-panel-video", "<p>beside</p>", "name=clip.mp4", "contentType=centered"))
                .file("DOC/PanelVideo/clip.mp4", "mp4 bytes")
                .page("PanelImage", macro("am-panel-image", "<p>image text</p>", "image=http://img.test/p.png", "link=http://to.test"))
                .page("Vertical", macro("am-vertical-panel", null, "image=http://img.test/v.png", "title=Vertical", "text=Some text",
                        "backgroundColor=gray"))
                .page("Background", macro("am-page-background", null, "image=http://img.test/bg.png", "backgroundColor=black solid"))
                .page("Animation", "<p>Hello " + macro("am-animation-box", "<p>moving</p>", "animation=tada", "speed=slow", "delay=2s") + "</p>")
                .page("Attachments", macro("am-attachment-table", null, "location=page"))
                .file("DOC/Attachments/report.pdf", "%PDF-1.4")
                .page("Spaces", macro("am-space-list", null, "numCols=1"))
                .page("Hide", macro("am-hide-elements", null, "title=true", "comments=true"))
                .page("Source", "<p>Source text for the summary.</p>" + macro("am-extractable-panel", "<p>shared part</p>", "name=box",
                        "showTitle=true"))
                .page("Extracted", macro("am-extracted-panel", null, "page=Source", "name=box"))
                .page("Summary", macro("am-content-summary", null, "page=Source", "tags=a b"))
                .page("Instagram", macro("am-instagram-feed", null, "name=demo", "entries=5"))
                .page("Twitter", macro("am-twitter-feed", null, "name=demo", "entries=1") + macro("am-twitter-feed", null, "name=demo", "entries=3"))
                .file("instagram/demo/p1.txt", "First caption").file("instagram/demo/p2.txt", "Second caption")
                .file("instagram/demo/p3.txt", "")
                .page("User", "<p>Hi " + macro("am-user-name", null, "anonymous=guest") + "</p>")
                .start("alice", SiteHost.VALID_LICENCE);
    }

    @AfterClass
    public static void stop() {
        host.stop();
    }

    /**
     * Keeps an empty text as an empty segment, so three items whose last one has no text give
     * "First caption|Second caption|" with a trailing pipe.
     */
    private static String texts(Elements elements) {
        return elements.stream().map(Element::text).collect(Collectors.joining("|"));
    }

    @Test
    public void tabsShowTheirHeadersWithTheFirstActive() throws Exception {
        Document page = host.view("Tabs");
        // Header titles come from each tab's title parameter, in page order.
        assertEquals("One|Two", texts(page.select(".am-tabs .tabs li.tab")));
        assertTrue(page.selectFirst("li.tab").hasClass("is-active"));
        Elements contents = page.select(".am-tabs-contents > .tab-content");
        assertEquals("first|second", texts(contents));
        // Only the first content starts visible: it has no style at all, while the others carry
        // display:none.
        assertFalse(contents.get(0).hasAttr("style"));
        assertEquals("display:none", contents.get(1).attr("style"));
        // The data-tab value pairs a header with its content, so the second header and the second
        // content must agree.
        assertEquals(page.select("li.tab").get(1).attr("data-tab"), contents.get(1).attr("data-tab"));
    }

    @Test
    public void accordionsOpenTheExpandedOne() throws Exception {
        Elements accordions = host.view("Accordions").select(".am-accordions > .am-accordion");
        // Each accordion's text is its title, then the ▾ marker, then its body.
        assertEquals("A1▾ a1|A2▾ a2", texts(accordions));
        assertFalse(accordions.get(0).hasClass("is-active"));
        // expandedAccordion=2 opens the second accordion and leaves the first closed.
        assertTrue(accordions.get(1).hasClass("is-active"));
    }

    @Test
    public void faqListsQuestionsAndAnswers() throws Exception {
        Document page = host.view("Faq");
        // The label parameter was stored with quotes and an escaped &amp;, and it reads back as
        // plain quotes and a single ampersand.
        assertEquals("Is \"express\" & free?|Q2", texts(page.select(".am-faq-question")));
        // The page sets no auto-display parameter, so "true" here is the macro's default.
        assertEquals("true", page.selectFirst(".am-faq").attr("data-auto-display"));
        Element answer = page.selectFirst(".am-faq-answer");
        // The item's color parameter lands on its answer element, not on the question.
        assertTrue(answer.hasClass("is-info"));
        assertEquals("answer one", answer.selectFirst(".message-body").text());
    }

    @Test
    public void cardContainerFiltersItsThreeKindsOfCard() throws Exception {
        Document page = host.view("Cards");
        // The filters are All followed by the distinct tags of every card, so "news tech", "tech"
        // and "news" collapse to news and tech.
        assertEquals("All|news|tech", texts(page.select(".am-card-filter")));
        Elements cells = page.select(".am-card-cell");
        assertEquals(3, cells.size());
        // cardsPerRow=4 gives each cell is-3, and RulesTest's cardsPerRow=5 gives is-2; both
        // results fit a twelve-column row divided by the cards per row and rounded down.
        assertTrue(cells.get(0).hasClass("is-3"));
        // data-tag repeats each card's tags parameter exactly as written, spaces included.
        assertEquals("news tech|tech|news", cells.stream().map(c -> c.attr("data-tag")).collect(Collectors.joining("|")));
        assertEquals("http://img.test/a.png", cells.get(0).selectFirst(".card-image img").attr("src"));
        assertEquals("http://left.test", cells.get(0).selectFirst(".card-footer a").attr("href"));
        assertEquals("http://icon.test", cells.get(1).selectFirst("a.am-card-icon").attr("href"));
        assertTrue(cells.get(1).selectFirst("a.am-card-icon i").hasClass("fa-bolt"));
        // The map query is URL-encoded for the embed, so & becomes %26 and # becomes %23, while
        // the spaces are left as spaces.
        assertTrue(cells.get(2).selectFirst("iframe").attr("src").contains("q=Barnes %26 Noble %232&"));
        assertEquals("T1|T2|T3", texts(page.select(".am-card .title")));
        // The card container ships its own script, which is linked in the head.
        assertTrue(page.select("head script").attr("src").endsWith(":card-container/card-container.js"));
    }

    @Test
    public void flipCardHasBothFaces() throws Exception {
        Element card = host.view("Flip").selectFirst(".am-flip-card");
        // onClick=true adds the am-flip-on-click class.
        assertTrue(card.hasClass("am-flip-on-click"));
        // The page sets no size or colour, so the 300 by 400 pixel size and the black front are
        // defaults.
        assertEquals("width:300px;height:400px", card.attr("style"));
        assertEquals("front", card.selectFirst(".am-flip-card-front").text());
        assertEquals("background-color:#000", card.selectFirst(".am-flip-card-front").attr("style"));
        assertEquals("back", card.selectFirst(".am-flip-card-back").text());
    }

    @Test
    public void columnsContainerHoldsItsColumns() throws Exception {
        Element columns = host.view("Columns").selectFirst(".columns");
        // verticalAlign=true on the container becomes is-vcentered.
        assertTrue(columns.hasClass("is-vcentered"));
        Elements column = columns.select("> .column");
        assertEquals("left|right", texts(column));
        assertTrue(column.get(0).hasClass("is-half"));
        // centered=true becomes an inline text-align style with its trailing space included, while
        // the width parameter becomes the is-half class.
        assertEquals("text-align: center; ", column.get(0).attr("style"));
    }

    @Test
    public void buttonGroupKeepsOnlyItsButtons() throws Exception {
        Element group = host.view("Buttons").selectFirst(".am-button-group");
        // Only the two am-button children render; the paragraph placed between them in the group
        // body is dropped, as the next checks confirm.
        assertEquals("Go \"now\"|Back", texts(group.select("a.am-button")));
        assertEquals("Go \"now\"", texts(group.children()).split("\\|")[0]);
        assertFalse(group.text().contains("stray"));
        Element go = group.selectFirst("a.am-button");
        // The stored &amp; in the URL is decoded back to a single & in the href.
        assertEquals("http://go.test/?a=1&b=2", go.attr("href"));
        // The button text also serves as the link's title attribute.
        assertEquals("Go \"now\"", go.attr("title"));
        assertTrue(go.hasClass("is-link"));
    }

    @Test
    public void galleryShowsImagesInColumns() throws Exception {
        Document page = host.view("Gallery");
        // numColumns=2 gives two columns, with one image in each here.
        Elements columns = page.select(".am-gallery > .column");
        assertEquals(2, columns.size());
        Element first = columns.get(0).selectFirst(".am-gallery-item");
        // The img src is an absolute download URL, so splitting it on / puts the attachment id at
        // index 5: "http:", empty, host, download, attachments, id. The expected data-src is then
        // rebuilt from that id and the image name.
        String src = host.baseUrl + "/download/attachments/" + first.selectFirst("img").attr("src").split("/")[5] + "/photo.jpg";
        assertEquals(src, first.attr("data-src"));
        // Fetching the rebuilt path proves that it serves the bytes attached to the Gallery page.
        assertEquals("jpeg bytes", host.request("GET", src.substring(host.baseUrl.length()), null).body);
        // fixedHeight=100px sets the height and leaves the width at auto.
        assertEquals("width:auto;height:100px", first.selectFirst("figure.am-media-container img").attr("style"));
        // An image given by URL rather than by attachment name passes that URL through unchanged.
        assertEquals("http://img.test/b.png", columns.get(1).selectFirst(".am-gallery-item").attr("data-src"));
    }

    @Test
    public void panelShowsTitleColourAndBody() throws Exception {
        Element panel = host.view("Panel").selectFirst(".box.am-panel");
        assertEquals("Panel title", panel.selectFirst(".title").text());
        // The colour parameter reaches the panel through its inline style.
        assertTrue(panel.attr("style").contains("#ff0000"));
        assertEquals("panel body", panel.selectFirst(".content").text());
    }

    @Test
    public void messageShowsTitleAndBody() throws Exception {
        Element message = host.view("Message").selectFirst("article.message");
        assertTrue(message.hasClass("is-warning"));
        assertEquals("Note", message.selectFirst(".message-header").text());
        assertEquals("message body", message.selectFirst(".message-body").text());
    }

    @Test
    public void toastClosesAfterItsDelay() throws Exception {
        Document page = host.view("Toast");
        assertEquals("toast body", page.selectFirst(".notification.am-toast").text());
        // delay=3 is passed to the inline script that follows the toast, which parses it in base
        // 10.
        assertTrue(page.selectFirst(".am-toast + script").data().contains("parseInt('3', 10)"));
    }

    @Test
    public void progressBarShowsValue() throws Exception {
        Element bar = host.view("Progress").selectFirst("progress.progress");
        assertEquals("70", bar.attr("value"));
        assertTrue(bar.hasClass("is-success"));
        // Renders the page a second time to read the label, which sits outside the progress
        // element.
        assertEquals("Done", host.view("Progress").selectFirst(".am-progress-bar .heading").text());
    }

    @Test
    public void countdownCountsToItsDate() throws Exception {
        Element countdown = host.view("Countdown").selectFirst(".am-countdown");
        // The date parameter is passed through unchanged in data-date.
        assertEquals("2030-01-01 10:00", countdown.attr("data-date"));
        assertEquals("time is up", countdown.selectFirst(".am-countdown-body").text());
        // The script placed right after the countdown ticks every 1000 ms.
        assertTrue(countdown.nextElementSibling().data().contains("setInterval(tick, 1000)"));
    }

    @Test
    public void dividerCarriesItsIconAndStyles() throws Exception {
        Elements dividers = host.view("Divider").select(".am-divider");
        Element divider = dividers.get(0);
        // size=is-medium gives a 4em font size, and the doubled semicolon is part of the expected
        // style.
        assertEquals("font-size:4em;;", divider.attr("style"));
        assertTrue(divider.selectFirst(".am-divider-icon i").hasClass("fa-star"));
        // The icon's own style carries the padding, matched here with its capital P.
        assertTrue(divider.selectFirst(".am-divider-icon").attr("style").contains("Padding-bottom:5vh;"));
        // isVertical switched off in the editor is stored as "false".
        assertFalse(dividers.get(1).hasClass("am-divider-vertical"));
        assertEquals("", dividers.get(1).attr("style"));
    }

    @Test
    public void iconTakesItsSize() throws Exception {
        Element icon = host.view("Icon").selectFirst(".am-icon");
        // size=big maps to a 4rem box and, on the i element, to a 4em font followed by the colour.
        assertEquals("height:4rem; width: 4rem", icon.attr("style"));
        assertTrue(icon.selectFirst("i").hasClass("fa-heart"));
        assertEquals("font-size:4em; color:red", icon.selectFirst("i").attr("style"));
    }

    @Test
    public void fontWritesParagraphsInItsFace() throws Exception {
        Document page = host.view("Font");
        // paragraph=true turns each line of the plain-text body into its own p, so two lines give
        // two paragraphs.
        assertEquals("line one|line two", texts(page.select(".am-font p")));
        // No font parameter is set, so the style names the bundled default font through an
        // absolute URL built from the base URL.
        assertTrue(page.selectFirst("style").data().contains(
                "url('" + host.baseUrl + "/download/resources/com.renlara.confluence.app.awesome-macros/fonts/Ubuntu-M.ttf')"));
        // Requesting that resource checks that the font is actually served.
        assertEquals(200, host.request("GET", "/download/resources/com.renlara.confluence.app.awesome-macros/fonts/Ubuntu-M.ttf", null).status);
    }

    @Test
    public void videoEmbedsAYoutubePlayer() throws Exception {
        Element frame = host.view("Video").selectFirst(".am-video iframe");
        // A watch URL becomes an embed URL for its video id; autoplay=true adds autoplay=1, and
        // leaving controls unset adds controls=0.
        assertEquals("https://www.youtube.com/embed/abc?&modestbranding=1&autoplay=1&controls=0", frame.attr("src"));
        // No size is set, so 640 by 360 pixels with no border is the default.
        assertEquals("width:640px;height:360px;border:0", frame.attr("style"));
    }

    @Test
    public void panelVideoPlaysTheAttachmentBesideItsBody() throws Exception {
        Element panel = host.view("PanelVideo").selectFirst(".am-panel-video");
        // name=clip.mp4 resolves to the attachment of that name on this page, and its numeric id
        // varies, hence the regular expression.
        assertTrue(panel.selectFirst("video").attr("src").matches(host.baseUrl + "/download/attachments/\\d+/clip.mp4"));
        // contentType=centered becomes is-vcentered on the panel.
        assertTrue(panel.hasClass("is-vcentered"));
        // The body goes into the second column, beside the video in the first.
        assertEquals("beside", panel.select(".column").get(1).text());
    }

    @Test
    public void panelImageLinksItsImage() throws Exception {
        Element panel = host.view("PanelImage").selectFirst(".am-panel-image");
        assertEquals("http://to.test", panel.selectFirst("a").attr("href"));
        assertEquals("http://img.test/p.png", panel.selectFirst("a img").attr("src"));
        assertEquals("image text", panel.select(".column").get(1).text());
    }

    @Test
    public void verticalPanelShowsImageTitleAndText() throws Exception {
        Element panel = host.view("Vertical").selectFirst(".am-vertical-panel");
        // backgroundColor=gray is written as #f5f5f5, not as the word gray.
        assertEquals("background-color:#f5f5f5;", panel.attr("style"));
        assertEquals("http://img.test/v.png", panel.selectFirst("img").attr("src"));
        // The title and the text are the only text the panel renders.
        assertEquals("Vertical Some text", panel.text());
    }

    @Test
    public void pageBackgroundHandsImageAndColourToItsScript() throws Exception {
        Document page = host.view("Background");
        Element marker = page.selectFirst(".am-page-background");
        assertEquals("http://img.test/bg.png", marker.attr("data-image"));
        // "black solid" comes out as #000, the same colour the flip card's default front uses.
        assertEquals("#000", marker.attr("data-color"));
        assertTrue(page.select("head script").attr("src").endsWith(":page-background/page-background.js"));
    }

    @Test
    public void animationBoxUsesAnimateClasses() throws Exception {
        Document page = host.view("Animation");
        Element box = page.selectFirst(".am-animation-box");
        // The class list is built from animation, speed and delay in that order, each one prefixed
        // with animate__.
        assertEquals("am-animation-box animate__animated animate__tada animate__slow animate__delay-2s", box.className());
        assertEquals("moving", box.text());
        // The macro sits inside a paragraph, and the animation stylesheet is still linked from the
        // head.
        assertTrue(page.select("head link").eachAttr("href").contains(
                "/download/resources/com.renlara.confluence.app.awesome-macros:animate/animate.min.css"));
    }

    @Test
    public void attachmentTableListsThePageAttachments() throws Exception {
        // With only one attachment, every td belongs to the same row, so the indexes below are
        // column positions.
        Elements cells = host.view("Attachments").select(".am-attachment-table tbody tr td");
        assertEquals("report.pdf", cells.get(0).text());
        assertTrue(cells.get(0).selectFirst("a").attr("href").endsWith("/report.pdf"));
        assertEquals("PDF Document", cells.get(1).text());
        assertTrue(cells.get(1).selectFirst("span").hasClass("am-type-pdf"));
        // The attached content is 8 characters long, so it shows as "8 B".
        assertEquals("8 B", cells.get(2).text());
        // Column 5 holds the user's display name, and column 7 links to the page the file is on.
        assertEquals("Alice Example", cells.get(5).text());
        assertEquals(host.baseUrl + "/display/DOC/Attachments", cells.get(7).selectFirst("a").attr("href"));
    }

    @Test
    public void spaceListShowsViewableSpacesWithStars() throws Exception {
        // numCols=1 puts each space in an is-full column.
        Element space = host.view("Spaces").selectFirst(".am-space-list .column.is-full .am-space");
        assertEquals(1, host.view("Spaces").select(".am-space").size());
        assertEquals(host.baseUrl + "/display/DOC", space.selectFirst(".media-content a").attr("href"));
        assertEquals("Documentation", space.selectFirst(".media-content a").text());
        // A space with no icon of its own gets the default space logo.
        assertEquals(host.baseUrl + "/images/logo/default-space-logo.svg", space.selectFirst("img").attr("src"));
        // data-faved is the string "false" before the user favours the space.
        assertEquals("false", space.selectFirst(".am-space-star").attr("data-faved"));
    }

    @Test
    public void hideElementsNamesThePartsToHide() throws Exception {
        Document page = host.view("Hide");
        // data-hide lists each parameter set to true, each followed by a space, so the value ends
        // in a space.
        assertEquals("title comments ", page.selectFirst(".am-hide-elements").attr("data-hide"));
        assertTrue(page.select("head script").attr("src").endsWith(":hide-elements/hide-elements.js"));
    }

    @Test
    public void extractablePanelShowsItsTitleAndBody() throws Exception {
        Element panel = host.view("Source").selectFirst(".am-extractable-panel");
        // showTitle=true shows the panel's name, box, as its title.
        assertEquals("box", panel.selectFirst(".title").text());
        assertEquals("shared part", panel.selectFirst("p:not(.title)").text());
    }

    @Test
    public void extractedPanelShowsTheNamedPanelBody() throws Exception {
        Element panel = host.view("Extracted").selectFirst(".am-extracted-panel");
        // The panel is found by page title and name on another page, and only its body is copied.
        assertEquals("shared part", panel.text());
    }

    @Test
    public void contentSummaryShowsTheNamedPage() throws Exception {
        Element card = host.view("Summary").selectFirst(".am-content-summary");
        assertEquals(host.baseUrl + "/display/DOC/Source", card.selectFirst(".title a").attr("href"));
        assertEquals("Source", card.selectFirst(".title a").text());
        // The subtitle is the creator, then a middle part not pinned here, then the space name,
        // all joined by ·.
        assertTrue(card.selectFirst(".subtitle").text().startsWith("Alice Example · "));
        assertTrue(card.selectFirst(".subtitle").text().endsWith(" · Documentation"));
        // The excerpt takes the page's text, including the extractable panel's body, and ends with
        // three dots.
        assertEquals("Source text for the summary. shared part...", card.selectFirst(".content").text());
        // tags=a b gives one tag element for each space-separated word.
        assertEquals("a|b", texts(card.select(".tag")));
    }

    @Test
    public void instagramFeedListsThePosts() throws Exception {
        // entries=5 asks for more posts than the three files provide, so all three are listed.
        Elements items = host.view("Instagram").select(".am-feed-item");
        // The third post has no caption and is still listed.
        assertEquals("First caption|Second caption|", texts(items.select("p")));
        // Each post's image path mirrors its text file name with .jpg, under the host's base URL.
        assertEquals(host.baseUrl + "/instagram/demo/p1.jpg", items.get(0).selectFirst("img").attr("src"));
        // The link points at the post on the public site, under the account name.
        assertEquals("https://www.instagram.com/demo/p/p1", items.get(0).selectFirst("a").attr("href"));
    }

    @Test
    public void twitterFeedListsAsManyPostsAsAsked() throws Exception {
        Elements feeds = host.view("Twitter").select(".am-feed");
        // entries=1 keeps only the first post, while the second feed's entries=3 shows all three,
        // empty caption included.
        assertEquals("First caption", texts(feeds.get(0).select(".am-feed-item p")));
        assertEquals("First caption|Second caption|", texts(feeds.get(1).select(".am-feed-item p")));
    }

    @Test
    public void userNameShowsTheViewer() throws Exception {
        // With a signed-in user, the anonymous parameter is ignored and the user's name is shown.
        assertEquals("Hi alice", host.view("User").selectFirst("#main-content p").text());
    }
}
