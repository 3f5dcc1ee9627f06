/*
 * Data holder for a user: contact details, a user type, an active flag and two image locations,
 * filled either field by field through setters or all at once by the nine-argument constructor.
 * The nested enum gives each type a fixed int code, 0 to 4 in declaration order, and converts back
 * from either that code or from text.
 */
package com.welvazo.baseilertu.entity;

public class User {

	public enum UserType {
		Me(0), Friend(1), Member(2), Request(3), U(4);

		private int value;

		UserType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear search over the codes; any value outside 0 to 4 throws IllegalArgumentException.
		 */
		public static UserType fromInt(int value) {
			for (UserType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("No constant with value " + value + " found in UserType");
		}

		public static UserType fromString(String text) {
			if (text != null) {
				for (UserType t : values()) {
					// Accepts the constant name in any case or the exact decimal code, so
					// "friend", "FRIEND" and "1" all give Friend, while "01", " 1" and null throw.
					if (text.equalsIgnoreCase(t.name()) || text.equals(String.valueOf(t.value))) {
						return t;
					}
				}
			}
			throw new IllegalArgumentException("No constant with text '" + text + "' found in UserType");
		}
	}

	private long id;
	private String email;
	private String firstName;
	private String lastName;
	private String telNo;
	private UserType userType;
	private boolean active;
	private String imageUrl;
	private String imagePath;

	/**
	 * Leaves id at 0, active false and every reference field, userType included, null.
	 */
	public User() {
	}

	public User(long id, String email, String firstName, String lastName, String telNo, UserType userType,
			boolean active, String imageUrl, String imagePath) {
		this.id = id;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.telNo = telNo;
		this.userType = userType;
		this.active = active;
		this.imageUrl = imageUrl;
		this.imagePath = imagePath;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getTelNo() { return telNo; }
	public void setTelNo(String telNo) { this.telNo = telNo; }

	public UserType getUserType() { return userType; }
	public void setUserType(UserType userType) { this.userType = userType; }

	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

	public String getImagePath() { return imagePath; }
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
