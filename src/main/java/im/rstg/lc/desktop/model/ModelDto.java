package im.rstg.lc.desktop.model;

/** 模型信息（对应服务器 list_models 的 models[]） */
public class ModelDto {
    public String id = "";      // 内部ID，发给服务器的值
    public String label = "";   // 显示名
    public String tags = "";    // 标签
    public String desc = "";    // 描述
    /**
     * False unless the server sends vision and it reads as true.
     */
    public boolean vision = false; // 是否支持识图（服务器下发 vision）
}
