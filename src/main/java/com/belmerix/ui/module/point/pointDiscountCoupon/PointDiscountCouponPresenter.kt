/*
 * Turns an image path into its last segment, or checks the three codes and makes one of two view
 * calls. Each check method calls exactly one view method. No state changes between calls, so the
 * result depends only on the arguments.
 */
package com.belmerix.ui.module.point.pointDiscountCoupon

import com.belmerix.utils.InputHelper

class PointDiscountCouponPresenter(private var view:PointDiscountCouponContract.View):
        PointDiscountCouponContract.Presenter {

    /**
     * Query fragments that are appended in this order after the domain to form the redeem URL.
     */
    private val eventNewIdDomain = "&eventId="
    private val eventNewItemDomain="&eventItem="
    private val evenLanguageNewDomain="&language="
    private val evenNewStoreCodeDomain="/redeem?storeCode="

    override fun checkEventImage(eventImage: String) {
        val splitResult = eventImage.split("/")
        // Keeps the text after the last slash, so "img/ev/a.png" gives "a.png". A path with no
        // slash is passed through whole.
        val pictureFileName = splitResult[splitResult.size - 1]
        view.setPictureFileName(pictureFileName, eventImage)
    }

    override fun checkQrCodeEventNotNull(
            storeCode: String?,
            eventId: String?,
            eventItem: String?
    ) {
        // All three codes must pass InputHelper.isNotEmpty. If any one fails, the view shows the
        // missing-code message instead.
        if (InputHelper.isNotEmpty(storeCode) && InputHelper.isNotEmpty(eventId)&&InputHelper.isNotEmpty(eventItem)) {
            view.setNetWorkPointRedeemStoreQuery(storeCode,eventId,eventItem)
        } else {
            view.showQrCodeStoreCodeNullMessage()
        }
    }

    override fun checkQrCodeEventNotNullForCallback(
        domain: String,
        storeCode: String?,
        eventId: String?,
        eventItem: String?,
        language: String
    ) {

        if (InputHelper.isNotEmpty(storeCode) && InputHelper.isNotEmpty(eventId)&&InputHelper.isNotEmpty(eventItem)) {
            // With domain "D", codes "S1", "E2", "I3" and language "en", this gives
            // "D/redeem?storeCode=S1&eventId=E2&eventItem=I3&language=en" followed by the fixed
            // appSource parameter. The language is appended without any check.
            val url = "$domain$evenNewStoreCodeDomain$storeCode$eventNewIdDomain$eventId$eventNewItemDomain$eventItem$evenLanguageNewDomain$language&appSource=GP920"
            view.goIntoRewardsWebView(url)
        } else {
            view.showQrCodeStoreCodeNullMessage()
        }
    }
}
