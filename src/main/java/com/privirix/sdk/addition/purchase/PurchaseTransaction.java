/*
 * Carries a purchase request into PrePurchase, which posts these fields and the item's fields and
 * writes the server's pre-order id into preOrder.
 */
package com.privirix.sdk.addition.purchase;

/**
 * 一次购买: 玩家, 游戏订单和内购项目, preOrder为服务器返回的预订单号
 */
public class PurchaseTransaction {
	public String account;
	public String role;
	public String server;
	public String order;
	public PurchaseItem item;
	public String preOrder;

	public PurchaseTransaction(String account, String role, String server, String order, PurchaseItem item) {
		this.account = account;
		this.role = role;
		this.server = server;
		this.order = order;
		this.item = item;
	}
}
