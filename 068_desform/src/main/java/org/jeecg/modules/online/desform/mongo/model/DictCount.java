/*
 * Adds a long count to a dictionary entry (value and text). The count starts at zero or at a given
 * number and grows through addCount.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.jeecg.common.system.vo.DictModel;

/**
 * <p>字典Code翻译后的文字和条数，实体类</p>
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictCount extends DictModel {

    /**count: 条数*/
    private long count;

    public DictCount() {
        super();
        this.count = 0;
    }

    /**
     * Sets only the value and leaves the text unset, so a null value is stored as "".
     */
    public DictCount(String value, long count) {
        super();
        // 值为空时按空字符串处理
        if(value == null){
            value = "";
        }
        this.setValue(value);
        this.count = count;
    }

    /**
     * Copies the value and text with a count of 0, and dictModel must not be null.
     */
    public DictCount(DictModel dictModel) {
        super();
        this.count = 0;
        String value = dictModel.getValue();
        // 值为空时按空字符串处理
        if(value == null){
            value = "";
        }
        this.setValue(value);
        this.setText(dictModel.getText());
    }

    /**
     * Accepts negative amounts, and past Long.MAX_VALUE the sum wraps around.
     */
    public void addCount(long count) {
        this.count += count;
    }

}
