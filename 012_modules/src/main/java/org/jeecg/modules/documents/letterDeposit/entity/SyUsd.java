package org.jeecg.modules.documents.letterDeposit.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * sy_usd: a 美金 charge of a letter of deposit or shipping order, keyed by its id in syLetterDepositId
 * (fields are the ones its callers read and write; SyLetterDepositMapper writes them).
 */
@Data
public class SyUsd implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String syLetterDepositId;
    private String delFlag;
}
