SELECT * FROM jimu_dict_item WHERE 1 = 1
<#if (dictItem.dictId)?has_content> AND dict_id = :dictItem.dictId</#if>
<#if (dictItem.itemText)?has_content> AND INSTR(item_text, :dictItem.itemText) > 0</#if>
<#if (dictItem.status)??> AND status = :dictItem.status</#if>
ORDER BY sort_order, item_value
