/*
 * A request that holds a path and a recursive flag for listing a file tree.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

@Data
public class FileTreeRequest {
    private String path;

    private Boolean recursive;
}
