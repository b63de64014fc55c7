// Stand-in for the game's backend server (the real one can't be had here): a plain HTTP server on
// 127.0.0.1 answering the paths BackendApiClient calls, with in-memory per-user state and the seed
// catalogue from /backend-seed.json. Refusals are an error status with {"message": ...}.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BackendStandIn(private val port: Int = 0) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class User(val id: Int, val key: String, val email: String?, var displayName: String, val friendCode: String) {
        var locale = "ru"
        var timeZone: String? = null
        var dailyStepGoal = 10000
        var isPublicProfile = true
        var avatarId: Int? = null
        var avatarAssetKey: String? = null
        var titleId: Int? = null
        var activeCampaignId: Int? = null
        var balance = 0
        val unlocked = mutableSetOf<Int>()
        val completions = linkedMapOf<Int, String>()
        val inventory = mutableListOf<Owned>()
        val equipped = linkedMapOf<String, Int>()
        val pushTokens = mutableSetOf<String>()
        val days = sortedMapOf<String, JsonObject>()
    }

    private class Owned(val id: Int, val itemId: Int, val sourceType: String, val acquiredAt: String, var equippedAt: String? = null)

    private class Friendship(val id: Int, val a: Int, val b: Int)

    private val seed = Json.parseToJsonElement(BackendStandIn::class.java.getResource("/backend-seed.json")!!.readText()) as JsonObject
    private val campaigns = seed.list("campaigns")
    private val achievements = campaigns.flatMap { c -> c.list("items").map { it to c } }
    private val avatars = seed.list("avatars")
    private val titles = seed.list("titles")
    private val items = seed.list("storeItems")
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val friendships = mutableListOf<Friendship>()
    private val sources = mutableListOf<String>()
    private var lastId = 0
    private var server: HttpServer? = null

    init {
        seed.list("users").forEach { newUser("seed:" + it.str("friendCode"), null, it.str("displayName")!!, it.str("friendCode")) }
    }

    /** Starts serving and returns the API base URL, e.g. http://127.0.0.1:PORT/api/v1. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/api/v1"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** All users' registered push tokens. */
    fun pushTokens(): Set<String> = synchronized(this) { users.flatMap { it.pushTokens }.toSet() }

    /** The source each sync sent, in order. */
    fun syncSources(): List<String> = synchronized(this) { sources.toList() }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            synchronized(this) { 200 to route(ex) }
        } catch (e: Refusal) {
            e.status to obj("message" to e.message)
        } catch (e: Exception) {
            500 to obj("message" to (e.message ?: e.toString()))
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.removePrefix("/api/v1").trim('/').split('/')
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        if (path[0] == "auth" && ex.requestMethod == "POST") return authenticate(path.getOrNull(1), body)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val u = token?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } } ?: throw Refusal(401, "Unauthenticated.")
        val id = path.getOrNull(1)?.toIntOrNull() ?: path.getOrNull(2)?.toIntOrNull()
        val route = ex.requestMethod + " " + path.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        return when {
            route == "GET bootstrap" -> bootstrap(u)
            route == "POST sync" -> sync(u, body).let { bootstrap(u) }
            route == "PATCH me/settings" -> settings(u, body).let { bootstrap(u) }
            route == "GET me/friends" -> friendList(u)
            route == "POST me/friends" -> addFriend(u, body.str("friendCode").orEmpty()).let { friendList(u) }
            route == "GET me/friends/#" -> friendProfile(u, friendship(u, id))
            route == "DELETE me/friends/#" -> friendships.remove(friendship(u, id)).let { friendList(u) }
            route == "POST campaigns/#/unlock-with-currency" -> unlock(u, id!!).let { bootstrap(u) }
            route.startsWith("PATCH me/equipment/slots/") && path.size == 4 -> equip(u, path[3], body.int("userEquipmentItemId")).let { bootstrap(u) }
            route == "POST equipment-items/#/purchase-with-currency" -> purchase(u, id!!).let { bootstrap(u) }
            route == "POST me/push-tokens" -> obj().also { u.pushTokens += body.str("fcmToken") ?: throw Refusal(422, "fcmToken is required.") }
            route == "POST me/push-tokens/revoke" -> obj().also { u.pushTokens -= body.str("fcmToken").orEmpty() }
            route == "POST logout" -> obj().also { tokens.remove(token) }
            route == "DELETE " -> obj().also {
                users.remove(u)
                tokens.values.removeAll { it == u.id }
                friendships.removeAll { it.a == u.id || it.b == u.id }
            }
            else -> throw Refusal(404, "Not found: ${ex.requestMethod} ${ex.requestURI.path}")
        }
    }

    private fun authenticate(kind: String?, body: JsonObject): JsonElement {
        val idToken = body.str("idToken")
        val (key, email, name) = when (kind) {
            "dev" -> Triple("dev:" + (body.str("displayName") ?: "dev"), null, body.str("displayName") ?: "Dev hero")
            "google" -> Triple("google:" + (idToken ?: throw Refusal(422, "idToken is required.")), null, "Google walker")
            "firebase-email" -> {
                val email = idToken?.takeIf { it.startsWith("stub-firebase:") }?.removePrefix("stub-firebase:")
                    ?: throw Refusal(401, "Invalid Firebase ID token.")
                Triple("email:$email", email, email.substringBefore('@'))
            }
            else -> throw Refusal(404, "Not found: auth/$kind")
        }
        val u = users.firstOrNull { it.key == key } ?: newUser(key, email, name, null)
        body.str("locale")?.let { u.locale = it }
        body.str("timeZone")?.let { u.timeZone = it }
        val token = "stub-access-" + UUID.randomUUID()
        tokens[token] = u.id
        return obj("token" to token, "bootstrap" to bootstrap(u))
    }

    private fun newUser(key: String, email: String?, name: String, code: String?): User {
        val friendCode = code ?: generateSequence { (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
            .first { c -> users.none { it.friendCode == c } }
        val u = User(++lastId, key, email, name, friendCode)
        val now = Instant.now().toString()
        u.balance = seed.int("startingBalance") ?: 0
        u.avatarId = avatars.firstOrNull()?.int("id")
        campaigns.filter { (it.str("accessType") ?: "free") == "free" }.forEach { u.unlocked += it.int("id")!! }
        u.activeCampaignId = campaigns.firstOrNull { it.str("kind") == "campaign_category" && it.int("id") in u.unlocked }?.int("id")
        seed.ints("startingItemIds").forEach { u.inventory += Owned(++lastId, it, "starter", now) }
        seed.ints("startingCompletedAchievementIds").forEach { u.completions[it] = now }
        users += u
        return u
    }

    private fun bootstrap(u: User): JsonObject = obj(
        "meta" to obj("apiVersion" to 1, "bootstrapVersion" to 9, "minimumSupportedApiVersion" to 1, "minimumSupportedBootstrapVersion" to 1, "serverTime" to Instant.now().toString()),
        "user" to obj(
            "id" to u.id, "email" to u.email, "friendCode" to u.friendCode, "friendCount" to friendsOf(u).size,
            "displayName" to u.displayName, "dailyStepGoal" to u.dailyStepGoal, "avatarId" to u.avatarId,
            "avatarAssetKey" to (u.avatarAssetKey ?: avatarOf(u)?.str("assetKey")), "avatar" to avatarOf(u),
            "timeZone" to u.timeZone, "isPublicProfile" to u.isPublicProfile, "activeCategoryId" to u.activeCampaignId,
            "locale" to u.locale, "selectedTitle" to titleOf(u),
            "availableTitles" to titles.map { it.with("isSelected" to (it.int("id") == u.titleId)) },
        ),
        "lifetimeStats" to stats(u),
        "wallet" to obj("softCurrencyBalance" to u.balance),
        "equipment" to equipment(u),
        "heroThought" to seed["heroThought"],
        "avatarCatalog" to obj("categories" to seed["avatarCategories"], "avatars" to avatars.map { it.with("isSelected" to (it.int("id") == u.avatarId)) }),
        "campaigns" to campaigns.map { c ->
            val id = c.int("id")!!
            c.with(
                "isUnlocked" to (id in u.unlocked), "canUnlockWithCurrency" to (id !in u.unlocked && c.int("softPrice") != null),
                "isActive" to (id == u.activeCampaignId), "items" to c.list("items").map { it.with("completedAt" to u.completions[it.int("id")]) },
            )
        },
        "latestCompletions" to u.completions.map { (id, at) -> obj("achievementId" to id, "completedAt" to at) },
        "notifications" to seed["notifications"],
    )

    private fun stats(u: User) = obj(
        *listOf("steps", "distanceMeters", "flights", "activeEnergyKcal").map { k -> k to u.days.values.sumOf { it.int(k) ?: 0 } }.toTypedArray(),
        "achievementPoints" to points(u), "completedAchievementsCount" to u.completions.size,
    )

    private fun points(u: User) = achievements.filter { it.first.int("id") in u.completions }.sumOf { it.first.int("points") ?: 0 }

    private fun avatarOf(u: User) = avatars.firstOrNull { it.int("id") == u.avatarId }

    private fun titleOf(u: User) = titles.firstOrNull { it.int("id") == u.titleId }

    private fun equipment(u: User): JsonObject {
        val owned = u.inventory.map { it.itemId }
        val store = items.map { it.with("canPurchaseWithCurrency" to (it.int("softPrice") != null && it.int("id") !in owned), "canPurchaseWithIap" to false) }
        return obj(
            "inventory" to u.inventory.map { o ->
                obj(
                    "userEquipmentItemId" to o.id, "item" to store.first { it.int("id") == o.itemId }, "sourceType" to o.sourceType,
                    "acquiredAt" to o.acquiredAt, "isEquipped" to (o.id in u.equipped.values), "equippedAt" to o.equippedAt, "stepsWalked" to 0,
                )
            },
            "equipped" to u.equipped,
            "storeItems" to store,
            "storeCollections" to store.groupBy { it["collection"] as JsonObject }.map { (c, list) -> c.with("items" to list) },
        )
    }

    private fun sync(u: User, body: JsonObject) {
        body.str("source")?.let { sources += it }
        body.list("operations").forEach { op ->
            if (op.str("kind") == "active_category_changed") {
                val id = op.int("categoryId")
                campaigns.firstOrNull { it.int("id") == id && it.str("kind") == "campaign_category" } ?: throw Refusal(404, "Campaign not found.")
                if (id !in u.unlocked) throw Refusal(403, "This campaign is locked.")
                u.activeCampaignId = id
            }
        }
        body.list("dailyActivity").forEach { d -> d.str("date")?.let { u.days[it] = d } }
    }

    private fun settings(u: User, b: JsonObject) {
        b.str("locale")?.let { u.locale = it }
        b.str("timeZone")?.let { u.timeZone = it }
        b.str("displayName")?.let { u.displayName = it }
        b.int("dailyStepGoal")?.let { u.dailyStepGoal = it }
        b.str("isPublicProfile")?.toBooleanStrictOrNull()?.let { u.isPublicProfile = it }
        if ("avatarId" in b || "avatarAssetKey" in b) {
            val id = b.int("avatarId")
            if (id != null && avatars.none { it.int("id") == id }) throw Refusal(422, "Unknown avatar.")
            u.avatarId = id
            u.avatarAssetKey = b.str("avatarAssetKey")
        }
        if ("selectedPlayerTitleId" in b) {
            val id = b.int("selectedPlayerTitleId")
            if (id != null && titles.none { it.int("id") == id }) throw Refusal(422, "Unknown title.")
            u.titleId = id
        }
    }

    private fun friendsOf(u: User) = friendships.filter { it.a == u.id || it.b == u.id }

    private fun other(f: Friendship, u: User) = users.first { it.id == if (f.a == u.id) f.b else f.a }

    private fun friendship(u: User, id: Int?) = friendsOf(u).firstOrNull { it.id == id } ?: throw Refusal(404, "Friend not found.")

    private fun friendList(u: User) = obj(
        "friendCode" to u.friendCode, "friendCount" to friendsOf(u).size,
        "friends" to friendsOf(u).map { f -> other(f, u).let { o -> friendUser(o).with("friendshipId" to f.id, "userId" to o.id) } },
    )

    private fun friendUser(o: User) = obj("id" to o.id, "displayName" to o.displayName, "avatar" to avatarOf(o), "selectedTitle" to titleOf(o), "achievementPoints" to points(o))

    private fun addFriend(u: User, code: String) {
        val o = users.firstOrNull { it.friendCode.equals(code.trim(), ignoreCase = true) } ?: throw Refusal(404, "No player has this friend code.")
        if (o.id == u.id) throw Refusal(422, "This is your own friend code.")
        if (friendsOf(u).any { other(it, u).id == o.id }) throw Refusal(409, "You are already friends.")
        friendships += Friendship(++lastId, u.id, o.id)
    }

    private fun friendProfile(u: User, f: Friendship): JsonObject {
        val o = other(f, u)
        val earned = achievements.filter { it.first.int("id") in o.completions }.map { (a, c) ->
            obj(
                "achievementId" to a["id"], "title" to a["title"], "description" to a["description"], "pointsAwarded" to a["points"],
                "completedAt" to o.completions[a.int("id")], "category" to obj("id" to c["id"], "alias" to c["alias"], "kind" to c["kind"], "title" to c["title"], "iconAssetKey" to c["iconAssetKey"]),
            ) to c
        }
        return obj(
            "friendshipId" to f.id, "user" to friendUser(o), "lifetimeStats" to stats(o), "recentAchievements" to earned.map { it.first },
            "equipment" to equipment(o),
            "earnedAchievementSections" to earned.groupBy { it.second }.map { (c, list) ->
                obj("id" to c["id"], "alias" to c["alias"], "kind" to c["kind"], "title" to c["title"], "iconAssetKey" to c["iconAssetKey"],
                    "earnedCount" to list.size, "totalCount" to c.list("items").size, "achievements" to list.map { it.first })
            },
        )
    }

    private fun unlock(u: User, id: Int) {
        val c = campaigns.firstOrNull { it.int("id") == id } ?: throw Refusal(404, "Campaign not found.")
        if (id in u.unlocked) throw Refusal(409, "This campaign is already unlocked.")
        val price = c.int("softPrice") ?: throw Refusal(422, "This campaign can't be unlocked with coins.")
        if (price > u.balance) throw Refusal(409, "Not enough coins.")
        u.balance -= price
        u.unlocked += id
    }

    private fun purchase(u: User, id: Int) {
        val item = items.firstOrNull { it.int("id") == id } ?: throw Refusal(404, "Item not found.")
        if (u.inventory.any { it.itemId == id }) throw Refusal(409, "You already own this item.")
        val price = item.int("softPrice") ?: throw Refusal(422, "This item can't be bought with coins.")
        if (price > u.balance) throw Refusal(409, "Not enough coins.")
        u.balance -= price
        u.inventory += Owned(++lastId, id, "purchase", Instant.now().toString())
    }

    private fun equip(u: User, slot: String, userEquipmentItemId: Int?) {
        if (userEquipmentItemId == null) {
            u.equipped.remove(slot)
            return
        }
        val o = u.inventory.firstOrNull { it.id == userEquipmentItemId } ?: throw Refusal(404, "Item not in inventory.")
        if (items.first { it.int("id") == o.itemId }.str("slot") != slot) throw Refusal(422, "This item doesn't fit the $slot slot.")
        u.equipped[slot] = o.id
        o.equippedAt = Instant.now().toString()
    }

    companion object {
        /** Runs the stand-in alone: prints the base URL and serves until killed. Optional argument: the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start())
        }

        private fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
            is Iterable<*> -> JsonArray(v.map(::json))
            else -> JsonPrimitive(v.toString())
        }

        private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to json(it.second) })

        private fun JsonObject.with(vararg p: Pair<String, Any?>) = JsonObject(this + obj(*p))

        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

        private fun JsonObject.int(k: String) = str(k)?.toIntOrNull()

        private fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

        private fun JsonObject.ints(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }.orEmpty()
    }
}
