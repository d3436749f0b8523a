/*
 * Claims plates starting with 浙A and asks the user for one value, labelled 凭证号码.
 */
package net.brabetix.android.city;

import net.brabetix.android.City;

public class HangZhou extends City {
	

	@Override
	public boolean match(String chepai) {
        return chepai.startsWith("浙A");
	}

	@Override
	public void requestParamsFinish(String[] params) {
	}

	@Override
	public String[] paramDesc() {
		String[] ret = {"凭证号码"};
		return ret;
	}

}
