package com.example.promo.model;

import com.google.gson.annotations.SerializedName;

/**
 * The promo file: {"package": "<package id of the app promoted>"}.
 */
public class PromoModel {
    @SerializedName("package")
    private String packageName;

    public String getPackageName() {
        return packageName;
    }
}
