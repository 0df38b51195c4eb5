/*
 * Two GET endpoints under /desform/demo turn optional query parameters into a sentence of Chinese
 * text describing the input. One fills blank personal fields with fixed placeholder text and can
 * put each clause on its own line. The other parses a JSON array of selected options and words the
 * reply by how many were chosen.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 动态表单示例
 */
@Slf4j
@RequestMapping("/desform/demo")
@RestController("designFormDemoController")
public class DesignFormDemoController {

    /**
     * 描述姓名
     *
     * @param multiline 是否分换行输出
     * @param name  名字
     * @param age   年龄
     * @param sex   性别
     * @param birthday  生日
     * @param other 其他信息
     * @return
     */
    @GetMapping(value = "/getName")
    public String describeName(@RequestParam(name = "multiline", required = false) Boolean multiline,
                               @RequestParam(name = "name", required = false) String name,
                               @RequestParam(name = "age", required = false) String age,
                               @RequestParam(name = "sex", required = false) String sex,
                               @RequestParam(name = "birthday", required = false) String birthday,
                               @RequestParam(name = "other", required = false) String other) {
        String newline = "\n";
        // Clauses are split by line breaks only when multiline is true; a missing or false value
        // keeps the whole sentence on one line.
        if (multiline == null || !multiline) {
            newline = "";
        }
        // 未传入的参数使用默认值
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
        // For example, with multiline true and only name given, age, birthday and sex each show
        // the placeholder on a separate line.
        String str = "你的名字是：" + name + "，" + newline + "年龄是：" + age + "，" + newline + "生日是：" + birthday + "，" + newline + "性别是：" + sex + "。";
        // The extra clause is appended only when other is non-empty, after one more newline in
        // multiline mode.
        if (oConvertUtils.isNotEmpty(other)) {
            str += newline + "其他信息：" + other;
        }
        return str;
    }

    /**
     * 展示多个选择
     *
     * @param value 选中值组成的JSON数组字符串
     * @return
     */
    @GetMapping(value = "/getMultiple")
    public String describeMultiple(@RequestParam(name = "value", required = false) String value) {
        if (oConvertUtils.isEmpty(value)) {
            return "你没有选择任何选项！";
        }
        try {
            // Any parse or conversion error, including input that is not a JSON array, goes to the
            // catch, which echoes the raw value back.
            JSONArray array = JSONArray.parseArray(value);
            List<String> list = array.toJavaList(String.class);
            // 只选一个或两个时单独处理，其余情况对第一个和最后一个额外处理
            if (list.size() == 1) {
                return "你只选择了一个选项：" + list.get(0);
            }
            if (list.size() == 2) {
                return "你选择了两个选项：" + list.get(0) + "、" + list.get(1);
            }
            // For example, ["a","b","c","d"] gives a count of 4, first a, last d, and the middle
            // b、c from subList(1, 3). An empty array "[]" also reaches this line, fails on get(0),
            // and is answered by the catch.
            return "你共选择了" + list.size() + "个选项，其中第一个是：" + list.get(0) + "，最后一个是：" + list.get(list.size() - 1) + "，其余的是：" + String.join("、", list.subList(1, list.size() - 1)) + "（按照选择的顺序）";
        } catch (Exception e) {
            return "解析失败：" + value;
        }
    }

}
