/*
 * Maps comment kinds to integer types 0 to 3, each with a display name.
 */
package com.vellalin.bpm.api.enums;

import java.util.Arrays;

/**
 * <p>
 * 评论枚举类。<br/>
 * 
 */
public enum DiscussType {
	COMMIT(0, "提交"),
	POSTSCRIPT(1, "附言"),
	DISCUSS(2, "评论"),
	LAUD(3, "点赞");

	/**
	 * 评论 key
	 */
	private final Integer type;

	/**
	 * 评论名字
	 */
	private final String name;


	DiscussType(Integer type, String name) {
		this.type = type;
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches with Integer.equals, so null or an unmatched value such as 4 throws
	 * IllegalArgumentException whose message is that value, for example "null" or "4".
	 */
	public static DiscussType fromKey(Integer type) {
		return Arrays.stream(DiscussType.values())
				.filter(o -> o.getType().equals(type))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(type+""));
	}
}
