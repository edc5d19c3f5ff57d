/*
 * Shows a pager of monitoring charts with a row of range buttons (7, 14, 30 and 90 days, plus a
 * custom date range for Taiwan), and asks BeforeOverViewPresenter to reload whenever the range,
 * the page or the synced data changes. Each reload calls presenter.switchMonitoringDays with the
 * current page index, the range in lastDays and a flag that says whether to download. The contract
 * callbacks setAchievementDays and setFluctuationDays pass that range on to the adapter's charts.
 * A day count of customRange (0) stands for the dates picked in DatePickerDialogFragment, which
 * are kept as yyyyMMdd strings in startDayQuery and endDayQuery. The EventBus subscription is
 * dropped in onPause and when the fragment is hidden, and is restored in onResume and when it is
 * shown again.
 */
package com.belmerix.ui.module.overView.beforeOverView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.databinding.FragmentBeforeOverViewBinding
import com.belmerix.event.NetworkEvent
import com.belmerix.gp920beta.adapter.MonitoringFragmentAdapter
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.DateFormatCalculationUtils
import com.belmerix.utils.ScreenUtils
import com.belmerix.utils.dialog.DatePickerDialogFragment
import com.belmerix.utils.dialog.DatePickerDialogFragmentCallback
import com.belmerix.utils.dialog.data.DatePickerData
import com.belmerix.utils.emun.FontSizeType
import com.belmerix.utils.mixpanel.MixPanelHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BeforeOverViewFragment : Fragment(), View.OnClickListener, BeforeOverViewContract.View, DatePickerDialogFragmentCallback {

    /**
     * Range the user last tapped, or the value last reported through setAchievementDays or
     * setFluctuationDays; onClick compares it with lastDays to decide whether to reload.
     */
    private var days: Int = 7
    /**
     * Range sent to the presenter on every reload; it changes only when a different button is
     * tapped or a custom range is confirmed.
     */
    private var lastDays: Int = 7
    private lateinit var presenter: BeforeOverViewContract.Presenter
    private lateinit var adapterViewPager: MonitoringFragmentAdapter
    /**
     * Index of the pager page on screen, sent with each reload.
     */
    private var selectPosition = 0
    /**
     * Empty until the date picker is first confirmed, and kept when a fixed range is chosen later,
     * so reopening the picker starts from the last picked range.
     */
    private var startDayQuery = ""
    private var endDayQuery = ""
    private lateinit var binding: FragmentBeforeOverViewBinding
    /**
     * Lazy because requireContext throws before the fragment is attached; it is first read from a
     * click or a contract callback, both of which come after attach.
     */
    private val mixPanel by lazy { MixPanelHelper.getInstance(requireContext()) }
    private var fontSize: FontSizeType = FontSizeType.GENERALLY
    /**
     * Read once when the fragment is constructed; when it is false the buttons keep their layout
     * text size.
     */
    private var isOpenChangeFontSize: Boolean = CountryConfig.getInstance().isOpenFontSize()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = FragmentBeforeOverViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView runs first to set up views, listeners and the adapter; initParam then creates
        // the presenter, which the initial load below needs.
        initView()
        initParam()

        // Initial load with download for the default 7-day range on page 0.
        presenter.switchMonitoringDays(selectPosition, lastDays, true)

    }

    private fun initParam() {
        days = 7
        presenter = BeforeOverViewPresenter(this)
    }

    private fun initView() {
        // In onViewCreated the fragment is attached, so getFontSize reads the stored setting
        // instead of falling back to GENERALLY.
        fontSize = getFontSize()
        if (isOpenChangeFontSize) {
            ScreenUtils.setCustomerBtnTextFontSize(binding.btnBeforeOverView7Days, fontSize)
            ScreenUtils.setCustomerBtnTextFontSize(binding.btnBeforeOverView14Days, fontSize)
            ScreenUtils.setCustomerBtnTextFontSize(binding.btnBeforeOverView30Days, fontSize)
            ScreenUtils.setCustomerBtnTextFontSize(binding.btnBeforeOverView90Days, fontSize)
            ScreenUtils.setCustomerBtnTextFontSize(binding.btnBeforeOverViewCustomRange, fontSize)
        }
        binding.btnBeforeOverView7Days.setOnClickListener(this)
        binding.btnBeforeOverView14Days.setOnClickListener(this)
        binding.btnBeforeOverView30Days.setOnClickListener(this)
        binding.btnBeforeOverView90Days.setOnClickListener(this)
        binding.btnBeforeOverViewCustomRange.setOnClickListener(this)

        //設定ViewPager
        adapterViewPager = MonitoringFragmentAdapter(childFragmentManager)
        binding.viewPagerBeforeOverView.adapter = adapterViewPager
        // Swiping reloads the current range with the download flag false.
        binding.viewPagerBeforeOverView.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectPosition = position
                presenter.switchMonitoringDays(selectPosition, lastDays, false)
            }
        })

        //設定選取案件顏色
        val context = activity
        if (context != null) {
            // Highlights the 7-day button so it matches the starting values of days and lastDays,
            // which are both 7.
            binding.btnBeforeOverView7Days.setBackgroundResource(R.drawable.button_corners_blue)
            binding.btnBeforeOverView7Days.setTextColor(ContextCompat.getColor(context, R.color.enterprise_white))

            //circlePageIndicator color
            binding.circlePageIndicatorBeforeOverView.setFillColor(ContextCompat.getColor(context, R.color.enterprise_black))
            binding.circlePageIndicatorBeforeOverView.setStrokeColor(ContextCompat.getColor(context, R.color.enterprise_black))
        }
        binding.circlePageIndicatorBeforeOverView.setViewPager(binding.viewPagerBeforeOverView)
        setOtherCountriesView()
    }

    override fun onPause() {
        super.onPause()
        // The isRegistered guards matter because EventBus throws when the same subscriber
        // registers twice, and onPause, onResume and onHiddenChanged can each run while it is
        // already registered or unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun setOtherCountriesView() {
        // In other countries the custom range button keeps the visibility set in its layout.
        if (CountryConfig.getInstance().isTaiwan()) {
            binding.btnBeforeOverViewCustomRange.visibility = View.VISIBLE
        }
    }

    //返回前景的時候 更新MonitoringFragmentAdapter
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        } else {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            // Coming back into view reloads with download, so data that changed while the fragment
            // was hidden is fetched.
            presenter.switchMonitoringDays(selectPosition, lastDays, true)
        }
    }

    /**
     * Delivered on the main thread, so the handler can touch views and the presenter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkEvent(network: NetworkEvent) {
        when (network.getAction()) {
            "com.belmerix.gp920.sync_glycemic_goal_complete",
            "com.belmerix.gp920.action_refresh_overview" -> {
                // A goal sync or a refresh request redraws the current range without downloading.
                presenter.switchMonitoringDays(selectPosition, lastDays, false)
            }

            "com.belmerix.gp920.single_record_upload_success",
            "com.belmerix.gp920.delete_record_success" -> {

                // A record was added or removed: first send the comment count notice for this user
                // and today's date, then reload with download so the charts include the change.
                NetworkController.getInstance().commentCountNotice(
                    Profile.getInstance(GP920Application.getInstance()).getUid(),
                    DateFormatTools.getCurrentDate(),
                    120
                )
                presenter.switchMonitoringDays(selectPosition, lastDays, true)
            }

            else -> {
            }
        }
    }

    override fun onClick(v: View) {
        // Each tap first resets all five buttons to a transparent background and black text; the
        // matching branch below then highlights only the tapped button.
        clearButton()
        when (v.id) {
            R.id.btnBeforeOverView14Days -> {
                binding.btnBeforeOverView14Days.setBackgroundResource(R.drawable.button_corners_blue)
                binding.btnBeforeOverView14Days.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.enterprise_white
                    )
                )
                days = 14
            }

            R.id.btnBeforeOverView30Days -> {
                binding.btnBeforeOverView30Days.setBackgroundResource(R.drawable.button_corners_blue)
                binding.btnBeforeOverView30Days.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.enterprise_white
                    )
                )
                days = 30
            }

            R.id.btnBeforeOverView7Days -> {
                binding.btnBeforeOverView7Days.setBackgroundResource(R.drawable.button_corners_blue)
                binding.btnBeforeOverView7Days.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.enterprise_white
                    )
                )
                days = 7
            }

            R.id.btnBeforeOverView90Days -> {
                binding.btnBeforeOverView90Days.setBackgroundResource(R.drawable.button_corners_blue)
                binding.btnBeforeOverView90Days.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.enterprise_white
                    )
                )
                days = 90
            }

            R.id.btnBeforeOverViewCustomRange -> {
                binding.btnBeforeOverViewCustomRange.setBackgroundResource(R.drawable.button_corners_blue)
                binding.btnBeforeOverViewCustomRange.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.enterprise_white
                    )
                )
                // Both are set to customRange so the check below finds no change and nothing loads
                // yet; the load happens in onDatePickerDialogPositiveClick once dates are picked.
                days = customRange
                lastDays = customRange
                showDatePicker()
                mixPanel.trigger(MixPanelHelper.MixPanelEvent.CustomGlucoseDateRange)
            }
        }
        // Example: lastDays is 7 and the user taps 30, so days becomes 30, the values differ,
        // lastDays becomes 30 and a download reload runs. Tapping 30 again does nothing. Leaving a
        // custom range (0) for 7 reloads because 0 differs from 7.
        if (lastDays != days) {
            lastDays = days
            presenter.switchMonitoringDays(selectPosition, lastDays, true)
        }
    }

    private fun clearButton() {
        val context = context
        if (context != null) {
            binding.btnBeforeOverView7Days.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency_100))
            binding.btnBeforeOverView14Days.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency_100))
            binding.btnBeforeOverView30Days.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency_100))
            binding.btnBeforeOverView90Days.setBackgroundColor(ContextCompat.getColor(context, R.color.transparency_100))
            binding.btnBeforeOverViewCustomRange.setBackgroundColor(
                ContextCompat.getColor(context, R.color.transparency_100))
            binding.btnBeforeOverView7Days.setTextColor(ContextCompat.getColor(context, R.color.enterprise_black))
            binding.btnBeforeOverView14Days.setTextColor(ContextCompat.getColor(context, R.color.enterprise_black))
            binding.btnBeforeOverView30Days.setTextColor(ContextCompat.getColor(context, R.color.enterprise_black))
            binding.btnBeforeOverView90Days.setTextColor(ContextCompat.getColor(context, R.color.enterprise_black))
            binding.btnBeforeOverViewCustomRange.setTextColor(ContextCompat.getColor(context, R.color.enterprise_black))
        }
    }

    //自訂日期，預設起始日為89天前、結束日為今天；已選過範圍時沿用上次的範圍
    private fun showDatePicker() {
        // getPreviousDay must return a LocalDate, since its year, month and day are read below.
        var defaultStartDay = DateFormatCalculationUtils.getPreviousDay(89)
        // The picker's end date defaults to today, parsed as yyyyMMdd.
        var defaultEndDay = LocalDate.parse(DateFormatTools.getCurrentDate(), DateTimeFormatter.ofPattern("yyyyMMdd"))

        // Both stored bounds must be present to be reused; LocalDate.parse throws if either one is
        // not in yyyyMMdd form.
        if (startDayQuery.isNotEmpty() && endDayQuery.isNotEmpty()) {
            defaultStartDay = LocalDate.parse(startDayQuery, DateTimeFormatter.ofPattern("yyyyMMdd"))
            defaultEndDay = LocalDate.parse(endDayQuery, DateTimeFormatter.ofPattern("yyyyMMdd"))
        }
        val context = activity
        if (context != null) {
            val datePickerDialogFragment = DatePickerDialogFragment.newInstance(
                    DatePickerData(defaultStartDay.year, defaultStartDay.monthValue, defaultStartDay.dayOfMonth),
                    DatePickerData(defaultEndDay.year, defaultEndDay.monthValue, defaultEndDay.dayOfMonth))
            // The dialog cannot be dismissed with the back button or by touching outside it.
            datePickerDialogFragment.isCancelable = false
            datePickerDialogFragment.setCanceledOnTouchOutside(false)
            datePickerDialogFragment.show(context.supportFragmentManager, "DatePickerDialog")
        }
    }

    override fun setAchievementDays(days: Int, downloadData: Boolean) {
        // 設定前一個選擇的資料天數
        this.days = days
        // The analytics event fires on every call, including calls from page swipes and refreshes,
        // not only on button taps.
        mixPanel.trigger(MixPanelHelper.MixPanelEvent.Achievement)
        when (days) {
            // Only the custom range passes the picked yyyyMMdd bounds. Fixed ranges pass empty
            // strings and rely on the day count alone.
            customRange -> adapterViewPager.setAchievementChartDays(startDayQuery, endDayQuery, days, downloadData)
            else -> adapterViewPager.setAchievementChartDays("", "", days, downloadData)
        }
    }

    override fun setFluctuationDays(days: Int, downloadData: Boolean) {
        // 設定前一個選擇的資料天數
        this.days = days
        mixPanel.trigger(MixPanelHelper.MixPanelEvent.FluctuationChart)
        when (days) {
            // Same rule as the achievement chart: the query dates are sent only for customRange.
            customRange -> adapterViewPager.setFluctuationChartDays(startDayQuery, endDayQuery, days, downloadData)
            else -> adapterViewPager.setFluctuationChartDays("", "", days, downloadData)
        }
    }

    override fun onDatePickerDialogPositiveClick(rangeStartDay: String, rangeEndDay: String) {
        // Stored as given by the dialog; showDatePicker later parses these strings with yyyyMMdd,
        // so the dialog must deliver that format.
        startDayQuery = rangeStartDay
        endDayQuery = rangeEndDay
        // The presenter's setAchievementDays and setFluctuationDays read customRange as
        // "use startDayQuery and endDayQuery".
        if (lastDays != customRange) {
            lastDays = customRange
        }

        // Always reloads with download, even when the same range is confirmed again.
        presenter.switchMonitoringDays(selectPosition, lastDays, true)


    }

    private fun getFontSize(): FontSizeType {
        val service = GP920Application.getSqLiteDatabaseManager().provideConfigurationService()
        // requireContext throws when the fragment is not attached, so a detached fragment returns
        // GENERALLY without reading the config.
        return if (isAdded) {
            FontSizeType.getType(
                service.getConfig(
                    requireContext().resources.getString(R.string.config_section_font),
                    requireContext().resources.getString(R.string.config_font_size),
                    "1"
                )
            )
        } else {
            FontSizeType.GENERALLY
        }
    }

    companion object {
        /**
         * Day-count marker for the picked date range; 0 cannot clash with the fixed counts 7, 14,
         * 30 and 90.
         */
        const val customRange = 0
    }
}
