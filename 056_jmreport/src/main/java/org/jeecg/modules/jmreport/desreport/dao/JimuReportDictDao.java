/*
 * Gives Spring-registered MiniDao access to report dictionaries stored in jimu_dict: single
 * lookups by id or code, paged listing, insert and update, hard deletes, del_flag changes and
 * counts that test whether a dict_code is already used. Lookups, counts and item queries often
 * take createBy or tenantId next to the code, so the same code can be resolved or checked within
 * one creator or one tenant. The items of a dictionary live in jimu_dict_item, keyed by dict_id,
 * and are read and removed through JimuReportDictItemDao.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 
 * @Description: 系统字典
 *
 */

@Repository
public interface JimuReportDictDao {
	
	@Sql("SELECT * FROM jimu_dict WHERE ID = :id")
	public JimuReportDict get(@Param("id") String id);

	public JimuReportDict getByCode(@Param("code") String code, @Param("createBy") String createBy, @Param("tenantId") String tenantId);
	
	public int update(@Param("reportDict") JimuReportDict dict);
	public void insert(@Param("reportDict") JimuReportDict dict);

	@ResultType(JimuReportDict.class)
	public MiniDaoPage<JimuReportDict> getAll(@Param("reportDict") JimuReportDict reportDict, @Param("page") int page, @Param("rows") int rows);

	/**
	 * Hard delete by primary key, running the same statement as deleteById below; it touches only
	 * jimu_dict, and the matching jimu_dict_item rows are removed through
	 * JimuReportDictItemDao.deleteByDictId.
	 */
	@Sql("DELETE from jimu_dict WHERE ID = :id")
    void delete(@Param("id") String id);

    @Sql("DELETE from jimu_dict WHERE ID = :id")
    void deleteById(@Param("id") String id);

    /**
     * Counts every row with this code whatever its del_flag, so a logically deleted dictionary
     * still counts; any result above zero means the code is in use.
     */
    @Sql("select count(*) from jimu_dict where dict_code = :dictCode")
    public Integer getDictCount(@Param("dictCode") String dictCode);

	/**
	 * Same check narrowed to one creator: if users u1 and u2 each own code X, each call sees only
	 * its own row and returns 1.
	 */
	@Sql("select count(*) from jimu_dict where dict_code = :dictCode and create_by = :createBy")
	public Integer getDictCountByCreateBy(@Param("dictCode") String dictCode, @Param("createBy") String createBy);

	@Sql("select count(*) from jimu_dict where dict_code = :dictCode and tenant_id = :tenantId")
	public Integer getDictCountByTenantId(@Param("dictCode") String dictCode, @Param("tenantId") String tenantId);

    /**
     * Sets del_flag to whatever value the caller passes for a single id and returns the affected
     * row count.
     */
    @Sql("update jimu_dict set del_flag= :delFlag where id= :id")
    Integer updateDictDelFlag(@Param("delFlag") Integer delFlag, @Param("id") String id);

    /**
     * Batch logical delete that sets del_flag to 1 for every id in the list, which is expanded
     * into the IN clause.
     */
    @Sql("update jimu_dict set del_flag=1 where id in(:ids)")
     void updateDelFlagByIds(@Param("ids") List<String> ids);

	@ResultType(JimuReportDict.class)
    List<JimuReportDict> queryDeleteList(@Param("username") String username, @Param("tenantId") String tenantId);

    /**
     * Uniqueness check for edits that leaves out the row being saved: saving dictionary A with its
     * unchanged code X returns 0 unless some other row also uses X.
     */
    @Sql("select count(*) from jimu_dict where dict_code= :dictCode and id!= :id")
    public Integer getEditDictCount(@Param("dictCode") String dictCode, @Param("id") String id);

	@Sql("select count(*) from jimu_dict where dict_code = :dictCode and id != :id and create_by = :createBy")
	public Integer getEditDictCountByCreateBy(@Param("dictCode") String dictCode, @Param("id") String id, @Param("createBy") String createBy);

	@Sql("select count(*) from jimu_dict where dict_code = :dictCode and id != :id and tenant_id = :tenantId")
	public Integer getEditDictCountByTenantId(@Param("dictCode") String dictCode, @Param("id") String id, @Param("tenantId") String tenantId);

	@ResultType(JmDictModel.class)
	List<JmDictModel> queryDictItemsByCode(@Param("code") String code, @Param("createBy") String createBy, @Param("tenantId") String tenantId);

	@ResultType(String.class)
	String queryDictTextByKey(@Param("code") String code, @Param("key") String key, @Param("createBy") String createBy, @Param("tenantId") String tenantId);

	/**
	 * Reverses updateDelFlagByIds by setting del_flag back to 0 for the listed ids, and returns
	 * the update count.
	 */
	@Sql("update jimu_dict set del_flag=0 where id in(:ids)")
	int updateBatchDictDelFlag(@Param("ids") List<String> asList);


	/**
	 * Hard delete of several dictionaries; their items go through
	 * JimuReportDictItemDao.deleteBatchByDictId.
	 */
	@Sql("DELETE from jimu_dict WHERE ID in(:ids)")
    void deleteBatchById(@Param("ids") List<String> asList);

	/**
	 * 表字典 查询
	 * @param table
	 * @param text
	 * @param code
	 * @return
	 */
	@ResultType(JmDictModel.class)
	List<JmDictModel> queryTableDictItemsByCode(@Param("table") String table, @Param("text") String text, @Param("code") String code);

    /**
     *  根据字典查询
     * @param dictCodeList
     * @return
     */
    @ResultType(JmDictModel.class)
    List<JmDictModel> queryDictItemsByCodeList(@Param("dictCodeList") List<String> dictCodeList, @Param("createBy") String createBy, @Param("tenantId") String tenantId);
}
