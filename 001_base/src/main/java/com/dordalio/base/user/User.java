/*
 * Holds one user's account data and privileges, and exports a transfer copy through getUserPort.
 * Only the password, state, last login time and last login address can change after construction,
 * and the login handler updates them. Privilege checks go through contains, which skips the set
 * for the root username.
 */
package com.dordalio.base.user;

import java.util.Date;
import java.util.Set;

public class User {

	/**
	 * Package-visible so the login handler can exempt the same username from failure counting.
	 */
	static final String ROOT_USERNAME = "root";

	public enum STATE {
		IDLE(1, "idle"), ACTIVE(2, "active"), LOCKED(3, "locked");

		private final int id;
		private final String name;

		private STATE(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches on the name string, not the numeric id, and the match is exact and
		 * case-sensitive; an unknown or null name yields null rather than an exception.
		 */
		public static STATE getState(String name) {
			for (STATE state : values()) {
				if (state.getName().equals(name)) {
					return state;
				}
			}
			return null;
		}
	}

	private final int userId;
	private final String username;
	private String password;
	private STATE state;
	private final boolean endPassword;
	private final boolean record;
	private final String firstName;
	private final String lastName;
	private final String comment;
	private final Date creationTimestamp;
	private final Date passwordEndDate;
	private Date timestampRecord;
	private String addressRecord;

	private final Set<String> privilegeSet;

	public User(int userId, String username, String password, STATE state, boolean endPassword, boolean record, String firstName, String lastName,
			String comment, Date creationTimestamp, Date passwordEndDate, Date timestampRecord, String addressRecord, Set<String> privilegeSet) {
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.state = state;
		this.endPassword = endPassword;
		this.record = record;
		this.firstName = firstName;
		this.lastName = lastName;
		this.comment = comment;
		this.creationTimestamp = creationTimestamp;
		this.passwordEndDate = passwordEndDate;
		this.timestampRecord = timestampRecord;
		this.addressRecord = addressRecord;
		this.privilegeSet = privilegeSet;
	}

	public UserPort getUserPort() {
		// Exports the state as its name, so ACTIVE becomes "active", and state must therefore be
		// non-null here. The privilege set is passed by reference, and first name, last name,
		// comment and creation time are left out.
		return new UserPort(userId, username, password, state.getName(), endPassword, record, passwordEndDate, timestampRecord, addressRecord,
				privilegeSet);
	}

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public STATE getState() {
		return state;
	}

	public boolean endPassword() {
		return this.endPassword;
	}

	public boolean record() {
		return record;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getComment() {
		return comment;
	}

	public Date getCreationTimestamp() {
		return creationTimestamp;
	}

	public Date getPasswordEndDate() {
		return passwordEndDate;
	}

	public void setTimestampRecord(Date timestampRecord) {
		this.timestampRecord = timestampRecord;
	}

	public Date getTimestampRecord() {
		return timestampRecord;
	}

	public void setAddressRecord(String addressRecord) {
		this.addressRecord = addressRecord;
	}

	public String getAddressRecord() {
		return addressRecord;
	}

	public Boolean contains(String privilege) {
		// The root user holds every privilege
		if (username.equals(ROOT_USERNAME)) {
			return true;
		}
		// Exact string match against the stored set, which must be non-null for any non-root user.
		return privilegeSet.contains(privilege);
	}
}
