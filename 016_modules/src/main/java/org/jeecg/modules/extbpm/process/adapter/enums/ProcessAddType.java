/*
 * Lists add-signer modes, each carrying an integer code returned by getType; fromName resolves a
 * mode from its exact constant name.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 加签类型
 *
 */
public enum ProcessAddType {
	/**加签一个*/
	add_one(1),
	/**加签多个，可以多级加签，不能越级加签*/
	add_more(2),
	;

	public static ProcessAddType[] copyValues() {
		return values().clone();
	}
	public static ProcessAddType fromName(String name) {
		return Enum.valueOf(ProcessAddType.class, name);
	}

	ProcessAddType(Integer type) {
		this.type = type;
	}
	public Integer getType() {
		return type;
	}
	private Integer type;
}
