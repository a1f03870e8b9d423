/*
 * Runs the program as a user would, in a temp folder: build lays out a C project and a config.yml
 * aimed at stub Keil tools, then starts Main in a child JVM once per util.c text. It returns only
 * the last run's output, and clean deletes the folder after each test.
 */
package top.e404.keil_script

import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// runs the program as a user does, in a project folder whose Keil tools are stubs/keil
class BuildTest {
    private val dir = createTempDirectory("keil").toFile()

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    private fun build(vararg utils: String): String {
        dir.resolve("src").mkdir()
        dir.resolve("environment").mkdir()
        dir.resolve("src/main.c").writeText("int add(int a, int b);\nvolatile int r;\nvoid main(void) { r = add(1, 2); }\n")
        dir.resolve("environment/STARTUP.A51")
            .writeText("\t.module STARTUP\n\t.area CSEG (CODE)\n__sdcc_external_startup::\n\tmov dpl,#0\n\tret\n")
        ProcessBuilder("sdar", "rc", "environment/C51S.LIB").directory(dir).start().waitFor()
        val stub = File("../../stubs/keil").canonicalFile.toPath()
        // A backslash is an ordinary character in a Unix file name, so each link is one file named
        // like bin\C51.EXE directly in dir.
        for (tool in listOf("C51", "A51", "BL51", "OH51")) Files.createSymbolicLink(dir.resolve("bin\\$tool.EXE").toPath(), stub)
        dir.resolve("config.yml").writeText("keilBinDirPath: ${dir.absolutePath}/bin\ntarget: demo\nfilter: []\n")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Main runs in a separate JVM on the test classpath, with dir as its working folder, so
        // Config.load reads the config.yml written above.
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main::class.java.name)
        pb.environment()["LC_ALL"] = "C.UTF-8"
        // Runs share one folder, so a later run sees what earlier runs left.
        return utils.map { util ->
            dir.resolve("src/util.c").writeText(util)
            val p = pb.directory(dir).redirectErrorStream(true).start()
            // The output is read to its end before waitFor, so the child cannot block on a full
            // pipe.
            p.inputStream.reader().readText().also { p.waitFor() }
        }.last()
    }

    @Test
    fun `the sources are built into a hex file`() {
        val out = build("int add(int a, int b) { return a + b; }\n")
        val hex = dir.resolve("build/demo.hex")
        // Each line must be a colon followed by whole pairs of uppercase hex digits.
        assertTrue(hex.readLines().all { it.matches(Regex(":([0-9A-F]{2})+")) })
        assertTrue(out.trimEnd().endsWith("构建成功, ${hex.absolutePath}"), out)
        assertEquals(out, dir.resolve("complete.log").readText())
    }

    @Test
    fun `a syntax error after a good build is logged and leaves no hex`() {
        val out = build("int add(int a, int b) { return a + b; }\n", "int add(int a, int b) { return a + }\n")
        assertTrue(Regex("\\[ERROR] .*util.c.*syntax error").containsMatchIn(out), out)
        // The first, good run left outputs here, and the failed run must remove them.
        assertFalse(dir.resolve("build/demo").exists())
        assertFalse(dir.resolve("build/demo.hex").exists())
        assertFalse("构建成功" in out)
    }
}
