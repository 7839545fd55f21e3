package com.obdaro.android.mln.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.obdaro.android.mln.R

/** The views of layout fragment_basic_auth_login, in the form of a generated view binding. */
class FragmentBasicAuthLoginBinding private constructor(val root: View) {
    /**
     * Each lookup runs once, at construction, so a missing id or a view of another class fails
     * here and not at first use.
     */
    val appIcon: View = root.findViewById(R.id.app_icon)
    val username: EditText = root.findViewById(R.id.username)
    val password: EditText = root.findViewById(R.id.password)
    val loginButton: Button = root.findViewById(R.id.login_button)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val assistText: TextView = root.findViewById(R.id.assist_text)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent, so root is the parent and
        // the lookups search all of it.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBasicAuthLoginBinding =
            FragmentBasicAuthLoginBinding(inflater.inflate(R.layout.fragment_basic_auth_login, parent, attachToParent))
    }
}
