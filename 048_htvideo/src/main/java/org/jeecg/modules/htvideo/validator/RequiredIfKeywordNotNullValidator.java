/*
 * Checks a whole object: when its keyword property has text, its required property must not be
 * null, and otherwise the object passes. initialize stores the two property names from the
 * annotation, and isValid reads both properties by those names through a Spring BeanWrapperImpl.
 */
package org.jeecg.modules.htvideo.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.jeecg.modules.htvideo.annotation.RequiredIfKeywordNotNull;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.StringUtils;

public class RequiredIfKeywordNotNullValidator implements ConstraintValidator<RequiredIfKeywordNotNull, Object> {
    private String keywordFieldName;
    private String requiredFieldName;

    @Override
    public void initialize(RequiredIfKeywordNotNull constraintAnnotation) {
        this.keywordFieldName = constraintAnnotation.keywordField();
        this.requiredFieldName = constraintAnnotation.requiredField();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // A null object counts as valid.
        if (value == null) {
            return true;
        }

        BeanWrapperImpl beanWrapper = new BeanWrapperImpl(value);
        // The keyword value is later cast to String, so a non-String keyword property throws
        // ClassCastException.
        Object keywordValue = beanWrapper.getPropertyValue(keywordFieldName);
        // This value is only checked against null, so an empty string passes.
        Object requiredValue = beanWrapper.getPropertyValue(requiredFieldName);

        // 如果关键字段为空字符串，不验证
        if (!StringUtils.hasText((String) keywordValue)) {
            return true;
        }

        // 关键字段不为空时，必填字段也不能为空
        return requiredValue != null;
    }
}
