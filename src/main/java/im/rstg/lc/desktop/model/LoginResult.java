/*
 * Holds the session token and account fields from a login, register or guest_login reply; fields
 * missing from the reply keep these defaults.
 */
package im.rstg.lc.desktop.model;

/** 登录/访客登录成功结果 */
public class LoginResult {
    public String token = "";
    public String userType = "user"; // "user" | "guest"
    public String userId = "";
    public String username = "";
    public String nickname = "";
    public String email = "";     // 邮箱（缺省为空）
    public boolean emailBound = true; // 邮箱绑定状态（缺省视为已绑定）
    public String phone = "";     // 绑定的手机号（未绑定为空）
}
