/*
 * Authenticates logins against users loaded by a subclass, caching each loaded user per username
 * and locking accounts after repeated failures. The public getUser refreshes the cache entry,
 * checks state and password expiry, and asks auth to check the password. It then calls record on
 * success, or lock once failures pass the limit. The cached User and its failure count are shared
 * by all calls for that username until the entry expires or is removed on lock.
 */
package com.dordalio.base.user;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class UserHandler {

	/**
	 * Milliseconds, so 960000 is 16 minutes.
	 */
	private static final long CACHE_TIME = 960000;
	private static final int MAX_FAILED_AUTH = 4;

	private final Map<String, Entry> usernameEntryMap = new ConcurrentHashMap<>();
	private final long cacheTime;
	private final int maxFailedAuth;

	public UserHandler() {
		this(CACHE_TIME, MAX_FAILED_AUTH);
	}

	public UserHandler(long cacheTime, int maxFailedAuth) {
		this.cacheTime = cacheTime;
		this.maxFailedAuth = maxFailedAuth;
	}

	protected abstract User getUser(String username);

	protected abstract boolean auth(User user, String password);

	protected abstract void record(int userId, Date timestamp, String address);

	protected abstract void lock(int userId);

	public User getUser(String username, String password, String address) {
		User tmpUser = null;
		Date timestamp = new Date();
		Entry entry = usernameEntryMap.get(username);

		// Drop cached entries older than the cache time
		if (entry != null && entry.getTimestamp().getTime() + cacheTime < timestamp.getTime()) {
			usernameEntryMap.remove(username);
			entry = null;
		}
		if (entry == null) {
			User user = getUser(username);
			entry = new Entry(user, timestamp);
			usernameEntryMap.put(username, entry);
		}

		// Inactive users, and users whose password end date has passed, get null without auth
		// being called and without a failure being counted; a null end date means the password
		// never expires.
		if (entry.getUser().getState() == User.STATE.ACTIVE && (entry.getUser().getPasswordEndDate() == null || timestamp.before(entry.getUser()
				.getPasswordEndDate()))) {
			if (auth(entry.getUser(), password)) {
				entry.clearFailedAuth();
				if (entry.getUser().record()) {
					entry.getUser().setTimestampRecord(timestamp);
					entry.getUser().setAddressRecord(address);
					record(entry.getUser().getUserId(), timestamp, address);
				}
				tmpUser = entry.getUser();
			} else if (!entry.getUser().getUsername().equals(User.ROOT_USERNAME)) {
				// Lock non-root users after too many failed attempts
				entry.addFailedAuth();
				// The count is checked after incrementing, so with the default limit of 4 the
				// fifth failure in a row locks the account. Removing the entry makes the next call
				// reload the user.
				if (entry.getFailedAuth() > maxFailedAuth) {
					entry.getUser().setState(User.STATE.LOCKED);
					lock(entry.getUser().getUserId());
					usernameEntryMap.remove(username);
				}
			}
		}
		return tmpUser;
	}

	private class Entry {
		private final User user;
		private final Date timestamp;
		private volatile int failedAuth;

		private Entry(User user, Date timestamp) {
			this.user = user;
			this.timestamp = timestamp;
			failedAuth = 0;
		}

		private User getUser() {
			return user;
		}

		private Date getTimestamp() {
			return timestamp;
		}

		private void addFailedAuth() {
			++failedAuth;
		}

		private void clearFailedAuth() {
			failedAuth = 0;
		}

		private int getFailedAuth() {
			return failedAuth;
		}
	}
}
