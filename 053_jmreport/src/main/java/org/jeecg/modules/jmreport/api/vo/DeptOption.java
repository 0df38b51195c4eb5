/*
 * Holds one department node for the form designer's tree. In the sample data izLeaf is 0 for the
 * root with children and 1 for leaves, and children nests sub-nodes.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;

/**
 * 表单部门
 */
@Data
public class DeptOption {

    String id;
    String departName;
    String parentId;
    int izLeaf;
    List<DeptOption> children;

    @Override
    public String toString() {
        return "DeptOptionsVO(id=" + getId() + ", departName=" + getDepartName() + ", parentId=" + getParentId()
                + ", izLeaf=" + getIzLeaf() + ", children=" + getChildren() + ")";
    }

}
