/* Stand-in for part of Confluence's API (atlassian JSON), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.json.jsonorg;

/** Hands on to org.json. */
public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(json.getJSONObject(index));
    }
}
