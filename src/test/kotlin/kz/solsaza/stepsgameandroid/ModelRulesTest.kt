/*
 * Robolectric unit checks of three model rules. It covers how avatar sections are ordered, how the
 * equipped item of a slot is resolved, and how API error messages are taken from response bodies.
 * The last check uses a local HTTP server that answers 422 with canned bodies.
 */
package kz.solsaza.stepsgameandroid

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun avatarSectionsSortByCategoryOrderThenNameWithUncategorisedLast() {
        // A catalog with no avatars still yields one built-in "basic" section holding the nine
        // bundled avatar_basic_01 to _09 assets.
        val basic = AvatarCatalog(categories = listOf(AvatarCategory(1, "B", 1))).sections(AppLanguage.En).single()
        assertEquals(listOf("basic", "Basic"), listOf(basic.id, basic.title))
        assertEquals((1..9).map { "avatar_basic_%02d".format(it) }, basic.avatars.map { it.assetKey })
        fun avatar(id: Int, category: Int?) = PlayerAvatarOption("$id", id, "k$id", null, null, null, category, false, false)
        val catalog = AvatarCatalog(
            listOf(AvatarCategory(1, "B", 2), AvatarCategory(2, "A", 1), AvatarCategory(3, "C", 1)),
            listOf(avatar(1, null), avatar(5, 3), avatar(2, 1), avatar(3, 99), avatar(4, 2), avatar(6, 1)),
        )
        val sections = catalog.sections(AppLanguage.Ru)
        // Categories sort by their order and then by name: A and C (order 1), then B (order 2).
        // The uncategorised section "-1" and the unknown category 99 follow, both with the
        // localized base title.
        assertEquals(listOf("2", "3", "1", "-1", "99"), sections.map { it.id })
        assertEquals(listOf("A", "C", "B", "Базовые", "Базовые"), sections.map { it.title })
        // Within a section, avatars keep their input order.
        assertEquals(listOf("2", "6"), sections[2].avatars.map { it.id })
    }

    @Test
    fun equipmentHelpersPreferSlotMapThenEquippedFlag() {
        fun owned(id: Int, slot: String, equipped: Boolean = false) =
            UserEquipmentItem(id, EquipmentItem(id, "a$id", slot, "common", name = "n$id"), "store", isEquipped = equipped)
        val hat = owned(1, "hat")
        val flaggedHat = owned(2, "hat", true)
        val boots = owned(3, "boots", true)
        val pet = owned(4, "pet")
        // The slot map maps hat to owned item 1, overriding item 2's flag, and pet to 99, which
        // matches no owned item. Boots maps to null, so the flagged boots are used.
        val equipment = Equipment(listOf(flaggedHat, hat, boots, pet), mapOf("hat" to 1, "pet" to 99, "boots" to null))
        assertEquals(hat, equipment.equippedItem("hat"))
        assertEquals(boots, equipment.equippedItem("boots"))
        assertNull(equipment.equippedItem("pet"))
        assertNull(equipment.equippedItem("shirt"))
        // An item counts as equipped if either its flag or the slot map says so.
        assertTrue(equipment.isEquipped(flaggedHat) && equipment.isEquipped(hat))
        assertFalse(equipment.isEquipped(pet))
        // equippedItems follows only the flags, in inventory order, so the slot-mapped hat 1 is
        // absent.
        assertEquals(listOf(flaggedHat, boots), equipment.equippedItems())
        // Slot names are matched regardless of case.
        assertEquals(listOf(EquipmentSlotKind.Boots, EquipmentSlotKind.Hat), listOf("boots", "Boots").map(EquipmentSlotKind::fromRawValue))
    }

    @Test
    fun apiErrorMessageComesFromServerErrorBody() {
        // Each request takes the next body in order: two with field errors, one empty JSON object
        // and one body that is not JSON.
        val bodies = ArrayDeque(
            listOf("""{"message":"Bad","errors":{"email":["Taken","Short"]}}""", """{"message":"Bad","errors":{"email":[]}}""", "{}", "oops"),
        )
        // Port 0 lets the OS pick a free port, which the client reads back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = bodies.removeFirst().toByteArray()
            exchange.sendResponseHeaders(422, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val client = BackendApiClient({ "http://127.0.0.1:${server.address.port}/api/" })
        val messages = List(4) { runCatching { runBlocking { client.resetPassword("a@b.c", AppLanguage.En) } }.exceptionOrNull()?.message }
        server.stop(0)
        // The first message of the first field error wins. An empty field list falls back to
        // "message", and no usable message gives "HTTP 422".
        assertEquals(listOf("Taken", "Bad", "HTTP 422", "HTTP 422"), messages)
    }
}
