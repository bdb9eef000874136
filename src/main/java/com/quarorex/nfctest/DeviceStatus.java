/*
 * Gathers a tag's status into one map through a Query supplied by the caller. load reads command 1
 * with a short wait and retries once with a longer wait if model or fw is still missing. It then
 * identifies the device and, for boards that are not om6626, reads command 228 when no valid
 * activation flag has arrived. merge parses key=value reply text, and isTagAdvertisement filters
 * scan results.
 */
package com.quarorex.nfctest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class DeviceStatus {
    interface Query {
        /** Reads status fields for {@code cmd} into {@code status}.
         * @param ms maximum wait in milliseconds.
         */
        void read(int cmd, long ms, Map<String, String> status) throws Exception;
    }

    static Map<String, String> load(Query query) throws Exception {
        Map<String, String> status = new HashMap<>();
        query.read(1, 2600L, status);
        // The retry reads into the same map, so fields from the first reply stay unless the second
        // reply overwrites them.
        if (!hasIdentity(status)) query.read(1, 4200L, status);
        if (!hasIdentity(status)) throw new IOException(status.isEmpty()
            ? "蓝牙已连接，但价签没有回复状态"
            : "价签回复缺少型号或固件版本");
        // identify throws for unsupported models, so an unknown tag fails here. The extra
        // activation read is not checked afterwards.
        DeviceProfile profile = DeviceProfile.identify(status);
        if (!profile.om6626 && !hasActivation(status))
            query.read(228, 1700L, status);
        return status;
    }

    static boolean hasIdentity(Map<String, String> status) {
        return !status.getOrDefault("model", "").isEmpty() && !status.getOrDefault("fw", "").isEmpty();
    }

    static boolean hasActivation(Map<String, String> status) {
        String value = status.get("active");
        return "0".equals(value) || "1".equals(value);
    }

    /** True for names starting with "YMTX_" (any case) or for bonded devices. */
    static boolean isTagAdvertisement(String advertisedName, boolean systemBonded) {
        // && binds tighter than ||, so a bonded device matches even when its name is null or lacks
        // the prefix.
        return advertisedName != null && advertisedName.regionMatches(true, 0, "YMTX_", 0, 5) || systemBonded;
    }

    /** Merges key=value lines into the status; "active" only accepts 0 or 1. */
    static void merge(Map<String, String> status, String lines) {
        for (String field : lines.split("[\r\n]+")) {
            int sep = field.indexOf('=');
            // A sep below 1 skips lines that have no '=' or that begin with '='. Later checks drop
            // empty values and keys that are not lower-case identifiers. For example, "Model=x" is
            // ignored, and "active=2" is ignored so any earlier active value is kept.
            if (sep < 1) continue;
            String key = field.substring(0, sep).trim();
            String value = field.substring(sep + 1).trim();
            if (!value.isEmpty() && key.matches("[a-z][a-z0-9_]*")
                && (!"active".equals(key) || "0".equals(value) || "1".equals(value)))
                status.put(key, value);
        }
    }
}
