/*
 * Hosts a two-screen navigation flow whose first screen depends on how it was launched, and keeps
 * the shared toolbar in step with the current screen. Companion helpers start it with an
 * "intentFrom" extra. onCreate reads that extra, picks the start destination and installs the
 * graph, then wires the toolbar buttons. Each destination change shows or hides the upload and
 * logo icons and switches the title text and colour.
 */
package com.belmerix.ui.module.ju_bao

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.belmerix.R
import com.belmerix.ui.module.base.BaseActivity
import com.belmerix.utils.KeyboardUtils

class JuBaoActivity : BaseActivity(), View.OnClickListener, NavController.OnDestinationChangedListener {

    /**
     * Assigned in initParam, which onCreate runs before initView registers the click listeners
     * that use it.
     */
    private lateinit var navController: NavController

    companion object {
        /**
         * Launch-source codes stored under the "intentFrom" extra; in initParam only
         * INTENT_FROM_ME_FRAGMENT changes the start screen, and every other code leads to the main
         * screen.
         */
        const val INTENT_FROM_POINT = 622
        const val INTENT_FROM_COUPON = 623
        const val INTENT_FROM_COUPON_HISTORY = 624
        const val INTENT_FROM_DEFAULT = 625
        const val INTENT_FROM_ME_FRAGMENT = 626
        const val INTENT_FROM_REJISTER_METER = 627

        @JvmStatic
        fun intent(activity: Activity) {
            activity.startActivity(Intent(activity, JuBaoActivity::class.java))
        }

        @JvmStatic
        fun intentFromPoint(activity: Activity) {
            val intent = Intent(activity, JuBaoActivity::class.java)
            intent.putExtra("intentFrom", INTENT_FROM_POINT)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun intentFromCoupon(activity: Activity) {
            val intent = Intent(activity, JuBaoActivity::class.java)
            intent.putExtra("intentFrom", INTENT_FROM_COUPON)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun intentFromCouponHistory(activity: Activity) {
            val intent = Intent(activity, JuBaoActivity::class.java)
            intent.putExtra("intentFrom", INTENT_FROM_COUPON_HISTORY)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun intentFromMeFragment(activity: Activity) {
            val intent = Intent(activity, JuBaoActivity::class.java)
            intent.putExtra("intentFrom", INTENT_FROM_ME_FRAGMENT)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun intentFromRegisterMeter(activity: Activity) {
            val intent = Intent(activity, JuBaoActivity::class.java)
            intent.putExtra("intentFrom", INTENT_FROM_REJISTER_METER)
            activity.startActivity(intent)
        }
        /**
         * Held in the companion, so it is one value shared by all instances; each onCreate
         * overwrites it with the launching intent's code.
         */
        var intentFrom = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ju_bao)
        initParam()
        initView()
    }

    override fun initParam() {
        intentFrom = intent.getIntExtra("intentFrom", INTENT_FROM_DEFAULT)
        val navHost =
            supportFragmentManager.findFragmentById(R.id.fragmentContainerJuBaoContainerView) as NavHostFragment
        navController = navHost.navController
        // Registered before the graph is set, so installing the graph reports the start
        // destination here and the toolbar is set up for the first screen.
        navController.addOnDestinationChangedListener(this)
        val navInflater = navController.navInflater
        val navGraph = navInflater.inflate(R.navigation.ju_bao_nav_graph)
        // Set before the graph is assigned, because assigning it navigates to the start
        // destination at once.
        navGraph.setStartDestination(
            if (intentFrom == INTENT_FROM_ME_FRAGMENT) R.id.navigationFeedbackFragment
            else R.id.navigationJuBaoFragment
        )
        navController.graph = navGraph
    }

    override fun initView() {
        findViewById<AppCompatImageView>(R.id.imgServiceToolBarBack).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imgServiceToolBarUploadLog).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgServiceToolBarBack -> {
                // Dispatches back through onBackPressedDispatcher so registered back callbacks see
                // it, then hides the soft keyboard for the tapped view.
                onBackPressedDispatcher.onBackPressed()
                KeyboardUtils.hideKeyboard(v, this)
            }
            R.id.imgServiceToolBarUploadLog -> {
                // Uses the action that leaves the main screen; the button is hidden on the
                // feedback screen, so this runs only while the main screen is showing.
                navController.navigate(JuBaoFragmentDirections.actionNavigationJuBaoFragmentToNavigationFeedbackFragment())
            }
        }
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Any other destination leaves the toolbar unchanged.
        when (destination.id) {
            R.id.navigationFeedbackFragment -> {
                findViewById<AppCompatImageView>(R.id.imgServiceToolBarUploadLog).isGone = true
                findViewById<AppCompatImageView>(R.id.imgServiceToolBarLogo).isGone = true
                findViewById<AppCompatTextView>(R.id.textServiceToolBarTitle).text = getString(R.string.update_log_title)
                findViewById<AppCompatTextView>(R.id.textServiceToolBarTitle).setTextColor(getColor(R.color.enterprise_black))
            }
            R.id.navigationJuBaoFragment -> {
                findViewById<AppCompatImageView>(R.id.imgServiceToolBarUploadLog).isGone = false
                findViewById<AppCompatImageView>(R.id.imgServiceToolBarLogo).isGone = false
                findViewById<AppCompatTextView>(R.id.textServiceToolBarTitle).text = getString(R.string.service)
                findViewById<AppCompatTextView>(R.id.textServiceToolBarTitle).setTextColor(getColor(R.color.enterprise_blue))
            }
        }
    }
}
