/* Stand-in for part of Confluence's API (storage rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Turns storage format into view HTML: each ac:structured-macro, innermost first, is executed through the
 * macro registered under its ac:name and replaced by what it returns, or by an error when it fails. Headings
 * get Confluence's anchor ids; all other markup stays as it is.
 */
public class DefaultXhtmlContent {
    private static final String MACRO = "ac:structured-macro";
    private static final String TOKEN = "AMRENDEREDMACRO%dEND";

    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        Document document = Jsoup.parse(storage == null ? "" : storage, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        // Confluence's heading anchors: the page title without whitespace and hyphens, "-", the heading text without whitespace.
        String anchorPrefix = context.getPageContext().getEntity().getTitle().replaceAll("\\s|-", "") + "-";
        for (Element heading : document.select("h1, h2, h3, h4, h5, h6")) {
            heading.attr("id", anchorPrefix + heading.text().replaceAll("\\s", ""));
        }
        List<String> outputs = new ArrayList<>();
        List<Element> pending = document.getElementsByTag(MACRO);
        while (!pending.isEmpty()) {
            for (Element macro : pending) {
                if (macro.getElementsByTag(MACRO).size() == 1) {
                    outputs.add(execute(macro, outputs, context));
                    macro.replaceWith(new TextNode(String.format(TOKEN, outputs.size() - 1)));
                }
            }
            pending = document.getElementsByTag(MACRO);
        }
        return restore(document.html(), outputs);
    }

    private String execute(Element element, List<String> outputs, ConversionContext context) throws XhtmlException {
        String name = element.attr("ac:name");
        Macro macro = macros.get(name);
        if (macro == null) {
            throw new XhtmlException("Unknown macro: " + name, null);
        }
        Map<String, String> parameters = new HashMap<>();
        String body = null;
        for (Element child : element.children()) {
            if (child.tagName().equals("ac:parameter")) {
                parameters.put(child.attr("ac:name"), child.wholeText());
            } else if (child.tagName().equals("ac:rich-text-body")) {
                body = restore(child.html(), outputs);
            } else if (child.tagName().equals("ac:plain-text-body")) {
                body = child.wholeText();
            }
        }
        DefaultConversionContext macroContext = new DefaultConversionContext(context.getPageContext());
        macroContext.setProperty("macroDefinition", new MacroDefinition(element.attr("ac:macro-id")));
        try {
            String output = macro.execute(parameters, body, macroContext);
            return output == null ? "" : output;
        } catch (MacroExecutionException | RuntimeException e) {
            // As Confluence does, the failing macro alone shows an error; the rest of the page renders.
            return "<span class=\"error\">Error rendering macro '" + HtmlUtil.htmlEncode(name) + "' : "
                    + HtmlUtil.htmlEncode(String.valueOf(e)) + "</span>";
        }
    }

    private static String restore(String html, List<String> outputs) {
        for (int i = outputs.size() - 1; i >= 0; i--) {
            html = html.replace(String.format(TOKEN, i), outputs.get(i));
        }
        return html;
    }
}
