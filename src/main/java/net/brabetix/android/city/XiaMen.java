/*
 * Looks up violations for plates starting with 闽D. It posts the GBK-encoded plate and values[0],
 * which paramDesc describes as the last six frame-number digits. request1handler cuts the reply at
 * the 处理方式 header cell, stops at the next "<table", and turns each row between the header and the
 * trailing piece into time, place and code. A missing header is logged and reported as -10001, and
 * a failed connection as -1.
 */
package net.brabetix.android.city;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class XiaMen extends City
{
	/**
	 * 所有支持的查询参数都在GUI中输入执行查询时，调用此方法。
	 * @param values: 各个查询参数
	 */
	@Override
	public void requestParamsFinish(String[] values)
	{
		try
		{
			// values[0] is inserted as given, and only the plate is GBK URL-encoded.
			new HttpConnection(ctx, request1handler, "GBK").post("http://www.xmjj.gov.cn:8080/xmjj_cxfw/showClwfcxPagePo.action",
					String.format("pagePo.hphm=%s&pagePo.hpzl=02&pagePo.clsbdh=%s&pagePo.sfzmhm=&pagePo.dabh=", URLEncoder.encode(chepai, "GBK"), values[0]));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#match(java.lang.String)
	 * 判断一个车牌是否属于此城市。
	 */
	@Override
	public boolean match(String chepai)
	{
		return chepai.startsWith("闽D");
	}
	
	// 解析“处理方式”表头之后的违章记录行，首行为表头，末行为空行
	@SuppressLint("HandlerLeak")
	private Handler request1handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 1: // connection failed
				callback.onComplete(-1, "");
				break;
			case 2: // successful
				String retvalue = "";
				String str = (String) msg.obj;
				String startstr = ">处理方式</td>";
				
				int idx = str.indexOf(startstr);
				if (idx > 0)
				{
					// Piece 0 is the rest of the header row and the last piece is skipped. With
					// pieces [hdr, r1, r2, tail], the loop reads r1 and r2 and reports 4 - 2 = 2.
					String[] all = str.substring(idx).split("<table")[0].split("<tr");
					for (int i = 1; i < all.length - 1; ++i)
					{
						String[] dets = all[i].split("<td");
						String shijian = dets[2].split("</td")[0].split(">")[1].trim();
						String didian = dets[3].split("</td")[0].split(">")[1].trim();
						// The code cell's text sits after the second ">" and before "</a", while
						// time and place are trimmed text after the cell's first ">".
						String code = dets[4].split("</a")[0].split(">")[2].trim();
						retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
					}
					callback.onComplete(all.length - 2, retvalue);
				}
				else
				{
					Log.d("myown", str);
					callback.onComplete(-10001, "");
				}
				break;
			}
		};
	};

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#paramDesc()
	 * 各个不同城市的查询都需要不同的参数，如车架号，发动机号等。
	 * 返回一个查询数组各项的说明
	 */
	@Override
	public String[] paramDesc()
	{
		String[] s = { "车架号后6位" };
		return s;
	}

}
