/*
 * Two demo GET endpoints under /desform/demo turn query parameters into plain-text Chinese
 * sentences. One fills missing personal fields with placeholder words, and the other summarises a
 * JSON array of chosen options.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.jeecg.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/desform/demo")
@RestController("designFormDemoController")
public class DesignFormDemoController {

    private static final Logger log = LoggerFactory.getLogger(DesignFormDemoController.class);

    @GetMapping(value = "/getName")
    public String getName(@RequestParam(name = "multiline", required = false) Boolean multiline,
                                 @RequestParam(name = "name", required = false) String name,
                                 @RequestParam(name = "age", required = false) String age,
                                 @RequestParam(name = "sex", required = false) String sex,
                                 @RequestParam(name = "birthday", required = false) String birthday,
                                 @RequestParam(name = "other", required = false) String other) {

        // Line breaks go between clauses only when multiline is explicitly true; null or false
        // joins them on one line.
        String newline = "\n";
        if (multiline == null || !multiline) {
            newline = "";
        }
        // Empty name, age, birthday and sex each fall back to a fixed placeholder word, so the
        // sentence always has all four parts.
        if (oConvertUtils.isEmpty(name)) {
            name = "匿名";
        }
        if (oConvertUtils.isEmpty(age)) {
            age = "保密";
        }

        if (oConvertUtils.isEmpty(birthday)) {
            birthday = "保密";
        }
        if (oConvertUtils.isEmpty(sex)) {
            sex = "保密";
        }

        String result = "你的名字是：" + name + "，" + newline + "年龄是：" + age + "，" + newline + "生日是：" + birthday + "，" + newline + "性别是：" + sex + "。";
        // The extra-info clause is appended only when other is non-empty.
        if (oConvertUtils.isNotEmpty(other)) {
            result += newline + "其他信息：" + other;
        }
        return result;
    }

    @GetMapping(value = "/getMultiple")
    public String getMultiple(@RequestParam(name = "value", required = false) String value) {
        // Null or empty input returns a fixed message before any parsing.
        if (oConvertUtils.isEmpty(value)) {
            return "你没有选择任何选项！";
        }

        try {
            // value must be a JSON array string, e.g. ["a","b","c","d"] gives first a, last d, and
            // b、c in between.
            JSONArray valueArray = JSONArray.parseArray(value);
            List<String> valueList = valueArray.toJavaList(String.class);

            // 判断数组长度:
            if (valueList.size() == 1) {
                return "你只选择了一个选项：" + valueList.get(0);
            }
            if (valueList.size() == 2) {
                return "你选择了两个选项：" + valueList.get(0) + "、" + valueList.get(1);
            }
            // An empty array reaches this line and get(0) throws, which the catch turns into the
            // parse-failure message.
            return "你共选择了" + valueList.size() + "个选项，其中第一个是：" + valueList.get(0) + "，最后一个是：" + valueList.get(valueList.size()-1)
                    + "，其余的是：" + String.join("、", valueList.subList(1, valueList.size() - 1))
                    + "（按照选择的顺序）";
        } catch (Exception e) {
            // Malformed JSON or a non-array value also ends up here, with the raw input echoed
            // back.
            return "解析失败：" + value;
        }
    }
}
