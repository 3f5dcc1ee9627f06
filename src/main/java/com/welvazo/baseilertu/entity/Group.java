/*
 * Plain data holder for a group: its id, name, type, member count and two image locations, each
 * read and written through a getter and setter pair. The nested enum maps a group type to a short
 * text code and back.
 */
package com.welvazo.baseilertu.entity;

public class Group {

	public enum GroupType {
		Team("T");

		private String text;

		GroupType(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		/**
		 * Compares the text with each constant's code ignoring case, so "t" or "T" yields Team,
		 * while null, the name "Team" itself or any other text throws IllegalArgumentException.
		 */
		public static GroupType fromString(String text) {
			if (text != null) {
				for (GroupType t : values()) {
					if (text.equalsIgnoreCase(t.text)) {
						return t;
					}
				}
			}
			throw new IllegalArgumentException("No constant with text '" + text + "' found in GroupType");
		}
	}

	private long id;
	private String groupName;
	private GroupType groupType;
	private int totalMember;
	private String imageUrl;
	private String imagePath;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }

	public GroupType getGroupType() { return groupType; }
	public void setGroupType(GroupType groupType) { this.groupType = groupType; }

	public int getTotalMember() { return totalMember; }
	public void setTotalMember(int totalMember) { this.totalMember = totalMember; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
