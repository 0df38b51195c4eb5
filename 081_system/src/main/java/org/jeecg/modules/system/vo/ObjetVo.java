/*
 * Holds one employee's vacation balance: the employee id, the vacation type, and its total, used
 * and remaining durations, each kept as an unparsed String with a plain getter and setter.
 */
package org.jeecg.modules.system.vo;

public class ObjetVo {
    private String id;//        员工id
    /**
     * The three durations are independent strings; nothing here checks that used plus left equals
     * assigned.
     */
    private String assignduration;//  假期总时间
    private String usedduration; // 假期已使用时间
    private String leftduration; //假期剩余时间
    private String vacationname;  //假期类型
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssignduration() {
        return assignduration;
    }

    public void setAssignduration(String assignduration) {
        this.assignduration = assignduration;
    }

    public String getUsedduration() {
        return usedduration;
    }

    public void setUsedduration(String usedduration) {
        this.usedduration = usedduration;
    }

    public String getLeftduration() {
        return leftduration;
    }

    public void setLeftduration(String leftduration) {
        this.leftduration = leftduration;
    }

    public String getVacationname() {
        return vacationname;
    }

    public void setVacationname(String vacationname) {
        this.vacationname = vacationname;
    }
}
