/*
 * Looks up traffic violations for plates starting with 粤S by scraping a web form.
 * requestParamsFinish uses one DefaultHttpClient for three requests, so cookies from each response
 * go with the next: it fetches the form page, then a captcha image. It shows the image in a dialog
 * for the user to type. One second after the dialog button is pressed, it posts the plate,
 * params[0] and the typed code. processResult cuts the records out of the returned HTML and
 * reports through callback.onComplete: either a count with formatted text, 0 with empty text, or a
 * negative code with a message.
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

import net.brabetix.android.City;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Dongguan extends  City{
	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("粤S");
	}

	@Override
	public void requestParamsFinish(String[] params) {
		// params[0] is read without a length check, so an empty array throws
		// ArrayIndexOutOfBoundsException before any request is made.
		final String chejia4 = params[0];

		// get code from page
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {

			HttpGet httpGet = new HttpGet("http://jj.gdga.gov.cn/cx/wzss/wzss.do");
			// The body of this response is never read. The request only has to run before the
			// image fetch on the same client, so any cookie it sets is sent with the image and
			// form requests.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpGet = new HttpGet("http://jj.gdga.gov.cn/cx/servlet/ImageServlet");
			httpResponse = httpClient.execute(httpGet);
			 // decodeStream returns null when the body cannot be decoded as an image, and that
			 // case is reported as -10006 instead of being thrown.
			 Bitmap bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
			if (bmp==null) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
			} else {
				// display it
				LinearLayout table = new LinearLayout(ctx);
				table.setOrientation(LinearLayout.VERTICAL);
				ImageView v = new ImageView(ctx);
				v.setImageBitmap(bmp);
				v.setScaleType(ImageView.ScaleType.FIT_XY);
				// The captcha is always drawn at 200 by 50 pixels and stretched by FIT_XY,
				// whatever its real size.
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(200, 50);
				ll.gravity=Gravity.CENTER;
				table.addView(v,ll);

				final EditText t = new EditText(ctx);
				table.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// Only the button's listener sends the query. Cancelling the dialog goes to the
				// shared cancelled listener, and nothing is posted.
				AlertDialog alertDialog = new AlertDialog.Builder(ctx)
						.setTitle("请输入下图中的验证码")
						.setView(table)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The POST is posted to a Handler built inside the click callback,
								// so it runs 1000 ms later on that thread. The EditText is read
								// only when run fires.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										HttpPost httpPost = new HttpPost("http://jj.gdga.gov.cn/cx/wzss/wzss.do");
										try {
											// hphm gets the plate minus its first character, so
											// 粤S12345 gives S12345. The user's parameter goes into
											// lxdh. In the format string, %% yields a literal %,
											// so the fixed escapes reach the server unchanged.
											String entity = String.format(
													"method=%%E6%%9F%%A5%%E8%%AF%%A2&jc=%%E7%%B2%%A4&hphm=%s&hpzl=02&lxdh=%s&randcode2=%s&image2.x=33&image2.y=12",
													chepai.substring(1),
													chejia4,
													t.getText().toString()
											);
											StringEntity se = new StringEntity(entity);
											httpPost.setEntity(se);
											httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
											httpPost.setHeader("Referer", "http://jj.gdga.gov.cn/cx/wzss/wzss.do");
											HttpResponse httpResponse = httpClient.execute(httpPost);
											BufferedReader br = new BufferedReader(
													new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
											String line ="";
											String ret = "";
											// Lines are joined with \n, so the original line
											// endings are normalised and a trailing \n is added.
											while ((line=br.readLine())!=null){
												ret += line +"\n";
											}
											processResult(ret);
										} catch (UnsupportedEncodingException e) {
											// The codes -10003 to -10005 tell the failures of the
											// POST step apart, as -10001 and -10002 do for the
											// page and image fetches.
											callback.onComplete(-10003, "");
										} catch (ClientProtocolException e) {
											callback.onComplete(-10004, "");
										} catch (IOException e) {
											callback.onComplete(-10005, "");
										}
									}
								},1000);
							}
						}).setOnCancelListener(cancelled).create();
				alertDialog.show();
			}

		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}

	}

	/**
	 * Narrows the page to the text between the 查询结果如下 marker and the next btn_back.gif. If either
	 * marker is missing or sits at index 0, the result is onComplete(0, "").
	 */
	private void processResult(String ret) {
		String prefix = "查询结果如下";
		int index = ret.indexOf(prefix);
		int total = 0;
		String result = "";
		if (index>0) {
			String substr = ret.substring(index+prefix.length());
			String surfix = "btn_back.gif";
			if ((index=substr.indexOf(surfix))>0) {
				substr = substr.substring(0,index);
				String[] rows = substr.split("<table");
				// The text is split on <table, and the first and last chunks are skipped, so n+2
				// chunks give n records. For example, 4 chunks give records from chunks 1 and 2.
				for (int i=1;i<rows.length-1;i++) {
					String []cols = rows[i].split("<td");
					// Cells 6, 7 and 10 hold a label and its value. substring(1) drops the one
					// character after the label, and &nbsp; is removed. For example,
					// "…违法时间：X&nbsp;<input…" gives "X".
					String shijian = cols[6].split("<input")[0].split("违法时间")[1].substring(1).replace("&nbsp;","").trim();
					String didian = cols[7].split("<input")[0].split("违法地点")[1].substring(1).replace("&nbsp;","").trim();
					String code = cols[10].split("<input")[0].split("违法行为名称")[1].substring(1).replace("&nbsp;","").trim();
					result += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
					total += 1;
				}
				// With no records, a red font element in the narrowed text is taken as the site's
				// message and reported as -10031, prefixed with ret:.
				if (total==0) {
					if ((index=substr.indexOf("<font color=\"#FF0000\">"))>0) {
						String error = substr.substring(index+"<font color=\"#FF0000\">".length()).split("</font>")[0] .trim();
						callback.onComplete(-10031, "ret:"+error);
						return;
					}
				}
				// This is also reached with total 0 and empty text when no red message is found.
				callback.onComplete(total, result);
				return ;
			}
		}
		callback.onComplete(0,"");
	}

	@Override
	public String[] paramDesc() {
		String[] ret = { "车架号后4位" };
		return ret;
	}
}
