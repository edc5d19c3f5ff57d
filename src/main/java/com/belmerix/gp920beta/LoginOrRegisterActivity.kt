package com.belmerix.gp920beta

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** Stand-in for the sign-in screen (sign-in is not rebuilt). */
class LoginOrRegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.sign_in)
    }
}
