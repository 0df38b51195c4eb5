/*
 * Declares data access for PartyBContractAccount data. It has two paged queries, one returning
 * entities and one returning Maps, plus two unpaged detail lookups that return Maps.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.PartyBContractAccount;

/**
 * @Description: 乙方台账
 */
public interface PartyBContractAccountMapper extends BaseMapper<PartyBContractAccount> {

	/**
	 * Same bindings as pageByParamsPage (bc and whereSql), but rows are mapped to
	 * PartyBContractAccount instead of Map.
	 */
	public Page<PartyBContractAccount> pageByParams(Page<PartyBContractAccount> partyBContractAccountPage,@Param("bc") PartyBContractAccount partyBContractAccount, @Param("whereSql") String whereSql);

	Page<Map> pageByParamsPage(Page<Map> page, @Param("bc")PartyBContractAccount account, @Param("whereSql")String whereSql);

	/**
	 * The contract id is bound as htId.
	 */
	List<Map> queryHtDetail(@Param("htId") String htId);

	List<Map> queryXmCodeDetail(String xmCode);//项目编号
}
