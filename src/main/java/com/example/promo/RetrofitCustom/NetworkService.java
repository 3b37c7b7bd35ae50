package com.example.promo.RetrofitCustom;

import com.example.promo.model.PromoModel;
import com.example.promo.model.PromoModelCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//This class takes the task to get the model
public class NetworkService extends Service {

    private static PromoModel promoModel;

    //Implement method of the abstract class
    @Override
    public void initRetrofit(String url, final PromoModelCallback promoModelCallback) {

        /*
        The Retrofit API will open the URL on which the JSON file is hosted
        And will convert to model gsonconvertedfactory
        So that the data used can be saved in this class
        */

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        JSONPlaceHolderApi jsonPlaceHolderApi = retrofit.create(JSONPlaceHolderApi.class);


                Call<PromoModel> callPromo = jsonPlaceHolderApi.getPromoModels();

        // The request runs asynchronously; exactly one of the two callbacks below fires later, on
        // Android on the main thread.
        callPromo.enqueue(new Callback<PromoModel>() {
            @Override
            public void onResponse(Call<PromoModel> call, Response<PromoModel> response) {


                // A 2xx response hands on the promo; any other status ends in dontLoadPromo.
                if (response.isSuccessful()) {
                    promoModel = response.body();
                    promoModelCallback.getPromoModels(promoModel);

                } else {
                    promoModelCallback.dontLoadPromo();
                }
            }

            @Override
            public void onFailure(Call<PromoModel> call, Throwable t) {

                // Network or conversion errors end up here instead of in onResponse.
                promoModelCallback.dontLoadPromo();
            }


        });

    }

}
