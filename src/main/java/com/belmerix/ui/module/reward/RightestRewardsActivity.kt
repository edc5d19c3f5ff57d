package com.belmerix.ui.module.reward

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.networks.callbacks.PointRedeemStoreQueryCallback
import com.belmerix.ui.module.point.pointDiscountCoupon.PointDiscountCouponContract
import com.belmerix.ui.module.point.pointDiscountCoupon.PointDiscountCouponPresenter
import com.belmerix.ui.module.support.web_view.SupportWebViewActivity
import org.json.JSONObject
import java.util.Locale

/**
 * The scanned rewards event (extra EVENT_DATA, a JSON object with storeCode, eventId, eventItem and
 * eventImage): asks the server for the store's redeem domain and opens the redeem page.
 */
class RightestRewardsActivity : AppCompatActivity(), PointDiscountCouponContract.View {

    private val presenter = PointDiscountCouponPresenter(this)
    private lateinit var textPicture: TextView
    private lateinit var textMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rightest_rewards)
        textPicture = findViewById(R.id.textRightestRewardsPicture)
        textMessage = findViewById(R.id.textRightestRewardsMessage)

        val event = JSONObject(intent.getStringExtra("EVENT_DATA") ?: "{}")
        fun value(name: String) = if (event.isNull(name)) null else event.getString(name)
        value("eventImage")?.let { presenter.checkEventImage(it) }
        presenter.checkQrCodeEventNotNull(value("storeCode"), value("eventId"), value("eventItem"))
    }

    override fun setNetWorkPointRedeemStoreQuery(storeCode: String?, eventId: String?, eventItem: String?) {
        NetworkController.getInstance().pointRedeemStoreQuery(storeCode, object : PointRedeemStoreQueryCallback.Listener {
            override fun onSuccess(domain: String) = runOnUiThread {
                presenter.checkQrCodeEventNotNullForCallback(domain, storeCode, eventId, eventItem, Locale.getDefault().language)
            }

            override fun onFail(errMsg: String) = runOnUiThread { textMessage.text = errMsg }
        })
    }

    override fun setPictureFileName(fileName: String, eventImage: String) {
        textPicture.text = fileName
    }

    override fun showQrCodeStoreCodeNullMessage() {
        textMessage.setText(R.string.rightest_rewards_qr_code_store_code_null)
    }

    override fun goIntoRewardsWebView(url: String) {
        startActivity(Intent(this, SupportWebViewActivity::class.java)
            .putExtra("WEB_URL", url)
            .putExtra("WEB_TITLE", getString(R.string.rightest_rewards_title)))
        finish()
    }
}
