/*
 * Shows the tester app list passed in the intent as "name (id)" rows. A tap stores the chosen id
 * through UpdateAppIdUseCase, then restarts loading in a fresh task.
 */
package com.obdaro.android.ui.test.view.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.domain.UpdateAppIdUseCase
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Lists the apps a tester may load; picking one loads that app from the start. */
@AndroidEntryPoint(AppCompatActivity::class)
class TesterAppSelectionActivity : Hilt_TesterAppSelectionActivity() {
    @Inject
    lateinit var updateAppId: UpdateAppIdUseCase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val apps = intent.getSerializableExtra(EXTRA_APP_LIST) as? List<AppInfo> ?: emptyList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, apps.map { "${it.name} (${it.id})" })
        list.setOnItemClickListener { _, _, position, _ ->
            updateAppId(this, apps[position].id)
            startActivity(AppLoadingActivity.newIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        setContentView(list)
    }

    companion object {
        /**
         * The list put under this key must be Serializable; AppInfo is.
         */
        const val EXTRA_APP_LIST = "com.obdaro.android.ui.test.EXTRA_APP_LIST"
    }
}
