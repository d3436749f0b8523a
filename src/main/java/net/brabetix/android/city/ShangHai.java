/*
 * Queries traffic violations for plates beginning with 沪 through a captcha-protected web form.
 * requestParamsFinish fetches the form page and then the captcha image with one DefaultHttpClient,
 * and shows the image in a dialog with an input field. Once the user confirms, it posts the plate,
 * the engine-number value and the typed code. The GBK reply goes to processResult, which turns
 * either a script alert or the two result tables into a single callback.onComplete call.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.BufferedReader;
import java.io.IOException;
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

public class ShangHai extends City {

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("沪");
	}

	@Override
	public String[] paramDesc() {
		// One prompt, so requestParamsFinish reads only values[0] and sends it in the fdjh field.
		String s[] = {"发动机号"};
		return s;
	}

	@Override
	public void requestParamsFinish(String values[]){
		final String chejia = values[0];
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The form page is fetched first and its response discarded. The captcha GET and the
			// later POST reuse the same client, and therefore its stored cookies.
			HttpGet get = new HttpGet("http://www.shjtaq.com/zwfg/dzjc_new.asp");
			HttpResponse rsp = httpClient.execute(get);
			rsp = httpClient.execute(new HttpGet("http://www.shjtaq.com/zwfg/validatecode.asp"));
			Bitmap bmp = BitmapFactory.decodeStream(rsp.getEntity().getContent());

			// decodeStream yields null when the body is not a decodable image; that is reported as
			// -10006 and no dialog is shown.
			if(bmp == null){
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
				return;
			}
            LinearLayout table = new LinearLayout(ctx);
            table.setOrientation(LinearLayout.VERTICAL);

			ImageView v = new ImageView(ctx);
			v.setImageBitmap(bmp);
			v.setScaleType(ScaleType.FIT_XY);

			// Fixed 200x50 pixel box; FIT_XY stretches the captcha to fill it whatever its real
			// size.
			LinearLayout.LayoutParams p = new LayoutParams(200, 50);
			p.gravity = Gravity.CENTER;
			table.addView(v, p);

			final EditText t = new EditText(ctx);
			table.addView(t, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Confirming the dialog starts the POST; cancelling goes to the inherited cancelled
			// listener instead.
			new AlertDialog.Builder(ctx).setTitle("请输入下图中的验证码").setView(table)
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delays the POST by 1000 ms; the new Handler binds to the Looper of the
					// thread running onClick, so the request runs on that thread.
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					        //execute the task
							HttpPost post = new HttpPost("http://www.shjtaq.com/zwfg/dzjc_new.asp");
							try {
								// %% produces a literal % in the format output, so the pre-encoded
								// type1 and submit values pass through intact. The plate's first
								// character is sent separately as GBK-encoded 沪 and the rest via
								// substring(1); for example, 沪A12345 gives carnumber=A12345. The
								// typed captcha goes out as-is in verify.
								String data = String.format("cardqz=%s&carnumber=%s&type1=02%%2F%%D0%%A1%%D0%%CD%%C6%%FB%%B3%%B5%%BA%%C5%%C5%%C6&fdjh=%s&verify=%s&act=search&submit=+%%CC%%E1+%%BD%%BB+", URLEncoder.encode("沪","GBK"), chepai.substring(1), chejia, t.getText().toString());
								post.setEntity(new StringEntity(data));
								post.setHeader("Content-Type", "application/x-www-form-urlencoded");
								post.setHeader("Referer", "http://www.shjtaq.com/zwfg/dzjc_new.asp");
								HttpResponse rsp = httpClient.execute(post);
		                        // readLine drops line ends, so each line is re-appended with a
		                        // newline; the tab before alert( stays visible to processResult.
		                        BufferedReader br =new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"GBK"));
		                        String result = "";
		                        String s = null;
		                        while((s=br.readLine())!= null){
		                            result = result + s +"\n";
		                        }
								processResult(result);
							} catch (UnsupportedEncodingException e1) {
								// Failures during the POST map to -10003 (encoding), -10004
								// (protocol) and -10005 (other I/O), distinct from -10001 and
								// -10002 for the initial GETs.
								callback.onComplete(-10003, "");
							} catch (ClientProtocolException e1) {
								callback.onComplete(-10004, "");
							} catch (IOException e1) {
								callback.onComplete(-10005, "");
							}
					    }

					}, 1000);
				}

			}).setOnCancelListener(cancelled).create().show();

		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}

	}

	private void processResult(String result){
		// A reply without <html> is treated as a script-only answer. The alert text is returned
		// with -10031, or -10032 when no alert is found after position 0.
		if(result.indexOf("<html>")<0){
			// not a full page: the site answered with a script alert
			int index = result.indexOf("\talert(\"");
			if(index>0){
				// The searched prefix (tab, alert, open parenthesis, double quote) is 8 characters
				// long, so index+8 is the first character of the message, which ends at the next
				// double quote.
				callback.onComplete(-10031, "ret:"+result.substring(index+8).split("\"")[0]);
			}else{
				callback.onComplete(-10032, "");
			}
			return;
		}
		int index = result.indexOf("电子监控查询结果");
		String ret = "";
		int total = 0;
		if(index>0){
			// Only the text from the heading to the first </table after it is parsed. Each record
			// starts at a rowspan=7 cell, so chunk 0, before the first such cell, is skipped by
			// starting at i=1.
			String body = result.substring(index).split("</table")[0];
			if(body.indexOf("<td rowspan=\"7\"")>0){
				String records[] = body.split("<td rowspan=\"7\"");
				for(int i=1;i<records.length;i++){
					String values[] = records[i].split("<td");
					// Fields are taken by fixed cell position: 2 for time, 6 for place and 10 for
					// reason. Within a cell, the value is the text after the second > and before
					// </div; for example, ' a><div x>A12' splits on > into ' a', '<div x' and
					// 'A12', giving A12.
					String shijian = values[2].split("</div")[0].split(">")[2].trim();
					String didian = values[6].split("</div")[0].split(">")[2].trim();
					String reason = values[10].split("</div")[0].split(">")[2].trim();
					ret += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, reason);
					total++;
				}
			}
		}
		// The parking table is parsed the same way, but its records span 8 rows and its place and
		// reason sit in cells 8 and 12. Its records add to the same ret and total.
		index = result.indexOf("违法停车查询结果");
		if(index>0){
			String body = result.substring(index).split("</table")[0];
			if(body.indexOf("<td rowspan=\"8\"")>0){
				String records[] = body.split("<td rowspan=\"8\"");
				for(int i=1;i<records.length;i++){
					String values[] = records[i].split("<td");
					String shijian = values[2].split("</div")[0].split(">")[2].trim();
					String didian = values[8].split("</div")[0].split(">")[2].trim();
					String reason = values[12].split("</div")[0].split(">")[2].trim();
					ret += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, reason);
					total++;
				}
			}
		}

		// With no record from either table, the count stays 0 and ret carries a message that a
		// wrong engine number also produces an empty result.
		if(total==0){
			ret = "ret:没有获取到任何违章，请注意，如果您的输入的发动机号不正确，也将是这样的查询结果。";
		}

		callback.onComplete(total, ret);
	}
}
