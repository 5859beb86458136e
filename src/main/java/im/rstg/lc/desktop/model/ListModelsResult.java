/*
 * Pairs the parsed model list with the default model id, and the constructor replaces both field
 * initializers with its arguments.
 */
package im.rstg.lc.desktop.model;

import java.util.ArrayList;
import java.util.List;

/** list_models 返回：模型列表 + 默认模型 */
public class ListModelsResult {
    public List<ModelDto> models = new ArrayList<>();
    public String defaultModel = "";

    public ListModelsResult(List<ModelDto> models, String defaultModel) {
        this.models = models;
        this.defaultModel = defaultModel;
    }
}
