/*
 * Hosts the guide layout, drops key presses that follow too quickly after the previous one, and
 * closes when it receives an intent carrying a true "EXIT" extra. The launch intent and later
 * intents take the same path through onNewIntent.
 */
package com.obsatec.tv.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.obsatec.tv.kuali.R

class GuideActivity : BaseActivity() {
    private var lastKeyPressTime = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        // The launch intent is passed through onNewIntent so that a launch with "EXIT" set closes
        // the screen at once.
        onNewIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val currentTime = System.currentTimeMillis()
        // Timing is measured from the last accepted press, e.g. accepted at 1000 ms, 1150 ms is
        // consumed and 1250 ms passes through.
        if (currentTime - lastKeyPressTime < 200) {
            // Ignore repeated key press within 200ms
            return true
        }
        lastKeyPressTime = currentTime
        return super.onKeyDown(keyCode, event)
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }


        if (intent.getBooleanExtra("EXIT", false)) {
            finish()
            return
        }
    }

    companion object
}
