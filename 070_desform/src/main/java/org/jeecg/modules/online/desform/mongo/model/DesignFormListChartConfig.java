/*
 * Mongo document in design_form_list_chart_config that records one chart on a form's list page:
 * its title, chart id, owning form code, display type, order, note and creator.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.MongoId;

/**
 * @Description: 表单列表图表配置实体类
 */
@Data
@Document("design_form_list_chart_config")
public class DesignFormListChartConfig {

	@MongoId
	private String id;

	/**
	 * 图表名称
	 */
	private String title;

	/**
	 * 图表ID
	 */
	private String chartId;
	
	/**
	 * 表单编码
	 */
	private String designFormCode;
	
	/**
	 * 显示类型
	 */
	private String type;
	
	/**
	 * 排序号
	 */
	private Integer seq;
	
	/**
	 * 备注
	 */
	private String note;

	/**
	 * 创建人
	 */
	private String createBy;

	/**
	 * 创建时间
	 */
	private Date createTime;

	@Transient
	private List<String> multiChart;

}
