/*
 * Pairs a switch widget's active and inactive values with the cell labels 是 and 否, and on import
 * looks up the stored value by its label.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import java.util.ArrayList;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class SwitchConverter extends JeecgBizConvert {

	public SwitchConverter(DesformWidget widget) {
		this.model = widget.getKey();
		DesformOptions options = widget.getOptions();
		// 取出开启和关闭的值
		String activeValue = options.getActiveValue();
		String inactiveValue = options.getInactiveValue();
		// Replaces dictList entirely, so only the widget's two configured values can be matched.
		this.dictList = new ArrayList<>();
		dictList.add(new DictModel(activeValue, "是"));
		dictList.add(new DictModel(inactiveValue, "否"));
	}

	@Override
	public Object converterToVal(String txt) {
		if (oConvertUtils.isNotEmpty(txt)) {
			for(DictModel model : this.dictList) {
				if(model.getText().equals(txt)) {
					return model.getValue();
				}
			}
		}
		// Any other label, such as "yes", is returned as typed rather than rejected.
		return txt;
	}
	
}
