/*
 * Collects form field values that need translation, sorting them by widget type into separate
 * lists held on this object. packageTranslAllData sends a widget and its raw value to the matching
 * add method. Dictionary widgets also record their dict code once. Table dictionaries, tree
 * selects, switches and area widgets go through addTranslateData, which merges the value into an
 * existing entry found by a predicate or else appends a new one. State builds up across calls and
 * is read back through the getters.
 */
package org.jeecg.modules.online.desform.vo.transl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Getter;
import org.jeecg.modules.online.desform.util.DesformCheckUtil;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.options.DesformConfItem;

@Getter
public class TranslAllData{

    /**
     * Holds distinct dict codes in first-seen order; each entry in dictCodeDataList also carries
     * its own code.
     */
    private List<String> dictCodeList = new ArrayList<>();
    private List<TranslateData> dictCodeDataList = new ArrayList<>();

    List<TranslateData> userDepartList = new ArrayList<>();

    /**
     * List1 holds entries for scopes other than database, merged by dict code. List2 holds
     * database-scope entries, merged by widget key.
     */
    List<TranslateData> tableDictList1 = new ArrayList<>();
    List<TranslateData> tableDictList2 = new ArrayList<>();

    /**
     * One shared entry, keyed sys_category, gathers values from every category tree widget. It
     * stays null until the first such widget arrives.
     */
    TranslateData selectTreeData1 = null;
    List<TranslateData> selectTreeList2 = new ArrayList<>();

    List<TranslateData> switchList = new ArrayList<>();

    List<TranslateData> areaLinkageList = new ArrayList<>();

    /**
     * Widget types not listed fall to default and are ignored, so their values are never
     * collected.
     */
    public void packageTranslAllData(DesformWidget item, String dataText){
        switch (item.getType()){
            // 字典组件
            case SELECT:
            case CHECKBOX:
            case RADIO:
                this.addDictCode(item, dataText);
                break;
            // 用户组件
            case SELECT_DEPART:
            case SELECT_USER:
                this.addUserDepartData(item, dataText);
                break;
            case TABLE_DICT:
                this.addTableDictData(item, dataText);
                break;
            case SELECT_TREE:
                this.addSelectTreeData(item, dataText);
                break;
            case SWITCH:
                this.addSwitchData(item, dataText);
                break;
            case AREA_LINKAGE:
                this.addAreaLinkageData(item, dataText);
                break;
            default:
                break;
        }
    }

    /**
     * 添加字典组件
     * 1.  把dictCode加入集合后，要根据dataText拿出各个数据，添加到dictCodeDataList中
     */
    public void addDictCode(DesformWidget item, String dataText){
        String remote = item.getOptions().getRemote();
        String dictCode = item.getOptions().getDictCode();
        // Only widgets whose remote is dict and whose code passes isValidDictCode are collected.
        // Other widgets are skipped without notice.
        if(!"dict".equals(remote) || !DesformCheckUtil.isValidDictCode(dictCode)){
            return;
        }
        // 1. 拿到所有dictCode
        if(dictCodeList.stream().noneMatch(dictCode::equals)){
            dictCodeList.add(dictCode);
        }
        // 2. 构造TranslateData对象，将所有需要翻译的bizKey和dataText放入
        TranslateData data = DesformUtil.buildTranslateData(item, dataText);
        data.setDictCode(dictCode);
        dictCodeDataList.add(data);
    }

    /**
     * 用户组件翻译（用户翻译和部门翻译）
     */
    public void addUserDepartData(DesformWidget item, String dataText){
        DesformOptions options = item.getOptions();
        String customReturnField = options.getCustomReturnField();

        // Any other customReturnField, including null, is not collected.
        List<String> userReturnFields = Arrays.asList("id", "username", "orgCode");
        if(userReturnFields.contains(customReturnField)){
            TranslateData transl = DesformUtil.buildTranslateData(item, dataText);
            transl.setCustomReturnField(customReturnField);
            userDepartList.add(transl);
        }
    }

    /**
     * 表字典翻译
     */
    public void addTableDictData(DesformWidget item, String dataText){
        DesformOptions options = item.getOptions();
        // Only the select style is collected; other styles return at once.
        if(!"select".equals(options.getStyle())){
            return;
        }
        // The table, text field and code field are joined with commas, e.g.
        // sys_user,realname,username.
        String dictCode = options.getDictTable() + "," + options.getDictText() + "," + options.getDictCode();
        switch (options.getQueryScope()){
            case "database":
                TranslateData database = this.addTranslateData(item, dataText, this.tableDictList2);
                database.setDictCode(dictCode);
                break;
            case "cgreport":
            default:
                // Non-database scopes, cgreport included, merge into one entry per dict code.
                // Widgets that point at the same table therefore share one value list.
                TranslateData transl = this.addTranslateData(item, dataText, this.tableDictList1, (findData)-> findData.getDictCode().equals(dictCode));
                transl.setDictCode(dictCode);
        }
    }

    private TranslateData addTranslateData(DesformWidget item, String dataText, List<TranslateData> tanslList){
        // The default merge rule reuses the entry with the same widget key.
        return this.addTranslateData(item, dataText, tanslList, (findData)-> findData.getKey().equals(item.getKey()));
    }

    private TranslateData addTranslateData(DesformWidget item, String dataText, List<TranslateData> tanslList, Predicate<TranslateData> predicate){
        // Only the first match is reused. The new text is split on commas and appended, e.g. "a,b"
        // adds a and b. With no match, a new entry is built from the raw text and appended.
        Optional<TranslateData> optional = tanslList.stream().filter(predicate).findFirst();
        if(optional.isPresent()){
            TranslateData findData = optional.get();
            findData.getDataList().addAll(Arrays.asList(dataText.split(",")));
            return findData;
        }
        TranslateData transl = DesformUtil.buildTranslateData(item, dataText);
        tanslList.add(transl);
        return transl;
    }

    /**
     * 分类字典树形
     * 数据字典树形
     */
    public void addSelectTreeData(DesformWidget item, String dataText){
        String[] dataList;
        try{
            // A JSON array such as ["1","2"] gives its elements. Any parse failure falls back to
            // splitting on commas.
            List<String> listValue = JSONArray.parseArray(dataText, String.class);
            dataList = listValue.toArray(new String[listValue.size()]);
        }catch (Exception e){
            // 可能是分割符“,”分割的字符串
            dataList = dataText.split(",");
        }

        DesformOptions options = item.getOptions();
        switch (options.getDataFrom()){
            case "table":
                // dataFrom=table则翻译字典树数据
                DesformConfItem table = options.getConf().getTable();
                // Each parsed value is merged on its own by widget key, so one widget's values
                // gather in a single entry tagged with the tree table's name,text,code.
                String dictCode = table.getName() + "," + table.getText() + "," + table.getCode();
                for(String data : dataList){
                    TranslateData transl = this.addTranslateData(item, data, this.selectTreeList2);
                    transl.setDictCode(dictCode);
                }
                break;
            case "category":
            default:
                // The entry is built once, from the first category widget's raw text, then its key
                // is set to sys_category. Every call appends its parsed values.
                if(this.selectTreeData1 == null){
                    this.selectTreeData1 = DesformUtil.buildTranslateData(item, dataText);
                    selectTreeData1.setKey("sys_category");
                }
                selectTreeData1.getDataList().addAll(Arrays.asList(dataList));
        }
    }

    public void addSwitchData(DesformWidget item, String dataText){
        // 只翻译 Y/N 值
        if(!"Y".equals(dataText) && !"N".equals(dataText)){
            return;
        }
        this.addTranslateData(item, dataText, this.switchList);
    }

    /**
     * 地区翻译
     * @param item
     * @param dataText
     */
    public void addAreaLinkageData(DesformWidget item, String dataText){
        // Area values are merged per widget key with no filtering.
        this.addTranslateData(item, dataText, this.areaLinkageList);
    }

}
