/*
 * Builds an UpdateChecker in onCreate and starts its launch check; onResume forwards to it, and
 * the lateinit is already set because the lifecycle runs onCreate before onResume.
 */
package com.welreria.happy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** 启动页：标题栏即界面，创建时检查更新，回到前台时继续等待授权的更新。 */
class MainActivity : AppCompatActivity() {
    private lateinit var updateChecker: UpdateChecker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateChecker = UpdateChecker(this)
        updateChecker.checkOnLaunch()
    }

    override fun onResume() {
        super.onResume()
        updateChecker.onResume()
    }
}
