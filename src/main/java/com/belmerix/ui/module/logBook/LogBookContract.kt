package com.belmerix.ui.module.logBook

import com.belmerix.utils.MeterDeviceUtils

interface LogBookContract {
    interface View {
        fun showEntriesFragment()
        fun showPairsFragment()
        fun showA1cFragment()
        fun showKetonesFragment()
        fun refreshEntriesFragment()
        fun refreshPairsFragment()
        fun refreshA1cFragment()
        fun refreshKetonesFragment()
        fun setEntriesFragmentIsTop()
        fun setPairsFragmentIsTop()
        fun setA1cFragmentIsTop()
        fun setKetonesFragmentIsTop()

        /** The ketones tab is on only when the config value is "true", in any case. */
        fun isOpenKetonesValue(): Boolean = MeterDeviceUtils.isOpenKetones()
    }
}
