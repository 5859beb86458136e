/*
 * Fetches the server's version endpoint and turns the JSON reply into an Info object describing
 * the latest desktop release. fetch is blocking, with an 8 s connect and 12 s read timeout, and
 * every failure becomes a null return instead of an exception. hasUpdate is decided by isNewer,
 * which compares dotted version strings segment by segment using parts() to pull the digits out of
 * each segment.
 */
package im.rstg.lc.desktop.update;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.net.Json;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查桌面端新版：请求服务端 /api/ver。
 *
 * 读取的字段：
 *   desktop_latest  新版 版本号，如 "0.1.6"
 *   desktop_url     下载页 URL
 *   desktop_size    jar 字节数
 *   desktop_jar_url jar 直链（可空）
 *   desktop_notes   发布说明（可空）
 *
 * 网络失败或无版本号时返回 null。
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    /** 更新检查结果 */
    public static class Info {
        /**
         * Set only by fetch, from isNewer(latest, current).
         */
        public boolean hasUpdate;
        public String latest = "";
        /**
         * Fixed to the running build, so callers can show both versions from one object.
         */
        public String current = Constants.DESKTOP_VERSION;
        public String url = "";        // 下载页
        public String jarUrl = "";     // 直链
        public String notes = "";      // 发布说明
        public long size = 0;
    }

    /** 同步查询 /api/ver（调用方加 Async 包装以免阻塞 EDT） */
    public static Info fetch() {
        HttpURLConnection c = null;
        try {
            URL u = new URL(Constants.WEB_BASE + Constants.API_VERSION_PATH);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "LiteChat-Desktop/" + Constants.DESKTOP_VERSION);
            // Any non-200 status counts as "no information" rather than as an error.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            Json j = Json.parse(new String(bo.toByteArray(), "UTF-8"));
            Info i = new Info();
            i.latest = j.getString("desktop_latest", "");
            i.url = j.getString("desktop_url", "");
            i.jarUrl = j.getString("desktop_jar_url", "");
            i.notes = j.getString("desktop_notes", "");
            i.size = j.getLong("desktop_size", 0);
            // A reply without desktop_latest is treated as failure, even if the other fields are
            // present.
            if (i.latest.isEmpty()) return null;
            i.hasUpdate = isNewer(i.latest, Constants.DESKTOP_VERSION);
            return i;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 逐段数字比较 x.y.z；缺段视为 0。若 a > b 返回 true。 */
    public static boolean isNewer(String a, String b) {
        // Example: "0.1.10" vs "0.1.9" gives [0,1,10] vs [0,1,9], and 10 > 9 returns true. "1.2"
        // vs "1.2.0" pads the shorter one with 0, finds every segment equal, and returns false.
        int[] x = parts(a), y = parts(b);
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            int u = i < x.length ? x[i] : 0;
            int v = i < y.length ? y[i] : 0;
            if (u > v) return true;
            if (u < v) return false;
        }
        return false;
    }
    private static int[] parts(String v) {
        if (v == null) return new int[0];
        // Example: "v1.2-beta" splits into "v1" and "2-beta", and stripping non-digits yields [1,
        // 2].
        String[] arr = v.trim().split("\\.");
        int[] out = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            try { out[i] = Integer.parseInt(arr[i].replaceAll("[^0-9]", "")); }
            catch (Exception e) { out[i] = 0; }
        }
        return out;
    }
}
