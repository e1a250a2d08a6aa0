/*
 * Walks through the Remove ads purchase flow on the dashboard, using compose helpers and a test
 * billing client reached through the dashboard's view model. chooseProduct opens the product list,
 * picks a code length, waits until the billing client reports that product as launched, and then
 * clears the field so the next choice can be seen. deliver hands the client a purchase in a given
 * state, and the backend's orders list records each order report it receives. Each test ends by
 * checking that neither an order id nor a zero-ads flag was stored.
 */
package com.sydetia.socks5

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.Purchase.PurchaseState
import com.sydetia.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class RemoveAdsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Menu -> Remove ads -> Buy one time code -> the product of days; checks the billing flow launched for it. */
    private fun ActivityScenario<ActivityMain>.chooseProduct(days: Int) {
        compose.menu("Remove ads")
        compose.tap("Buy one time code")
        compose.tap("→ 1 code for $days days")
        // The main looper is idled on each poll so posted billing work gets to run; product ids
        // are zeroads followed by the day count, for example zeroads30.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); dashboard().billingClient?.launchedProduct == "zeroads$days" }
        // Cleared so that choosing the same product again can be detected.
        dashboard().billingClient!!.launchedProduct = null
    }

    /** The dashboard's view model, from the navigation back stack's stores in the activity's ViewModelStore. */
    private fun ActivityScenario<ActivityMain>.dashboard(): ScreenDashboardViewModel {
        lateinit var vm: ScreenDashboardViewModel
        onActivity { a ->
            val nav = a.viewModelStore.keys().map { a.viewModelStore[it]!! }.single { it.javaClass.simpleName == "NavControllerViewModel" }
            // Navigation keeps one ViewModelStore per back stack entry in NavControllerViewModel's
            // private viewModelStores field, read here by reflection; exactly one dashboard view
            // model must be found among them.
            val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<*, *>
            vm = stores.values.map { it as ViewModelStore }.flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<ScreenDashboardViewModel>().single()
        }
        return vm
    }

    private fun ActivityScenario<ActivityMain>.deliver(state: Int, product: String) = dashboard().billingClient!!.deliverTestPurchase(state, product)

    /**
     * Waits until the backend has received exactly n order reports.
     */
    private fun BackendServer.awaitOrders(n: Int) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); orders.size == n }

    private fun assertNothingStored() {
        assertEquals("", pref("DATA-ORDERID"))
        assertEquals("", pref("DATA-ZEROADS"))
    }

    @Test fun productListLaunchesBillingFlowAndUserCancels() = compose.onDashboard { s, backend ->
        compose.menu("Remove ads")
        compose.tap("Buy one time code")
        // The list offers 30, 90 and 180 days; 365 is chosen afterwards through chooseProduct.
        listOf(30, 90, 180).forEach { compose.waitForText("→ 1 code for $it days") }
        compose.tap("Close")
        s.chooseProduct(365)
        // Launching the billing flow by itself sends no order and stores nothing.
        assertTrue(backend.orders.isEmpty())
        assertNothingStored()
    }

    @Test fun storedOrderIdWarnsBeforeBuying() {
        save("DATA-ORDERID" to "GPA.1111-2222")
        compose.onDashboard { _, _ ->
            compose.menu("Remove ads")
            compose.tap("Buy one time code")
            // A stored order id makes Buy show a warning that the new code replaces the old one
            // before the products appear.
            compose.waitForText("it will overwrite the old one", substring = true)
            compose.tap("Continue buy code")
            compose.waitForText("→ 1 code for 30 days")
        }
    }

    @Test fun pendingPurchaseShowsDialogAndReachesBackend() = compose.onDashboard { s, backend ->
        s.chooseProduct(30)
        s.deliver(PurchaseState.PENDING, "zeroads30")
        compose.waitForText("Payment Pending")
        backend.awaitOrders(1)
        // A pending purchase is reported with an IAP-PENDING note, the purchase JSON and its
        // product id.
        assertTrue(backend.orders[0].contains("note=IAP-PENDING&orderjson="))
        assertTrue(backend.orders[0].contains("&ordersku=zeroads30&"))
        assertNothingStored()
    }

    @Test fun purchasedOrderIsNeverConfirmed() = compose.onDashboard { s, backend ->
        s.chooseProduct(30)
        s.deliver(PurchaseState.PURCHASED, "zeroads30")
        // The purchase reaches the backend once, but it is not confirmed here, so the user sees
        // Invalid data! and nothing is stored.
        compose.waitForText("Invalid data!")
        assertTrue(backend.orders.single().contains("note=IAP-PURCHASED&"))
        assertNothingStored()
    }

    /** An owned, unconfirmed purchase is sent again only when its own product is chosen; each attempt reports its own product. */
    @Test fun laterAttemptsKeepTheirOwnProduct() = compose.onDashboard { s, backend ->
        s.chooseProduct(30)
        s.deliver(PurchaseState.PURCHASED, "zeroads30")
        backend.awaitOrders(1)
        // Choosing the same product again resends the owned purchase that was never confirmed.
        s.chooseProduct(30)
        backend.awaitOrders(2)
        assertTrue(backend.orders[1].contains("note=IAP-PURCHASED&"))
        // Choosing a different product sends nothing until a purchase for that product arrives.
        s.chooseProduct(365)
        assertEquals(2, backend.orders.size)
        s.deliver(PurchaseState.UNSPECIFIED_STATE, "zeroads365")
        compose.waitForText("Payment Unspecified")
        backend.awaitOrders(3)
        // The third report carries the 365-day product, its day count and the UNSPECIFIED state,
        // not the earlier zeroads30 purchase.
        assertTrue(backend.orders[2], backend.orders[2].contains("&ordersku=zeroads365&ordertoken="))
        assertTrue(backend.orders[2].contains("&orderdays=365&orderstate=UNSPECIFIED"))
        assertNothingStored()
    }
}
