package com.privirix.google.utils.pay;

/**
 * 购买更新的广播接收器; ENDelegate只保留了这个类型的字段, 没有注册它
 */
public class IabBroadcastReceiver {
}
