/*
 * Wraps Google Play Billing for the two premium subscriptions. It loads their product details,
 * starts purchases, and passes owned purchases to the store for verification before acknowledging
 * them. start() must run first, and a successful setup loads products and quietly restores
 * purchases. Purchase results arrive through onPurchasesUpdated and restore(), and both feed
 * verify(). The UI observes the Compose state fields products, busy, loadingProducts and message,
 * and close() ends the connection and cancels pending coroutines.
 */
package br.garneza.player

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlaySubscriptions(private val activity: Activity, private val store: CatalogStore) : PurchasesUpdatedListener {
    companion object {
        const val MONTHLY = "br.garneza.premium.monthly"
        const val ANNUAL = "br.garneza.premium.annual"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds whatever the last successful query returned and stays empty until then.
     */
    var products by mutableStateOf(emptyList<ProductDetails>()); private set
    var busy by mutableStateOf(false); private set
    /**
     * Starts true so the UI shows loading before start() connects. A setup failure or a finished
     * query clears it.
     */
    var loadingProducts by mutableStateOf(true); private set
    /**
     * There is a single status slot, so each new event overwrites the previous text.
     */
    var message by mutableStateOf<String?>(null); private set
    /**
     * Purchase results reach onPurchasesUpdated because this instance is the listener.
     * onBillingServiceDisconnected is empty, so reconnecting is left to the library.
     */
    private val client = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    // The base plan is the offer without an offer id.
    fun available(annual: Boolean) = products.any { it.productId == (if (annual) ANNUAL else MONTHLY) && it.subscriptionOfferDetails?.any { offer -> offer.offerId == null } == true }

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            // On a successful connection it loads products and restores with showResult false, so
            // a silent restore with no subscriptions shows nothing.
            override fun onBillingSetupFinished(result: BillingResult) { if (result.responseCode == BillingClient.BillingResponseCode.OK) { load(); restore(false) } else { loadingProducts = false; message = "Não foi possível conectar ao Google Play. Verifique a loja e sua conta neste dispositivo." } }
            override fun onBillingServiceDisconnected() {}
        })
    }

    fun reload() { if (client.isReady) load() else message = "O Google Play não está conectado neste dispositivo." }

    /**
     * Both subscription ids are requested in one SUBS query.
     */
    private fun load() {
        loadingProducts = true
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(MONTHLY, ANNUAL).map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build() }).build()
        client.queryProductDetailsAsync(params) { result, detailsParams ->
            scope.launch {
                loadingProducts = false
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    products = detailsParams.productDetailsList
                    message = if (products.isEmpty()) "Os planos ainda não estão disponíveis no Google Play para esta versão. Assinaturas existentes na sua conta podem ser sincronizadas." else null
                } else {
                    message = "Não foi possível carregar os planos do Google Play. Verifique sua conexão e tente atualizar."
                }
            }
        }
    }

    /**
     * Uses the base plan, meaning the offer with a null offerId, and takes its last pricing phase.
     * For a plan with an intro phase followed by a recurring one, that is the recurring price. If
     * the products are not loaded, annual returns the fixed "R$ 149,90".
     */
    fun price(annual: Boolean) = products.firstOrNull { it.productId == if (annual) ANNUAL else MONTHLY }?.subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: if (annual) "R$ 149,90" else "R$ 14,90"

    fun purchase(annual: Boolean) {
        val account = store.cloud.owner
        // A signed-in cloud owner is required, because the account value is attached to the
        // billing flow.
        if (account == null) { message = "Entre na sua conta para assinar e usar o Premium em todos os seus aparelhos."; return }
        val product = products.firstOrNull { it.productId == if (annual) ANNUAL else MONTHLY }
        val offer = product?.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
        // A missing product or base plan triggers a fresh load() so a later tap can succeed.
        if (product == null || offer == null) { message = "Os planos estão temporariamente indisponíveis na loja. Tente novamente em instantes."; load(); return }
        val params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(digest(account.lowercase()))
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offer.offerToken).build()))
            .build()
        // Only a failure to open the flow is reported here. The purchase outcome arrives later in
        // onPurchasesUpdated.
        if (client.launchBillingFlow(activity, params).responseCode != BillingClient.BillingResponseCode.OK) message = "Não foi possível abrir a compra no Google Play."
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A null list becomes empty, which verify reports as no subscription found. A user cancel
        // shows no message.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) verify(purchases ?: emptyList(), true)
        else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) message = "A loja não conseguiu concluir a compra. Tente novamente."
    }

    fun restore(showResult: Boolean = true) {
        // When the client is not ready, a silent restore just returns.
        if (!client.isReady) { if (showResult) message = "Aguarde a conexão com o Google Play."; return }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) verify(list, showResult)
            else if (showResult) message = "Não foi possível consultar suas compras."
        }
    }

    private fun verify(purchases: List<Purchase>, interactive: Boolean) {
        scope.launch {
            if (store.cloud.owner == null) { if (interactive) message = "Entre na sua conta para restaurar suas compras."; return@launch }
            // A purchase is kept if any of its products is MONTHLY or ANNUAL.
            val relevant = purchases.filter { purchase -> purchase.products.any { it == MONTHLY || it == ANNUAL } }
            if (relevant.isEmpty()) { if (interactive) message = "Nenhuma assinatura encontrada nesta conta do Google Play."; return@launch }
            busy = true
            try {
                for (purchase in relevant) {
                    // Pending purchases are skipped, not verified, until their state becomes
                    // PURCHASED.
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) { if (interactive) message = "Seu pagamento está pendente. O Premium será liberado após a confirmação."; continue }
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // The store verifies the purchase before it is acknowledged. If this
                        // throws, the loop stops, so this purchase and any later ones are neither
                        // acknowledged nor reported as activated.
                        store.verifyPlayPurchase(purchase.purchaseToken)
                        if (!purchase.isAcknowledged) {
                            // The acknowledgement callback only writes a message on failure. The
                            // success message below is set without waiting for it.
                            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { ack ->
                                if (ack.responseCode != BillingClient.BillingResponseCode.OK) message = "Compra confirmada. A loja repetirá a confirmação automaticamente."
                            }
                        }
                        if (interactive) message = "Premium ativado na sua conta."
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that close() can stop the coroutine instead of it
                // being shown as a validation error.
                if (error is CancellationException) throw error
                message = "Não foi possível validar sua assinatura. Verifique a conexão e tente Restaurar compras."
            } finally {
                // Runs on success, error and cancellation alike, so busy never stays stuck at
                // true.
                busy = false
            }
        }
    }

    /**
     * Cancelling the scope drops any verification still in flight after the connection ends.
     */
    fun close() { client.endConnection(); scope.cancel() }
}
