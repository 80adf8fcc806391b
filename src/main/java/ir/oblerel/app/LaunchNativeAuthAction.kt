/*
 * A callable wrapper that starts the activity's native authentication flow when invoked.
 */
package ir.oblerel.app

private class LaunchNativeAuthAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.launchNativeAuth()
}
