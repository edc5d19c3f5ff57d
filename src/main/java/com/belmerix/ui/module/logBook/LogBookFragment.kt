/*
 * Hosts the log book screen: a tab strip over a ViewPager2 with entries, pairs and HbA1c lists,
 * plus a ketones list when isOpenKetonesValue() allows it. Tab changes, notification types from
 * MainActivity and EventBus network events are turned into tag strings and passed to
 * LogBookPresenter. The fragment implements LogBookContract.View, so it receives show, refresh and
 * is-top callbacks for each tab. Pull-to-refresh asks MainActivity to sync all data, and the
 * spinner stops when the sync-complete event arrives or the fragment is hidden. The EventBus
 * subscription lives only between onResume and onPause.
 */
package com.belmerix.ui.module.logBook

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.belmerix.R
import com.belmerix.databinding.FragmentLogBookBinding
import com.belmerix.event.NetworkEvent
import com.belmerix.gp920beta.database.dao.KeyDAO
import com.belmerix.gp920beta.database.tables.GlucoseRecord
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.gp920beta.utilities.NetworkUtil
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.entries.EntriesFragment
import com.belmerix.ui.module.glucoseResultInformation.GlucoseResultInformationActivity
import com.belmerix.ui.module.logBook.hba1c.HbA1cFragment
import com.belmerix.ui.module.logBook.ketones.KetonesFragment
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.ui.module.pair.PairsFragment
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType
import com.belmerix.utils.NotificationType
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage
import com.belmerix.utils.mixpanel.MixPanelHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import `in`.srain.cube.views.ptr.PtrClassicDefaultHeader
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LogBookFragment : Fragment(), LogBookContract.View {


    /**
     * Tag strings for each tab; they are stored in currentTabTag and passed to the presenter to
     * choose a tab.
     */
    companion object {
        const val ENTRIES = "ENTRIES"
        const val PAIRS = "PAIRS"
        const val A1C = "A1C"
        const val KETONES = "KETONES"
    }

    private lateinit var binding: FragmentLogBookBinding

    // params
    private lateinit var presenter: LogBookPresenter
    /**
     * Lazy and built with requireActivity, so it is created the first time a show callback fires,
     * and it throws if the fragment is detached by then.
     */
    private val mixpanel: MixPanelHelper by lazy { MixPanelHelper.getInstance(requireActivity()) }
    private lateinit var supportFragmentManager: FragmentManager
    /**
     * Titles, index-aligned with tabFragmentList; the mediator reads tabList[position] for every
     * page, so both lists must have the same length and order.
     */
    private val tabList = mutableListOf<String>()
    private val tabFragmentList = mutableListOf<Fragment>()
    /**
     * Evaluated once on first use and cached, so setTabParam's two checks and the tab mode all
     * agree.
     */
    private val isOpenKetones by lazy { isOpenKetonesValue() }
    /**
     * Updated by tabChangeListener; empty until the first page selection.
     */
    private var currentTabTag = ""

    // fragments
    private var entriesFragment: EntriesFragment? = null
    /**
     * Kept so refresh and is-top requests can reach the same instances handed to the adapter;
     * ketonesFragment stays null when the ketones tab is off.
     */
    private var pairsFragment: PairsFragment? = null
    private var hbA1cFragment: HbA1cFragment? = null
    private var ketonesFragment: KetonesFragment? = null

    /**
     * Written by the set*IsTop callbacks and read by checkCanDoRefresh to gate pull-to-refresh.
     */
    private var isFragmentTop = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLogBookBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initParam must run before initView, because setTabLayout hands the adapter the fragment
        // list that setTabParam fills.
        initParam()
        initView()
        checkFCM()
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The cast assumes the host is MainActivity. A pending notification type re-selects its
        // tab on every resume, not only the first.
        when ((activity as MainActivity).notificationType) {
            NotificationType.NEW_COMMENT -> {
                presenter.switchFragment(ENTRIES)
            }
            NotificationType.A1C_DATA -> {
                presenter.switchFragment(A1C)
            }
            else -> Unit
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here means events posted while paused are not delivered, so lists may need
        // a refresh on return.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Stops the pull-to-refresh spinner so it does not stay visible behind another screen
            // when no sync-complete event comes.
            binding.ptrFrameLogBookRefresh.refreshComplete()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkEvent(networkEvent: NetworkEvent) {


        // Unmatched actions are ignored. Delete and single-upload events only request a comment
        // count; sync and notice events refresh every list.
        when (networkEvent.action) {
            // 紀錄刪除
            "com.belmerix.gp920.delete_record_success" -> commentCountNotice()

            // 上傳單筆紀錄
            "com.belmerix.gp920.single_record_upload_success" -> commentCountNotice()

            // 下拉同步資料
            "com.belmerix.gp920.sync_main_all_data_complete" -> {
                refreshGlucoseDataList()
                // Ends the spinner started in onRefreshBegin; this event is the normal way a pull
                // finishes.
                binding.ptrFrameLogBookRefresh.refreshComplete()
            }

            // 刷新通知
            "com.belmerix.gp920.notice_comment_count",
            "com.belmerix.gp920.action_refresh_logbook" -> refreshGlucoseDataList()

            "com.belmerix.gp920.receive_update_result_inside_detail" -> presenter.switchRefreshListView(
                currentTabTag
            )

            // A1C
            "com.belmerix.gp920.hba1c_delete_successful",
            "com.belmerix.gp920.sync_a1c_complete",
            "com.belmerix.gp920.hba1c_upload_successful" ->
                presenter.switchRefreshListView(A1C)
        }
    }

    private fun initParam() {
        activity?.let { supportFragmentManager = it.supportFragmentManager }
        presenter = LogBookPresenter(this)
        setTabParam()
    }

    private fun initView() {
        setPullToRefresh()
        setTabLayout()
    }

    private fun setTabParam() {
        // Tabs scroll when the extra ketones tab is shown
        if (isOpenKetones) binding.tabLogBook.tabMode = TabLayout.MODE_SCROLLABLE
        entriesFragment = EntriesFragment()
        pairsFragment = PairsFragment()
        hbA1cFragment = HbA1cFragment()

        // Order here fixes the page index: 0 entries, 1 pairs, 2 HbA1c, 3 ketones.
        // setCurrentTabTag and the getTabAt calls depend on it.
        tabFragmentList.add(entriesFragment!!)
        tabFragmentList.add(pairsFragment!!)
        tabFragmentList.add(hbA1cFragment!!)

        if (isOpenKetones) {
            ketonesFragment = KetonesFragment()
            tabFragmentList.add(ketonesFragment!!)
        }

        tabList.add(resources.getString(R.string.tab_readings))
        tabList.add(resources.getString(R.string.tab_betweenMeals))
        tabList.add(resources.getString(R.string.hba1c))

        if (isOpenKetones) tabList.add(resources.getString(R.string.tab_ketones_record))

    }

    private fun setTabLayout() {
        val adapter = LogBookTabAdapter(childFragmentManager, lifecycle)
        with(binding.vpLogBook) {
            this.adapter = adapter
            registerOnPageChangeCallback(tabChangeListener)
            isUserInputEnabled = false // 不能滑動只能點
        }
        adapter.setTabList(tabFragmentList)

        TabLayoutMediator(
            binding.tabLogBook,
            binding.vpLogBook
        ) { tab, position ->
            binding.vpLogBook.currentItem = tab.position
            tab.text = tabList[position]
        }.attach()
    }

    private val tabChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            setCurrentTabTag(position)
        }
    }

    private fun setCurrentTabTag(position: Int) {
        // For example, position 3 gives KETONES, but only when the ketones tab exists. Any other
        // index falls back to ENTRIES.
        currentTabTag = when (position) {
            0 -> ENTRIES
            1 -> PAIRS
            2 -> A1C
            3 -> KETONES
            else -> ENTRIES
        }
    }


    /**
     *  interface
     */
    override fun showEntriesFragment() {
        // Selecting the tab moves the pager through the mediator, which in turn fires
        // tabChangeListener. getTabAt returns null for a missing index, so nothing happens then.
        binding.tabLogBook.getTabAt(0)?.select()
        CrashlyticsPackage.logEvent(
            context,
            "Glucose_Result",
            null
        )
        mixpanel.trigger(MixPanelHelper.MixPanelEvent.GlucoseRecord)
    }

    override fun showPairsFragment() {
        binding.tabLogBook.getTabAt(1)?.select()
        CrashlyticsPackage.logEvent(
            context,
            "Entries_Glucose",
            null
        )
        mixpanel.trigger(MixPanelHelper.MixPanelEvent.PairGlucose)
    }

    override fun showA1cFragment() {
        binding.tabLogBook.getTabAt(2)?.select()
        CrashlyticsPackage.logEvent(
            context,
            "HbA1c",
            null
        )
        mixpanel.trigger(MixPanelHelper.MixPanelEvent.HbA1c)
    }

    override fun showKetonesFragment() {
        // Unlike the other show callbacks, this one logs no analytics event.
        binding.tabLogBook.getTabAt(3)?.select()
    }

    override fun refreshEntriesFragment() {
        entriesFragment?.refreshAdapterAndListView()
    }

    override fun refreshPairsFragment() {
        pairsFragment?.refreshAdapterAndListView()
    }

    override fun refreshA1cFragment() {
        hbA1cFragment?.refreshA1cFragment()
    }

    override fun refreshKetonesFragment() {
        // Safe call: a no-op when the ketones tab was never created, as with the KETONES refresh
        // in refreshGlucoseDataList.
        ketonesFragment?.refreshKetonesFragment()
    }

    private fun commentCountNotice() {
        // Sends the profile uid and today's date from DateFormatTools with the fixed value 120.
        NetworkController.getInstance().commentCountNotice(
            Profile.getInstance(context).uid,
            DateFormatTools.getCurrentDate(),
            120
        )
    }

    private fun setPullToRefresh() {
        val header =
            PtrClassicDefaultHeader(activity)
        // Pixel padding keeps the header text clear of the top edge.
        header.setPadding(0, 30, 0, 0)
        header.setLastUpdateTimeRelateObject(this)
        activity?.let {
            header.background =
                ContextCompat.getDrawable(
                    it,
                    R.drawable.background_pull_to_refresh_header
                )
        }
        binding.ptrFrameLogBookRefresh.headerView = header
        // Registering the header as a UI handler lets it draw its pull, release and refreshing
        // states.
        binding.ptrFrameLogBookRefresh.addPtrUIHandler(header)
        binding.ptrFrameLogBookRefresh.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                activity?.let {
                    Logger.appendLog(
                        LoggerType.Debug,
                        "API_Lot_Warning",
                        "SyncAllDataForMainTask LogBookFragment = toMain New"
                    )
                    // The sync request is delayed 300 ms on the frame. If the fragment is
                    // detached, activity is null, no sync starts and the spinner is left for
                    // onHiddenChanged or a later event.
                    frame.postDelayed(
                        { (it as MainActivity).startSyncAllDataForMainTask() },
                        300
                    )
                }
            }

            override fun checkCanDoRefresh(
                frame: PtrFrameLayout,
                content: View,
                header: View
            ): Boolean {
                // This call is expected to run the matching set*IsTop callback before returning,
                // since isFragmentTop is read on the next line. An unhandled tag leaves the last
                // value in place.
                presenter.canDoRefreshIsTop(currentTabTag)

                // Pull is allowed only when the visible list is at its top and a network
                // connection is available.
                return isFragmentTop && NetworkUtil.getConnectivityEnable(context)
            }
        })
    }


    /**
     * Refreshes all four tags even without a ketones tab; the null-safe callbacks make the missing
     * one harmless.
     */
    private fun refreshGlucoseDataList() {
        presenter.switchRefreshListView(ENTRIES)
        presenter.switchRefreshListView(PAIRS)
        presenter.switchRefreshListView(A1C)
        presenter.switchRefreshListView(KETONES)
    }

    override fun setEntriesFragmentIsTop() {
        entriesFragment?.let {
            isFragmentTop = it.listIsAtTop()
        }
    }

    override fun setPairsFragmentIsTop() {
        pairsFragment?.let {
            isFragmentTop = it.listIsTop()
        }
    }

    override fun setA1cFragmentIsTop() {
        hbA1cFragment?.let {
            isFragmentTop = it.listIsTop()
        }
    }

    override fun setKetonesFragmentIsTop() {
        ketonesFragment?.let {
            isFragmentTop = it.listIsTop()
        }
    }

    /**
     * Runs once per view creation. For a clinic message it looks up the record by the STATIC_KEY
     * extra from the activity intent and opens its detail screen. A1C_DATA is also handled again
     * in onResume.
     */
    private fun checkFCM() {
        when ((activity as MainActivity).notificationType) {
            NotificationType.MATTER_MOST_CLINIC -> {
                val staticKey = (activity as MainActivity).intent.getStringExtra("STATIC_KEY")
                // Whatever the lookup returns is passed on unchanged as the GlucoseRecord.ID
                // extra.
                val recordId = KeyDAO(context).getRecordIdByStaticKey(staticKey)

                activity?.let {
                    val intent = Intent().apply {
                        putExtra(GlucoseRecord.ID, recordId)
                        setClass(it, GlucoseResultInformationActivity::class.java)
                    }
                    startActivity(intent)
                }
            }
            NotificationType.A1C_DATA -> presenter.switchFragment(A1C)
            else -> Unit
        }
    }

    fun switchToEntriesFragment() {
        // Requests made while not resumed are dropped rather than queued. Posting to the view
        // defers the switch until after the current frame's work.
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            view?.post {
                presenter.switchFragment(ENTRIES)
            }
        }
    }

    fun switchToHbA1cFragment() {
        // Unlike the entries and ketones variants, this runs at once with no lifecycle check.
        presenter.switchFragment(A1C)
    }

    fun switchToKetonesFragment() {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            view?.post {
                presenter.switchFragment(KETONES)
            }
        }
    }
}
