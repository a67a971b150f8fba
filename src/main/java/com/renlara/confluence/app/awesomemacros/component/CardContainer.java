/*
 * Lays out cards from the macro body in a grid and gathers the tags used to filter them. execute
 * checks the licence, queues the bulma and card-container resources, and copies the parameters
 * into a new context map. It then adds the raw body, the cards found by extractCards, their tags
 * in sorted order, and a column width derived from "cardsPerRow". extractCards scans the body with
 * Jsoup and stores each "card" element's outer HTML and data-tag value in a CardVO.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.CardListVO;
import com.renlara.confluence.app.awesomemacros.component.vo.CardVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CardContainer extends DazzleMacro {

    private static final Logger log = Logger.getLogger(CardContainer.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public CardContainer(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma").requireWebResource("com.renlara.confluence.app.awesome-macros:card-container");

        // A separate Object-valued map is used because the context carries lists and an integer as
        // well as string parameters. The caller's parameters map is left unchanged.
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.putAll(parameters);
        contextMap.put("body", body);

        //Extract cards and their tags from the body
        CardListVO cardListVO = extractCards(body);
        contextMap.put("cards", cardListVO.getCards());
        // The tag set has no order, so it is copied into a list and sorted alphabetically before
        // rendering.
        List<String> cardTags = new ArrayList<>(cardListVO.getTags());
        Collections.sort(cardTags);
        contextMap.put("cardTags", cardTags);
        contextMap.put("style", parameters.get("style"));
        // Converts cards per row into a 12-column span per card: the default "3" gives 4, "4"
        // gives 3 and "6" gives 2. Values that do not divide 12 are truncated, so "5" gives 2. A
        // value of "0" throws ArithmeticException, and a non-integer value throws
        // NumberFormatException.
        contextMap.put("cardsPerRow", 12 / Integer.parseInt(parameters.getOrDefault("cardsPerRow", "3")));

        String templatePath = "templates/card-container.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, contextMap);
    }

    /**
     * Returns empty card and tag collections when the body is null or contains no "card" elements.
     */
    private CardListVO extractCards(String body) {

        Set<String> tags = new HashSet<>();
        List<CardVO> cards = new ArrayList<>();
        if (body != null) {
            Document document = Jsoup.parse(body);
            Elements cardElements = document.getElementsByClass("card");
            for (Element e : cardElements) {

                CardVO card = new CardVO();
                card.setCardHtml(e.outerHtml());
                // A card with a missing or empty data-tag attribute gets "*" as its tags.
                card.setTags(StringUtils.defaultIfEmpty(e.attr("data-tag"), "*"));
                // Tags are read from every element with the "tag" class anywhere in the parsed
                // body, not only inside this card. The set removes repeats across loop passes.
                // When the body has no cards, the loop never runs and no tags are gathered.
                tags.addAll(document.getElementsByClass("tag").stream().map(Element::text).collect(Collectors.toSet()));

                cards.add(card);
            }
        }

        CardListVO vo = new CardListVO();
        vo.setCards(cards);
        vo.setTags(tags);
        return vo;
    }

    /**
     * A rich-text body lets authors place card markup, which extractCards then reads, directly
     * inside the container.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
