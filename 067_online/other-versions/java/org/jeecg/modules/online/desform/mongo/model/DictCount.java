/*
 * Extends DictModel with a long count so each dictionary item can carry a tally, and stores a null
 * value as an empty string.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.experimental.Accessors;
import org.jeecg.common.system.vo.DictModel;

/**
 * @Description: 字典统计
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Accessors(chain = true)
public class DictCount extends DictModel {

    /**
     * 数量
     */
    private long count;

    public DictCount() {
        this.count = 0L;
    }

    /**
     * A null value is replaced by an empty string; the text is left unset.
     */
    public DictCount(String value, long count) {
        if (value == null) {
            value = "";
        }
        this.setValue(value);
        this.count = count;
    }

    /**
     * Copies the value and text from the given item and starts the tally at zero.
     */
    public DictCount(DictModel dictModel) {
        this.count = 0L;
        String value = dictModel.getValue();
        if (value == null) {
            value = "";
        }
        this.setValue(value);
        this.setText(dictModel.getText());
    }

    /**
     * Adds to the running tally; a negative argument lowers it.
     */
    public void addCount(long count) {
        this.count += count;
    }
}
