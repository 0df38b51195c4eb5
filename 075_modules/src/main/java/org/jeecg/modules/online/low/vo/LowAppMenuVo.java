/*
 * View object for menus that extends the menu entity with two extra string fields and a list of
 * child views of its own type, so menus can be returned as a tree.
 */
package org.jeecg.modules.online.low.vo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.springframework.beans.BeanUtils;

@EqualsAndHashCode(callSuper = true)
@Data
public class LowAppMenuVo extends LowAppMenu {

    private String cgformThemeTemplate;

    private String cgformIsTree;

    /**
     * 子菜单
     */

    private List<LowAppMenuVo> children;

    public LowAppMenuVo(){}
    public LowAppMenuVo(LowAppMenu lowAppMenu){
        // Spring BeanUtils copies the given menu's same-named readable properties onto this
        // instance through its setters; a null argument makes the copy throw.
        BeanUtils.copyProperties(lowAppMenu, this);
    }
}
