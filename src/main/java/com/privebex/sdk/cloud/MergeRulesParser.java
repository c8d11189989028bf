/*
 * Turns merge-rules JSON text into a ParsedRules holding the version and an unmodifiable
 * path-to-strategy map in file order. parse either returns the whole result or throws, so no
 * partial rules ever escape.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.SdkInitException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the merge-rules asset: a JSON object with a positive integer "version" and a "rules"
 * array of objects, each with a non-empty "path" and "strategy". Bad text fails init with
 * MERGE_RULE_INVALID.
 */
public final class MergeRulesParser {
    private MergeRulesParser() {
    }

    public static final class ParsedRules {
        public final int version;
        /** Strategy by path, in file order. */
        public final Map<String, String> strategies;

        ParsedRules(int version, Map<String, String> strategies) {
            this.version = version;
            // This is an unmodifiable view over the LinkedHashMap that parse built and keeps no
            // other reference to.
            this.strategies = Collections.unmodifiableMap(strategies);
        }
    }

    public static ParsedRules parse(String text) {
        JSONObject root;
        try {
            // Any parse failure becomes the same MERGE_RULE_INVALID error.
            root = new JSONObject(text);
        } catch (Exception e) {
            throw fail("merge rules are not a valid JSON object");
        }
        // A missing version reads as 0 and so fails the check.
        int version = root.optInt("version", 0);
        JSONArray rules = root.optJSONArray("rules");
        if (version <= 0 || rules == null) {
            throw fail("merge rules need a positive version and a rules array");
        }
        Map<String, String> strategies = new LinkedHashMap<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // A non-object element gives a null rule, hence an empty path, and fails. Trimming
            // makes " coins " and "coins" the same path. An empty rules array passes with an empty
            // map.
            String path = rule == null ? "" : rule.optString("path", "").trim();
            String strategy = rule == null ? "" : rule.optString("strategy", "").trim();
            // put returns the earlier strategy for a repeated path, so two rules with path "coins"
            // fail at the second one's index.
            if (path.isEmpty() || strategy.isEmpty() || strategies.put(path, strategy) != null) {
                throw fail("rules[" + i + "] needs a unique path and a strategy");
            }
        }
        return new ParsedRules(version, strategies);
    }

    private static SdkInitException fail(String message) {
        // The error is returned rather than thrown, so callers write throw fail(...) and the
        // compiler sees that the branch ends.
        return new SdkInitException("MERGE_RULE_INVALID", message);
    }
}
