package com.belmerix.ui.module.relation

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** Shows the care-team relation handed over by a QR code or a push message. */
class RelationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.relation)
        val data = intent.getSerializableExtra("RELATION_DATA_MAP") as? Map<*, *>
        findViewById<TextView>(R.id.textPlainBody).text = data?.entries?.joinToString("\n") { "${it.key}: ${it.value}" }
    }
}
