/*
 * A serializable tree node whose children list holds nodes of its own type, so one root carries a
 * whole subtree.
 */
package org.jeecg.common.system.vo;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node of a tree select.
 */
@Data
@NoArgsConstructor
public class SelectTreeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String value;
    private String parentId;
    /**
     * For a boolean named isLeaf, Lombok generates isLeaf() and setLeaf(), not getIsLeaf() or
     * setIsLeaf().
     */
    private boolean isLeaf;
    private List<SelectTreeModel> children;
}
