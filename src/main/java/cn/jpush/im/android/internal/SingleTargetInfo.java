/*
 * Holds one user's profile as plain fields with getters and setters: names, note name and text,
 * signature, gender, dates, location, avatar id and local file, relation flags and times.
 * getDisplayName(boolean) chooses which name to show. The gender setters turn an int or a string
 * into the Gender value; the other setters store what they are given.
 */
package cn.jpush.im.android.internal;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

import java.io.File;

/** A user: the target of a single conversation, a group member or a message's sender. */
public class SingleTargetInfo extends UserInfo {
	private long userID;
	private String userName;
	private String appKey;
	private String nickname;
	private String displayName;
	private String notename;
	private String noteText;
	private String signature;
	/**
	 * Starts as unknown, so getGenderString has a value before any setter runs.
	 */
	private Gender gender = Gender.unknown;
	private String birthday;
	private String region;
	private String address;
	private String avatar;
	private File avatarFile;
	private int star;
	private int blacklist;
	private int noDisturb;
	private boolean friend;
	private int mTime;
	private int flag;
	private int statusFlag;
	private boolean blocked;
	private long createTime;

	@Override
	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The note name (when asked for and set), else the display name, the nickname or the user name. */
	public String getDisplayName(boolean withNotename) {
		// Empty and null count alike through TextUtils.isEmpty, so a note name of "" is skipped
		// even when withNotename is true.
		if (withNotename && !TextUtils.isEmpty(notename)) {
			return notename;
		} else if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		}
		// The user name is the last fallback and is returned as it is, even when null. For
		// example, displayName null, nickname "Bo" and userName "u1" give "Bo"; with nickname ""
		// the result is "u1".
		return TextUtils.isEmpty(nickname) ? userName : nickname;
	}

	public String getNotename() {
		return notename;
	}

	public void setNotename(String notename) {
		this.notename = notename;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void setGender(int gender) {
		// Uses the int as an index into Gender.values(), so 0 is the first constant; a value
		// outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
		this.gender = Gender.values()[gender];
	}

	public String getGenderString() {
		return gender.toString();
	}

	public void setGenderString(String genderString) {
		// Matches on each constant's toString; a string that matches none, or null, leaves the
		// gender unchanged.
		for (Gender g : Gender.values()) {
			if (g.toString().equals(genderString)) {
				gender = g;
			}
		}
	}

	public String getBirthdayString() {
		return birthday;
	}

	public void setBirthdayString(String birthday) {
		this.birthday = birthday;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** The avatar's media id. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/** The avatar's local copy, once it is downloaded; else null. */
	public File getAvatarFile() {
		return avatarFile;
	}

	public void setAvatarFile(File avatarFile) {
		this.avatarFile = avatarFile;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getBlacklist() {
		return blacklist;
	}

	public void setBlacklist(int blacklist) {
		this.blacklist = blacklist;
	}

	@Override
	public int getNoDisturb() {
		return noDisturb;
	}

	public void setNoDisturb(int noDisturb) {
		this.noDisturb = noDisturb;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	@Override
	public int getmTime() {
		return mTime;
	}

	public void setmTime(int mTime) {
		this.mTime = mTime;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setStatusFlag(int statusFlag) {
		this.statusFlag = statusFlag;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
