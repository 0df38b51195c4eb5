package org.jeecg.modules.base.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A node of a tree for the front end: key, parent, title, a rule flag, whether it is a leaf, and its children. */
@Data
public class TreeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String parentId;
    private String title;
    private Integer ruleFlag;
    private Boolean isLeaf;
    private List<TreeModel> children = new ArrayList<>();

    public TreeModel(String key, String parentId, String title, Integer ruleFlag, Boolean isLeaf) {
        this.key = key;
        this.parentId = parentId;
        this.title = title;
        this.ruleFlag = ruleFlag;
        this.isLeaf = isLeaf;
    }
}
