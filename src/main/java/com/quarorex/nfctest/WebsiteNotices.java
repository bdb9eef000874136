/*
 * Fetches the site's notice feed and turns it into at most 50 trimmed, non-empty lines of text.
 */
package com.quarorex.nfctest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebsiteNotices {
    static List<String> load() throws Exception {
        HttpURLConnection connection = OfficialFirmware.request("/api/notice");
        try (InputStream input = connection.getInputStream()) {
            // Reads the body through readBounded with a 64 KiB limit before parsing it as UTF-8
            // JSON.
            byte[] bytes = OfficialFirmware.readBounded(input, 64 * 1024);
            return parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } finally { connection.disconnect(); }
    }

    static List<String> parse(JSONObject body) throws Exception {
        JSONObject notice = body.getJSONObject("notice");
        // A missing or false enabled flag yields an empty list; a missing notice object throws
        // from getJSONObject.
        if (!notice.optBoolean("enabled")) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        JSONArray entries = notice.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length() && result.size() < 50; i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                String value = entry.optString("text", "").trim();
                if (!value.isEmpty()) result.add(value);
            }
        }
        // The plain text field is only a fallback when entries gave nothing; it is split on LF or
        // CRLF.
        if (result.isEmpty()) {
            for (String line : notice.optString("text", "").split("\\r?\\n")) {
                if (!line.trim().isEmpty() && result.size() < 50) result.add(line.trim());
            }
        }
        return result;
    }
}
