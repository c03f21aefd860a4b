/*
 * Stand-in for ShareSDK, a platform to share to: a share signs its account in and is kept
 * as the platform's last post; removeAccount signs the account out.
 */
package cn.sharesdk.framework;

public class Platform {
	public static final int ACTION_SHARE = 9;
	private final String name;
	public boolean hasAccount;
	public String postText;
	public String postImagePath;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void removeAccount(boolean removeCookie) {
		hasAccount = false;
	}
}
