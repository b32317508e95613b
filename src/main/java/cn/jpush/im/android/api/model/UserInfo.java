package cn.jpush.im.android.api.model;

public abstract class UserInfo {
	public enum Gender {
		unknown, male, female
	}

	public abstract long getUserID();

	public abstract int getNoDisturb();

	public abstract int getmTime();
}
