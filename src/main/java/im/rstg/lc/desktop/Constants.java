/*
 * Collects the shared settings of the desktop client: server endpoints and timeouts, protocol and
 * version numbers, input length limits with a phone-number check, verification channels, fallback
 * model tables, prompt texts and display-setting tables. Host, port, web base and read timeout are
 * read from system properties when the class is initialized; because the fields are static final,
 * a property changed after that point does not alter them.
 */
package im.rstg.lc.desktop;

/** 端点与常量。地址可用系统属性覆盖，便于本地/开发/生产切换。 */
public final class Constants {
    private Constants() {}

    /** 交互端口。 */
    public static final String SERVER_HOST = System.getProperty("litechat.host", "server.litechat.example");
    /**
     * Integer.getInteger returns the given default both when the property is absent and when its
     * text is not a valid integer.
     */
    public static final int SERVER_PORT = Integer.getInteger("litechat.port", 48215);

    /** HTTP 基址。 */
    public static final String WEB_BASE = System.getProperty("litechat.webbase", "https://litechat.example");

    public static final String API_VERSION_PATH = "/api/ver";

    public static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Value is in milliseconds; OneShot sets this property to seconds times 1000 when -timeout is
     * given.
     */
    public static final int READ_TIMEOUT_MS = Integer.getInteger("litechat.readtimeout", 30000);

    /** 协议版本。 */
    public static final int PROTOCOL_VERSION = 2;

    /** 历史保留条数。 */
    public static final int MAX_HISTORY = 20;

    /** 验证码冷却秒：邮箱 120，手机 62。 */
    public static final int CODE_COOLDOWN_EMAIL_SEC = 120;
    public static final int CODE_COOLDOWN_SMS_SEC = 62;

    /** 注册用户名长度。 */
    public static final int USERNAME_MIN = 6;
    public static final int USERNAME_MAX = 20;
    /** 密码长度。 */
    public static final int PASSWORD_MIN = 8;
    public static final int PASSWORD_MAX = 30;
    /** 国内手机号：11 位 */
    public static final int PHONE_LEN = 11;
    /**
     * Length is checked first so the charAt(0) and charAt(1) probes stay in range, then the
     * prefix, then that every character is a digit; a 10-digit string or one starting "12" is
     * rejected, while an 11-digit string starting "13" to "19" passes.
     */
    public static boolean isPhone(String p) {
        if (p == null || p.length() != PHONE_LEN) return false;
        // 11 位且首位 1、第二位 3-9（中国大陆手机段，简化版）
        if (p.charAt(0) != '1' || p.charAt(1) < '3' || p.charAt(1) > '9') return false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** 渠道标识。 */
    public static final String CHANNEL_EMAIL = "email";
    public static final String CHANNEL_SMS = "sms";

    /** 默认模型。 */
    public static final String DEFAULT_MODEL = "spark-x2.5-4b";

    /** 桌面版本号。 */
    public static final String DESKTOP_VERSION = "0.1.6";

    /** 本地 fallback 模型清单。 */
    public static final String[][] MODELS_FALLBACK = {
        {"spark-x2.5-4b", "Spark-X2.5", "[1M] [文本] [搜索]"},
        {"xophunyuanocr", "HunyuanOCR", "[32K] [图像理解]"},
        {"nvidia/nemotron-3-super-120b-a12b:free", "英伟达Nemotron 3 Super", "[文字] [急速输出]"}
    };
    /** fallback 视觉模型白名单。 */
    public static final String[] VISION_MODELS_FALLBACK = { "xophunyuanocr" };
    /** 视觉模型标签。 */
    public static final String VISION_TAG = "图像";
    /** fallback 搜索模型白名单。 */
    public static final String[] SEARCH_MODELS_FALLBACK = { "spark-x2.5-4b" };
    public static final String SEARCH_TAG = "搜索";

    /** 对话提示文案。 */
    public static final String MSG_WAITING = "正在等待模型响应，请稍后……";
    public static final String MSG_MODEL_FAULT = "模型故障，请切换模型或稍后重试。";
    public static final String MSG_SERVER_DOWN = "无法连接到 LiteChat 服务器，请检查网络后重试";

    /** 登录过期文案。 */
    public static final String MSG_AUTH_EXPIRED = "登录已过期，请重新登录";

    /** 显示设置：字号倍率。 */
    public static final double[] FONT_SCALES = { 0.85, 1.00, 1.15, 1.30 };
    /**
     * Names match FONT_SCALES by index, so both arrays must keep the same length and order; index
     * 1 is the 1.00 standard size.
     */
    public static final String[] FONT_SCALE_NAMES = { "小", "标准", "大", "特大" };
    /** 输入栏高度：0 = 自动；1-4 = 固定 N 行。 */
    public static final int[] INPUT_LINES = { 0, 1, 2, 3, 4 };
    /**
     * Names match INPUT_LINES by index; index 0 is the automatic height and each other index
     * equals its fixed line count.
     */
    public static final String[] INPUT_LINE_NAMES = { "自动", "1 行", "2 行", "3 行", "4 行" };
}
