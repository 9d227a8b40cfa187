/*
 * Parses a JSON upload configuration into an ordered, unmodifiable list of upload targets, each
 * holding an https endpoint, the params text, its signature and optional extra form fields.
 * parseTargets checks the version and the targets array and hands each element to parseTarget; any
 * invalid element makes the whole result null. assembliesUrl turns the endpoint into the URL the
 * uploader posts to.
 */
package app.mdm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 截圖上傳單目標描述：v=2 JSON 結構 targets 中的一項。
 * 包含發往 Transloadit Assembly 所需的參數、簽名和 meta。
 */
public final class UploadTarget {
    /** 目標類型 */
    public final String type;
    /** 上傳端點基址（解析時已要求以 https:// 開頭） */
    public final String endpoint;
    /** multipart "params" 字段原文 */
    public final String paramsString;
    /** 簽名值，與 paramsString 配對發送 */
    public final String signature;
    /** 附加 form 字段，只含非空值 */
    public final Map<String, String> meta;

    UploadTarget(String type, String endpoint, String paramsString, String signature, Map<String, String> meta) {
        this.type = type;
        this.endpoint = endpoint;
        this.paramsString = paramsString;
        this.signature = signature;
        this.meta = meta;
    }

    /**
     * 解析上傳配置 JSON，返回目標列表（保持原順序）。
     * 僅當 v=2 且每個 target 可構造為 {@link UploadTarget} 時返回非空列表。
     *
     * @param screenUploadJson 上傳配置 JSON
     * @return 不可修改的目標列表，或 null（格式錯誤/無可用目標）
     */
    public static List<UploadTarget> parseTargets(String screenUploadJson) {
        // Null is returned for every rejection, including malformed JSON caught below, so callers
        // cannot tell the causes apart.
        if (screenUploadJson == null || screenUploadJson.isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(screenUploadJson);
            // A missing v reads as -1 and is rejected like any version other than 2.
            if (root.optInt("v", -1) != 2) {
                return null;
            }
            JSONArray arr = root.optJSONArray("targets");
            if (arr == null || arr.length() == 0) {
                return null;
            }
            List<UploadTarget> targets = new ArrayList<>(arr.length());
            // All or nothing: with three targets where the second lacks a signature, the result is
            // null, not a list of the other two.
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject yields null for a non-object element, which parseTarget rejects.
                UploadTarget target = parseTarget(arr.optJSONObject(i));
                if (target == null) {
                    return null;
                }
                targets.add(target);
            }
            return Collections.unmodifiableList(targets);
        } catch (JSONException e) {
            return null;
        }
    }

    private static UploadTarget parseTarget(JSONObject node) {
        if (node == null) {
            return null;
        }
        String type = node.optString("type", "");
        JSONObject payload = node.optJSONObject("payload");
        if (type.isEmpty() || payload == null) { return null; }
        String endpoint = payload.optString("endpoint", "");
        String paramsString = payload.optString("paramsString", "");
        String signature = payload.optString("signature", "");
        if (!endpoint.startsWith("https://") || paramsString.isEmpty() || signature.isEmpty()) {
            return null;
        }
        // Keeps the order keys() yields, which becomes the order of the extra form parts in each
        // upload.
        Map<String, String> meta = new LinkedHashMap<>();
        JSONObject metaNode = payload.optJSONObject("meta");
        if (metaNode != null) {
            Iterator iterator = metaNode.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = metaNode.optString(key, "");
                // Missing and empty meta values are both dropped, because optString defaults to
                // "".
                if (!value.isEmpty()) {
                    meta.put(key, value);
                }
            }
        }
        return new UploadTarget(type, endpoint, paramsString, signature, Collections.unmodifiableMap(meta));
    }

    /** 去掉 endpoint 尾部的斜線後附加 "/assemblies" */
    public String assembliesUrl() {
        // Strips every trailing slash, so an endpoint ending in "/up//" yields
        // ".../up/assemblies".
        String base = endpoint;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/assemblies";
    }
}
