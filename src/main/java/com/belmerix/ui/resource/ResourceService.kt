package com.belmerix.ui.resource

import androidx.annotation.StringRes
import com.belmerix.GP920Application

/** Reads the app's resources for presenters, which hold no Context. */
class ResourceService private constructor() {

    fun getString(@StringRes id: Int): String = GP920Application.getInstance().getString(id)

    companion object {
        private val instance = ResourceService()

        fun getInstance() = instance
    }
}
