/*
 * Serializable Lombok data holder with typeId, typeName, typePid and tags; chainable setters
 * return the object, and equals ignores superclass state.
 */
package org.jeecg.modules.htvideo.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class VideoTypeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer typeId;

    private String typeName;

    private Integer typePid;

    private String tags;
}
