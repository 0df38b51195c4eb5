SELECT COUNT(*) FROM jimu_dict_item WHERE dict_id = :dictItem.dictId AND item_value = :dictItem.itemValue
<#if (dictItem.id)?has_content> AND id <> :dictItem.id</#if>
