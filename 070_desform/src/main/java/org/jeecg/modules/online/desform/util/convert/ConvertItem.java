/*
 * Wraps one form value as a string together with its component JSON node and an optional converter
 * function, so that a caller can turn a raw value into its display form. resolve hands the item
 * itself to the converter, which reads the current value and node through the getters.
 * setAndResolve reuses the same item for each new value. equals and hashCode compare all three
 * fields, the converter included.
 */
package org.jeecg.modules.online.desform.util.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Function;

/**
 * 转译组件
 */
public class ConvertItem {
    /**
     * 当前待转换值
     */
    private String value;
    /**
     * 组件节点
     */
    private JSONObject element;
    /**
     * 转换的函数
     */
    Function<ConvertItem, Object> converter;

    public ConvertItem() {
    }

    public ConvertItem(String value, JSONObject element) {
        this.value = value;
        this.element = element;
    }

    /**
     * With no converter the stored string comes back unchanged, null included; otherwise the
     * converter receives this item and sees whatever value and element are set at the moment of
     * the call.
     */
    public Object resolve () {
        if (converter == null) {
            return this.value;
        }
        return converter.apply(this);
    }

    /**
     * Null becomes an empty string and anything else its toString, so a converter reached through
     * here never sees a null value; an Integer 5, for example, is stored as "5" before resolve
     * runs.
     */
    public Object setAndResolve(Object value) {
        if (value == null) {
            this.value = "";
        } else {
            this.value = value.toString();
        }
        return resolve();
    }

    public String getValue() {
        return this.value;
    }

    public JSONObject getElement() {
        return this.element;
    }

    public Function<ConvertItem, Object> getConverter() {
        return this.converter;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setElement(JSONObject element) {
        this.element = element;
    }

    public void setConverter(Function<ConvertItem, Object> converter) {
        this.converter = converter;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConvertItem)) {
            return false;
        }
        ConvertItem other = (ConvertItem)o;
        // The reverse canEqual check keeps equality symmetric when a subclass narrows canEqual.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisValue = getValue(); Object otherValue = other.getValue();
        if ((thisValue == null) ? (otherValue != null) : !thisValue.equals(otherValue)) {
            return false;
        }
        Object thisElement = getElement(); Object otherElement = other.getElement();
        if ((thisElement == null) ? (otherElement != null) : !thisElement.equals(otherElement)) {
            return false;
        }
        Object thisConverter = getConverter(); Object otherConverter = other.getConverter(); return !((thisConverter == null) ? (otherConverter != null) : !thisConverter.equals(otherConverter));
    }

    protected boolean canEqual(Object other) {
        return other instanceof ConvertItem;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object value = getValue(); result = result * PRIME + ((value == null) ? 43 : value.hashCode());
        Object element = getElement(); result = result * PRIME + ((element == null) ? 43 : element.hashCode());
        Object converter = getConverter(); return result * PRIME + ((converter == null) ? 43 : converter.hashCode());
    }

    public String toString() {
        return "ConvertItem(value=" + getValue() + ", element=" + getElement() + ", converter=" + getConverter() + ")";
    }
}
