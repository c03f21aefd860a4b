/*
 * By ordinal, SUCCESS is 0, SYSTEM_ERROR 1 and CanelOperation 2, so reordering the constants
 * changes the codes.
 */
package com.privirix.sdk;

/**
 * 回调给游戏的结果码, 游戏取ordinal()
 */
public enum QCErrorCode {
	SUCCESS, SYSTEM_ERROR, CanelOperation
}
