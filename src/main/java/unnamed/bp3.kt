package unnamed

class bp3(val m: PendingWork, val g: FocusListener) {
  fun interface PendingWork {
    suspend fun l()
  }

  fun interface FocusListener {
    fun onWindowFocusChanged(hasFocus: Boolean)
  }
}
