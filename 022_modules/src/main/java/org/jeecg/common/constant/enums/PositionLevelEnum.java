package org.jeecg.common.constant.enums;

/**
 * 职级: the position names of sys_position that OaFlowExpression compares, each as staff or
 * leader level. Leaders are the company's chairman and (deputy) general managers.
 */
public enum PositionLevelEnum {

    CHAIRMAN("董事长", PositionType.LEADER),
    GENERAL_MANAGER("总经理", PositionType.LEADER),
    DEPUTY_GENERAL_MANAGER("副总经理", PositionType.LEADER),
    DEPARTMENT_MANAGER("部门经理", PositionType.STAFF),
    DEPARTMENT_SUPERVISOR("部门主管", PositionType.STAFF),
    EMPLOYEE("职员", PositionType.STAFF);

    /** 职级层次 */
    public enum PositionType { STAFF, LEADER }

    private final String name;
    private final PositionType type;

    PositionLevelEnum(String name, PositionType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public PositionType getType() {
        return type;
    }

    /** The level of a position name, or null when the name is no known level. */
    public static PositionLevelEnum getByName(String name) {
        for (PositionLevelEnum level : values()) {
            if (level.name.equals(name)) {
                return level;
            }
        }
        return null;
    }
}
