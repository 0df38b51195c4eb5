package org.jeecg.modules.online.desform.mongo.model;

/**
 * A column of a list view's cards: the field it shows, its key, order and whether it is shown (the
 * members of a view's column, BaseColumn).
 */
public class CardColumn extends BaseColumn {
}
