/*
 * Queries violations for plates starting with 黑A with a single GBK-encoded POST through
 * HttpConnection. Only the plate minus its first character is sent, so paramDesc asks for nothing
 * and returns null. request1handler maps what 1 to -1 and parses a what 2 page after 发布时间 into
 * records; any other what is ignored.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class HaErBin extends City {
	private Handler request1handler = new Handler(){
		
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				callback.onComplete(-1,"");
				break;
			case 2:
				String str = (String)msg.obj;
				if (str.indexOf("发布时间")>0) {
					String []rows = str.split("发布时间")[1].split("</table>")[0].split("<tr");
					boolean firstrow = true;
					String retvalue = "";
					int total=0;
					for (int i=0;i<rows.length;i++) {
						if (firstrow) {
							firstrow = false;
						} else {
							// Rows with fewer than four cells are skipped without being counted.
							// So are rows whose time is blank once &nbsp; is removed. Each value
							// is the text after the second > in its cell, so "
							// align=center><div>X</div></td" gives X.
							String[] cols = rows[i].split("<td");
							if (cols.length>=4) {
								String shijian = cols[1].split(">")[2].split("<")[0].trim().replace("&nbsp;","");
								if (shijian.trim().length()>0) {
									String didian = cols[2].split(">")[2].split("<")[0].trim().replace("&nbsp;", "");
									String code = cols[3].split(">")[2].split("<")[0].trim().replace("&nbsp;", "");
									retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
									total += 1;
								}
							}
						}
					}
					callback.onComplete(total, retvalue);
				} else {
					callback.onComplete(0,"");
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean match(String chepai) {
        return chepai.startsWith("黑A");
	}

	@Override
	public void requestParamsFinish(String[] params) {
		try {
			// If GBK encoding is unavailable, -10001 is reported and nothing is sent.
			new HttpConnection(ctx,request1handler,"GBK").post("http://www.hrbjtwf.com/wzxxx4.ASP", String.format("cllx=02&keyword=%1$s&submit=%2$s",this.chepai.substring(1),URLEncoder.encode("提交", "GBK")));
		} catch (UnsupportedEncodingException e) {
			callback.onComplete(-10001, "");
			e.printStackTrace();
		}
	}

	@Override
	public String[] paramDesc() {
		return null;
	}

}
