package org.jeecg.modules.jmreport.common.constant;

/**
 * The delete state of the report module's rows (del_flag) and the yes/no flags (iz_leaf).
 */
public interface DelFlagConstant {

    Integer NOT_DELETED = 0;

    Integer DELETED = 1;

    Integer DEL_FLAG_NORMAL = NOT_DELETED;

    Integer DEL_FLAG_DEFAULT = NOT_DELETED;

    Integer notDeleted = NOT_DELETED;

    Integer VALID = NOT_DELETED;

    Integer YES = 1;

    Integer NO = 0;
}
