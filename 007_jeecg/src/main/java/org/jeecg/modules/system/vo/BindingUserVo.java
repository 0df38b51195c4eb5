/*
 * Carries a binding-relation result: the binding records, a prompt message and fingerprint
 * records. Lombok generates accessors, equals, hashCode, toString, a builder and both
 * constructors.
 */
package org.jeecg.modules.system.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jeecg.modules.system.entity.FingerDatabase;
import org.jeecg.modules.system.entity.TerminalLogin;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BindingUserVo {
    @ApiModelProperty(value = "绑定关系数据")
    private List<TerminalLogin> data;
    @ApiModelProperty(value = "提示语")
    private String remind;
    /**
     * When built with the builder and never set, this list and the one above stay null rather than
     * empty, because no builder default is declared.
     */
    @ApiModelProperty(value = "指纹数据")
    private List<FingerDatabase> fingerDataBaseList;
}
