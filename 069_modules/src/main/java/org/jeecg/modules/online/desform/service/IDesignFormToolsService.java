package org.jeecg.modules.online.desform.service;

import org.jeecg.common.api.vo.Result;

/** The designer's tools over all of a form's saved data. */
public interface IDesignFormToolsService {

    /** Moves each record's value from oldKey to newKey. */
    Result indexChangeModel(String desformCode, String oldKey, String newKey);

    /** Converts each record's value of a field (number to text and back, a date with or without its time). */
    Result indexFormatData(String desformCode, String widgetType, String action, String model);
}
