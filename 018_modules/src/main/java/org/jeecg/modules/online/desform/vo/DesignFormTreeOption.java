package org.jeecg.modules.online.desform.vo;

import lombok.Data;

/**
 * One row of a tree-shaped table as {@code DesignFormMapper.queryTreeOptions} reads it: the row's
 * id and parent id (the columns named by idField and pidField), its shown text and its code.
 */
@Data
public class DesignFormTreeOption {
    private String id;
    private String pid;
    private String text;
    private String code;
}
