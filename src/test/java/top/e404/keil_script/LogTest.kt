/*
 * Checks which lines printOut writes to complete.log when a child process floods both of its
 * pipes.
 */
package top.e404.keil_script

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Timeout
import top.e404.keil_script.Log.printOut
import top.e404.keil_script.Log.wait

class LogTest {
    @Test
    @Timeout(60)
    fun `printOut logs the kept lines under the head`() {
        Config.filter = listOf(Regex("skip.*"))
        // a megabyte on stdout and stderr overfills both pipes
        val p = ProcessBuilder("sh", "-c", "printf 'one\n\n  \ntwo skip\n'; seq 99999 | sed s/^/skip/ | tee /dev/stderr").start()
        p.wait { p.printOut("head:", "WARN") }
        // Only the last four lines are compared, each cut after its first "] ".
        val lines = File("complete.log").readLines().takeLast(4).map { it.substringAfter("] ") }
        // The blank and whitespace-only lines become nothing, and the "skip" lines are not in the
        // tail. "two skip" is kept even though it contains "skip".
        assertEquals(listOf("[INFO] ", "[INFO] head:", "[WARN] one", "[WARN] two skip"), lines)
    }
}
