/*
 * Queries records for plates starting with 鄂A with no extra parameters, using a captcha the user
 * types. One DefaultHttpClient loads the home page and then the captcha image from gcode.act, so
 * both share its cookies with the later post. A dialog shows the image above a text field. Its
 * button posts the form to vehcile.act on the same client one second later, and processResult
 * turns the reply into one callback.onComplete call.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WuHan extends City {

	@Override
	public void requestParamsFinish(String[] values) {
		
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet("http://wh122.cjn.cn/");
			// The home page body is never read; the captcha image comes from the next request on
			// the same client.
			HttpResponse response = httpClient.execute(httpget);
			
			httpget = new HttpGet("http://wh122.cjn.cn/gcode.act");
			response = httpClient.execute(httpget);
			
			InputStream data = response.getEntity().getContent();
			Bitmap bm = BitmapFactory.decodeStream(data);
			if (bm == null) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
				return;
			}
			
			LinearLayout table=new LinearLayout(ctx);
			table.setOrientation(LinearLayout.VERTICAL);
			ImageView v = new ImageView(ctx);
			v.setImageBitmap(bm);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(200, 50);
			p.gravity = Gravity.CENTER;
			table.addView(v, p);

			final EditText t = new EditText(ctx);
			table.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			new AlertDialog.Builder(ctx).setTitle("请输入下图中的验证码").setView(table).setNegativeButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The Handler belongs to the thread running onClick, so the post runs on that
					// thread one second after the button is pressed.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							HttpPost post = new HttpPost("http://wh122.cjn.cn/vehcile.act");
							
							try {
								// The body carries the GBK-encoded province character, the plate
								// without its first character and the typed captcha text. clwz.x
								// and clwz.y are fixed values.
								post.setEntity(new StringEntity(String.format("shjc=%s&lb=A&carNo=%s&carType=XQ&imageCode=%s&clwz.x=17&clwz.y=5", URLEncoder.encode("鄂", "gbk"), chepai.substring(1), t.getText().toString())));
								// A StringEntity built from a String alone is sent as text/plain,
								// so the form content type is set here by hand.
								post.setHeader("Content-Type", "application/x-www-form-urlencoded");
								post.setHeader("Referer", "http://wh122.cjn.cn");
								HttpResponse response = httpClient.execute(post);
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
			// Failures before the dialog map to -10001 and -10002, and failures of the post itself
			// map to -10003 to -10005.
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}
	}

	protected void processResult(String str) {
		// Known error pages. The matched text is returned as the site's message with -10001, the same
		// code a failed setup request gives.
		String[] errstr = { "对不起，附加码输入有误！", "系统繁忙，查询超时！"};
		for (int i = 0; i < errstr.length; i++) {
			String err = errstr[i];
			if (str.indexOf(err) >= 0) {
				callback.onComplete(-10001, "ret:" + err);
				return;
			}
		}

		int c = 0;
		String ret = "";
	
		// one record per "违章时间" block; move past its "违章事由" for the next one
		while (str.indexOf("违章时间") > 0) {
			// Each value is the text of the first cell after its label. For '违章时间</td><td
			// class="x"> 10:30&nbsp;</td>' the chain yields ' 10:30&nbsp;', which is then trimmed
			// and stripped to '10:30'.
			String shijian = str.split("违章时间")[1].split("<td")[1].split(">")[1].split("<")[0].trim().replace("&nbsp;",  "");
			String didian = str.split("违章地点")[1].split("<td")[1].split(">")[1].split("<")[0].trim().replace("&nbsp;", "");
			String daima = str.split("违章事由")[1].split("<td")[1].split(">")[1].split("<")[0].trim().replace("&nbsp;", "");
			ret += String.format( "shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, daima);
			c++;
			// Each label is read at its first occurrence, so this depends on 违章事由 being the last
			// of the three labels in every record. Otherwise a pass would mix values from two
			// records.
			str = str.split("违章事由", 2)[1];
		}
		
		// When no record is found, c is 0 and ret is empty.
		callback.onComplete(c, ret);
		
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("鄂A");
	}

	@Override
	public String[] paramDesc() {
		return null;
	}

}
