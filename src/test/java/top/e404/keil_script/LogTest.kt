package top.e404.keil_script

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import top.e404.keil_script.Log.printOut

class LogTest {
    @Test
    fun `printOut logs the kept lines under the head`() {
        Config.filter = listOf(Regex("skip.*"))
        val p = ProcessBuilder("printf", "one\n\nskip me\n  \ntwo skip\n").start()
        p.waitFor()
        p.printOut("head:", "WARN")
        val lines = File("complete.log").readLines().takeLast(4).map { it.substringAfter("] ") }
        assertEquals(listOf("[INFO] ", "[INFO] head:", "[WARN] one", "[WARN] two skip"), lines)
    }
}
