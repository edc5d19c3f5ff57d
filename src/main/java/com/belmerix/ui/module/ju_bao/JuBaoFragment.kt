package com.belmerix.ui.module.ju_bao

import androidx.fragment.app.Fragment
import com.belmerix.R

/** The service screen JuBaoActivity starts on; its toolbar's upload button leads to feedback. */
class JuBaoFragment : Fragment(R.layout.fragment_ju_bao)
