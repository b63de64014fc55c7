// Stand-in for the game's backend server (the real one can't be had here): a plain HTTP server on
// 127.0.0.1 answering the paths BackendApiClient calls, with in-memory per-user state and the seed
// catalogue from /backend-seed.json. Refusals are an error status with {"message": ...}.
// Progress is kept only for the step conditions the seed's quests and achievements use:
// steps_in_day, steps_in_week and total_steps_in_category.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BackendStandIn(private val port: Int = 0) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class User(
        val id: Int,
        val key: String,
        val email: String?,
        var displayName: String,
        val friendCode: String,
    ) {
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

        /** Steps counted for each campaign category: those synced while it was the active one. */
        val categorySteps = mutableMapOf<Int, Int>()

        /** When each quest was completed, by "itemId:periodKey" (the day, or the week's Monday). */
        val questCompletions = mutableMapOf<String, String>()
    }

    private class Owned(
        val id: Int,
        val itemId: Int,
        val sourceType: String,
        val acquiredAt: String,
        var equippedAt: String? = null,
    )

    private class Friendship(val id: Int, val firstUserId: Int, val secondUserId: Int)

    private val seed = Json.parseToJsonElement(
        BackendStandIn::class.java.getResource("/backend-seed.json")!!.readText(),
    ) as JsonObject
    private val campaigns = seed.list("campaigns")
    private val achievements = campaigns.flatMap { campaign -> campaign.list("items").map { it to campaign } }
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
        seed.list("users").forEach { seedUser ->
            val friendCode = seedUser.str("friendCode")
            newUser("seed:$friendCode", null, seedUser.str("displayName")!!, friendCode)
        }
    }

    /** Starts serving and returns the API base URL, e.g. http://127.0.0.1:PORT/api/v1. */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/api/v1") { handle(it) }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}/api/v1"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** All users' registered push tokens. */
    fun pushTokens(): Set<String> = synchronized(this) { users.flatMap { it.pushTokens }.toSet() }

    /** The source each sync sent, in order. */
    fun syncSources(): List<String> = synchronized(this) { sources.toList() }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (refusal: Refusal) {
            refusal.status to obj("message" to refusal.message)
        } catch (error: Exception) {
            500 to obj("message" to (error.message ?: error.toString()))
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/v1").trim('/').split('/')
        val body = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
        }.getOrDefault(JsonObject(emptyMap()))
        if (path[0] == "auth" && method == "POST") return authenticate(path.getOrNull(1), body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } }
            ?: throw Refusal(401, "Unauthenticated.")
        val id = path.getOrNull(1)?.toIntOrNull() ?: path.getOrNull(2)?.toIntOrNull()
        val route = method + " " + path.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        return when {
            route == "GET bootstrap" -> bootstrap(user)
            route == "POST sync" -> sync(user, body).let { bootstrap(user) }
            route == "PATCH me/settings" -> settings(user, body).let { bootstrap(user) }
            route == "GET me/friends" -> friendList(user)
            route == "POST me/friends" -> addFriend(user, body.str("friendCode").orEmpty()).let { friendList(user) }
            route == "GET me/friends/#" -> friendProfile(user, friendship(user, id))
            route == "DELETE me/friends/#" -> friendships.remove(friendship(user, id)).let { friendList(user) }
            route == "POST campaigns/#/unlock-with-currency" -> unlock(user, id!!).let { bootstrap(user) }
            route.startsWith("PATCH me/equipment/slots/") && path.size == 4 ->
                equip(user, path[3], body.int("userEquipmentItemId")).let { bootstrap(user) }
            route == "POST equipment-items/#/purchase-with-currency" -> purchase(user, id!!).let { bootstrap(user) }
            route == "POST me/push-tokens" -> obj().also {
                user.pushTokens += body.str("fcmToken") ?: throw Refusal(422, "fcmToken is required.")
            }
            route == "POST me/push-tokens/revoke" -> obj().also { user.pushTokens -= body.str("fcmToken").orEmpty() }
            route == "POST logout" -> obj().also { tokens.remove(token) }
            route == "DELETE " -> obj().also {
                users.remove(user)
                tokens.values.removeAll { it == user.id }
                friendships.removeAll { it.firstUserId == user.id || it.secondUserId == user.id }
            }
            else -> throw Refusal(404, "Not found: $method ${exchange.requestURI.path}")
        }
    }

    private fun authenticate(kind: String?, body: JsonObject): JsonElement {
        val idToken = body.str("idToken")
        // The "google" branch never reads inside the idToken. It keys the user by the raw token
        // string and always names them "Google walker", so a second sign-in with a different token
        // string creates a new user. A Google ID token is a signed JWT, and the account's
        // identity, email and name are read from its claims once the token is verified.
        val (key, email, name) = when (kind) {
            "dev" -> Triple("dev:" + (body.str("displayName") ?: "dev"), null, body.str("displayName") ?: "Dev hero")
            "google" -> Triple(
                "google:" + (idToken ?: throw Refusal(422, "idToken is required.")),
                null,
                "Google walker",
            )
            "firebase-email" -> {
                // The email is taken straight from a token of the form "stub-firebase:" followed
                // by the address, with no signature or expiry check. A Firebase ID token is a
                // signed JWT, and its email claim can be trusted only after the token is verified.
                val email = idToken?.takeIf { it.startsWith("stub-firebase:") }?.removePrefix("stub-firebase:")
                    ?: throw Refusal(401, "Invalid Firebase ID token.")
                Triple("email:$email", email, email.substringBefore('@'))
            }
            else -> throw Refusal(404, "Not found: auth/$kind")
        }
        val user = users.firstOrNull { it.key == key } ?: newUser(key, email, name, null)
        body.str("locale")?.let { user.locale = it }
        body.str("timeZone")?.let { user.timeZone = it }
        val token = "stub-access-" + UUID.randomUUID()
        tokens[token] = user.id
        return obj("token" to token, "bootstrap" to bootstrap(user))
    }

    private fun newUser(key: String, email: String?, name: String, code: String?): User {
        val friendCode = code
            ?: generateSequence { (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
                .first { candidate -> users.none { it.friendCode == candidate } }
        val user = User(++lastId, key, email, name, friendCode)
        val now = Instant.now().toString()
        user.balance = seed.int("startingBalance") ?: 0
        user.avatarId = avatars.firstOrNull()?.int("id")
        campaigns.filter { (it.str("accessType") ?: "free") == "free" }.forEach { user.unlocked += it.int("id")!! }
        user.activeCampaignId = campaigns
            .firstOrNull { it.str("kind") == "campaign_category" && it.int("id") in user.unlocked }
            ?.int("id")
        seed.ints("startingItemIds").forEach { user.inventory += Owned(++lastId, it, "starter", now) }
        seed.ints("startingCompletedAchievementIds").forEach { user.completions[it] = now }
        users += user
        return user
    }

    private fun bootstrap(user: User): JsonObject = obj(
        "meta" to obj(
            "apiVersion" to 1,
            "bootstrapVersion" to 9,
            "minimumSupportedApiVersion" to 1,
            "minimumSupportedBootstrapVersion" to 1,
            "serverTime" to Instant.now().toString(),
        ),
        "user" to obj(
            "id" to user.id,
            "email" to user.email,
            "friendCode" to user.friendCode,
            "friendCount" to friendsOf(user).size,
            "displayName" to user.displayName,
            "dailyStepGoal" to user.dailyStepGoal,
            "avatarId" to user.avatarId,
            "avatarAssetKey" to (user.avatarAssetKey ?: avatarOf(user)?.str("assetKey")),
            "avatar" to avatarOf(user),
            "timeZone" to user.timeZone,
            "isPublicProfile" to user.isPublicProfile,
            "activeCategoryId" to user.activeCampaignId,
            "locale" to user.locale,
            "selectedTitle" to titleOf(user),
            "availableTitles" to titles.map { it.with("isSelected" to (it.int("id") == user.titleId)) },
        ),
        "lifetimeStats" to stats(user),
        "wallet" to obj("softCurrencyBalance" to user.balance),
        "equipment" to equipment(user),
        "heroThought" to seed["heroThought"],
        "avatarCatalog" to obj(
            "categories" to seed["avatarCategories"],
            "avatars" to avatars.map { it.with("isSelected" to (it.int("id") == user.avatarId)) },
        ),
        "campaigns" to campaigns.map { campaign ->
            val id = campaign.int("id")!!
            campaign.with(
                "isUnlocked" to (id in user.unlocked),
                "canUnlockWithCurrency" to (id !in user.unlocked && campaign.int("softPrice") != null),
                "isActive" to (id == user.activeCampaignId),
                "items" to campaign.list("items").map { item -> campaignItem(user, campaign, item) },
            )
        },
        "latestCompletions" to user.completions.map { (id, at) -> obj("achievementId" to id, "completedAt" to at) },
        "notifications" to seed["notifications"],
    )

    /** An item with its completion and, in an unlocked category, the progress block of its step condition. */
    private fun campaignItem(user: User, campaign: JsonObject, item: JsonObject): JsonObject {
        val withCompletion = item.with("completedAt" to user.completions[item.int("id")])
        if (campaign.int("id") !in user.unlocked) return withCompletion
        val (current, target) = progressValues(user, campaign, item) ?: return withCompletion
        val completedAt = completedAt(user, item)
        val ratio = if (completedAt != null) 1.0 else (current.toDouble() / target).coerceIn(0.0, 1.0)
        return withCompletion.with(
            "progress" to obj(
                "currentValue" to current,
                "targetValue" to target,
                "remainingValue" to maxOf(target - current, 0),
                "progressRatio" to ratio,
                "isCompleted" to (completedAt != null),
                "completedAt" to completedAt,
            ),
        )
    }

    /** The item's current and target values for the step conditions kept here; null for any other condition. */
    private fun progressValues(user: User, campaign: JsonObject, item: JsonObject): Pair<Int, Int>? {
        val conditions = item["conditions"] as? JsonObject ?: return null
        val today = today(user)
        conditions.int("steps_in_day")?.let { return stepsBetween(user, today, today) to it }
        conditions.int("steps_in_week")?.let { return stepsBetween(user, today.with(DayOfWeek.MONDAY), today) to it }
        conditions.int("total_steps_in_category")?.let { return (user.categorySteps[campaign.int("id")] ?: 0) to it }
        return null
    }

    private fun today(user: User): LocalDate = LocalDate.now(user.timeZone?.let(ZoneId::of) ?: ZoneId.systemDefault())

    private fun stepsBetween(user: User, first: LocalDate, last: LocalDate) =
        user.days.subMap(first.toString(), last.plusDays(1).toString()).values.sumOf { it.int("steps") ?: 0 }

    /** A quest's period: today for a daily quest, the week's Monday for a weekly one; null for an achievement. */
    private fun questPeriod(user: User, item: JsonObject): String? = when (item.str("type")) {
        "daily_quest" -> today(user).toString()
        "weekly_quest" -> today(user).with(DayOfWeek.MONDAY).toString()
        else -> null
    }

    /** When the item was completed: an achievement once for good, a quest in the current period only. */
    private fun completedAt(user: User, item: JsonObject): String? {
        val id = item.int("id")
        return questPeriod(user, item)?.let { user.questCompletions["$id:$it"] } ?: user.completions[id]
    }

    private fun stats(user: User) = obj(
        *listOf("steps", "distanceMeters", "flights", "activeEnergyKcal")
            .map { key -> key to user.days.values.sumOf { it.int(key) ?: 0 } }
            .toTypedArray(),
        "achievementPoints" to points(user),
        "completedAchievementsCount" to user.completions.size,
    )

    private fun points(user: User) =
        achievements.filter { it.first.int("id") in user.completions }.sumOf { it.first.int("points") ?: 0 }

    private fun avatarOf(user: User) = avatars.firstOrNull { it.int("id") == user.avatarId }

    private fun titleOf(user: User) = titles.firstOrNull { it.int("id") == user.titleId }

    private fun equipment(user: User): JsonObject {
        val ownedItemIds = user.inventory.map { it.itemId }
        val store = items.map {
            it.with(
                "canPurchaseWithCurrency" to (it.int("softPrice") != null && it.int("id") !in ownedItemIds),
                "canPurchaseWithIap" to false,
            )
        }
        return obj(
            "inventory" to user.inventory.map { owned ->
                obj(
                    "userEquipmentItemId" to owned.id,
                    "item" to store.first { it.int("id") == owned.itemId },
                    "sourceType" to owned.sourceType,
                    "acquiredAt" to owned.acquiredAt,
                    "isEquipped" to (owned.id in user.equipped.values),
                    "equippedAt" to owned.equippedAt,
                    "stepsWalked" to 0,
                )
            },
            "equipped" to user.equipped,
            "storeItems" to store,
            "storeCollections" to store
                .groupBy { it["collection"] as JsonObject }
                .map { (collection, list) -> collection.with("items" to list) },
        )
    }

    private fun sync(user: User, body: JsonObject) {
        body.str("source")?.let { sources += it }
        body.list("operations").forEach { operation ->
            if (operation.str("kind") == "active_category_changed") {
                val id = operation.int("categoryId")
                campaigns.firstOrNull { it.int("id") == id && it.str("kind") == "campaign_category" }
                    ?: throw Refusal(404, "Campaign not found.")
                if (id !in user.unlocked) throw Refusal(403, "This campaign is locked.")
                user.activeCampaignId = id
            }
        }
        // The steps a day adds over what was stored for its date count for the active campaign.
        body.list("dailyActivity").forEach { day ->
            val date = day.str("date") ?: return@forEach
            val added = (day.int("steps") ?: 0) - (user.days[date]?.int("steps") ?: 0)
            user.activeCampaignId?.takeIf { added > 0 }?.let { user.categorySteps.merge(it, added, Int::plus) }
            user.days[date] = day
        }
        recordCompletions(user)
    }

    /** Records each item of an unlocked category whose current value reaches its target. */
    private fun recordCompletions(user: User) {
        val now = Instant.now().toString()
        campaigns.filter { it.int("id") in user.unlocked }.forEach { campaign ->
            campaign.list("items").forEach { item ->
                val (current, target) = progressValues(user, campaign, item) ?: return@forEach
                val id = item.int("id")!!
                if (current < target) return@forEach
                val period = questPeriod(user, item)
                if (period == null) user.completions.putIfAbsent(id, now)
                else user.questCompletions.putIfAbsent("$id:$period", now)
            }
        }
    }

    private fun settings(user: User, body: JsonObject) {
        body.str("locale")?.let { user.locale = it }
        body.str("timeZone")?.let { user.timeZone = it }
        body.str("displayName")?.let { user.displayName = it }
        body.int("dailyStepGoal")?.let { user.dailyStepGoal = it }
        body.str("isPublicProfile")?.toBooleanStrictOrNull()?.let { user.isPublicProfile = it }
        if ("avatarId" in body || "avatarAssetKey" in body) {
            val id = body.int("avatarId")
            if (id != null && avatars.none { it.int("id") == id }) throw Refusal(422, "Unknown avatar.")
            user.avatarId = id
            user.avatarAssetKey = body.str("avatarAssetKey")
        }
        if ("selectedPlayerTitleId" in body) {
            val id = body.int("selectedPlayerTitleId")
            if (id != null && titles.none { it.int("id") == id }) throw Refusal(422, "Unknown title.")
            user.titleId = id
        }
    }

    private fun friendsOf(user: User) = friendships.filter { it.firstUserId == user.id || it.secondUserId == user.id }

    private fun otherUser(friendship: Friendship, user: User) = users.first {
        it.id == if (friendship.firstUserId == user.id) friendship.secondUserId else friendship.firstUserId
    }

    private fun friendship(user: User, id: Int?) =
        friendsOf(user).firstOrNull { it.id == id } ?: throw Refusal(404, "Friend not found.")

    private fun friendList(user: User) = obj(
        "friendCode" to user.friendCode,
        "friendCount" to friendsOf(user).size,
        "friends" to friendsOf(user).map { friendship ->
            val other = otherUser(friendship, user)
            friendUser(other).with("friendshipId" to friendship.id, "userId" to other.id)
        },
    )

    private fun friendUser(other: User) = obj(
        "id" to other.id,
        "displayName" to other.displayName,
        "avatar" to avatarOf(other),
        "selectedTitle" to titleOf(other),
        "achievementPoints" to points(other),
    )

    private fun addFriend(user: User, code: String) {
        val other = users.firstOrNull { it.friendCode.equals(code.trim(), ignoreCase = true) }
            ?: throw Refusal(404, "No player has this friend code.")
        if (other.id == user.id) throw Refusal(422, "This is your own friend code.")
        if (friendsOf(user).any { otherUser(it, user).id == other.id }) throw Refusal(409, "You are already friends.")
        friendships += Friendship(++lastId, user.id, other.id)
    }

    private fun friendProfile(user: User, friendship: Friendship): JsonObject {
        val other = otherUser(friendship, user)
        val earned = achievements.filter { it.first.int("id") in other.completions }.map { (achievement, campaign) ->
            obj(
                "achievementId" to achievement["id"],
                "title" to achievement["title"],
                "description" to achievement["description"],
                "pointsAwarded" to achievement["points"],
                "completedAt" to other.completions[achievement.int("id")],
                "category" to obj(
                    "id" to campaign["id"],
                    "alias" to campaign["alias"],
                    "kind" to campaign["kind"],
                    "title" to campaign["title"],
                    "iconAssetKey" to campaign["iconAssetKey"],
                ),
            ) to campaign
        }
        return obj(
            "friendshipId" to friendship.id,
            "user" to friendUser(other),
            "lifetimeStats" to stats(other),
            "recentAchievements" to earned.map { it.first },
            "equipment" to equipment(other),
            "earnedAchievementSections" to earned.groupBy { it.second }.map { (campaign, list) ->
                obj(
                    "id" to campaign["id"],
                    "alias" to campaign["alias"],
                    "kind" to campaign["kind"],
                    "title" to campaign["title"],
                    "iconAssetKey" to campaign["iconAssetKey"],
                    "earnedCount" to list.size,
                    "totalCount" to campaign.list("items").size,
                    "achievements" to list.map { it.first },
                )
            },
        )
    }

    private fun unlock(user: User, id: Int) {
        val campaign = campaigns.firstOrNull { it.int("id") == id } ?: throw Refusal(404, "Campaign not found.")
        if (id in user.unlocked) throw Refusal(409, "This campaign is already unlocked.")
        val price = campaign.int("softPrice") ?: throw Refusal(422, "This campaign can't be unlocked with coins.")
        if (price > user.balance) throw Refusal(409, "Not enough coins.")
        user.balance -= price
        user.unlocked += id
    }

    private fun purchase(user: User, id: Int) {
        val item = items.firstOrNull { it.int("id") == id } ?: throw Refusal(404, "Item not found.")
        if (user.inventory.any { it.itemId == id }) throw Refusal(409, "You already own this item.")
        val price = item.int("softPrice") ?: throw Refusal(422, "This item can't be bought with coins.")
        if (price > user.balance) throw Refusal(409, "Not enough coins.")
        user.balance -= price
        user.inventory += Owned(++lastId, id, "purchase", Instant.now().toString())
    }

    private fun equip(user: User, slot: String, userEquipmentItemId: Int?) {
        if (userEquipmentItemId == null) {
            user.equipped.remove(slot)
            return
        }
        val owned = user.inventory.firstOrNull { it.id == userEquipmentItemId }
            ?: throw Refusal(404, "Item not in inventory.")
        if (items.first { it.int("id") == owned.itemId }.str("slot") != slot) {
            throw Refusal(422, "This item doesn't fit the $slot slot.")
        }
        user.equipped[slot] = owned.id
        owned.equippedAt = Instant.now().toString()
    }

    companion object {
        /** Runs the stand-in alone: prints the base URL and serves until killed. Optional argument: the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start())
        }

        private fun json(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
            is Iterable<*> -> JsonArray(value.map(::json))
            else -> JsonPrimitive(value.toString())
        }

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

        private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))

        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

        private fun JsonObject.int(key: String) = str(key)?.toIntOrNull()

        private fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

        private fun JsonObject.ints(key: String) =
            (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }.orEmpty()
    }
}
