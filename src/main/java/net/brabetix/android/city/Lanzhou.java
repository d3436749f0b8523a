/*
 * Queries violation records for plates starting with 甘A through one GBK form POST made with
 * HttpConnection; the replies arrive on request1handler. Message 1 becomes -1. For message 2 the
 * handler finds the results table after its header text and parses each record row. It then
 * reports the row count with the formatted records, a zero count with a fixed notice, or -10001
 * when the table is absent.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class Lanzhou extends City {
    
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
                    int index = body.indexOf("处理机关</span>");
                    String retvalue =  "";
                    if(index>0)
                    {
                        // 11 skips the header-cell marker; the table is cut at the uppercase
                        // </TABLE> and split on <tr. Piece 0 is the rest of the header row and the
                        // last piece is skipped as well, so with 5 pieces the records are pieces 1
                        // to 3 and the count is 3.
                        String[] rows = body.substring(index+11).split("</TABLE>")[0].split("<tr");
                        for(int i=1;i<rows.length-1;i++)
                        {
                            String[] cols = rows[i].split("<td");
                            // Cells 5, 6 and 7 are read; each value is the text after the cell's
                            // first >, up to </td>, trimmed.
                            String shijian = cols[5].split("</td>")[0].split(">")[1].trim();
                            String didian = cols[6].split("</td>")[0].split(">")[1].trim();
                            String code = cols[7].split("</td>")[0].split(">")[1].trim();
                            retvalue+=String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
                        }
                        // Two pieces, the header remnant and the trailing one, mean no records;
                        // the notice says a mistyped vehicle entry gives this same empty result.
                        if(rows.length-2==0)
                        {
                            callback.onComplete(0, "ret:未找到违章记录，注意：兰州市在车辆信息输入错误的时候返回同样的结果");
                        }
                        else
                        {
                            callback.onComplete(rows.length-2,retvalue);
                        }
                    }
                    else
                    {
                        // A page without the result table, such as an error page
                        callback.onComplete(-10001, "");
                    }
                    break;
            }
        }
        
    };
    @Override
    public void requestParamsFinish(String[] values) {
        try {
            new HttpConnection(ctx, request1handler, "GBK").post(
                    "http://gsgajt.gov.cn:9080/GajtInter/InfoSerch/infosearch.do?method=vehvioinfo",
                    String.format("hpzl=02&fzjg=%%B8%%CAA&thphm=%s&hphm=%s&clsbdh=%s",
                            chepai.substring(1),
                            URLEncoder.encode(chepai, "GBK"),
                            values[0])
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean match(String chepai) {
        // Claims only plates beginning with 甘A.
        return chepai.startsWith("甘A");
    }

    @Override
    public String[] paramDesc() {
        String[] s = {"车辆识别代号"};
        return s;
    }

    
}
