package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.util.Set;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormVersion;

/**
 * 处理设计表单的配置项同步。
 *
 * <p>该类负责在设计表单和版本之间合并指定的配置项，确保版本中的配置信息与设计表单中的配置信息一致。
 * 它主要处理 {@code DesignForm} 和 {@code DesignFormVersion} 实体之间的配置同步。</p>
 *
 * <h3>配置项说明</h3>
 * <ul>
 *     <li>{@code enableComment} - 是否启用备注</li>
 *     <li>{@code disabledAutoGrid} - 是否禁用自动栅格间距</li>
 *     <li>{@code allowExternalLink} - 是否允许外链</li>
 *     <li>{@code externalLinkShowData} - 是否显示数据</li>
 *     <li>{@code headerImgUrl} - 表头图片URL</li>
 *     <li>{@code externalTitle} - 外部标题</li>
 *     <li>{@code enableNotice} - 是否启用通知</li>
 *     <li>{@code noticeMode} - 通知方式</li>
 *     <li>{@code allowPrint} - 是否允许打印</li>
 *     <li>{@code allowJmReport} - 是否允许 JmReport 报表</li>
 *     <li>{@code jmReportURL} - JmReport 报表URL</li>
 * </ul>
 *
 * @see DesignForm
 * @see DesignFormVersion
 */
public class DesformConfigMerger {
    private static final Set<String> CONFIG_KEYS_TO_SYNC = Set.of("enableComment", "disabledAutoGrid", "allowExternalLink",
            "externalLinkShowData", "headerImgUrl", "externalTitle", "enableNotice", "noticeMode", "noticeType", "noticeReceiver",
            "allowPrint", "allowJmReport", "jmReportURL", "defaultLoadLargeControls");

    /**
     * 将设计表单和版本之间的指定配置项合并。
     *
     * <p>此方法以 {@code designFormVersion} 的设计 JSON 为基础，用 {@code designForm} 中的指定配置项覆盖，
     * 并将结果写回 {@code designForm}。
     * 如果 {@code designForm} 或 {@code designFormVersion} 为null或其 {@code desformDesignJson} 字段为空，
     * 或者 {@code designForm} 中没有 config 配置，则直接返回，不进行任何操作。</p>
     *
     * @param designForm 设计表单实体，提供要同步的配置项并接收合并结果，如果为null或{@code desformDesignJson}为空，则不进行操作
     * @param designFormVersion 设计表单版本实体，提供合并的基础设计 JSON，如果为null或{@code desformDesignJson}为空，则不进行操作
     */
    public static void mergeConfigIntoForm(DesignForm designForm, DesignFormVersion designFormVersion) {
        if (designFormVersion == null || oConvertUtils.isEmpty(designFormVersion.getDesformDesignJson())) {
            return;
        }

        if (designForm == null || oConvertUtils.isEmpty(designForm.getDesformDesignJson())) {
            return;
        }

        JSONObject desformJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONObject desformConfig = desformJson.getJSONObject("config");
        if (desformConfig == null) {
            return;
        }

        JSONObject desformVersionJson = JSON.parseObject(designFormVersion.getDesformDesignJson());
        JSONObject desformVersionConfig = desformVersionJson.getJSONObject("config");
        if (desformVersionConfig == null) {
            desformVersionConfig = new JSONObject();
        }

        // 从目标 designForm 中提取配置项，并应用到版本的设计 JSON 中
        for (String key : CONFIG_KEYS_TO_SYNC) {
            if (desformConfig.containsKey(key)) {
                desformVersionConfig.remove(key);
                desformVersionConfig.put(key, desformConfig.get(key));
            }
        }

        desformVersionJson.put("config", desformVersionConfig);
        designForm.setDesformDesignJson(desformVersionJson.toJSONString(new JSONWriter.Feature[0]));
    }

    /**
     * 将所给设计表单中的指定配置项合并到设计表单版本对象中。
     *
     * <p>该方法从当前设计 JSON 中提取指定的配置项，并将它们应用到版本设计 JSON 中；
     * 当前设计 JSON 中不存在的配置项会从版本配置中移除。</p>
     *
     * @param currentDesignJson 当前设计表单中的 JSON 字符串
     * @param versionDesignJson 当前设计表单版本中的 JSON 字符串
     * @return 合并后的设计表单版本中的 JSON 字符串
     */
    public static String mergeConfigIntoVersion(String currentDesignJson, String versionDesignJson) {
        JSONObject versionJson = JSON.parseObject(versionDesignJson);
        JSONObject versionConfig = versionJson.getJSONObject("config");
        if (versionConfig == null) {
            versionConfig = new JSONObject();
        }
        JSONObject currentConfig = null;
        if (oConvertUtils.isNotEmpty(currentDesignJson)) {
            currentConfig = JSON.parseObject(currentDesignJson).getJSONObject("config");
        }
        if (currentConfig == null) {
            currentConfig = new JSONObject();
        }
        // 从目标中提取配置项，并应用到当前版本对象中
        for (String key : CONFIG_KEYS_TO_SYNC) {
            if (currentConfig.containsKey(key)) {
                versionConfig.put(key, currentConfig.get(key));  // currentConfig 中包含该字段：添加/更新字段
            } else {
                versionConfig.remove(key);  // 目标字段已经不存在，则移除该字段
            }
        }

        versionJson.put("config", versionConfig);
        return JSON.toJSONString(versionJson, JSONWriter.Feature.WriteMapNullValue);
    }

}
