/*
 * Bean Validation constraint for a whole object that names two of its properties. The linked
 * validator decides the result. QueryAdvDTO uses it with keyword and keywordType and overrides the
 * message.
 */
package org.jeecg.modules.htvideo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import org.jeecg.modules.htvideo.validator.RequiredIfKeywordNotNullValidator;

/**
 * Class-level constraint: when the keywordField property has text, requiredField must be set.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = RequiredIfKeywordNotNullValidator.class)
public @interface RequiredIfKeywordNotNull {
    /**
     * Names the property that triggers the check, given as a plain string, so renaming that
     * property without updating this value breaks the check.
     */
    String keywordField();

    /**
     * Names the property that must be filled in once the keyword property has text.
     */
    String requiredField();

    String message() default "必填字段不能为空";

    /**
     * groups and payload are the attributes Bean Validation requires on every constraint
     * annotation. Both are empty by default, so the check runs in the Default group.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
