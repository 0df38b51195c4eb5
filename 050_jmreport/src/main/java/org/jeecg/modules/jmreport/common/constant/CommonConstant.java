/*
 * Shared constants for deletion flags, paging keys, status and result codes, upload types,
 * dictionary cache keys, formula names and the symbols used when parsing cell text.
 * JIMUREPORT_REGULAR_NUMBER, for instance, accepts "-1.5", "+3" and ".5" as numbers.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * 公共常量
 *
 */
public interface CommonConstant {

	/** 逻辑删除标记（是） */
	public static final Integer DEL_FLAG_1 = 1;

	/** 逻辑删除标记（否） */
	public static final Integer DEL_FLAG_0 = 0;
	
	/** 分页参数(当前第几页) */
	public static final String PAGENO = "pageNo";
	/** 分页参数(第页显示多少条) */
	public static final String PAGESIZE = "pageSize";
	
	/** 系统内部错误(系统默认) */
	public static final Integer SC_INTERNAL_SERVER_ERROR_500 = 500;
	/** 无权限错误(系统默认) */
	public static final Integer SC_JEECG_NO_AUTHZ = 510;

	/** 字典文本字段后缀 */
	public static final String DICT_TEXT_SUFFIX = "_dictText";
	
	/** 上传方式 */
	public static final String UPLOAD_TYPE_LOCAL="local";
	/**
	 * UPLOAD_TYPE_OSS is "alioss" rather than "oss", so a configured upload type must use that
	 * exact text.
	 */
	public static final String UPLOAD_TYPE_MINIO="minio";
	public static final String UPLOAD_TYPE_OSS="alioss";


	/**
	 * 一般用于描述：仅有成功代码和错误代码的情况
	 */
	public static final Integer SC_OK_200 = 200;

	/**
	 * 字典缓存key
	 */
	public static final String JIMUREPORT_DICT_CACHE = "jmreport:cache:dict";

	/**
	 * 字典缓存key
	 */
	public static final String JIMUREPORT_DICT_CACHE_TXT = "jmreport:cache:dictTxt";


	/**
	 * 公式模糊查询
	 */
	public static final String[] JIMUREPORT_FUNCTION = {
			"=SUM", "=AVERAGE", "=MAX" , "=MIN", "=IF", "=AND", "=OR","=CONCAT"
	};

	/**
	 * 正则：整数、小数
	 */
	public static final String JIMUREPORT_REGULAR_NUMBER = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";

	/**
	 * 解析特殊字符：,:+-*\/
	 */
	public static final String[] JIMUREPORT_SYMBOL = {
			",", ":", "+","-",  "*", "/"
	};

	/**
	 * 数据源：DB函数
	 */
	public static final String[] JIMUREPORT_DB_FUNCTION = {"=DBSUM", "=DBAVERAGE", "=DBMAX", "=DBMIN"};
	/**
	 * Each single constant repeats one entry of JIMUREPORT_DB_FUNCTION in the same order; DBAVG
	 * holds "=DBAVERAGE", not "=DBAVG", so the constant's name and its value differ.
	 */
	public static final String DBSUM = "=DBSUM";
	public static final String DBAVG = "=DBAVERAGE";
	public static final String DBMAX = "=DBMAX";
	public static final String DBMIN = "=DBMIN";


	/**
	 * 聚合函数特殊字符
	 */
	public static final String[] SPECIAL_SYMBOLS = {
			"\"text\":\"#{", "\"text\":\"${", "\"text\":\"@{"
	};
	/**
	 * 表达式符号
	 */
	public static final String[] SYMBOLS = {
			"#", "@", "$"
	};

	/**
	 * 单位 px
	 */
	public static final String PX = "px";

	/**
	 * 特殊符号 :
	 */
	public static final String COLON = ":";
    /**特殊符号 -*/
	public static final String BAR = "-";
	/**逻辑或*/
	public static final String VERTICALBAR ="|";

	/**
	 * 斜线符号左上 lefttop
	 */
	public static final String LINE_START = "lefttop";

	/**
	 * 上午
	 */
	public static final String AM = "AM";

	/**
	 * 下午
	 */
	public static final String PM = "PM";

	/**
	 * 月份简写
	 */
	public static final String[] ABBREVIATION = {
			"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"
	};

	/**
	 * RGB
	 */
	public static final String RGB = "rgb";

	/**
	 * 井号 #
	 */
	public static final String SYMBOL_JIN_HAO = "#";

	/**
	 * 等号 =
	 */
	public static final String SYMBOL_DENG_HAO = "=";

	/**
	 * 二维码类型
	 */
	public static final String OR_CODE = "qrcode";

	/**
	 * 条形码类型
	 */
	public static final String BAR_CODE= "barcode";

	/**
	 * umd图片组件
	 */
	public static final String IMG= "img";
	/**
	 * 报表分享URL
	 */
	public static final String ACCESS_PATH= "/jmreport/shareView/";

	/**
	 * 期限有效
	 */
	public static final String TERM_VALIDITY_2= "2";

	/**
	 * 期限无效
	 */
	public static final String TERM_VALIDITY_3= "3";

	/**
	 * STATUS_2 and STATUS_3 hold the same strings as TERM_VALIDITY_2 and TERM_VALIDITY_3, so a
	 * status compared with either pair gives the same result.
	 */
	public static final String STATUS_1= "1";

	public static final String STATUS_0= "0";

	public static final String STATUS_2= "2";

	public static final String STATUS_3= "3";

	/**
	 * 查询项草稿  1
	 */
	public static final Integer SEARCH_FLAG_1 = 1;

	/**
	 * This is an Integer, unlike the string STATUS constants, so it must be compared with equals
	 * against an Integer, not against the text "2".
	 */
	public static final Integer SEARCH_MODEL_2 = 2;
}
