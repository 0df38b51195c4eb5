package org.jeecg.modules.system.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A node of a department tree: a department, or a device that stands in one (a leaf). */
@Data
public class SysDepartTreeModel {
    private String id;
    private String key;
    private String value;
    private String title;
    private String parentId;
    private String orgCode;
    private boolean isLeaf;
    private List<SysDepartTreeModel> children = new ArrayList<>();
}
