/*
 * Tests Config.load against config.yml in the working folder, which both tests share with the
 * Config object.
 */
package top.e404.keil_script

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ConfigTest {
    private val file = File("config.yml")

    @Test
    fun `a missing config yml is written from the default and read`() {
        // The file is deleted first so that load has to copy the bundled default.
        file.delete()
        Config.load()
        assertEquals(javaClass.getResource("/config.yml")!!.readText(), file.readText())
        assertEquals("C:\\Keil_v5\\C51\\BIN", Config.cfg.keilBinDirPath)
        assertEquals("target", Config.cfg.target)
    }

    @Test
    fun `a written config yml is read`() {
        file.writeText("keilBinDirPath: /opt/keil/bin\ntarget: fw\nfilter:\n  - 'a.*'\n  - b\n")
        Config.load()
        assertEquals("fw", Config.cfg.target)
        // Patterns keep their text and their order.
        assertEquals(listOf("a.*", "b"), Config.filter.map { it.pattern })
    }
}
