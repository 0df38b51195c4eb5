/*
 * Serializable bean describing one report query parameter: its name and title, data source code
 * and text, type, mode, a duplicate flag and a list of dictionary entries, with Lombok-generated
 * accessors.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;

@ToString
@Data
public class QueryVO implements Serializable {
    private static final long serialVersionUID = 1595756015382100119L;
    private String title;
    private String name;
    private String dbCode;
    private String dbText;
    private boolean duplicate;
    private String type;
    private Integer mode;
    private List<JmDictModel> dictList;

    public QueryVO() {
    }

    /**
     * Parameter order differs from field order, with name before title; duplicate stays false and
     * dictList stays null.
     */
    public QueryVO(String name, String title, String type, Integer mode, String dbCode, String dbText) {
        this.name = name;
        this.title = title;
        this.type = type;
        this.mode = mode;
        this.dbCode = dbCode;
        this.dbText = dbText;
    }
}
