/*
 * Holds the same four fields as VideoTypeEntity plus typeLevel, typeStatus and typeSort; the
 * classes share no supertype, so converting between them means copying each field.
 */
package org.jeecg.modules.htvideo.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class VideoTypeFullEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer typeId;

    private String typeName;

    private Integer typePid;

    private String tags;

    private Integer typeLevel;

    private Integer typeStatus;

    private Integer typeSort;

}
