package org.jeecg.modules.online.desform.vo.widget;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.jeecg.modules.online.desform.vo.widget.options.DesformConf;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, so changing a nested
 * JSONObject or JSONArray changes this object's hash. The boolean isRange gets isRange() and
 * setRange(), so bean-based JSON mapping sees it as "range". Wrapper Booleans with no initializer
 * stay null when unset, while primitive flags read false.
 */
@Data
public class DesformOptions {
	/**
	 * 宽度
	 */
    private String width;

    /**
     * 默认值
     */
	private String defaultValue;

    /**
     * 归属分类
     */
	private String sourceModel;

    /**
     * 提示文字
     */
    private String placeholder;

    /**
     * 自动填值规则编码
     */
	private String fillRuleCode;

    /**
     * 是否必填
     */
	private boolean required;

    /**
     * 正则
     */
	private String pattern;

    /**
     * 是否隐藏
     */
	private boolean hidden;

    /**
     * 默认当前登录用户
     */
	private boolean defaultLogin  = false;

    /**
     * 可多选
     */
	private boolean multiple = false;

    /**
     * 联想返回字段
     */
	private String customReturnField;
	
	/**
	 * 自定义样式
	 */
	private String style;

	/**
	 * 字典code格式：字典表,显示字段,保存字段
	 */
	private String dictTable;
	
	/**
	 * 字典code格式：字典code
	 */
	private String dictCode;

	/**
	 * 字典text
	 */
	private String dictText;
	
	/** 远端数据 */
	private String remote;
    /** 远端函数 */
    private String remoteFunc;

    /**
     * Free-form JSON kept as parsed, with no fixed shape enforced by this class.
     */
    private JSONObject props;
    
    /**
     * 选择器数据来源: 'dict'-数据字典 , 'table'-自定义表, 'custom'-自定义 , 'static'-静态数据
     */
    private String dataFrom;

    private DesformConf conf;

    /**
     * Nested JSON held as is, and nothing here validates its keys.
     */
    private JSONObject category;

    /*=============== 系统控件 ===============*/
    /**
     * 查询范围(1-新增和编辑可见/2-仅新增可见/3-仅编辑可见)
     */
    private String queryScope;
    
    /**
     * Typed Object, so any JSON value type can be bound here, and readers must check the runtime
     * type before casting.
     */
    private Object type;
    
    private String format;
    
    /** 商品编号控件 */
    private Boolean timestamp;
    
    /** 自定义选择关联列表-关联表编码 */
    private String sourceCode;
    
    /** 自定义选择关联列表-展示字段 */
    private String titleField;
    
	/** 自定义选择关联列表-多选或单选： checkbox表示多选，radio表示单选  **/
	private String showType;


	
	// 从表控件中的【select_linetable】
	/** 是否显示标签 */
	private Boolean showLabel;
	/** 提示色 */
	private Boolean useColor;

	/**
	 * Kept as a raw JSONArray, and its element structure is not checked here.
	 */
	private JSONArray options;

	//========================== 关联功能 ============================
	/** 数据权限类型：own-仅本人数据  all-所有数据  */
	private String dataAuthType;

	/*=============== 【关联记录】 ===============*/
	/** 关联子表key */
	private String linkRecordKey;
	
	/** 显示字段options ：form_content  %条件；sql_content  自定义sql */
	private String showField;
	
	
	/*=============== 【明细表格】【字段】===============*/

	/** 显示方式 tab/div */
	private String showMode;

	private String linkTable;


	/** 字段 */
	private String field;

	/*=============== 【控件】 ===============*/

	/** 计算字段类型 description  备注控件---联动后的描述 */
	private String fieldType;

	/** 字段类型 summary 单行文本框----子表字段求和 */
	private String summary;

	/** 字段类型 saveType */
	private String saveType;

	/** 字段类型 expression 备注控件--表达式*/
	private String expression;

	/** 日期选择方式 */
	private String mode;

	/*=============== 【控件】子表字段 ===============*/
	/** 小数位数 */
	private Integer decimal;


	private String dateBegin;
	private String dateEnd;

	/** 日期计算类型 method*/
	private Integer dateFormatMethod;
	/** 日期前加后减 单位 */
	private String datePrintUnit;
	/** 日期前加后减 格式 */
	private String datePrintFormat;
	/** 日期加减表达式 */
	private String dateAddExp;
	/** 是否启用分组关联 */
	private Boolean groupTitle = false;
	/** 是否启用连续ID */
	private Boolean linkId = false;

	/** 开关控件 自定义选择关联列表---显示：tree树形 */
	private String showFields;

	/** 双向关联的关联模型编码 */
	private String twoWayModel;

	// 开关控件 ---绑定内容
	/** 激活值* */
	private String activeValue;
	/** 未激活值* */
	private String inactiveValue;

	/**
	 * 自定义选择关联列表 计算（Number类型）
	 * 是否显示增减控件（Number）
	 */
	private Boolean controls = false;
	/**
	 * 是否显示百分比（number）
	 */
	private Boolean showPercent = false;



	/*=============== 单位控件 ===============*/
	/** 单位text */
	private String unitText;
	/** 单位位置（left=前置，right=后置） */
	private String unitPosition;

    /*=============== 日期控件时间类型 ===============*/
    /**
     * 日期时间类型时是否支持时间段范围
     */
    private boolean isRange;

    /*=============== OAuth数据接入属性 ===============*/
    /**
     * OAuth数据接入属性
     */
    private JSONObject oaProps;
}
