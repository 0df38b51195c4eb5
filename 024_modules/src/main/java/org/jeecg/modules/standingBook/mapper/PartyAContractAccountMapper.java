/*
 * Declares data access for PartyAContractAccount data. Unlike the other mappers here, its queries
 * return rows as Maps keyed by result column.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.PartyAContractAccount;

/**
 * @Description: 甲方合同台账
 */
public interface PartyAContractAccountMapper extends BaseMapper<PartyAContractAccount> {

	/**
	 * Returns Maps instead of entities, so column names in the statement decide the keys callers
	 * read.
	 */
	Page<Map> pageByParamsPage(Page<Map> page, @Param("bc") PartyAContractAccount account, @Param("whereSql") String whereSql);

	List<Map> queryJfJdByHtId(String id);
	List<Map> queryJfJdMcByHtId(String id);
}
