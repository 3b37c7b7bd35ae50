package com.example.promo.RetrofitCustom;

import com.example.promo.model.PromoModel;

import retrofit2.Call;
import retrofit2.http.GET;

public interface JSONPlaceHolderApi {
    // A path relative to the base URL that NetworkService.initRetrofit is given
    @GET("promo.json")
    Call<PromoModel> getPromoModels();
}
