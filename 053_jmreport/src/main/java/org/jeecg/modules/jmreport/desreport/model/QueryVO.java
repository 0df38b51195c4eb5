/*
 * Describes one field of the report's advanced-query form; it is serializable and sortable by its
 * sort number. Lombok generates the accessors, but the hand-written setSort and setRealType
 * replace two of them: one gives an unset sort the value 999, the other copies a "time" real type
 * into type. compareTo uses the same 999 default, because sort stays null when only the
 * constructor has run.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;

/**
 * 高级查询对象
 */
@Data
public class QueryVO implements Serializable,Comparable<QueryVO>{

	private static final long serialVersionUID = 1595756015382100119L;
	/**字段显示名称*/
	private String title;
	/**字段编码*/
	private String name;
	/**字段库中的code*/
	private String dbCode;
	/**字段库中的显示*/
	private String dbText;
	/**是否需要处理重复数据*/
	private Boolean duplicate;
	/**字段类型*/
	private String type;
	/**字段实际类型*/
	private String realType;
	/**查询模式*/
	private Integer mode;
	/**默认值*/
	private String defaultValue;
	/**高级查询条件生效*/
	private Boolean paramSearch;
	/**系统内置字典表List*/
	private List<JmDictModel> dictList;
	/**排序号*/
	private Integer sort;
	/**日期格式化*/
	private String format;

	/**保存字典表code*/
	private String dictCode;
	/**联查树*/
	private String loadTree;
	/**联查树ByValue*/
	private String loadTreeByValue;
	/**
	 * 是否是必填字段(高级查询)
	 */
	private Boolean required = false;
	/**
	 * 是否是多选(树)
	 */
	private Boolean treeMultiple = true;
	/**
	 * A null argument stores 999, so a field with no order number sorts after any numbered field
	 * below 999.
	 */
	public void setSort(Integer sort) {
		if(sort == null){
			this.sort = 999;
		}else{
			this.sort = sort;
		}
	}
	/**
	 * Any real type other than "time" leaves type unchanged, and a later setType call overwrites
	 * the copied value.
	 */
	public void setRealType(String realType) {
		this.realType = realType;
		//时间字段直接定义为time类型，页面不用重复判断
		if("time".equals(realType)){
			this.type = realType;
		}
	}
	public QueryVO(){}
	/**
	 * A null or empty title falls back to name: name "age" with title "" gives the title "age".
	 * paramSearch starts false, and sort stays null.
	 */
	public QueryVO(String name,String title,String type,Integer mode,String dbCode,String dbText){
		this.name = name;
		if(title!=null&&!"".equals(title)) {
			this.title = title;
		}else {
			this.title = name;
		}
		this.type = type;
		this.mode = mode;
		this.dbCode = dbCode;
		this.dbText = dbText;
		this.paramSearch = false;
	}
	@Override
	public int compareTo(QueryVO o) {
		// Ascending by sort: 1 against 999 gives -998, so sort 1 comes first; an unset sort counts as 999.
		int a = this.sort == null ? 999 : this.sort;
		int b = o.getSort() == null ? 999 : o.getSort();
		return a - b;
	}
}
