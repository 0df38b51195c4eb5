/*
 * Response bean wrapping a list of user identifiers held as strings.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

/** 责任人列表 */
@Data
public class ResponsibleUserInfo {
    private List<String> responsibleUserList;
}
