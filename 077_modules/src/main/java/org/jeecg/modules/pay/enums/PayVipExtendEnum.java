/*
 * Lists the paid add-on packages for a membership. Each one has a type key, a price, a display
 * title and a numeric amount. `getExtendList` picks the packages of one type and turns them into
 * `PayExtendVo` objects, keeping the order in which they are declared here.
 */
package org.jeecg.modules.pay.enums;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.pay.vo.PayExtendVo;

/**
 * 会员版本对应的拓展项枚举类
 */
public enum PayVipExtendEnum {


    /**
     * Arguments are type key, price, display title and amount; the constants of one type are
     * returned together by getExtendList in this order.
     */
    SMS_EXTEND_0("sms",new BigDecimal("30"), "500条", 500),
    SMS_EXTEND_1("sms",new BigDecimal("60"), "1000条", 1000),
    SMS_EXTEND_2("sms",new BigDecimal("120"), "2000条", 2000),
    FILE_EXTEND_0("file",new BigDecimal("20"), "1G", 1024),
    FILE_EXTEND_1("file",new BigDecimal("60"), "5G", 1024*3),
    FILE_EXTEND_3("file",new BigDecimal("100"), "10G", 1024*10),
    USER_COUNT("userCount",new BigDecimal("60"), "1人", 10),
    ;


    PayVipExtendEnum(String type, BigDecimal price, String title, Integer value) {
        this.type = type;
        this.price = price;
        this.title = title;
        this.value = value;
    }

    PayVipExtendEnum() {
    }

    /**
     * All four fields are set by the constructor above and, as with any enum, are shared by every
     * user of the constant.
     */
    private String type;
    private BigDecimal price;
    private String title;
    private Integer value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    /**
     * Walks all constants and keeps those whose type equals the argument. For example, "sms"
     * yields three items with amounts 500, 1000 and 2000, while an unknown type yields an empty
     * list. A null argument throws NullPointerException, because equals is called on it.
     */
    public static List<PayExtendVo> getExtendList(String type){
        List<PayExtendVo> list = new ArrayList<>();
        for (PayVipExtendEnum extendEnum:PayVipExtendEnum.values()){
            if (type.equals(extendEnum.getType())){
                PayExtendVo extendVo = new PayExtendVo(extendEnum.getTitle(),extendEnum.getValue(),extendEnum.getPrice());
                list.add(extendVo);
            }
        }
        return list;
    }
}
