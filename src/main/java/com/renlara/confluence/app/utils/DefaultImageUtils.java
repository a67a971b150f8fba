/*
 * Builds URLs to sample images bundled as plugin resources, each prefixed with the Confluence
 * global base URL. It also builds HTML figure snippets that wrap randomly chosen samples for
 * galleries. Animation and height values are escaped before they go into attributes. The sample
 * index is picked on each call, so repeated calls can differ.
 */
package com.renlara.confluence.app.utils;

import com.atlassian.confluence.setup.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class DefaultImageUtils {
    public static String getDefaultImage(SettingsManager settingsManager) {
        // nextInt(8) yields 0 to 7, so the +1 selects sample-image1 through sample-image8.
        return  settingsManager.getGlobalSettings().getBaseUrl() + "/download/resources/com.renlara.confluence.app.awesome-macros:awesome-macros/images/samples/sample-image" + (new Random().nextInt(8) + 1) + ".jpg";
    }

    public static List<String> getDefaultImages(String animation, String height, SettingsManager settingsManager, int amount){
        List<String> images = new ArrayList<>();
        // The base URL is read once and reused for every snippet in the loop.
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        // Post-decrement runs the body exactly amount times, so amount 3 gives three snippets,
        // while zero or a negative amount returns an empty list.
        while(amount-- > 0){
            // Each snippet draws its own index, so duplicate images are possible.
            int i = (new Random().nextInt(8) + 1);
            String imgUrl = baseUrl + "/download/resources/com.renlara.confluence.app.awesome-macros:awesome-macros/images/samples/sample-image" + i + ".jpg";
            // The animation is appended to a class name, e.g. fade gives am-gallery-item-fade.
            String img = "<figure class='am-media-container image am-gallery-item-none am-gallery-item-" +  escapeAttribute(animation) + "'>" +
                "<img src='" + imgUrl + "' class='am-image'" +
                "data-image-src='" + imgUrl;

            // A blank or null height omits the inline style, so the image keeps its natural size.
            if (StringUtils.isNotBlank(height)){
                img = img + "' style='width:auto; height:" + escapeAttribute(height) + ";'></figure>";
            }else {
                img = img + "'></figure>";
            }

            images.add(img);
        }
        return images;
    }

    /**
     * Escapes the five HTML-special characters so the value stays inside a quoted attribute, e.g.
     * a'b becomes a&#39;b. Null passes through as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the image samples, this is one fixed placeholder with no random choice.
     */
    public static String getDocumentDefaultImage(SettingsManager settingsManager){
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        return baseUrl + "/download/resources/com.renlara.confluence.app.awesome-macros:awesome-macros/images/samples/sample-document.jpg";
    }

    public static String getNotFoundImage(SettingsManager settingsManager){
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        return baseUrl + "/download/resources/com.renlara.confluence.app.awesome-macros:awesome-macros/images/samples/not-found.jpg";
    }
}
