/*
 * Queries records for plates starting with 浙C using the plate and the last six identification
 * characters, plus a captcha the user types. One DefaultHttpClient visits the home page and the
 * index page, then downloads the captcha image, so its cookies tie the image to the later search.
 * A dialog shows the image above a text field. Its button runs the search on the same client one
 * second later, and processResult turns the reply into one callback.onComplete call.
 */
package net.brabetix.android.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Wenzhou extends City {

	@Override
	public void requestParamsFinish(String[] values) {
		
		// Needs at least one value, the last six identification characters per paramDesc. It is
		// placed unchecked, URL-encoded, into both query URLs.
		final String vin = values[0];
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet("http://www.wzsjj.cn/");
			// The bodies of these first two responses are never read; only the image response
			// below is.
			HttpResponse response = httpClient.execute(httpget);
			
			final String url1 = "http://search.wzsjj.cn:8000/search/jsp/base/index.jsp?yztype=yzm&carNO=" + URLEncoder.encode(chepai, "GBK") + "&cartype=02&CLSBDH=" + URLEncoder.encode(vin, "GBK");
			httpget = new HttpGet(url1);
			response = httpClient.execute(httpget);
			
			httpget = new HttpGet("http://search.wzsjj.cn:8000/search/jsp/base/validatecode.jsp");
			response = httpClient.execute(httpget);
			
			InputStream data = response.getEntity().getContent();
			Bitmap bm = BitmapFactory.decodeStream(data);
			// decodeStream returns null when the reply is not an image, which is reported as
			// -10006 before any dialog is shown.
			if (bm == null) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
				return;
			}
			
			LinearLayout table=new LinearLayout(ctx);
			table.setOrientation(LinearLayout.VERTICAL);
			ImageView v = new ImageView(ctx);
			v.setImageBitmap(bm);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			// The captcha is stretched to 200 by 50 pixels and centred above the input field.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(200, 50);
			p.gravity = Gravity.CENTER;
			table.addView(v, p);

			final EditText t = new EditText(ctx);
			table.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			new AlertDialog.Builder(ctx).setTitle("请输入下图中的验证码").setView(table).setNegativeButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The Handler is created on the thread running onClick, so the search runs on
					// that thread's looper one second after the button is pressed.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							try {
								HttpGet get = new HttpGet("http://search.wzsjj.cn:8000/search/jsp/base/carSearch.jsp?request=request&carNO="+ URLEncoder.encode(chepai, "GBK")+"&CLSBDH="+URLEncoder.encode(vin, "GBK")+"&cartype=02&yzm="+URLEncoder.encode(t.getText().toString(), "GBK"));
								// The search carries the typed text as yzm and sends the index
								// page URL as Referer.
								get.setHeader("Referer", url1);
								HttpResponse response = httpClient.execute(get);
							    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "GBK"));
							    String line = null;
							    String result = "";
							    while ((line = reader.readLine()) != null) {
							      result += line + "\n";
							    }
							    processResult(result);
								
							} catch (UnsupportedEncodingException e) {
								callback.onComplete(-10003, "");
							} catch (ClientProtocolException e) {
								callback.onComplete(-10004, "");
							} catch (IOException e) {
								callback.onComplete(-10005, "");
							}
						}
						
					}, 1000); 
				}
			}).setOnCancelListener(cancelled).create().show();
			
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it must be caught first.
			// Failures before the dialog give -10001 or -10002, while the search itself uses
			// -10003 to -10005.
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}
	}

	private void processResult(String result) {
		int idx = result.indexOf(">alert('");
		if (idx > 0) {
			// 8 is the length of ">alert('", so the message runs from there to the next single
			// quote and is returned with -10031.
			String ret = result.substring(idx+8).split("'")[0];
			callback.onComplete(-10031, "ret:" + ret);
			return;
		}else{
			idx = result.indexOf("处理状态</th>");
			if (idx > 0) {
				result = result.substring(idx);
				result = result.split("</table>")[0];
				String[] rows = result.split("<tr");
				String retvalue = "";
				// rows[0] is the rest of the header row, and the last piece is neither parsed nor
				// counted. With a header, three records and a trailing piece, rows has 5 entries,
				// i runs from 1 to 3 and the count is 3.
				for (int i = 1; i < rows.length - 1; ++i) {
					String[] cols = rows[i].split("<td");

					String shijian = cols[7].split("</td>")[0].split(">")[1].replace("&nbsp;", "");
					String didian = cols[3].split("</td>")[0].split(">")[1].replace("&nbsp;", "");
					String code = cols[4].split("</td>")[0].split(">")[1].replace("&nbsp;", "");
					retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
				}
				callback.onComplete(rows.length - 2, retvalue);
			}else{
				// A reply with neither an alert nor the table counts as no records.
				callback.onComplete(0, "");
			}
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("浙C");
	}

	@Override
	public String[] paramDesc() {
		String[] s = { "车辆识别代码后6位" };
		return s;
	}
}
