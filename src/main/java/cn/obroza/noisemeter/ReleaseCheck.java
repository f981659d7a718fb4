/*
 * Finds the newest published release tag of a fixed repository and compares version strings.
 * latest() first asks the JSON releases API. On any IOException or JSONException it falls back to
 * a HEAD request on the latest-release page and takes the tag from that redirect's Location
 * header. Both requests go through connect(), which sets timeouts, disables caching and turns off
 * automatic redirects so the fallback can read Location itself.
 */
package cn.obroza.noisemeter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseCheck {
    private static final String REPOSITORY = "sample-dev/noise-meter";
    // The two hosts, which the properties noisemeter.web and noisemeter.api can point elsewhere.
    private static final String WEB = System.getProperty("noisemeter.web", "https://github.com/");
    private static final String API = System.getProperty("noisemeter.api", "https://api.github.com/");
    static final String PAGE = WEB + REPOSITORY + "/releases/latest";
    private static final String TAG_PREFIX = WEB + REPOSITORY + "/releases/tag/";
    private static final String LATEST_API =
            API + "repos/" + REPOSITORY + "/releases/latest";
    /**
     * Each part has 1 to 8 digits, so it always fits in an int (99,999,999 is below 2^31).
     */
    private static final Pattern VERSION = Pattern.compile("v?([0-9]{1,8})\\.([0-9]{1,8})\\.([0-9]{1,8})");

    /**
     * Errors from the API attempt are dropped; only a failure of the fallback reaches the caller.
     */
    static String latest() throws IOException {
        try {
            return latestFromApi();
        } catch (IOException | JSONException apiFailure) {
            HttpsURLConnection connection = connect(PAGE);
            try {
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Only a 3xx status with a Location header is accepted.
                if (status < 300 || status > 399 || location == null) {
                    throw new IOException("无法获取发行版本");
                }
                // Location is resolved against PAGE so a relative target also works. For example,
                // a target ending in /releases/tag/v1.2.3 yields "v1.2.3".
                String resolved = new URL(new URL(PAGE), location).toExternalForm();
                if (!resolved.startsWith(TAG_PREFIX)) throw new IOException("未知发行地址");
                return resolved.substring(TAG_PREFIX.length());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String latestFromApi() throws IOException, JSONException {
        HttpsURLConnection connection = connect(LATEST_API);
        try {
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            // Any status other than 200 makes latest() use the fallback.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("无法读取发行信息");
            }
            byte[] body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size check runs before each write, so the body never grows past 256 KiB.
                    if (output.size() + read > 256 * 1024) throw new IOException("发行信息异常");
                    output.write(buffer, 0, read);
                }
                body = output.toByteArray();
            }
            JSONObject release = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Missing fields throw JSONException. A draft or prerelease throws IOException. Either
            // way latest() falls back to the redirect.
            if (release.getBoolean("draft") || release.getBoolean("prerelease")) {
                throw new IOException("尚无正式发行");
            }
            return release.getString("tag_name");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns negative, zero or positive as local is older, equal or newer. Parts compare
     * numerically: "1.10.0" against "v1.9.3" gives positive at part two. matches() requires the
     * whole string, so a suffix such as "-beta" is rejected.
     */
    static int compare(String local, String remote) throws IOException {
        Matcher left = VERSION.matcher(local);
        Matcher right = VERSION.matcher(remote);
        if (!left.matches() || !right.matches()) throw new IOException("无法识别版本号");
        for (int part = 1; part <= 3; part++) {
            int difference = Integer.compare(
                    Integer.parseInt(left.group(part)), Integer.parseInt(right.group(part)));
            if (difference != 0) return difference;
        }
        return 0;
    }

    private static HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(4500);
        connection.setReadTimeout(6500);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "ObrozaNoiseMeter-Android");
        return connection;
    }
}
