package com.belmerix.ui.module.base

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** Shows activity_plain_screen as a one-value form: the title, a field, and a save button handing on the number typed. */
fun AppCompatActivity.showValueForm(@StringRes title: Int, onSave: (Float) -> kotlin.Unit) {
    setContentView(R.layout.activity_plain_screen)
    findViewById<TextView>(R.id.textPlainTitle).setText(title)
    val edit = findViewById<EditText>(R.id.editPlainValue).apply { visibility = View.VISIBLE }
    findViewById<Button>(R.id.btnPlainAction).apply {
        visibility = View.VISIBLE
        setText(R.string.save)
        setOnClickListener { edit.text.toString().toFloatOrNull()?.let(onSave) }
    }
}
