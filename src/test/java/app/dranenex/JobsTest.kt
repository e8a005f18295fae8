/*
 * Drives the app's push handling end to end. push hands data to MessagingService, the app looks
 * the call, conference or message up on a ChatServer, and Robolectric's NotificationManager and
 * Vibrator shadows show what was posted and how the phone buzzed. Before each test the app points
 * at the server and signs in as anna through a session cookie. Afterwards the call vibration,
 * visibility flag and Firebase instances, which are process-wide, are reset so nothing carries
 * into the next test.
 */
package app.dranenex

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.webkit.CookieManager
import app.dranenex.stubs.ChatServer
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ChatServer()
    private val service = Robolectric.setupService(MessagingService::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * A Firebase config that the server hands out once server.fcm is set. start stores it in
     * Settings so that onCreate sets up FirebaseApp with project void-test.
     */
    private val fcm = JSONObject().put("app_id", "1:1234567890:android:0123456789abcdef")
        .put("api_key", "AIza" + "x".repeat(35)).put("project_id", "void-test").put("sender_id", "1234567890")

    @Before fun signIn() {
        Settings.setServer(app, server.origin)
        Settings.setSignedIn(app, true)
        CookieManager.getInstance().setCookie(server.origin, server.signIn("anna"))
    }

    @After fun tearDown() {
        server.close()
        CallVibration.stop(app)
        AppState.visible = false
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Calls the service directly on the test thread; ttl is 0 unless given.
     */
    private fun push(vararg data: Pair<String, String>, ttl: Int = 0) =
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).setTtl(ttl).build())

    private fun shown(): List<Notification> = notifications.allNotifications

    /**
     * Kotlin's toString on a missing extra gives the string "null" rather than throwing.
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    // Delivers the broadcast that an action sent and waits for its background work.
    private fun deliver() {
        // Idling the main looper runs the broadcast receiver. The threads named void-action that
        // it starts are then joined, waiting at most 10 s for each.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.getAllStackTraces().keys.filter { it.name == "void-action" }.forEach { it.join(10_000) }
    }

    /**
     * Runs the block on its own thread and waits, keeping network calls off the test's main
     * thread; join makes the block's result visible here.
     */
    private fun offMain(block: () -> String): String {
        var result = ""
        thread { result = block() }.join()
        return result
    }

    @Test fun start() {
        // The channels already exist because Robolectric runs the application's startup before
        // each test. Calling onCreate again after storing the config is what brings up
        // FirebaseApp.
        assertEquals(3, notifications.notificationChannels.size)
        assertEquals(0xFF7C4DFF.toInt(), app.getColor(R.color.void_accent))
        assertEquals("void_ringtone", app.resources.getResourceEntryName(R.raw.void_ringtone))
        Settings.setFcmConfig(app, fcm.toString())
        app.onCreate()
        assertEquals("void-test", FirebaseApp.getInstance().options.projectId)
    }

    @Test fun pushRegistration() {
        // With server.fcm unset, register reports unavailable. Once it is set, a device is
        // registered and the config is kept in Settings.
        assertEquals("unavailable", offMain { Push.register(app) })
        server.fcm = fcm
        assertEquals("ok", offMain { Push.register(app) })
        val device = server.devices.getValue(Settings.deviceId(app))
        assertEquals("android", device.getString("platform"))
        assertTrue(device.getString("token").isNotEmpty())
        assertEquals(fcm.toString(), Settings.fcmConfig(app))

        // Signed out, a new token registers nothing and register fails. Signed back in, the token
        // registers a second device, because the server gives each registration the next id.
        Settings.setSignedIn(app, false)
        offMain { service.onNewToken("new"); "" }
        assertEquals(1, server.devices.size)
        assertEquals("error", offMain { Push.register(app) })
        Settings.setSignedIn(app, true)
        offMain { service.onNewToken("new"); "" }
        assertEquals(2, server.devices.size)
        server.close()
        assertEquals("error", offMain { Push.register(app) })
    }

    @Test fun testNotification() {
        server.fcm = fcm
        offMain { Push.register(app) }
        // The server queues a test push for this device; feeding that data back through push shows
        // the check notification.
        Push.test(app)
        val queued = server.pushes.getValue(Settings.deviceId(app)).single()
        push(*queued.toList().toTypedArray())
        assertEquals("Проверка уведомлений", shown().single().text())
    }

    @Test fun incomingCall() {
        server.addCall("c1", "Борис")
        push("kind" to "incoming_call", "call_id" to "c1", "chat_id" to "5", ttl = 30)
        val call = shown().single()
        assertEquals("Борис", call.title())
        assertEquals("Отклонить", call.actions.single().title)
        assertTrue(vibrator.isVibrating)
        // Repeat index 1 means the pattern loops, as a ring should; a one-shot buzz reports -1, as
        // in message.
        assertEquals(1, vibrator.repeat)
        // A message buzz does not cut the ring short.
        push("kind" to "message", "message_id" to server.addMessage(5, "Вера", "Тут").toString())
        assertEquals(1, vibrator.repeat)
        // Thirty seconds of main-looper time run out the call's lifetime, removing the
        // notification and stopping the vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(shown().find { it.title() == "Борис" })
        assertFalse(vibrator.isVibrating)

        // A call the server already reports as ended shows nothing. With the server down, a call
        // push still posts a call-category notification titled Void.
        server.addCall("c2", "Борис", phase = "ended")
        push("kind" to "incoming_call", "call_id" to "c2")
        assertNull(shown().find { it.title() == "Борис" })
        server.close()
        push("kind" to "incoming_call", "call_id" to "c3")
        assertTrue(shown().any { it.title() == "Void" && it.category == Notification.CATEGORY_CALL })
    }

    @Test fun conferenceInvite() {
        server.addConference("k1", "Галина")
        server.addConference("k2", "Денис", state = "declined")
        server.addConference("k3", "Елена", ended = true)
        // Only the invite that is still invited and not ended is shown.
        for (id in listOf("k1", "k2", "k3")) push("kind" to "conference_invite", "conference_id" to id)
        assertEquals(listOf("Галина"), shown().map { it.title() })
    }

    @Test fun callEnded() {
        var ended = false
        AppState.callEnded = { ended = true }
        server.addCall("c1", "Борис")
        server.addConference("k1", "Галина")
        push("kind" to "incoming_call", "call_id" to "c1")
        push("kind" to "conference_invite", "conference_id" to "k1")
        // call_ended removes only that call and runs AppState.callEnded; the invite stays until
        // conference_ended.
        push("kind" to "call_ended", "call_id" to "c1")
        assertEquals(listOf("Галина"), shown().map { it.title() })
        assertTrue(ended)
        assertFalse(vibrator.isVibrating)
        push("kind" to "conference_ended", "conference_id" to "k1")
        assertTrue(shown().isEmpty())
    }

    @Test fun message() {
        push("kind" to "message", "chat_id" to "7", "message_id" to server.addMessage(7, "Вера", "Привет").toString())
        val message = shown().single()
        assertEquals("Вера", message.title())
        assertEquals("Привет", message.text())
        assertEquals(listOf("Ответить", "Прочитано"), message.actions.map { it.title })
        assertEquals(-1, vibrator.repeat)

        // With previews off, a mention keeps its prefix but hides the message text.
        Settings.setPreview(app, false)
        push("kind" to "mention", "chat_id" to "8", "message_id" to server.addMessage(8, "Гоша", "Секрет").toString())
        val mention = shown().single { it.title() == "Гоша" }
        assertFalse(mention.text().contains("Секрет"))
        assertTrue(mention.text().startsWith("Упоминание"))

        val read = server.addMessage(9, "Вера", "Уже")
        server.messages.getValue(read).put("read", true)
        push("kind" to "message", "chat_id" to "9", "message_id" to read.toString())
        // A message already read and one arriving while the app is visible post nothing, so only
        // chats 7 and 8 are shown.
        AppState.visible = true
        push("kind" to "message", "chat_id" to "10", "message_id" to server.addMessage(10, "Вера", "Видно").toString())
        AppState.visible = false
        assertEquals(2, shown().size)
        server.close()
        // With the server down the message can't be fetched, so a generic notification titled Void
        // is shown instead.
        push("kind" to "message", "chat_id" to "11", "message_id" to "99")
        assertEquals("Новое сообщение", shown().single { it.title() == "Void" }.text())
    }

    @Test fun readElsewhere() {
        push("kind" to "message", "chat_id" to "7", "message_id" to server.addMessage(7, "Вера", "Привет").toString())
        push("kind" to "read", "chat_id" to "7")
        assertTrue(shown().isEmpty())
    }

    @Test fun notice() {
        push("kind" to "notice", "title" to "Обновление", "body" to "Вышла версия")
        // A notice with no title or body falls back to Void and the notification-check text.
        push("kind" to "notice", "chat_id" to "3")
        assertEquals(setOf("Обновление" to "Вышла версия", "Void" to "Проверка уведомлений"),
            shown().map { it.title() to it.text() }.toSet())
    }

    @Test fun replyAction() {
        val id = server.addMessage(7, "Вера", "Привет")
        push("kind" to "message", "chat_id" to "7", "message_id" to id.toString())
        val reply = shown().single().actions[0]
        // Fills in the reply as the system would when the user types it. The server receives it
        // trimmed, with anna as author, and the answered message is marked read.
        val send = {
            val answer = Intent()
            RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("reply", " Ответ ") })
            reply.actionIntent.send(app, 0, answer)
            deliver()
        }
        send()
        assertTrue(shown().isEmpty())
        assertTrue(server.messages.getValue(id).getBoolean("read"))
        val sent = server.messages.values.single { it.getLong("id") != id }
        assertEquals(listOf("anna", "Ответ", 7L), listOf(sent.get("author"), sent.get("text"), sent.get("chat_id")))

        // Without the session cookie the server refuses the reply, and the app posts a failure
        // notice instead.
        CookieManager.getInstance().removeAllCookies(null)
        send()
        assertTrue(shown().single().text().startsWith("Не удалось отправить ответ"))
    }

    @Test fun markReadAction() {
        val first = server.addMessage(7, "Вера", "Раз")
        val second = server.addMessage(7, "Вера", "Два")
        val later = server.addMessage(7, "Вера", "Три")
        push("kind" to "message", "chat_id" to "7", "message_id" to second.toString())
        // Action 1 is Прочитано. The chat is marked read up to the notified id, so first and
        // second are read and later is not.
        shown().single().actions[1].actionIntent.send()
        deliver()
        assertTrue(shown().isEmpty())
        assertEquals(listOf(true, true, false), listOf(first, second, later).map { server.messages.getValue(it).getBoolean("read") })
    }

    @Test fun declineAction() {
        server.addCall("c1", "Борис")
        server.addConference("k1", "Галина")
        push("kind" to "incoming_call", "call_id" to "c1")
        push("kind" to "conference_invite", "conference_id" to "k1")
        // Each notification's single action is decline; afterwards the server has the call ended
        // and the conference declined.
        shown().forEach { it.actions.single().actionIntent.send() }
        deliver()
        assertTrue(shown().isEmpty())
        assertEquals("ended", server.calls.getValue("c1").getString("phase"))
        assertEquals("declined", server.conferences.getValue("k1").getString("state"))
    }

    @Test fun settings() {
        // normalize trims, lowercases the host, adds https, drops a trailing slash and keeps a
        // port. It returns null for http, a path, a query, user info or a blank string.
        assertEquals(
            listOf("https://chat.example.org", "https://chat.example.org:8443", null, null, null, null, null),
            listOf(" Chat.Example.org/ ", "https://chat.example.org:8443", "http://chat.example.org",
                "chat.example.org/app", "chat.example.org?a=1", "https://me@chat.example.org", " ").map(Settings::normalize),
        )
        Settings.setDeviceId(app, 4)
        Settings.setFcmConfig(app, fcm.toString())
        // Changing the server drops the device id and FCM config tied to the old one. An unknown
        // vibration setting reads back as medium.
        Settings.setServer(app, "https://other.example.org")
        assertEquals(0L, Settings.deviceId(app))
        assertNull(Settings.fcmConfig(app))
        Settings.setVibration(app, "loud")
        assertEquals("medium", Settings.vibration(app))
    }
}
