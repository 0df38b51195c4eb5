package org.jeecg.modules.drag.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * One node of the dashboards' category tree: its key, its parent's key, its value, its title and
 * whether it is a leaf (izLeaf 1).
 */
@Data
public class TreeModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String parentId;
    private String value;
    private String title;
    private Boolean isLeaf;

    public TreeModel(String key, String parentId, String value, String title, Integer izLeaf) {
        this.key = key;
        this.parentId = parentId;
        this.value = value;
        this.title = title;
        this.isLeaf = Integer.valueOf(1).equals(izLeaf);
    }
}
