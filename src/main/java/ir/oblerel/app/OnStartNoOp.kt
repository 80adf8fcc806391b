/*
 * A do-nothing callback for places that need a () -> Unit.
 */
package ir.oblerel.app

private object OnStartNoOp : () -> Unit {
    override fun invoke() = Unit
}
