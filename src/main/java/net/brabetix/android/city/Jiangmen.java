/*
 * Claims plates beginning with 粤J and asks for one value, the last four characters of the vehicle
 * identification or frame number.
 */
package net.brabetix.android.city;

import net.brabetix.android.City;

public class Jiangmen extends City {
    
    @Override
    public void requestParamsFinish(String[] values) {
        
    }
    
    @Override
    public boolean match(String chepai) {
        return chepai.startsWith("粤J");
    }

    @Override
    public String[] paramDesc() {
        String[] s = {"车辆识别代号（或车架号）后4位"};
        return s;
    }

    
}
