/*
 * On process start, creates Notifier channels, then runs Push's Firebase setup.
 */
package app.dranenex

import android.app.Application

class VoidApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        Push.ensureFirebase(this)
    }
}
