/*
 * Keeps the desktop app's settings and login session in one Properties file, in a LiteChat
 * directory under APPDATA, or under user.home when APPDATA is unset. The file is read once in the
 * constructor. Every setter writes the whole file back at once, so memory and disk match after
 * each call returns. Read and write errors are swallowed: a missing or unreadable file yields
 * defaults, and a failed save keeps the change only in memory. Typed getters fall back to their
 * default when a stored value does not parse.
 */
package im.rstg.lc.desktop.repo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Local desktop config persisted to LiteChat/config.properties under %APPDATA%
 * (or user.home when %APPDATA% is not set).
 */
public class Config {
    private static final String DIR_NAME = "LiteChat";
    private static final String FILE_NAME = "config.properties";

    private final Properties props = new Properties();
    private final File file;

    public Config() {
        // Creates the directory on first run so that save can open the file for writing.
        File dir = new File(baseDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.file = new File(dir, FILE_NAME);
        // Fills the empty props before any getter can run. A missing file leaves every setting at
        // its default.
        load();
    }

    private static String baseDir() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty()) {
            return appData;
        }
        return System.getProperty("user.home", ".");
    }

    /** The LiteChat config directory. */
    public static File configDir() {
        // Builds the same path as the constructor, without creating the directory or needing an
        // instance.
        return new File(baseDir(), DIR_NAME);
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (Exception e) {
            // unreadable config -> keep what was loaded
        } finally {
            closeQuietly(in);
        }
    }

    public void save() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Rewrites the whole file from props each time, so the file holds exactly the current
            // in-memory keys.
            props.store(out, "LiteChat desktop config");
        } catch (Exception e) {
            // ignore
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public String get(String key, String def) {
        String value = props.getProperty(key);
        return value == null ? def : value;
    }

    public void set(String key, String value) {
        // A null value deletes the key, so a later get returns the caller's default instead of a
        // stored string.
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        save();
    }

    public double getDouble(String key, double def) {
        try {
            // When the key is missing, the default is formatted and parsed back. A stored value
            // such as abc fails to parse and yields def, so getFontScale would return 1.0.
            return Double.parseDouble(get(key, Double.toString(def)));
        } catch (Exception e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, Integer.toString(def)));
        } catch (Exception e) {
            return def;
        }
    }

    // ---------- session accessors ----------

    public String getToken() {
        return get("token", "");
    }

    public String getUserId() {
        return get("user_id", "");
    }

    public String getUserType() {
        // Defaults to account when the key is absent; saveSession writes either guest or account.
        return get("user_type", "account"); // guest | account
    }

    public String getUsername() {
        return get("username", "");
    }

    public String getNickname() {
        return get("nickname", "");
    }

    public String getEmail() {
        return get("email", "");
    }

    public String getPhone() {
        return get("phone", "");
    }

    public boolean isLoggedIn() {
        // A session exists exactly when a non-empty token is stored. logout removes the token,
        // which makes this false.
        return !getToken().isEmpty();
    }

    public void saveSession(String token, String userId, String userType, String username,
                            String nickname, String email, String phone) {
        // All seven fields are set before a single save. Null inputs become empty strings, since
        // Properties rejects null values.
        props.setProperty("token", nz(token));
        props.setProperty("user_id", nz(userId));
        props.setProperty("user_type", nz(userType));
        props.setProperty("username", nz(username));
        props.setProperty("nickname", nz(nickname));
        props.setProperty("email", nz(email));
        props.setProperty("phone", nz(phone));
        save();
    }

    public void setEmail(String email) {
        props.setProperty("email", nz(email));
        save();
    }

    public void setPhone(String phone) {
        props.setProperty("phone", nz(phone));
        save();
    }

    public void setNickname(String nickname) {
        props.setProperty("nickname", nz(nickname));
        save();
    }

    public void logout() {
        // Removes every session key but leaves device_id and the UI preferences, so the same
        // install id is reused on the next guest login.
        props.remove("token");
        props.remove("user_id");
        props.remove("username");
        props.remove("nickname");
        props.remove("email");
        props.remove("phone");
        props.remove("user_type");
        save();
    }

    // ---------- UI preferences ----------

    public double getFontScale() {
        return getDouble("font_scale", 1.0);
    }

    public void setFontScale(double scale) {
        props.setProperty("font_scale", Double.toString(scale));
        save();
    }

    public int getInputLines() {
        // Zero is returned when no line count was saved or the stored value does not parse.
        return getInt("input_lines", 0);
    }

    public void setInputLines(int lines) {
        props.setProperty("input_lines", Integer.toString(lines));
        save();
    }

    public String getLastModel() {
        return get("last_model", "");
    }

    public void setLastModel(String model) {
        props.setProperty("last_model", nz(model));
        save();
    }

    /**
     * Maps null to empty so that no setter hands null to Properties.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
