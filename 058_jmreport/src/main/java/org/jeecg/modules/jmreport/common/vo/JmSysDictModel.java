/*
 * Holds a dictionary code, name and optional description, built either by constructor or by
 * chained setters.
 */
package org.jeecg.modules.jmreport.common.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JmSysDictModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dictCode;

    private String dictName;

    private String description;

    /**
     * Declaring the other constructors removes Java's implicit default one, so this no-argument
     * form keeps Jackson deserialization and bare construction working.
     */
    public JmSysDictModel() {
    }

    /**
     * Leaves description null.
     */
    public JmSysDictModel(String dictCode, String dictName) {
        this.dictCode = dictCode;
        this.dictName = dictName;
    }

    public JmSysDictModel(String dictCode, String dictName, String description) {
        this.dictCode = dictCode;
        this.dictName = dictName;
        this.description = description;
    }
}
