/*
 * Pairs a name with a photo string; loadWeatherMappingData builds a list of these from the
 * <weather> elements of weatherMapping.xml.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class WeatherMapData {
    private String name;
    private String photo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
