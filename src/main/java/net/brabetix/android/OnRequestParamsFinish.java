/*
 * Receives the values entered for a plate, or null when none are asked.
 */
package net.brabetix.android;

/*
 * 请求车辆相关参数结束后的回调接口
 */
public interface OnRequestParamsFinish {
	void requestParamsFinish(String[] params);
}
