/*
 * Request body for a terminal login: a user name, a binding id, one credential field per login
 * method and a type code selecting the method. Lombok generates accessors, a builder and
 * constructors.
 */
package org.jeecg.modules.system.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TerminalLogReq {
     @ApiModelProperty(value = "用户名")
     private String userName ;
     @ApiModelProperty(value = "绑定关系唯一id")
     private String bindingId ;
     @ApiModelProperty(value = "密码")
     private String password ;
     @ApiModelProperty(value = "人脸特征值")
     private String faceId ;
     @ApiModelProperty(value = "指纹特征值")
     private String fingerprintId ;
     @ApiModelProperty(value = "IC 卡特征值")
     private String icCardId ;
     /**
      * Held as a free string rather than an enum, so nothing here restricts it to the four listed
      * codes.
      */
     @ApiModelProperty(value = "0 账号密码，1 人脸识别，2 指纹识别，3 IC 卡识别")
     private String loginType ;
}
