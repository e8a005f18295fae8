// Stand-in for Firebase Cloud Messaging's token service, a Google service that needs Google Play
// services, which the JVM has not: it hands out one random token per app install.
package app.dranenex.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    private val token = UUID.randomUUID().toString()

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)
}
