package cn.jpush.im.android.internal;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/** A group: its settings, its members' ids and the members whose info is loaded. */
public class GroupInfoImpl extends GroupInfo {
	private int id;
	private long groupID;
	private String groupOwner;
	private String groupName;
	private String groupDescription;
	private int groupLevel;
	private int groupFlag;
	private long groupTimestamp;
	private long createTime;
	private int noDisturb;
	private int maxMemberCount;
	private int blocked;
	private int atFlag;
	private int notifyFlag;
	private final List<Long> memberIds = new ArrayList<Long>();
	private final List<UserInfo> members = new ArrayList<UserInfo>();

	public void setId(int id) {
		this.id = id;
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	public void setGroupOwner(String groupOwner) {
		this.groupOwner = groupOwner;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	public int getGroupLevel() {
		return groupLevel;
	}

	public void setGroupLevel(int groupLevel) {
		this.groupLevel = groupLevel;
	}

	public int getGroupFlag() {
		return groupFlag;
	}

	public void setGroupFlag(int groupFlag) {
		this.groupFlag = groupFlag;
	}

	public void setGroupTimestamp(long groupTimestamp) {
		this.groupTimestamp = groupTimestamp;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public int getNoDisturb() {
		return noDisturb;
	}

	public void setNoDisturb(int noDisturb) {
		this.noDisturb = noDisturb;
	}

	public int getMaxMemberCount() {
		return maxMemberCount;
	}

	public void setMaxMemberCount(int maxMemberCount) {
		this.maxMemberCount = maxMemberCount;
	}

	public int isGroupBlocked() {
		return blocked;
	}

	public void setBlocked(int blocked) {
		this.blocked = blocked;
	}

	public void setAtFlag(int atFlag) {
		this.atFlag = atFlag;
	}

	public void setNotifyFlag(int notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	public List<Long> getMemberUserIds() {
		return memberIds;
	}

	/** Replaces the member ids. */
	public void setMemberIds(List<Long> ids) {
		memberIds.clear();
		addMemberIds(ids);
	}

	/** Replaces the member ids and drops the loaded members no longer among them. */
	public void updateMemberIds(List<Long> ids) {
		setMemberIds(ids);
		refreshMembers();
	}

	public void removeMemberIds(List<Long> ids) {
		memberIds.removeAll(ids);
	}

	public void addMemberIds(List<Long> ids) {
		for (Long memberId : ids) {
			addMemberId(memberId);
		}
	}

	public void addMemberId(Long memberId) {
		if (!memberIds.contains(memberId)) {
			memberIds.add(memberId);
		}
	}

	@Override
	public List<UserInfo> getGroupMembers() {
		return members;
	}

	public void addMember(UserInfo user) {
		for (UserInfo member : members) {
			if (member.getUserID() == user.getUserID()) {
				return;
			}
		}
		members.add(user);
	}

	/** Drops the loaded members whose ids are no longer among the member ids. */
	public void refreshMembers() {
		for (int i = members.size() - 1; i >= 0; i--) {
			if (!memberIds.contains(members.get(i).getUserID())) {
				members.remove(i);
			}
		}
	}
}
