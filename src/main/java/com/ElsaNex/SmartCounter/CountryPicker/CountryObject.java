/*
 * Holds one picker entry: a region name with its plain and highlighted flag drawable ids, set once
 * in the constructor and only read afterwards.
 */
package com.ElsaNex.SmartCounter.CountryPicker;

/**
 * Has no equals override, so list searches match entries by identity.
 */
public class CountryObject {

    private String regionName;
    private int regionImageid;
    private int regionImageSelectedid;

    public CountryObject(String regionName, int regionImageid,int regionImageSelectedid) {
        this.regionName = regionName;
        this.regionImageid = regionImageid;
        this.regionImageSelectedid = regionImageSelectedid;
    }

    public String getRegionName() {
        return this.regionName;
    }


    public int getRegionImageid() {
        return this.regionImageid;
    }

    public int getRegionImageSelectedid() {
        return this.regionImageSelectedid;
    }

}
