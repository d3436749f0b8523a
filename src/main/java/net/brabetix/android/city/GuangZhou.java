/*
 * Queries violations for plates starting with 粤A with one GBK-encoded POST through HttpConnection.
 * requesthandler receives the outcome as a Message and reports it through callback.onComplete. A
 * Message with what 1 gives -1. One with what 2 carries the page as a String, which is parsed into
 * time, place and offence per row. Any other what is ignored.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class GuangZhou extends City {
	private Handler requesthandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				callback.onComplete(-1,"");
				break;
			case 2:
				String str = (String)msg.obj;
				// A page without 是否确认, or with it at index 0, counts as zero results. If the plate
				// followed by two spaces and 02 appears, the text after it up to </td> is used.
				// When that text is longer than one character, it is reported as an error, minus
				// its first character.
				if (str.indexOf("是否确认")>0) {
					// for error
					if (str.indexOf(chepai+"  02")>0) {
						String error = str.split(chepai+"  02")[1].split("</td>")[0].trim();
						if (error.length()>1) {
							callback.onComplete(-10001, "ret:"+error.substring(1).trim());
							return;
						}
					}
					// for success
					String []rows = str.split("是否确认")[1].split("</table>")[0].split("<tr");
					boolean firstrow = true;
					String retvalue = "";
					for (int i=0;i<rows.length;i++) {
						if (firstrow) {
							firstrow = false;
						} else {
							String[] cols = rows[i].split("<td");
							Log.d("myown", "cols:"+cols.toString());
							String shijian = cols[3].split(">")[1].split("<")[0];
							String didian= cols[4].split(">")[1].split("<")[0];
							String code= cols[6].split(">")[1].split("<")[0];
							retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
						}
					}
					callback.onComplete(rows.length-1, retvalue);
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
        return chepai.startsWith("粤A");
	}

	@Override
	public void requestParamsFinish(String[] params) {
		try {
			// The plate minus its first character and params[0] each appear twice. The full plate
			// and 粤 are URL-encoded in GBK.
			new HttpConnection(ctx,requesthandler,"GBK").post("http://www.gzjd.gov.cn/gzwfcx/chaxunservlet?ywlx=cxlist", String.format("hpzl=02&hphm=%1$s&fdjh=%2$s&yzm=IJVX&jm=156" +
					"756dfgd75sdfsdf123fasdfsdfsdf%3$s%4$s&mode=2&hphm2=%5$s&move=&sjc=%6$s&url=/gzwfcx", chepai.substring(1),params[0],chepai.substring(1),params[0],URLEncoder.encode(chepai,"GBK"),URLEncoder.encode("粤","GBK")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String[] paramDesc() {
		String[] ret = {"发动机号后四位"};
		return ret;
	}

}
