package net.brabetix.android;

/*
 * 查询结束后的回调接口
 */
public interface OnQueryComplete {
	//参数一个是查询结果，一个是查询的详情
	void onComplete(int count, String result);
}
