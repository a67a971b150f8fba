/* Stand-in for part of Confluence's API (atlassian JSON), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.json.jsonorg;

/** Hands on to org.json. */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(json.getJSONObject(key));
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(json.getJSONArray(key));
    }

    public String getString(String key) {
        return json.getString(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
