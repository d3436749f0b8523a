/*
 * Queries violations for plates starting with 辽A. It uses a form GET, then a captcha GET decoded
 * into a Bitmap and shown in a dialog, then a POST of vehicle type, plate and typed code once the
 * user confirms. No extra values are requested. The UTF-8 reply goes to processResult, which
 * reports a wrong captcha, the parsed rows with their count, or 0 with an empty string.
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

public class ShenYang extends City {

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("辽A");
	}

	@Override
	public String[] paramDesc() {
		// No prompts are declared, and requestParamsFinish never reads its values argument; the
		// request uses only the inherited chepai field.
		return null;
	}

	@Override
	public void requestParamsFinish(String values[]) {
		// One client serves all three requests, so cookies from the form page and captcha GETs
		// travel with the POST.
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet("http://218.25.58.44/searchsys/");
			HttpResponse rsp = httpClient.execute(get);
			rsp = httpClient.execute(new HttpGet("http://218.25.58.44/searchsys/img.jsp"));
			// decodeStream returns null when the body is not an image, which is reported as -10006.
			Bitmap bmp = BitmapFactory.decodeStream(rsp.getEntity().getContent());
			if (bmp == null) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
				return;
			}
			LinearLayout table = new LinearLayout(ctx);
            table.setOrientation(LinearLayout.VERTICAL);

			ImageView v = new ImageView(ctx);
			v.setImageBitmap(bmp);
			v.setScaleType(ScaleType.FIT_XY);

			LinearLayout.LayoutParams p = new LayoutParams(200, 50);
			p.gravity = Gravity.CENTER;
			table.addView(v, p);

			final EditText t = new EditText(ctx);
			table.addView(t, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			new AlertDialog.Builder(ctx).setTitle("请输入下图中的验证码").setView(table)
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The POST runs one second after the click, through a Handler bound to the
					// clicking thread's Looper.
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					        //execute the task
							HttpPost post = new HttpPost("http://218.25.58.44/search/wzcxrs.action");
							try {
								// The one-argument URLEncoder.encode uses the platform default
								// charset. The whole plate, including 辽A, goes into autono, the
								// vehicle type is fixed, and the captcha text is sent unencoded as
								// rand.
								String data = String.format("wzcx.autotype=%s&wzcx.autono=%s&rand=%s", URLEncoder.encode("小型汽车"), URLEncoder.encode(chepai), t.getText().toString());
								post.setEntity(new StringEntity(data));
								post.setHeader("Content-Type", "application/x-www-form-urlencoded");
								post.setHeader("Referer", "http://218.25.58.44/searchsys/");
								HttpResponse rsp = httpClient.execute(post);
		                        // Lines are rejoined with a newline because readLine strips
		                        // terminators.
		                        BufferedReader br =new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"UTF-8"));
		                        String result = "";
		                        String s = null;
		                        while((s=br.readLine())!= null){
		                            result = result + s +"\n";
		                        }
								processResult(result);
							} catch (UnsupportedEncodingException e1) {
								// Failures during the POST map to -10003 (encoding), -10004
								// (protocol) and -10005 (other I/O); the initial GETs use -10001
								// and -10002.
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

	protected void processResult(String result) {
		// A wrong captcha is detected by the site's message text and reported as -10006, the same
		// code used for a failed captcha download.
		if(result.indexOf("验证码输入有误，请重新输入！")>0){
			callback.onComplete(-10006, "ret:验证码输入有误，请重新输入！");
			return;
		}
		String retvalue = "";
		if(result.indexOf("违法行为")>0){
			// Takes the text after the first 违法行为 header cell up to the closing </table> and cuts
			// it into <tr chunks. Chunk 0 is the rest of the header and is skipped below.
			String rows[] = result.split("违法行为")[1].split("</table>")[0].split("<tr");
			boolean firstrow = true;
			int total = 0;
			for(int i=0;i<rows.length;i++){
				// skip the header row
				if(firstrow){
					firstrow = false;
					continue;
				}
				String cols[] = rows[i].split("<td");
				// Rows with fewer than 5 <td chunks are ignored, which also guarantees that
				// cols[4] exists.
				if(cols.length<5){
					continue;
				}
				// Cells 2 to 4 hold time, place and code. Each value is the text between the first
				// > and the next <, trimmed and stripped of &nbsp;; for example, '
				// class=c>&nbsp;A12</td>' gives A12.
				String shijian = cols[2].split(">")[1].split("<")[0].trim().replace("&nbsp;", "");
				String didian = cols[3].split(">")[1].split("<")[0].trim().replace("&nbsp;", "");
				String code = cols[4].split(">")[1].split("<")[0].trim().replace("&nbsp;", "");
				retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
				total++;
			}
			// total counts parsed rows, so a table holding only the header reports 0 with an empty
			// string.
			callback.onComplete(total, retvalue);
		}else{
			// Any page without the 违法行为 marker after position 0 yields 0 and an empty string.
			callback.onComplete(0, "");
		}
	}

}
