/*
 * One node of a file tree, recursive through children. It carries file metadata: size as a number
 * and as text, a directory flag, an extension and the last-modified time.
 */
package org.jeecg.modules.lehuo.vo;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class FileTreeNode {
    private List<FileTreeNode> children;

    private String extension;

    private Boolean hasChildren;

    private String id;

    private Boolean isDirectory;

    private Date lastModified;

    private String name;

    private String path;

    private Long size;

    private String sizeText;
}
