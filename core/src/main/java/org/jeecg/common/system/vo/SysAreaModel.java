/*
 * A serializable bean of one area's code, name and parent, with Lombok-built accessors and an
 * empty constructor.
 */
package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An area (province, city, district) of sys_area.
 */
@Data
@NoArgsConstructor
public class SysAreaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String parent;
}
