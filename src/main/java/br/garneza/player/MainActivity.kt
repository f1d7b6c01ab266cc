/*
 * Hosts the Compose app with a view-model CatalogStore and a PlaySubscriptions helper, and passes
 * deep-link data from launch and new intents to store.callback.
 */
package br.garneza.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent

class MainActivity : ComponentActivity() {
    /**
     * The store survives configuration changes, while subscriptions is rebuilt for each activity
     * and closed in onDestroy.
     */
    private val store: CatalogStore by viewModels()
    private lateinit var subscriptions: PlaySubscriptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        subscriptions = PlaySubscriptions(this, store)
        subscriptions.start()
        setContent {
            BrasilApp(store, subscriptions) { url -> CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url)) }
        }
        // Clearing the data stops this intent from passing the same link again if it is read
        // later.
        intent?.data?.let {
            store.callback(it)
            intent.data = null
        }
    }

    override fun onResume() {
        super.onResume()
        store.onAuthResume()
        // The guard avoids an exception if onCreate never reached the assignment.
        if (::subscriptions.isInitialized) subscriptions.restore(showResult = false)
    }

    override fun onDestroy() {
        if (::subscriptions.isInitialized) subscriptions.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        intent.data?.let {
            store.callback(it)
            intent.data = null
        }
    }
}
