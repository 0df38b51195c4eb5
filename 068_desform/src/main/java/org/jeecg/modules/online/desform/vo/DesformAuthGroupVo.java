/*
 * Extends DesignFormAuth with two more DesignFormAuth records held alongside it; Lombok equality
 * includes the inherited fields.
 */
package org.jeecg.modules.online.desform.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jeecg.modules.online.desform.entity.DesignFormAuth;

@Data
@EqualsAndHashCode(callSuper = true)
public class DesformAuthGroupVo extends DesignFormAuth{
	/**
	 * 编辑权限
	 */
	DesignFormAuth ea;
	/**
	 * 列表视图权限
	 */
	DesignFormAuth lva;
}
