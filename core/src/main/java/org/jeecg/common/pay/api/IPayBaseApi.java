package org.jeecg.common.pay.api;

public interface IPayBaseApi {
}
