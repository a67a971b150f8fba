package com.renlara.confluence.app.awesomemacros.component.vo;

/**
 * One post of a social feed: its text, image and link; all stay null until set.
 */
public class FeedItemVO {
    private String content;
    private String imageSrc;
    private String source;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
