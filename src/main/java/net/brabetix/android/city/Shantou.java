/*
 * Claims plates starting with 粤D and asks for one value, the last four digits of the frame number.
 */
package net.brabetix.android.city;

import net.brabetix.android.City;

public class Shantou extends City {
	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("粤D");
	}

	@Override
	public String[] paramDesc() {
		String s[] = {"车架号码后4位"};
		return s;
	}

	@Override
	public void requestParamsFinish(String values[]){
	}
}
