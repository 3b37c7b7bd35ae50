package com.example.promo.RetrofitCustom;

import com.example.promo.model.PromoModelCallback;

//Abstract class
public abstract class Service {

    //As something unspecified the method will be implemented in the different subclasses
    public abstract void initRetrofit(String url, PromoModelCallback promoModelCallback);
}
