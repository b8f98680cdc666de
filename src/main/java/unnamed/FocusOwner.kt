/*
 * Pairs a suspending wait for pending work with a window-focus callback.
 */
package unnamed

class FocusOwner(val pendingWork: PendingWork, val listener: FocusListener) {
  fun interface PendingWork {
    suspend fun await()
  }

  fun interface FocusListener {
    fun onWindowFocusChanged(hasFocus: Boolean)
  }
}
