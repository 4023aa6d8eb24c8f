// Stand-in for the QQ Connect SDK's callback type (a sign-in service, not rebuilt).
package com.tencent.tauth.http;

public abstract class Callback {
	public abstract void onSuccess(Object obj);

	public abstract void onFail(int ret, String msg);
}
