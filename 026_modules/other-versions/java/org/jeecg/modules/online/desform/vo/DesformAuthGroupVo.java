/*
 * Holds a form permission entry inherited from DesignFormAuth, plus two more DesignFormAuth
 * values; equality includes the superclass fields.
 */
package org.jeecg.modules.online.desform.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;

/**
 * 表单权限分组
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DesformAuthGroupVo extends DesignFormAuth {
	DesignFormAuth ea;
	DesignFormAuth lva;

}
