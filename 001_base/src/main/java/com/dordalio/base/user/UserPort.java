/*
 * JAXB-bound transfer copy of a user, built by User.getUserPort, with the state carried as its
 * name string. Scalar values map to attributes of the root element and the privileges to child
 * elements.
 */
package com.dordalio.base.user;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.NONE)
public class UserPort {

	@XmlAttribute
	private Integer userId;

	@XmlAttribute
	private String username;

	@XmlAttribute
	private String password;

	@XmlAttribute
	private String state;

	@XmlAttribute
	private Boolean endPassword;

	@XmlAttribute
	private Boolean record;

	@XmlAttribute
	private Date passwordEndDate;

	@XmlAttribute
	private Date timestampRecord;

	@XmlAttribute
	private String addressRecord;

	@XmlElement
	private Set<String> privilegeSet;

	/**
	 * JAXB needs this no-argument constructor to create instances when unmarshalling.
	 */
	public UserPort() {}

	/**
	 * Package-private, so only code in the user package, such as User.getUserPort, can fill in
	 * values.
	 */
	UserPort(Integer userId, String username, String password, String state, Boolean endPassword, Boolean record, Date passwordEndDate,
			Date timestampRecord, String addressRecord, Set<String> privilegeSet) {
		this.userId = userId;
		this.username = username;
		this.password = password;
		this.state = state;
		this.endPassword = endPassword;
		this.record = record;
		this.passwordEndDate = passwordEndDate;
		this.timestampRecord = timestampRecord;
		this.addressRecord = addressRecord;
		this.privilegeSet = privilegeSet;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getState() {
		return state;
	}

	public Boolean getEndPassword() {
		return endPassword;
	}

	public Boolean getRecord() {
		return record;
	}

	public Date getPasswordEndDate() {
		return passwordEndDate;
	}

	public Date getTimestampRecord() {
		return timestampRecord;
	}

	public String getAddressRecord() {
		return addressRecord;
	}

	public Set<String> getPrivilegeSet() {
		return privilegeSet;
	}
}
