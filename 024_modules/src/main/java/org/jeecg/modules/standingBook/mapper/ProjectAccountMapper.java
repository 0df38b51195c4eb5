/*
 * Declares data access for ProjectAccount data. Besides two paged queries, it reads entity types
 * from the projectstart and standingBook packages: per-contract detail rows, per-project detail
 * lists and single string values. All per-project lookups bind the argument as projectId.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractManagementDetail;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.entity.ProjectAccount;

/**
 * @Description: 项目台账
 */
public interface ProjectAccountMapper extends BaseMapper<ProjectAccount> {

	/**
	 * Returns rows as Maps, so the statement's column aliases are the keys callers read.
	 */
	public Page<Map> pageByParamsPage(Page<Map> page, @Param("bc") ProjectAccount account, @Param("whereSql") String whereSql);

	/**
	 * Same bc and whereSql bindings as pageByParamsPage, but rows are mapped to ProjectAccount.
	 */
	public Page<ProjectAccount> pageByParams(Page<ProjectAccount> page,@Param("bc") ProjectAccount query, @Param("whereSql") String whereSql);

	/**
	 * Returns BusContractManagementDetail rows for the contract id bound as htId.
	 */
	List<BusContractManagementDetail> queryBillingTime(@Param("htId") String htId);

	/**
	 * A single String result: MyBatis returns null when no row matches and throws when more than
	 * one row does.
	 */
	String queryFpByProjectId(@Param("projectId") String projectId);

	/**
	 * Same single-value rule as queryFpByProjectId: null on no row, an exception on several.
	 */
	String queryDkByProjectId(@Param("projectId") String projectId);

	/**
	 * Takes no arguments, so every row the statement selects is returned unpaged.
	 */
	List<BusProductService> queryAllProject();

	/**
	 * List counterpart keyed on projectId; its rows are BusPaymentReceivingRecordDetail entities.
	 */
	List<BusPaymentReceivingRecordDetail> queryDk(@Param("projectId") String projectId);

	/**
	 * Returns BusContractFpPartybDetail rows for the projectId.
	 */
	List<BusContractFpPartybDetail> queryFp(@Param("projectId") String projectId);

	List<Map>  queryJfhtByProjectId(@Param("projectId") String projectId);
}
