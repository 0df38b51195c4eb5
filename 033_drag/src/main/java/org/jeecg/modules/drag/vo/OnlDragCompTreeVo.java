/*
 * Turns one stored component into a node of the designer's tree. The constructor copies the
 * component's id as the key and its name as the title, together with its parent, type, config and
 * icon.
 */
package org.jeecg.modules.drag.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.jeecg.modules.drag.entity.OnlDragComp;

/**
 * A node of the designer's component tree, loaded one level at a time (leaf: no children).
 */
@Data
public class OnlDragCompTreeVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String parentId;
    private String compType;
    private String compConfig;
    private String icon;
    private boolean leaf;
    private List<OnlDragCompTreeVo> children;

    /**
     * Sets neither leaf nor children, so a new node reads leaf false and children null until the
     * loader fills them in.
     */
    public OnlDragCompTreeVo(OnlDragComp comp) {
        this.key = comp.getId();
        this.title = comp.getCompName();
        this.parentId = comp.getParentId();
        this.compType = comp.getCompType();
        this.compConfig = comp.getCompConfig();
        this.icon = comp.getIcon();
    }
}
