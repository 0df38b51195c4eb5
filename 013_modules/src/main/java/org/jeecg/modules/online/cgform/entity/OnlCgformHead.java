package org.jeecg.modules.online.cgform.entity;

import java.io.Serializable;

import lombok.Data;

/** An online form's table: whether it is a tree ("Y") and its tree's id, parent-id and name columns. */
@Data
public class OnlCgformHead implements Serializable {

    private static final long serialVersionUID = 1L;

    private String isTree;
    private String treeIdField;
    private String treeParentIdField;
    private String treeFieldname;
}
