/*
 * Robolectric tests that drive pieces of the ads SDK directly: rewarded-offers load, show and
 * expiry; the quick-capability gatherer and its checkers; the one-time warm-up of non-init
 * signals; the flag-gated request attributes and display recoverer; and the app's
 * RewardedAds.watch. Callbacks that land on the main looper are waited for with await. await idles
 * that looper in a loop until a condition holds, or fails the test after five seconds.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.garneza.player.RewardedAds
import com.unity3d.ads.adplayer.AndroidShowOptions
import com.unity3d.ads.adplayer.displayRecovererFactory
import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AndroidGetUniversalRequestCommonAttributes
import com.unity3d.ads.core.domain.AndroidWarmNonInitSignals
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.capability.AndroidGatherQuickCapabilities
import com.unity3d.ads.core.domain.capability.CapabilitiesChecker
import com.unity3d.ads.core.domain.capability.ClassPresenceCapabilitiesChecker
import com.unity3d.ads.core.domain.capability.WorkManagerCapabilitiesChecker
import com.unity3d.ads.core.log.Logger
import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability.*
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityAdsPartsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls done, idling the main looper between checks so that posted callbacks run. The short
     * sleep lets work on other threads move on between polls.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            // The deadline is checked before each idle, so a condition that is still false after 5
            // 000 ms fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test fun rewardedOffersLoadAndShowReachTheirListeners() {
        var loaded: RewardedOffersAd? = null
        var loadError: UnityAdsError? = null
        RewardedOffersAd.load(LoadConfiguration.Builder("offers").build(), object : LoadListener<RewardedOffersAd> {
            override fun onAdLoaded(ad: RewardedOffersAd?, error: UnityAdsError?) { loaded = ad; loadError = error }
        })
        await { loaded != null }
        val ad = loaded!!
        assertNull(loadError)
        assertEquals("offers", ad.adObject.placementId)
        // Serves as an assertion: fromString throws if the opportunity id is not a UUID.
        UUID.fromString(ad.adObject.opportunityId)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = ShowConfiguration.Builder().build()
        val events = mutableListOf<String>()
        ad.show(activity, configuration, object : RewardedOffersShowListener {
            override fun onStarted(ad: RewardedOffersAd) { events += "started" }
            override fun onClicked(ad: RewardedOffersAd) { events += "clicked" }
            override fun onFailed(ad: RewardedOffersAd, error: UnityAdsError) { events += "failed ${error.message}" }
            override fun onCompleted(ad: RewardedOffersAd, state: ShowFinishState) { events += "completed $state" }
        })
        // Waits for two events, then requires exactly "started" followed by "completed COMPLETED",
        // so any click or failure event would break the test.
        await { events.size >= 2 }
        assertEquals(listOf("started", "completed COMPLETED"), events)
        assertSame(activity, ad.adObject.activity?.get())
        assertSame(configuration, ad.adObject.showConfiguration)

        var expired = 0
        ad.onAdExpired = object : AdExpiredListener<RewardedOffersAd> {
            override fun onAdExpired(ad: RewardedOffersAd) { expired++ }
        }
        // Setting the ad object's state to EXPIRED from outside must reach the listener set just
        // above, exactly once.
        ad.adObject.state.value = AdObjectState.EXPIRED
        await { expired == 1 }
    }

    @Test fun quickCapabilitiesFollowTheClassPathAndTheStartupProvider() {
        val gather = AndroidGatherQuickCapabilities(listOf(ClassPresenceCapabilitiesChecker(), WorkManagerCapabilitiesChecker(context)))
        val found = gather()
        // Without the startup provider, the work-manager checker adds nothing, so these three come
        // from the class-path checker in this order.
        assertEquals(listOf(CAPABILITY_OKHTTP3, CAPABILITY_PLAY_SERVICES_BASE, CAPABILITY_BILLING_CLIENT), found.capabilities)

        shadowOf(context.packageManager).addProviderIfNotPresent(
            ComponentName(context.packageName, WorkManagerCapabilitiesChecker.STARTUP_PROVIDER_CLASS))
        // A fresh checker now sees the provider, yet the next line gets the very same object back
        // from gather, so the gatherer keeps its first successful result.
        assertEquals(listOf(CAPABILITY_ANDROIDX_STARTUP_PROVIDER), WorkManagerCapabilitiesChecker(context)())
        assertSame(found, gather())
        assertEquals(listOf(CAPABILITY_WORK_MANAGER, CAPABILITY_WORK_MANAGER_DATABASE_IMPL, CAPABILITY_ANDROIDX_STARTUP_PROVIDER),
            WorkManagerCapabilitiesChecker(context) { true }())
        assertEquals(listOf(CAPABILITY_CRONET, CAPABILITY_CRONET_FALLBACK_PROVIDER),
            ClassPresenceCapabilitiesChecker { it.startsWith("org.chromium.") }())

        var runs = 0
        // Throws on its first run only, so the first merged call fails and the retry succeeds.
        val flaky = CapabilitiesChecker { if (++runs == 1) error("boom") else listOf(CAPABILITY_OKHTTP3, CAPABILITY_CRONET) }
        val merged = AndroidGatherQuickCapabilities(listOf(CapabilitiesChecker { listOf(CAPABILITY_OMID, CAPABILITY_OKHTTP3) }, flaky))
        assertThrows(IllegalStateException::class.java) { merged() }
        // The checkers' lists are merged in first-seen order with the duplicate OKHTTP3 dropped.
        // runs stays at 2 after the third call, so a failure is retried but a success is reused.
        assertEquals(listOf(CAPABILITY_OMID, CAPABILITY_OKHTTP3, CAPABILITY_CRONET), merged().capabilities)
        merged()
        assertEquals(2, runs)
    }

    @Test fun warmNonInitSignalsRunsOnceAndReportsItsOutcome() {
        val events = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val logger = object : Logger() {
            override fun error(message: String, throwable: Throwable?) { errors += message }
        }
        var warmUps = 0
        // Dispatchers.Unconfined runs the warm-up inline, so its effects are visible as soon as
        // the call returns.
        fun warm(work: () -> Unit) = AndroidWarmNonInitSignals(CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined,
            PrivacyDeviceInfoDataSource { warmUps++; work() }, SendDiagnosticEvent { event, _ -> events += event }, logger)

        val ok = warm {}
        // Two calls, one warm-up and one success event.
        ok(); ok()
        assertEquals(1, warmUps)
        assertEquals(listOf("native_warm_non_init_signals_success_time"), events)
        val failing = warm { error("no ids") }
        // A throwing source still runs only once per instance; its message is logged with the
        // failure event.
        failing(); failing()
        assertEquals(2, warmUps)
        assertEquals("native_warm_non_init_signals_failure_time", events.last())
        assertEquals(listOf("Failed to warm non-init signals: no ids"), errors)
        // A CancellationException adds neither an event nor a logged error.
        warm { throw CancellationException("stopped") }()
        assertEquals(2, events.size)
        assertEquals(1, errors.size)
    }

    @Test fun requestAttributesAndDisplayRecovererFollowTheirFlags() {
        val session = SessionRepository()
        val asked = mutableListOf<Int>()
        val source = byteArrayOf(1, 2, 3)
        val attributes = AndroidGetUniversalRequestCommonAttributes(session) { id -> asked += id; if (id == 0) source else null }
        // While the flag is off, the result is null and the byte source is never consulted.
        assertNull(attributes(true))
        assertTrue(asked.isEmpty())
        session.getNativeConfiguration().featureFlags.enableDataLibraryRequestAttributes = true
        val init = attributes(true)!!
        source[0] = 9
        // Changing source after the call leaves the result unchanged, so the request attributes
        // hold a copy of the bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), init.toByteArray())
        assertNull(attributes(false))
        // The flag true asks the source for id 0 and false asks for id 1. Id 1 gives null here, so
        // the false call returns null.
        assertEquals(listOf(0, 1), asked)

        val factory = displayRecovererFactory(session, FocusRepository(), SendDiagnosticEvent { _, _ -> }, context, OrientationRepository())
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // No recoverer exists until the session's recoverFullscreenDisplayEnabled flag is set.
        assertNull(factory("op-1", null, AndroidShowOptions(), scope))
        session.featureFlags.recoverFullscreenDisplayEnabled = true
        val recoverer = factory("op-1", null, AndroidShowOptions(), scope)!!
        assertEquals("op-1", recoverer.opportunityId)
        assertSame(scope, recoverer.scope)
    }

    @Test fun rewardedAdsWatchIsGrantedThroughTheSdk() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var outcome: Result<Unit>? = null
        // In Robolectric the Main dispatcher runs on the main looper, which await keeps idling
        // until both watch calls have finished.
        CoroutineScope(Dispatchers.Main).launch {
            outcome = runCatching { RewardedAds.watch(activity); RewardedAds.watch(activity) }
        }
        await { outcome != null }
        // Rethrows any failure from either watch call.
        outcome!!.getOrThrow()
    }
}
