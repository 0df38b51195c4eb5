/*
 * Serializable model descriptor with name, key and description, where Bean Validation requires
 * non-blank name and key.
 */
package org.jeecg.modules.bpm.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.Data;

@Data
@Schema(description = "模型")
public class ModelDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The braced message is a message-bundle key the validator interpolates; null, empty or
	 * whitespace-only names fail.
	 */
	@Schema(description = "模型名称")
	@NotBlank(message = "{model.name.require}")
	private String name;

	@Schema(description = "模型标识")
	@NotBlank(message = "{model.key.require}")
	private String key;

	@Schema(description = "模型描述")
	private String description;
}
