/*
 * Pairs a view with a presenter. The view hands scanned store code, event id and event item, or an
 * image path, to the presenter, which checks them and answers through the view's callbacks.
 */
package com.belmerix.ui.module.point.pointDiscountCoupon

interface PointDiscountCouponContract {
    interface View {
        fun setNetWorkPointRedeemStoreQuery(
            storeCode: String?,
            eventId: String?,
            eventItem: String?
        )

        fun setPictureFileName(fileName: String, eventImage: String)
        fun showQrCodeStoreCodeNullMessage()
        fun goIntoRewardsWebView(url: String)
    }

    interface Presenter {
        fun checkEventImage(eventImage: String)
        fun checkQrCodeEventNotNull(storeCode: String?, eventId: String?, eventItem: String?)
        /**
         * Takes the same three codes as the check above, plus a base domain and a language that
         * are used to build a URL.
         */
        fun checkQrCodeEventNotNullForCallback(
            domain: String,
            storeCode: String?,
            eventId: String?,
            eventItem: String?,
            language: String
        )
    }
}
