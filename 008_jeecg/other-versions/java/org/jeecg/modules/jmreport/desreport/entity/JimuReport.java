/*
 * Holds one report record, including its design JSON, which is kept both as raw text (jsonStr) and
 * as a lazily parsed JSONObject (jsonStrJson). getJsonStrJson parses the text on first use and
 * then blanks it, and getJsonStr serializes back from the parsed object, so after the first parse
 * the JSONObject is the copy that counts.
 */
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
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecgframework.minidao.annotation.Transient;
import org.jeecgframework.poi.excel.annotation.Excel;

@ToString
@EqualsAndHashCode
@Accessors(chain = true)
@Setter
@Getter
@Data
public class JimuReport {

	private String id;
	/**代码编号*/
	private String code;
	/**名称*/
	private String name;
	/**备注*/
	private String note;
	/**状态*/
	private String status;
	/**类型*/
	private String type;
	/**json字符*/
	// 迁移数据到字段jsonStrJson后，不要调用此getter，请用setJsonStrJson()函数
	private String jsonStr;
	/**json字符(JSONObject)*/
	@JSONField(serialize = false)
	@JsonIgnore
	private JSONObject jsonStrJson;
	/**接口地址*/
	private String apiUrl;
	/**接口请求方式*/
	private String apiMethod;
	/**接口编码*/
	private String apiCode;
	/**缩略图*/
	private String thumb;
	/**是否模板*/
	private Integer template;
	/**创建人*/
	private String createBy;
	/**创建时间*/
	private Date createTime;
	/**更新人*/
	private String updateBy;
	/**更新时间*/
	private Date updateTime;
	/**用来存储数据集*/
	private Map<String,Object> dataList;
	/**用来存储字典信息*/
	private Map<String,List<JmDictModel>> dictInfo;
	/**删除标识*/
	@Excel(name = "删除标识", width = 15)
	private Integer delFlag;
	/**查看次数*/
	private Long viewCount;
	/**样式文件*/
	private String cssStr;
	/**脚本文件*/
	private String jsStr;
	/**代码源*/
	private String pyStr;
	/**租户ID*/
	private String tenantId;
	/**更新次数*/
    private Integer updateCount;
	/**数据是否需要刷新*/
	@Transient
	private Boolean isRefresh;
	/**免登陆查看,分享地址*/
	@Transient
	private String shareViewUrl;
	/**表单提交*/
	private Integer submitForm;

	@Deprecated //谨慎使用此get方法 可能引起脏读问题
	public String getJsonStr() {
		// Reads through getJsonStrJson, so this call itself may parse jsonStr; for example jsonStr
		// "{}" parses to an empty object, and null is returned.
		if(getJsonStrJson() == null || getJsonStrJson().isEmpty()) {
			return null;
		} else {
			return getJsonStrJson().toJSONString();
		}
	}

	//调用这个set函数后，不要再调用getJsonStr()，不然会引起数据不一致问题
	public void setJsonStr(String jsonStr) {
		// Only the raw field changes: if jsonStrJson already holds a non-empty object, the getters
		// keep returning that object and ignore this text.
		this.jsonStr = jsonStr;
	}

	public JSONObject getJsonStrJson() {
		//这种写法兼容jsonStrJson未设置值情况和设置为空json对象两种场景，比较保险
		if((jsonStrJson == null || jsonStrJson.isEmpty()) && OkConvertUtils.isNotEmpty(jsonStr)) {
			jsonStrJson = JSONObject.parseObject(jsonStr, Feature.OrderedField);
			jsonStr = jsonStr.replaceAll(".*", ""); //先置空吧，反正后续也不会在getJsonStr()了
		}
		return jsonStrJson;
	}

	public void setJsonStrJson(JSONObject jsonStrJson) {
		this.jsonStrJson = jsonStrJson;
	}
}
