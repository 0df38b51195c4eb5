package org.jeecg.modules.jmreport.desreport.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * A node of the report folder tree as the list page shows it: its key and parent, its value and
 * title, whether it is a leaf and its place among its siblings.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TreeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String parentId;

    private String value;

    private String title;

    private Integer izLeaf;

    private Integer sortNo;
}
