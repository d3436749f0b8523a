/*
 * Looks up violations for plates starting with 豫A. It posts the plate without its first two
 * characters and the upper-cased values[0], and request1handler reads the reply. A trimmed reply
 * of "1" or "2" becomes -10031 or -10032 with a "ret:" message. Otherwise the text is split on
 * "<table>", and each piece after the first is one record whose cells 2, 3 and 4 give time, place
 * and code.
 */
package net.brabetix.android.city;

import android.annotation.SuppressLint;
import android.os.Handler;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class ZhengZhou extends City
{
	/**
	 * 所有支持的查询参数都在GUI中输入执行查询时，调用此方法。
	 * @param values: 各个查询参数
	 */
	@Override
	public void requestParamsFinish(String[] values)
	{
		// Neither field is URL-encoded. substring(2) drops the 豫A prefix that match checks.
		new HttpConnection(ctx, request1handler, "GBK").post("http://www.zzcgs.com.cn/peccancy/veh_search_ajax.jsp",
				String.format("hphm=%s&vin=%s&hpzl=02&type=2", chepai.substring(2), values[0].toUpperCase()));// 豫A车牌
	}

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#match(java.lang.String)
	 * 判断一个车牌是否属于此城市。
	 */
	@Override
	public boolean match(String chepai)
	{
		return chepai.startsWith("豫A");
	}
	
	// 返回"1"或"2"表示错误；否则按<table>分段解析违章记录，第一段为表头之前的内容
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
				String str = (String) msg.obj;
				String retvalue = "";
				if (str.trim().equals("1"))
				{
					callback.onComplete(-10031, "ret:请核实输入信息是否正确。");
				}
				else if (str.trim().equals("2"))
				{
					callback.onComplete(-10032, "ret:交警网返回以下错误：系统错误。");
				}
				else
				{
					int index = str.indexOf("<table>");
					// A "<table>" only at position 0, or none at all, reports 0. Example: leading
					// text followed by two "<table>" blocks splits into three pieces, so two
					// records are read and all.length - 1 = 2 is reported.
					if (index > 0)
					{
						String[] all = str.split("<table>");
						boolean first = true;
						for (int i = 0; i < all.length; i++)
						{
							if (first)
							{
								first = false;
								continue;
							}
							String[] dets = all[i].split("<td");
							// Unlike the other handlers, cell text here is taken after the cell's
							// first ">" and up to the next "<".
							String shijian = dets[2].split(">")[1]
									.split("<")[0];
							String didian = dets[3].split(">")[1].split("<")[0];
							String code = dets[4].split(">")[1].split("<")[0];
							retvalue += String
									.format("shijian:%s\ndidian:%s\ncode:%s\n\n",
											shijian, didian, code);
						}
						callback.onComplete(all.length - 1, retvalue);
					}
					else
					{
						callback.onComplete(0, "");
					}
				}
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
		String[] s = { "车辆识别代码" };
		return s;
	}
}
