/*
 * Implementers receive the finished task's result as a plain Object and must cast it.
 */
package com.valdalia.client.events;

/**
 * 通用的异步任务结束回调
 */
public interface IOnTaskFinish {
	public void taskFinished(Object data);
}
