// Stand-in for the QQ Connect SDK's user-info bean; callers read its text form.
package com.tencent.tauth.bean;

public class UserInfo {
	private final String nickName, icon30, icon50, icon100;

	public UserInfo(String nickName, String icon30, String icon50, String icon100) {
		this.nickName = nickName;
		this.icon30 = icon30;
		this.icon50 = icon50;
		this.icon100 = icon100;
	}

	@Override
	public String toString() {
		return "nickname: " + nickName + "\nicon_30: " + icon30 + "\nicon_50: " + icon50 + "\nicon_100: " + icon100 + "\n";
	}
}
