package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;

@Mapper
public interface JimuReportDictMapper extends BaseMapper<JimuReportDict> {

	/**
	 * 根据字典code查询字典
	 * @param code 字典code
	 * @param username 用户名
	 * @return
	 */
	public List<JmDictModel> queryDictItemsByCode(@Param("code")String code,@Param("username")String username);

	/**
	 * 根据字典value查询字典text
	 * @param code 字典code
	 * @param key 字典value值
	 * @return
	 */
	String queryDictTextByKey(@Param("code") String code, @Param("key") String key);

	/**
	 * 根据表名、显示字段名、存储字段名  查询字典项
	 * @param table 表名
	 * @param text 显示字段名
	 * @param code 存储字段名
	 * @param key 字典值
	 * @return
	 */
	String queryTableDictTextByKey(@Param("table") String table, @Param("text") String text, @Param("code") String code, @Param("key") String key);

    /***
     * 获取字典数量
     * @param dictCode 字典编码
     * @return
     */
	Integer getDictCount(@Param("dictCode") String dictCode);

	Integer getEditDictCount(@Param("dictCode") String dictCode,@Param("id") String id);

	/***
	 * 查询删除的字典列表
	 * @return
	 * */
	List<JimuReportDict> queryDeleteList(@Param("username") String username);

	/**
	 * 变更逻辑删除字典
	 * @param id
	 */
	void updateDictDelFlag(@Param("delFlag") Integer delFlag,@Param("id") String id);

	/**
	 * 彻底删除字典
	 * @param id
	 */
	void deleteOneById(@Param("id") String id);
}
