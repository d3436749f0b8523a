/*
 * Queries records for plates starting with 陕A with one GET carrying the plate without its first
 * character and the identification number the user typed. The handler reports either the alert
 * message or the rows after the header cell 信息来源.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class XiAn extends City {

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection failed
			case 1:
				callback.onComplete(-1, "");
				break;
			// page received
			case 2:
				String body = (String) msg.obj;
				int idx = body.indexOf("alert(\"");
				// 7 is the length of 'alert("', so the message runs to the next double quote and
				// is returned with -10031.
				if (idx > 0) {
					String ret = body.substring(idx+7).split("\"")[0];
					callback.onComplete(-10031, "ret:" + ret);
				}else{
					idx = body.indexOf("信息来源</b>");
					String retvalue = "";
					int total = 0;
					if (idx > 0){
						body = body.substring(idx);
						body = body.split("</table>")[0];

						// Rows are split on uppercase <TR and cells on '<td ' with a space. Every
						// row after the header piece is counted.
						String[] rows = body.split("<TR");
						for (int i = 1; i < rows.length; ++i){
							String[] cols = rows[i].split("<td ");
							String shijian = cols[3].split("</td")[0].split(">")[1];
							String didian = cols[4].split("</td")[0].split(">")[1];
							String code = cols[5].split("</td")[0].split(">")[1];
							retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
							total++;
						} 
					}
					// A reply without the table gives 0 and empty text.
					callback.onComplete(total, retvalue);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("陕A");
	}

	@Override
	public String[] paramDesc() {
		String[] s = {"车架号"};
		return s;
	}
	
	@Override
	public void requestParamsFinish(String[] values) {
		new HttpConnection(ctx, handler, "GBK").get("http://117.36.53.122:9082/wfcx/query.do?actiontype=vioSurveil&hpzl=02&hphm=" + chepai.substring(1) + "&tj=CLSBDH&tj_val=" + values[0]);
	}
}
