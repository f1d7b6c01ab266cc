/*
 * Runs one Unity rewarded video from start to finish on the main thread and suspends the caller
 * until the reward is granted, throwing otherwise. watch applies privacy settings, initializes the
 * SDK if needed, loads an ad, then shows it. Each of these steps has its own timeout and turns a
 * listener callback into a resume of a cancellable continuation. While the ad is shown, one
 * AdAuthorization instance is shared by the show callbacks, a watchdog job and the cancellation
 * handler, and it decides when the single successful resume happens.
 */
package br.garneza.player

import android.app.Activity
import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.InitializationListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// Exibe vídeos recompensados da Unity.
object RewardedAds {
    private const val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    private const val UNITY_REWARDED_PLACEMENT = "BP_Rewarded_Android"

    // A coroutine só retorna quando a recompensa é autorizada.
    suspend fun watch(activity: Activity) {
        // The immediate main dispatcher keeps the SDK calls, the show on the Activity and every
        // listener callback on the main thread, so the closures below share their variables
        // without locking.
        withContext(Dispatchers.Main.immediate) {
            // On TV builds, or when either id is blank, the call fails before any SDK call is
            // made.
            if (BuildConfig.TV) {
                throw IllegalArgumentException("Esta TV precisa de publicidade em vídeo compatível com controle remoto.")
            } else if (UNITY_GAME_ID.isBlank() ||
                UNITY_REWARDED_PLACEMENT.isBlank()
            ) {
                throw IllegalArgumentException(
                    "Os anúncios do Android aguardam a ativação na Unity. Tente novamente após a configuração."
                )
            } else {
                // Desativa o consentimento e a publicidade comportamental.
                UnityAds.setUserConsent(false)
                UnityAds.setUserOptOut(true)
                UnityAds.setNonBehavioral(true)

                // Inicializa a Unity apenas se ainda não estiver inicializada.
                if (!UnityAds.isInitialized()) {
                    // If initialization never calls back within 20 s, withTimeout cancels the
                    // continuation and throws TimeoutCancellationException to the caller.
                    withTimeout(20_000) {
                        suspendCancellableCoroutine<Unit> { continuation ->
                            val configuration = InitializationConfiguration.Builder(UNITY_GAME_ID)
                                .withTestMode(false)
                                .build()
                            UnityAds.initialize(
                                configuration,
                                object : InitializationListener {
                                    override fun onInitializationComplete(error: UnityAdsError?) {
                                        // The continuation may already be cancelled by the
                                        // timeout, and resuming it twice would throw, so late
                                        // callbacks are dropped.
                                        if (!continuation.isActive) return
                                        if (error == null) {
                                            continuation.resume(Unit)
                                        } else {
                                            continuation.resumeWithException(
                                                IllegalStateException(
                                                    "A Unity não conseguiu iniciar a publicidade (${error.code}). " +
                                                        "Tente novamente."
                                                )
                                            )
                                        }
                                    }
                                }
                            )
                        }
                    }
                }

                // Loading gets 30 s. A null ad is reported with a generic message, and the SDK
                // error code is dropped.
                val ad = withTimeout(30_000) {
                    suspendCancellableCoroutine<RewardedAd> { continuation ->
                        RewardedAd.load(
                            LoadConfiguration.Builder(UNITY_REWARDED_PLACEMENT).build(),
                            object : LoadListener<RewardedAd> {
                                override fun onAdLoaded(loadedAd: RewardedAd?, error: UnityAdsError?) {
                                    if (!continuation.isActive) return
                                    if (loadedAd != null) {
                                        continuation.resume(loadedAd)
                                    } else {
                                        continuation.resumeWithException(
                                            IllegalStateException(
                                                "Nenhum anúncio disponível agora. Tente novamente em instantes."
                                            )
                                        )
                                    }
                                }
                            }
                        )
                    }
                }

                // The whole show, including the 5 s wait for confirmation, must finish within 180
                // s, which is 3 minutes.
                withTimeout(180_000) {
                    // Garante exatamente um resultado, independentemente da ordem dos callbacks da Unity.
                    val authorization = AdAuthorization()
                    suspendCancellableCoroutine<Unit> { continuation ->
                        var confirmationWatchdog: Job? = null
                        // This can run from onRewarded or onCompleted, and it resumes only when
                        // consume() returns true. For example, a completion followed 1 s later by
                        // onRewarded resumes on the second call and cancels the 5 s watchdog.
                        fun finishAuthorized() {
                            // Só retoma quando a autorização é consumida.
                            if (authorization.consume() && continuation.isActive) {
                                // The watchdog is a child of the withTimeout scope, so leaving it
                                // running would hold watch open for the rest of its 5 s delay.
                                confirmationWatchdog?.cancel()
                                continuation.resume(Unit)
                            }
                        }
                        // Runs when the 180 s timeout fires or the caller is cancelled. It cancels
                        // the authorization, so callbacks that arrive later cannot cause a resume.
                        continuation.invokeOnCancellation {
                            authorization.cancel()
                            confirmationWatchdog?.cancel()
                        }
                        ad.show(
                            activity,
                            ShowConfiguration.Builder().build(),
                            object : RewardedShowListener {
                                // Start and click events do not affect the result.
                                override fun onStarted(ad: RewardedAd) = Unit

                                override fun onClicked(ad: RewardedAd) = Unit

                                override fun onRewarded(ad: RewardedAd) {
                                    authorization.reward()
                                    finishAuthorized()
                                }

                                // A show failure cancels the authorization first, so a reward
                                // callback that arrives later cannot resume the coroutine.
                                override fun onFailed(ad: RewardedAd, error: UnityAdsError) {
                                    authorization.cancel()
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(
                                            IllegalStateException("Não foi possível exibir o anúncio. Tente novamente.")
                                        )
                                    }
                                }

                                override fun onCompleted(ad: RewardedAd, state: ShowFinishState) {
                                    // Trata a recompensa e a conclusão do vídeo como eventos independentes.
                                    authorization.complete(state == ShowFinishState.COMPLETED)
                                    // Any finish state other than COMPLETED fails the call, even
                                    // if onRewarded has already fired.
                                    if (state != ShowFinishState.COMPLETED) {
                                        if (continuation.isActive) {
                                            continuation.resumeWithException(
                                                IllegalStateException(
                                                    "Assista ao anúncio completo para liberar o conteúdo."
                                                )
                                            )
                                        }
                                    } else {
                                        finishAuthorized()
                                        // This is still active only if the reward has not been
                                        // consumed yet. The watchdog then gives onRewarded 5 s to
                                        // arrive.
                                        if (continuation.isActive) {
                                            // Aguarda até 5 s pela confirmação da recompensa.
                                            confirmationWatchdog = launch {
                                                delay(5_000)
                                                // The authorization is cancelled before the failure
                                                // is reported, so a reward that arrives after the 5
                                                // s cannot also resume.
                                                authorization.cancel()
                                                if (continuation.isActive) {
                                                    continuation.resumeWithException(
                                                        IllegalStateException(
                                                            "A Unity não confirmou a recompensa. Tente novamente."
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
