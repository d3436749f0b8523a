/*
 * Queries violation totals for plates starting with 云A with one form POST made through
 * HttpConnection; the replies arrive as messages on request1handler. The form carries the province
 * character encoded as GBK, the plate without its first character, and the user's single value.
 * The handler turns message 1 into -1. For message 2 it reads the body: a count of unprocessed
 * violations is reported as that number with fixed text, a box04 message as -10002, and anything
 * else as -10001.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class KunMing extends City {
    
    /**
     * Created when KunMing is built, so its messages are handled on that thread's looper.
     */
    private Handler request1handler = new Handler(){

        @Override
        public void handleMessage(Message message) {
            switch(message.what)
            {
                case 1:
                    callback.onComplete(-1, "");
                    break;
                case 2:
                    String body = (String)message.obj;
                    int index = body.indexOf("未处理违法次数：</td>");
                    if(index>0)
                    {
                        // 13 is the length of the label-cell marker, so the substring starts right
                        // after it; the count is the next cell's text after its first >, up to
                        // </td>.
                        String total = body.substring(index+13).split("</td>")[0].trim().split(">")[1].trim();
                        int t = Integer.parseInt(total);
                        callback.onComplete(t, String.format("ret:很抱歉，您有%d个违章，但我们无法给您提供更详细的信息", t));
                    }
                    else
                    {
                        index = body.indexOf("class=\"box04\">");
                        if(index>0)
                        {
                            // 14 skips class="box04">, and the message runs to the first <br>.
                            String msg = body.substring(index+14).split("<br>")[0].trim();
                            callback.onComplete(-10002,"ret:"+msg);
                        }
                        else
                        {
                            callback.onComplete(-10001,"");
                        }
                    }
                    break;
            }
        }
        
    };
    @Override
    public void requestParamsFinish(String[] values) {
        try {
            // chepai.substring(1) drops the province character, which goes separately as carfirst.
            new HttpConnection(ctx, request1handler, "UTF-8").post(
                "http://www.km122.cn//q2/soapclient.php",
                String.format("stype=vehvio&carfirst=%s&carnum=%s&ctype=02&fadongji=%s&button=",
                    URLEncoder.encode("云","GBK"),
                        chepai.substring(1),
                        values[0])
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean match(String chepai) {
        return chepai.startsWith("云A");
    }

    @Override
    public String[] paramDesc() {
        String[] s = {"发动机号后四位"};
        return s;
    }

    
}
