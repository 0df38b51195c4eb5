package org.jeecg.modules.eoa.filemanage.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jeecg.common.system.vo.SysDepartModel;

/**
 * A department in the tree of departments a document is shared with (checked: shared).
 */
@Data
public class SysDepartTree {
    private String id;
    private String parentId;
    private String title;
    private boolean checked;
    private List<SysDepartTree> children = new ArrayList<>();

    public SysDepartTree(SysDepartModel depart) {
        this.id = depart.getId();
        this.parentId = depart.getParentId();
        this.title = depart.getDepartName();
    }
}
