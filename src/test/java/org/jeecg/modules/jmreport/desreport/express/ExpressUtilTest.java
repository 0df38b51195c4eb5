package org.jeecg.modules.jmreport.desreport.express;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * The report's expression engine in the running program: the functions that IJmExpressCustom beans
 * add (007's convertDateToChinese) are evaluated in report cells and query defaults.
 */
class ExpressUtilTest extends ServerTestBase {

    /** A literal argument (a string). */
    @Test
    void customFunctionOfTheRunningProgramGivesTheChineseDate() {
        assertEquals("二〇二四年五月一日", ExpressUtil.resolveExpression("=convertDateToChinese('2024-05-01')", null));
    }

    /** An argument that names a cell: the renderer puts the cell's value into the environment. */
    @Test
    void cellRendererPassesTheReferencedCellsValueToTheFunction() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"2024-01-05 08:30:00\"},"
                + "\"1\":{\"text\":\"=convertDateToChinese(A1)\"}}}}}");

        assertEquals("", ExpressUtil.renderCells(data));

        JSONObject cells = data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
        assertEquals("二〇二四年一月五日", cells.getJSONObject("1").getString("text"));
    }

    /** The hour of a cell that holds no time (a dash) is that cell's text, and the render goes on. */
    @Test
    void hourOfACellWithoutATimeGivesItsText() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"-\"},"
                + "\"1\":{\"text\":\"=hour(A1)\"}}}}}");

        assertEquals("", ExpressUtil.renderCells(data));
        assertEquals("-", data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells").getJSONObject("1").getString("text"));
    }

    /** Empty cells that divide inside parentheses count as a divisor of 1, as a lone empty divisor does. */
    @Test
    void emptyCellsDividingInParenthesesDoNotDivideByZero() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"3\":{\"text\":\"=A1/(B1+C1)\"}}}}}");

        assertEquals("", ExpressUtil.renderCells(data));
        assertEquals("0.0", data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells").getJSONObject("3").getString("text"));
    }

    /** trunc keeps the whole integer part of an amount above the int range. */
    @Test
    void truncOfAnAmountAboveTheIntRangeKeepsItsIntegerPart() {
        assertEquals("3000000000", ExpressUtil.resolveExpression("=trunc(3000000000.7)", null));
    }

    /** A formula with the ranges of two functions gets both ranges expanded. */
    @Test
    void rangesOfTwoFunctionsInOneFormulaAreBothExpanded() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{"
                + "\"0\":{\"cells\":{\"0\":{\"text\":\"1\"},\"1\":{\"text\":\"5\"}}},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"2\"},\"1\":{\"text\":\"7\"}}},"
                + "\"2\":{\"cells\":{\"0\":{\"text\":\"=(sum(A1:A2))+(max(B1:B2))\"}}}}}");

        assertEquals("", ExpressUtil.renderCells(data));
        assertEquals("10", data.getJSONObject("rows").getJSONObject("2").getJSONObject("cells").getJSONObject("0").getString("text"));
    }

    /** The day, the month and the year of a cell that holds no date are that cell's text as well. */
    @Test
    void dayMonthAndYearOfACellWithoutADateGiveItsText() {
        JSONObject data = JSONObject.parseObject("{\"styles\":[],\"rows\":{\"0\":{\"cells\":{"
                + "\"0\":{\"text\":\"-\"},\"1\":{\"text\":\"=day(A1)\"},\"2\":{\"text\":\"=month(A1)\"},\"3\":{\"text\":\"=year(A1)\"}}}}}");

        assertEquals("", ExpressUtil.renderCells(data));
        JSONObject cells = data.getJSONObject("rows").getJSONObject("0").getJSONObject("cells");
        assertEquals("-", cells.getJSONObject("1").getString("text"));
        assertEquals("-", cells.getJSONObject("2").getString("text"));
        assertEquals("-", cells.getJSONObject("3").getString("text"));
    }
}
