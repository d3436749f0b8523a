/*
 * Queries violations for plates starting with 粤B. requestParamsFinish fetches the query page and
 * the captcha with one shared client, shows the captcha in a dialog, and on confirmation posts the
 * plate, the four characters the user entered and the typed code. processResult checks the GBK
 * reply in order: a leading <font> message, then a script alert, then the rows of the table after
 * 受理方式. Network failures here carry the text ret:网络错误, unlike the empty messages sent for the
 * other exception codes.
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

public class ShenZhen extends City {
	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("粤B");
	}

	@Override
	public String[] paramDesc() {
		// Single prompt; its answer arrives as values[0] and is posted in the fdjh field.
		String s[] = {"车架号后四位"};
		return s;
	}

	@Override
	public void requestParamsFinish(String values[]) {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		final String chejia4 = values[0];
		try {
			HttpGet get = new HttpGet("http://www.stc.gov.cn/search/vehicle_peccacy.asp");
			HttpResponse rsp = httpClient.execute(get);
			// The captcha comes from the same client right after the page GET, so both share the
			// client's cookie store.
			rsp = httpClient.execute(new HttpGet("http://www.stc.gov.cn/search/image_code.asp"));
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
					// The POST is posted to run one second after the click, on the thread whose
					// Looper the new Handler binds to.
					new Handler().postDelayed(new Runnable(){
					    public void run() {
					        //execute the task
							HttpPost post = new HttpPost("http://www.stc.gov.cn/search/vehicle_peccacy_result_wwww.asp");
							try {
								// The full plate, prefix included, is GBK-encoded for cph. stc, cl
								// and stype are fixed values, and the typed captcha is sent
								// without encoding.
								String data = String.format("cph=%s&stc=69404&cl=02&stype=0&fdjh=%s&image_code=%s", URLEncoder.encode(chepai, "GBK"), chejia4, t.getText().toString());
								post.setEntity(new StringEntity(data));
								post.setHeader("Content-Type", "application/x-www-form-urlencoded");
								post.setHeader("Referer", "http://www.stc.gov.cn/search/vehicle_peccacy.asp");
								HttpResponse rsp = httpClient.execute(post);
		                        // The reply is decoded as GBK, and each line gets its newline back
		                        // because readLine drops it.
		                        BufferedReader br =new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"GBK"));
		                        String result = "";
		                        String s = null;
		                        while((s=br.readLine())!= null){
		                            result = result + s +"\n";
		                        }
								processResult(result);
							} catch (UnsupportedEncodingException e1) {
								callback.onComplete(-10003, "");
							} catch (ClientProtocolException e1) {
								callback.onComplete(-10004, "");
							} catch (IOException e1) {
								callback.onComplete(-10005, "ret:网络错误");
							}
					    }

					}, 1000);
				}

			}).setOnCancelListener(cancelled).create().show();

		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "ret:网络错误");
		}
	}

	protected void processResult(String result) {
		// A reply beginning with a <font color= tag is a server message. The text between the
		// first > and the next < is returned with -10001, the same number used for a protocol
		// failure on the initial GETs.
		if(result.trim().startsWith("<font color=")){
			callback.onComplete(-10001, "ret:"+result.split(">")[1].split("<")[0]);
		}else{
			if(result.indexOf("<script>alert")>=0){
				// The text after <script>alert starts with (' so substring(2) skips those two
				// characters, and the message ends at the next single quote. For example,
				// <script>alert('Bad code'); yields ret:Bad code with -10002.
				callback.onComplete(-10002, "ret:"+result.split("<script>alert")[1].substring(2).split("'")[0]);
				return;
			}

			String retvalue = "";
			if(result.indexOf("受理方式")>0){
				// Rows come from the text after the first 受理方式 up to </table>, cut at each <tr.
				// Chunk 0 is the rest of the header row and is skipped.
				String rows[] = result.split("受理方式")[1].split("</table>")[0].split("<tr");
				boolean firstrow = true;
				int total = 0;
				for(int i=0;i<rows.length;i++){
					// skip the header row
					if(firstrow){
						firstrow = false;
						continue;
					}
					String cols[] = rows[i].split("<td");
					// Fewer than 4 chunks means there are no data cells; the guard also keeps
					// cols[3] in range.
					if(cols.length<4){
						continue;
					}
					// Cells 1 to 3 hold time, place and code, each taken as the text between the
					// first > and the next <, with no &nbsp; stripping.
					String shijian = cols[1].split(">")[1].split("<")[0].trim();
					String didian = cols[2].split(">")[1].split("<")[0].trim();
					String code = cols[3].split(">")[1].split("<")[0].trim();
					retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
					total++;
				}
				callback.onComplete(total, retvalue);
			}else{
				// No 受理方式 marker after position 0 means no results: 0 with an empty string.
				callback.onComplete(0, "");
			}
		}
	}

}
