/*
 * Keeps purchase requests in SQLite and links them to Play purchases by token. A request row is
 * saved first; restorePurchase then puts the token into the matching tokenless row or inserts a
 * restored row. Acknowledgement and confirmation are flags set on rows by token. Lookups by token
 * feed BillingController's selection of owned purchases, and acknowledgePurchase calls Play
 * through the service context before setting its flag.
 */
package pellevan.saykit.billing

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.android.billingclient.api.BillingClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

data class StoredPurchase(val productId: String, val mode: PurchaseMode?, val acknowledged: Boolean, val confirmed: Boolean)

/**
 * Purchase requests and their outcome, one row a request; transaction_id holds the Play purchase token.
 */
class PurchaseStore(private val context: BillingServices) :
    SQLiteOpenHelper(context.appContext(), "saykit_purchases.db", null, 1) {

    // Modes of the products mapped in this run, for purchases restored without a request row.
    private val modes = ConcurrentHashMap<String, PurchaseMode>()

    /**
     * acknowledged and confirmed are 0/1 flags that default to 0; duration is stored in whole
     * milliseconds.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT NOT NULL, " +
            "duration INTEGER NOT NULL, store TEXT NOT NULL, mode TEXT, transaction_id TEXT, price_point TEXT, " +
            "pack_id TEXT, promo_id TEXT, status TEXT NOT NULL, acknowledged INTEGER NOT NULL DEFAULT 0, " +
            "confirmed INTEGER NOT NULL DEFAULT 0)",
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun mapProduct(product: StoreProduct) {
        modes[product.id] = product.mode
    }

    fun savePurchase(request: DbPurchaseRequest) {
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("product_id", request.productId)
            put("duration", request.duration.inWholeMilliseconds)
            put("store", request.store.name)
            put("mode", request.mode.name)
            put("transaction_id", request.transactionId)
            put("price_point", request.pricePoint)
            put("pack_id", request.packId)
            put("promo_id", request.promoId)
            // New requests start as requested, with transaction_id set to whatever the request
            // holds.
            put("status", "requested")
        })
    }

    fun recordFailure(productId: String, duration: Duration) {
        // Only tokenless rows with the same product id and duration are marked failed.
        updateRequest(productId, duration, ContentValues().apply { put("status", "failed") })
    }

    /**
     * Gives the request of that product and duration its token, or records a purchase made without one.
     */
    fun restorePurchase(productId: String, duration: Duration, transactionId: String) {
        val values = ContentValues().apply {
            put("transaction_id", transactionId)
            put("status", "purchased")
        }
        // An update count above zero means a waiting request took the token, so no new row is
        // needed.
        if (updateRequest(productId, duration, values) > 0) return
        // values is extended in place, so the insert keeps the token and its status is overwritten
        // with restored; mode is null when the product was not mapped in this run.
        writableDatabase.insert(TABLE, null, values.apply {
            put("product_id", productId)
            put("duration", duration.inWholeMilliseconds)
            put("store", Store.Google.name)
            put("mode", modes[productId]?.name)
            put("status", "restored")
        })
    }

    fun findPurchaseByToken(token: String): StoredPurchase? = readableDatabase.query(
        TABLE, arrayOf("product_id", "mode", "acknowledged", "confirmed"), "transaction_id = ?", arrayOf(token),
        null, null, null,
    ).use {
        // When several rows hold the token, the first row the query returns is used.
        if (!it.moveToFirst()) return null
        // A stored mode name that is not a PurchaseMode makes valueOf throw.
        StoredPurchase(it.getString(0), it.getString(1)?.let(PurchaseMode::valueOf), it.getInt(2) == 1, it.getInt(3) == 1)
    }

    suspend fun acknowledgePurchase(token: String) {
        // Returns early both when no row has the token (null) and when the row is already
        // acknowledged; only an existing unacknowledged row reaches Play.
        if (findPurchaseByToken(token)?.acknowledged != false) return
        // The flag is set only on an OK answer, so a failed acknowledgement is tried again on the
        // next call.
        if (context.billingClient().acknowledge(token).responseCode == BillingClient.BillingResponseCode.OK) {
            mark(token, "acknowledged")
        }
    }

    fun confirmPurchase(token: String) = mark(token, "confirmed")

    private fun mark(token: String, column: String) {
        // Sets the flag on every row that holds the token.
        writableDatabase.update(TABLE, ContentValues().apply { put(column, 1) }, "transaction_id = ?", arrayOf(token))
    }

    /**
     * Returns the number of rows changed; rows that already have a token are never matched.
     */
    private fun updateRequest(productId: String, duration: Duration, values: ContentValues) = writableDatabase.update(
        TABLE, values, "product_id = ? AND duration = ? AND transaction_id IS NULL",
        arrayOf(productId, duration.inWholeMilliseconds.toString()),
    )

    private companion object {
        const val TABLE = "purchases"
    }
}
