package com.renlara.confluence.app.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MediaSourceExtractor {
    /**
     * The first img's src wins, then the first video's src. Falls back to "#" when
     * neither tag exists.
     */
    public String getSrc(String image) {
        Document d = Jsoup.parse(image);
        Elements images = d.getElementsByTag("img");

        if (images != null && !images.isEmpty()){
            return images.get(0).attr("src");
        }

        Elements videos = d.getElementsByTag("video");
        if (videos != null && !videos.isEmpty()){
            return videos.get(0).attr("src");
        }

        return "#";
    }
}
