package com.belmerix.ui.module.support

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** The service team's information page. */
class ServiceInfoSupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_info)
    }
}
