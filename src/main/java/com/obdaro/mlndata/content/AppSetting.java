package com.obdaro.mlndata.content;

/** One named value of an app's settings file. */
public class AppSetting {
    private String name;
    private String value;

    /**
     * Neither the name nor the value is checked, so lookups see them exactly as given.
     */
    public AppSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
