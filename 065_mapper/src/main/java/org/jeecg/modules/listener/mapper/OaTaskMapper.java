/*
 * Declares MyBatis queries whose string parameters bind by name into mapped SQL, each returning a
 * list of strings.
 */
package org.jeecg.modules.listener.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OaTaskMapper {
	/**
	 * Looks up usernames by role code.
	 */
	public List<String> queryUsernameListByRole(@Param("roleCode") String roleCode);
	//查询消息通知方式
	public List<String> queryProcessNotifyWay(@Param("processKey") String processKey);

	//根据流程 key 和 节点 code 查询 节点是否根据流程设置接收消息
	public List<String> queryNodeMsgStatus(@Param("processKey") String processKey,@Param("processNodeCode") String processNodeCode);

	/**
	 * Unannotated, but as the sole parameter MyBatis still binds it.
	 */
	public List<String> queryUsernameListByRoleSift(String roleCode);
}
