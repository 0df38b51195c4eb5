INSERT INTO jimu_dict_item (id, dict_id, item_text, item_value, description, sort_order, status, create_by, create_time)
VALUES (:dictItem.id, :dictItem.dictId, :dictItem.itemText, :dictItem.itemValue, :dictItem.description, :dictItem.sortOrder,
:dictItem.status, :dictItem.createBy, :dictItem.createTime)
