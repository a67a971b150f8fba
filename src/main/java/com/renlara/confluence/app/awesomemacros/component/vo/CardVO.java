/*
 * Holds a card's rendered HTML together with its tags string, as a plain mutable bean with getters
 * and setters.
 */
package com.renlara.confluence.app.awesomemacros.component.vo;

public class CardVO {
    private String cardHtml;
    private String tags;

    public String getCardHtml() {
        return cardHtml;
    }

    public void setCardHtml(String cardHtml) {
        this.cardHtml = cardHtml;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
