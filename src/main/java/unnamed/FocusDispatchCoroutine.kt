package unnamed

// Forwards the focus change once the owner's pending work has completed.
suspend fun dispatchWindowFocusChanged(owner: FocusOwner, hasFocus: Boolean) {
  // Runs before the callback, so the pending work finishes before the listener sees the change.
  owner.pendingWork.await()
  owner.listener.onWindowFocusChanged(hasFocus)
}
