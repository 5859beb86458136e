package im.rstg.lc.desktop.model;

/** 用户详情（对应 get_user_info） */
public class UserInfo {
    public String email = "";       // 当前邮箱
    public String username = "";    // 用户名
    public String nickname = "";    // 昵称
    public String avatarUrl = "";   // 头像（空串=默认）
    /**
     * Defaults to true; getUserInfo keeps that when email_bound is absent.
     */
    public boolean emailBound = true; // 邮箱绑定状态（缺省视为已绑定）
    public String phone = "";       // 绑定的手机号（未绑定为空）
}
