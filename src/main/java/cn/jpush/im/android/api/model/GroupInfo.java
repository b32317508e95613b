package cn.jpush.im.android.api.model;

import java.util.List;

public abstract class GroupInfo {
	public abstract String getGroupName();

	public abstract List<UserInfo> getGroupMembers();

	public abstract int getNoDisturb();
}
