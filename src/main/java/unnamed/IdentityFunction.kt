/*
 * Function object that returns null for every cause; IDENTITY is its shared instance.
 */
package unnamed

class IdentityFunction : (Throwable) -> Throwable? {
    override fun invoke(cause: Throwable): Throwable? = null

    companion object {
        @JvmField val IDENTITY = IdentityFunction()
    }
}
