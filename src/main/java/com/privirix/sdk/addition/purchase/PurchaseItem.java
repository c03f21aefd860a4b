package com.privirix.sdk.addition.purchase;

/**
 * 内购项目
 */
public class PurchaseItem {
    /// sku物品ID
    public String sku;
    /// name 物品名称
    public String name;
    /// desc 物品的简短描述
    public String desc;
    /// currency 物品的货币名称
    public String currency;
    /// price 物品的价格
    public String price;
    /// type 物品类型
    public int type;
    /// amount 物品数量
    public int amount;
    /// country 物品售卖国家
    public String country;
    /// channel 物品售卖渠道
    public String channel;
    /// icon 购买物品的图标
    public String icon;
    /// 道具单位
    public String unitName;
    /// 是否为包月物品
    public int isMonth;
}
