/*
 * Queries a page for plates beginning with 鲁B through a captcha the user reads.
 * requestParamsFinish loads the query page and then the captcha image with one DefaultHttpClient,
 * so cookies from both reach the later POST, and shows the image in a dialog with an input box. A
 * second after the confirm tap, it posts the GBK-encoded province character, the plate without it,
 * params[0] and the typed text. It reads the reply as GBK and hands it to processResult, which
 * reports an alert or error message, or the count and shijian/didian/code text of the entries
 * found.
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

public class Qingdao extends City {

	@Override
	public void requestParamsFinish(final String[] params) {
		final String chejia4 = params[0];
		final DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet get1 = new HttpGet("http://218.58.65.23/select/WZQuery.asp");
			// The response body is not read; only the effects on the client, such as stored
			// cookies, are kept.
			httpClient.execute(get1);
			HttpGet get2 = new HttpGet("http://218.58.65.23/select/checkcode.asp");
			HttpResponse rsp = httpClient.execute(get2);
			Bitmap bmp = BitmapFactory.decodeStream(rsp.getEntity()
					.getContent());
			// decodeStream returns null for a body that is not an image. In that case the user is
			// asked to retry instead of being shown a dialog.
			if (null == bmp) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
			} else {
				LinearLayout table = new LinearLayout(ctx);
				table.setOrientation(LinearLayout.VERTICAL);
				ImageView image = new ImageView(ctx);
				image.setImageBitmap(bmp);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 50);
				lp.gravity = Gravity.CENTER;
				table.addView(image, lp);
				final EditText codeInput = new EditText(ctx);
				table.addView(codeInput, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// Closing the dialog without the button goes to the cancelled listener and sends
				// nothing.
				new AlertDialog.Builder(ctx)
						.setTitle("请输入下图中的验证码")
						.setView(table)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The POST runs one second after the tap, on the Looper of
										// the thread that handles the click. The typed text is
										// read only then.
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												HttpPost post2 = new HttpPost(
														"http://218.58.65.23/select/WZ.asp");
												try {
													// Only the province character is URL-encoded, as
													// GBK. chepai.substring(1) drops that character from
													// the plate, and the rest, chejia4 and the captcha
													// text are inserted unencoded.
													post2.setEntity(new StringEntity(
																String.format("stateid=%s&hphm=%s&hpzl=02&jzh=%s&" +
																		"yam=%s&image.x=55&image.y=19", 
																		URLEncoder.encode("鲁", "GBK"), 
																		chepai.substring(1), chejia4, 
																		codeInput.getText().toString())));
													post2.setHeader("Content-Type",
															"application/x-www-form-urlencoded");
													post2.setHeader("Referer",
															"http://218.58.65.23/select/WZQuery.asp");
													HttpResponse rsp = httpClient
															.execute(post2);
													// The reply is decoded as GBK, the same charset used
													// to encode the province character.
													BufferedReader br = new BufferedReader(
															new InputStreamReader(
																	rsp.getEntity()
																			.getContent(),
																	"GBK"));
													String result = "";
													String line;
													while ((line = br.readLine()) != null) {
														result += line + "\n";
													}
													processResult(result);
												} catch (UnsupportedEncodingException e) {
													// Failures while posting use -10003 to -10005,
													// separate from the -10001 and -10002 used while
													// fetching the captcha.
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
			}
		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}
	}

	private void processResult(String result) {
		int index = result.indexOf("<script>alert('");
		if (index > 0) {
			// 15 skips "<script>alert('". The split with limit 2 keeps only the text before the
			// next quote, which is reported with code -10002.
			callback.onComplete(-10002,
					"ret:" + result.substring(index + 15).split("'", 2)[0]);
		} else if (result.indexOf("您输入的车辆识别号有误或不存在！") > 0) {
			callback.onComplete(-10002, "ret:您输入的车辆识别号有误或不存在！");
		} else {
			index = result.indexOf("所有人</div></td>");
			if (index > 0) {
				// The part between the 所有人 header cell and the <CENTER>以上查询结果为 footer is split on
				// "<table". Piece 0 comes before the first table and is skipped.
				String[] str_vals = result.substring(index).split(
						"<CENTER>以上查询结果为")[0].split("<table");
				String ret = "";
				int total = 0;
				for (int i = 1; i < str_vals.length; i++) {
					String[] tds = str_vals[i].split("<td");
					// Only tables giving more than five "<td" pieces count as entries, so total
					// can be lower than str_vals.length - 1. With four tables, one of which gives
					// three pieces, total is 3.
					if (tds.length > 5) {
						String shijian, didian, code;
						// Each value is the text after the second '>' of its cell, which skips the
						// td tag and one inner opening tag, cut at </div>.
						shijian = tds[3].split("</div>")[0].split(">")[2];
						didian  = tds[4].split("</div>")[0].split(">")[2];
						code	= tds[5].split("</div>")[0].split(">")[2];
						ret += String.format(
								"shijian:%s\ndidian:%s\ncode:%s\n\n", shijian,
								didian, code);
						total += 1;
					}
				}
				callback.onComplete(total, ret);
			} else {
				// Without the header marker this returns -10001, where the other branches return a
				// count.
				callback.onComplete(-10001, "");
			}
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("鲁B");
	}

	@Override
	public String[] paramDesc() {
		String[] s = {"车辆识别号后4位"};
		return s;
	}

}
