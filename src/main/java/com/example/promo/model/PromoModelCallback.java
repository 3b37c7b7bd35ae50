/*
 * Receives the promo request result: a loaded PromoModel or no promo.
 */
package com.example.promo.model;

public interface PromoModelCallback {
    void getPromoModels(PromoModel promoModel);

    void dontLoadPromo();
}
