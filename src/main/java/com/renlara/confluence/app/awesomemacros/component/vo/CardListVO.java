package com.renlara.confluence.app.awesomemacros.component.vo;

import java.util.List;
import java.util.Set;

/**
 * The cards found in a container's body and the tags they carry; both stay null until set.
 */
public class CardListVO {
    private List<CardVO> cards;
    private Set<String> tags;

    public List<CardVO> getCards() {
        return cards;
    }

    public void setCards(List<CardVO> cards) {
        this.cards = cards;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
