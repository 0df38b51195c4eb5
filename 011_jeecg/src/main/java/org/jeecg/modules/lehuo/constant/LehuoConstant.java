package org.jeecg.modules.lehuo.constant;

public class LehuoConstant {
}
