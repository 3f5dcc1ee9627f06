/*
 * Pairs a group id with a user id, both set by the constructor, with getters and no setters.
 */
package com.welvazo.baseilertu.entity;

public class GroupUser {
	private long groupId;
	private long userId;

	public GroupUser(long groupId, long userId) {
		this.groupId = groupId;
		this.userId = userId;
	}

	public long getGroupId() { return groupId; }

	public long getUserId() { return userId; }
}
