/*
 * Picks the City handler for a plate from a fixed list of instances. A single manager is created
 * on first use, and every static entry point reaches it through get(). isFinished and getCity
 * search cities only, isFinishing searches wcities only, and getParamDesc tries wcities before
 * cities. Each search returns the first match in list order, so the order of the add calls decides
 * which City wins when several match.
 */
package net.brabetix.android;

import java.util.ArrayList;

import net.brabetix.android.city.BeiJing;
import net.brabetix.android.city.ChangSha;
import net.brabetix.android.city.ChengDu;
import net.brabetix.android.city.DaLian;
import net.brabetix.android.city.Dongguan;
import net.brabetix.android.city.GuangZhou;
import net.brabetix.android.city.Guiyang;
import net.brabetix.android.city.HaErBin;
import net.brabetix.android.city.HangZhou;
import net.brabetix.android.city.Hefei;
import net.brabetix.android.city.Huhehaote;
import net.brabetix.android.city.Jiangmen;
import net.brabetix.android.city.KunMing;
import net.brabetix.android.city.Lanzhou;
import net.brabetix.android.city.Lianyungang;
import net.brabetix.android.city.NanJing;
import net.brabetix.android.city.Nanning;
import net.brabetix.android.city.Ningbo;
import net.brabetix.android.city.Qingdao;
import net.brabetix.android.city.ShangHai;
import net.brabetix.android.city.Shantou;
import net.brabetix.android.city.ShenYang;
import net.brabetix.android.city.ShenZhen;
import net.brabetix.android.city.ShiJiaZhuang;
import net.brabetix.android.city.Suzhou;
import net.brabetix.android.city.TaiYuan;
import net.brabetix.android.city.TangShan;
import net.brabetix.android.city.Wenzhou;
import net.brabetix.android.city.WuHan;
import net.brabetix.android.city.WuLuMuQi;
import net.brabetix.android.city.XiAn;
import net.brabetix.android.city.XiNing;
import net.brabetix.android.city.XiaMen;
import net.brabetix.android.city.Yantai;
import net.brabetix.android.city.Yinchuan;
import net.brabetix.android.city.ZhengZhou;
import net.brabetix.android.city.ZhuHai;

/*
 * 管理所有城市
 */
public class CityManager {

	/**
	 * Searched by isFinished, getCity and getParamDesc, in the order the constructor adds them.
	 */
	private ArrayList<City> cities;
	/**
	 * Never returned by getCity. A plate that matches only here gives true from isFinishing but
	 * null from getCity.
	 */
	private ArrayList<City> wcities;

	private static CityManager self = null;

	public static boolean isFinished(String chepai) {
		return CityManager.get().checkFinished(chepai);
	}

	/**
	 * Only entries added here are ever searched, and each one is created once for the life of the
	 * manager.
	 */
	CityManager() {
		cities = new ArrayList<City>();
		wcities = new ArrayList<City>();

		cities.add(new Yinchuan());
		cities.add(new Lianyungang());
		cities.add(new Nanning());
		cities.add(new Wenzhou());
		cities.add(new Ningbo());
		cities.add(new Huhehaote());
		cities.add(new Yantai());
		cities.add(new Guiyang());
		cities.add(new Hefei());
		cities.add(new TangShan());
		cities.add(new Lanzhou());
		cities.add(new WuLuMuQi());
		cities.add(new ZhuHai());
		cities.add(new ChangSha());
		cities.add(new XiaMen());
		cities.add(new Dongguan());
		cities.add(new XiAn());
		cities.add(new ShangHai());
		cities.add(new Qingdao());
		cities.add(new KunMing());
		cities.add(new XiNing());
		cities.add(new NanJing());
		cities.add(new ShiJiaZhuang());
		cities.add(new TaiYuan());
		cities.add(new BeiJing());
		cities.add(new DaLian());
		cities.add(new ChengDu());
		cities.add(new GuangZhou());
		cities.add(new ShenYang());
		cities.add(new ShenZhen());
		cities.add(new HaErBin());
		cities.add(new WuHan());
		cities.add(new ZhengZhou());

		wcities.add(new HangZhou());
		wcities.add(new Jiangmen());
		wcities.add(new Shantou());
		wcities.add(new Suzhou());
	}

	private boolean checkFinished(final String chepai) {
		for (int i = 0; i < cities.size(); i++) {
			if (cities.get(i).match(chepai)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The manager is built on the first call, and all later calls share it.
	 */
	private static CityManager get() {
		if (self == null) {
			self = new CityManager();
		}
		return self;
	}

	public static boolean isFinishing(String chepai) {
		return CityManager.get().checkFinishing(chepai);
	}

	private boolean checkFinishing(final String chepai) {
		for (int i = 0; i < wcities.size(); i++) {
			if (wcities.get(i).match(chepai)) {
				return true;
			}
		}
		return false;
	}

	public static String[] getParamDesc(String chepai) {
		return CityManager.get().paramDesc(chepai);
	}

	/*
	 * 提供给外部获得个城市需要的参数数目和参数名称
	 */
	private String[] paramDesc(String chepai) {
		// Searching wcities first means a plate that matches in both lists takes its labels from
		// the wcities entry.
		for (int i = 0; i < wcities.size(); i++) {
			if (wcities.get(i).match(chepai)) {
				return wcities.get(i).paramDesc();
			}
		}

		for (int i = 0; i < cities.size(); i++) {
			if (cities.get(i).match(chepai)) {
				return cities.get(i).paramDesc();
			}
		}
		// Null when no City in either list matches the plate.
		return null;
	}

	public static City getCity(String chepai) {
		return CityManager.get().getCityFromChepai(chepai);
	}

	// 根据车牌获取对应的城市
	private City getCityFromChepai(final String chepai) {
		// Returns the first match in add order, or null when none matches.
		for (int i = 0; i < cities.size(); i++) {
			if (cities.get(i).match(chepai)) {
				return cities.get(i);
			}
		}

		return null;
	}
}
