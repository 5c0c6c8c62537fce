/*
 * Runs checkPrecondition, returns its pair as is when it fails, and otherwise awaits an Int from
 * awaitResult and maps it through handleResult.
 */
package app.viewmodel

abstract class CheckTask : ProgressTask() {
    abstract fun checkPrecondition(): Pair<Boolean, String?>
    abstract fun handleResult(result: Int): Pair<Boolean, String?>

    override suspend fun execute(): Pair<Boolean, String?> {
        val check = checkPrecondition()
        if (!check.first) return check
        val result = awaitResult()
        return handleResult(result)
    }
}
