package org.jeecg.modules.jmreport.desreport.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecgframework.minidao.annotation.Transient;
import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 积木报表
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class JimuReport {
    
    private String id;
    
    /**
     * 编码
     */
    private String code;

    /**
     * 名称
     */
    private String name;

    /**
     * 报表备注
     */
    private String note;

    /**
     * 报表状态
     */
    private String status;

    /**
     * 类型
     */
    private String type;

    /**
     * json格式报表配置
     */
    private String jsonStr;

    /**
     * json格式报表配置（由jsonStrJson生成）
     */
    @Deprecated
    public String getJsonStr() {
        // Ignores the jsonStr field and re-serializes the object, so an empty config such as "{}"
        // comes back as null.
        if (getJsonStrJson()!=null && !getJsonStrJson().isEmpty()) {
            return getJsonStrJson().toJSONString();
        }
        return null;
    }

    /**
     * json格式报表配置 （过渡使用）
     */
    @Deprecated
    public void setJsonStr(String jsonStr) {
        // Raw text is only parsed on the first getJsonStrJson call.
        this.jsonStr = jsonStr;
    }

    /**
     * json格式报表配置（JSON类型）
     */
    @JSONField(serialize = false)
    @JsonIgnore
    private JSONObject jsonStrJson;

    /**
     * Lazily parses stored jsonStr text. Lombok's generated equals, hashCode and toString call
     * getters by default, so they can also trigger this parse.
     */
    public JSONObject getJsonStrJson() {

        //兼容旧数据：由jsonStr解析并清空jsonStr
        if ((jsonStrJson==null || jsonStrJson.isEmpty()) && OkConvertUtils.isNotEmpty(jsonStr)) {
            // OrderedField keeps the keys in their stored order, so getJsonStr writes them back in
            // the same order.
            jsonStrJson = JSONObject.parseObject(jsonStr, Feature.OrderedField);
            // Blanks the text once parsed so the object becomes the only copy. Later setting an
            // empty object will not restore the old text.
            jsonStr = jsonStr.replaceAll(".*", "");
        }

        return jsonStrJson;
    }
    /**
     * A non-empty object set here takes precedence, so any stored jsonStr text is never parsed.
     */
    public void setJsonStrJson(JSONObject jsonStrJson) {
        this.jsonStrJson = jsonStrJson;
    }

    /**
     * 接口地址
     */
    private String apiUrl;

    /**
     * 接口请求Method
     */
    private String apiMethod;

    /**
     * 接口请求编码
     */
    private String apiCode;

    // 缩略图
    private String thumb;

    // 文件格式
    private Integer template;

    /**
     * 创建人
     */
    private String createBy;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改人
     */
    private String updateBy;

    /**
     * 修改时间
     */
    private Date updateTime;

    private Map<String, Object> dataList;

    private Map<String, List<JmDictModel>> dictInfo;

    /**
     * 是否删除
     */
    @Excel(name = "删除标识", width = 15)
    private Integer delFlag;

    // 访问量
    private Long viewCount;

    // css增强字符串
    private String cssStr;
    // js增强字符串
    private String jsStr;
    // 代码增强字符串
    private String pyStr;

    // 租户id
    private String tenantId;

    // 更新次数
    private Integer updateCount;

    // 报表刷新模式
    @Transient
    private Boolean isRefresh;

    // 分享预览url
    @Transient
    private String shareViewUrl;

    //提交表单功能开关
    private Integer submitForm;

    // 1 when the report has sheets besides its own design (jimu_report_sheet)
    private Integer isMultiSheet;

    // the name of the sheet being read
    @Transient
    private String currentSheetName;


    // the id of the sheet being read ("default" or empty: the report's own design)
    @Transient
    private String currentSheetId;

    // the task that collects the texts to translate while the report is viewed
    @Transient
    private String i18nTaskId;

    // the real names of the users who created and last changed the report (report list)
    @Transient
    private String createByName;

    @Transient
    private String updateByName;

    // the sheets of a multi-sheet report (id, name, order) that the designer loads
    @Transient
    private List<Map<String, Object>> sheets;
}
