/*
 * A column descriptor of title, alignment and data index, with no table mapping or Excel
 * annotations.
 */
package org.jeecg.modules.standingBook.entity;

import java.io.Serializable;
import lombok.Data;

@Data
public class TitleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String align;
    private String dataIndex;
}
