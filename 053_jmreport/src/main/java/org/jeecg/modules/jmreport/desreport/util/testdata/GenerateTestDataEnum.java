/*
 * Lists the field kinds that random test data can be generated for, each with a display label and
 * a value key. generateRandomData takes a value key and returns a matching random sample.
 */
package org.jeecg.modules.jmreport.desreport.util.testdata;

/**
 * 可生成测试数据枚举
 */
public enum GenerateTestDataEnum {
    ID("编码", "id"),
    EMAIL("邮箱", "email"),
    PHONE("手机号", "phone"),
    SEX("性别", "sex"),
    AGE("年龄", "age"),
    ADDRESS("住址", "address"),
    PASSWORD("密码", "password");

    private String text;
    private String value;

    public String getText() {
        return text;
    }

    /**
     * The setters change the shared constant, so changing value also changes which key
     * generateRandomData matches.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    GenerateTestDataEnum(String text, String value) {
        this.text = text;
        this.value = value;
    }

    /**
     * The key is tested against each constant in turn by calling equals on the constant's value. A
     * null or unrecognized key falls through to null instead of throwing.
     */
    public static Object generateRandomData(String value) {
        if (EMAIL.value.equals(value)) {
            return RandomDataUtil.getRandomQQEmail();
        }

        if (AGE.value.equals(value)) {
            return RandomDataUtil.getRandomNumber(20, 100);
        }

        if (PHONE.value.equals(value)) {
            return RandomDataUtil.getRandomPhone();
        }

        if (SEX.value.equals(value)) {
            return RandomDataUtil.getRandomSex();
        }

        if (ADDRESS.value.equals(value)) {
            return RandomDataUtil.getRandomAddress();
        }

        if (PASSWORD.value.equals(value)) {
            return RandomDataUtil.getRandomPassword(10);
        }

        if (ID.value.equals(value)) {
            return RandomDataUtil.getRandomId(11);
        }
        return null;
    }
}
