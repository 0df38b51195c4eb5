/*
 * Serializable Lombok data holder for a type's id, name, sort and status; setters return the
 * object, so calls chain, e.g. new JinBiTypeEntity().setTypeId(1).setTypeSort(2).
 */
package org.jeecg.modules.htvideo.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class JinBiTypeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer typeId;

    private String typeName;

    private Integer typeSort;

    private Integer typeStatus;
}
