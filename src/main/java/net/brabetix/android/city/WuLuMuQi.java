/*
 * Queries records for plates starting with 新A by posting the GBK-encoded plate with a fixed button
 * field. Only one time column is read from the reply table; location and code are always fixed
 * placeholder texts.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class WuLuMuQi extends City {

	private Handler request1handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection failed
			case 1:
				callback.onComplete(-1, "");
				break;
			// page received
			case 2:
				String html = (String) msg.obj;
				int idx = html.indexOf("最后处理时间</td>");
				if (idx > 0){
					// 11 is the length of the header marker, so rows[0] is the rest of the header
					// row. The text is cut before 返回查询系统.
					html = html.substring(idx+11);
					html = html.split("返回查询系统")[0];
					
					String[] rows = html.split("<tr");
					String retvalue = "";
					// The last piece is neither parsed nor counted, so 4 pieces yield 2 records.
					for (int i = 1; i < rows.length - 1; ++i){
						String[] cols = rows[i].split("<td");
						
						String[] v = cols[3].split("</")[0].split(">");
						
						String value = "";
						
						// A cell like ' class="t"></' has no text after '>', so the split gives
						// one piece and the placeholder time is used.
						if (v.length > 1){
							value = v[1].trim();
						}
						
						String shijian = "";
						
						if (value.equals("")){
							shijian = "未提供时间";
						}else{
							shijian = value;
						}
						
						String didian = "未提供地点";
						
						String code = "未提供编码";
						
						retvalue += String.format( "shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
					}
	
					callback.onComplete(rows.length - 2, retvalue);
				}else{
					callback.onComplete(-10001, "");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void requestParamsFinish(String[] values) {
		try {
			new HttpConnection(ctx, request1handler, "GBK").post("http://www.wlmqwb.com/question/car/search.asp",
					String.format("stu_go=%s&B1=%%C8%%B7%%C8%%CF%%B2%%E9%%D1%%AF", URLEncoder.encode(chepai, "GBK")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("新A");
	}

	@Override
	public String[] paramDesc() {
		return null;
	}

}
