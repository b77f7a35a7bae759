/*
 * Builds the native library once before any test, then runs each job as its own driver process and
 * compares its whole trimmed output with the expected text. The PER_CLASS lifecycle lets
 * buildLibrary be a non-static @BeforeAll. The work and build folders that buildLibrary fills are
 * then read by every job. Each external command goes through run, which fails the test on a
 * timeout or a non-zero exit and shows the command's output.
 */
package dev.obriria.nna.plugin.codegen

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Compiles the generated bridges with the sample API into a shared library with Kotlin/Native,
 * links the C caller src/test/native/driver.c against it, and checks what each job prints.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NativeBridgeE2ETest {
    /**
     * Working folder that must already hold the Kotlin/Native tarball and the klib files; the
     * compiler is unpacked here and its data is kept under konan.
     */
    private val work = File("target/native")
    private val build = File(work, "build")

    /**
     * Runs cmd in dir with the extra environment entries and returns its combined stdout and
     * stderr.
     */
    private fun run(dir: File, vararg cmd: String, env: Map<String, String> = emptyMap()): String {
        val proc = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true)
            .also { it.environment().putAll(env) }.start()
        // The output is read to end-of-stream before waiting, so a chatty child cannot stall on a
        // full pipe while the test waits for it.
        val out = proc.inputStream.bufferedReader().readText()
        // waitFor returns false when the process is still alive after 20 minutes, and check then
        // throws.
        check(proc.waitFor(20, TimeUnit.MINUTES)) { "${cmd[0]} timed out" }
        check(proc.exitValue() == 0) { "${cmd.joinToString(" ")} failed (${proc.exitValue()}):\n$out" }
        return out
    }

    @BeforeAll
    fun buildLibrary() {
        val host = "${System.getProperty("os.name")}-${System.getProperty("os.arch")}"
        // An assumption that fails in @BeforeAll marks every test of the class as skipped, not
        // failed.
        assumeTrue(host == "Linux-amd64", "Kotlin/Native serves no compiler for $host: native test skipped")
        // singleOrNull gives null both for zero tarballs and for more than one, and listFiles
        // gives null when target/native is absent; each of these cases ends in the error.
        val tarball = work.listFiles { f -> f.name.startsWith("kotlin-native-prebuilt") && f.name.endsWith(".tar.gz") }
            ?.singleOrNull() ?: error("Kotlin/Native is missing from target/native: run through mvn test")
        val dist = File(work, "kotlin-native-prebuilt-linux-x86_64-2.1.21")
        // Unpacking is skipped once the compiler binary exists, so repeated runs reuse the
        // extracted distribution.
        if (!File(dist, "bin/kotlinc-native").exists()) run(work, "tar", "xzf", tarball.name)
        build.mkdirs()
        // The library name passed here matches the libName of SampleModule.module.
        File(build, "bridges.kt").writeText(NativeBridgeGenerator("p", KneIrAdapter()).generate(SampleModule.module))
        File("src/test/native/sample.kt").copyTo(File(build, "sample.kt"), overwrite = true)
        // Every klib in target/native becomes a -library flag followed by its absolute path.
        val klibs = work.listFiles { f -> f.name.endsWith(".klib") }!!.flatMap { listOf("-library", it.absolutePath) }
        // These overrides point the linux_x64 toolchain entries at the host's LLVM, GCC and system
        // library folders.
        val konanProperties = "airplaneMode=true;dependencies.linux_x64=;llvmHome.linux_x64=/usr/lib/llvm-16;" +
            "gccToolchain.linux_x64=/usr;targetSysRoot.linux_x64=/;libGcc.linux_x64=usr/lib/gcc/x86_64-linux-gnu/12;" +
            "crtFilesLocation.linux_x64=usr/lib/x86_64-linux-gnu;" +
            "abiSpecificLibraries.linux_x64=lib/x86_64-linux-gnu usr/lib/x86_64-linux-gnu;libffiDir.linux_x64=/usr"
        // -p dynamic builds a shared library named after -o sample, which the gcc step links as
        // -lsample; KONAN_DATA_DIR keeps the compiler's own data under target/native.
        run(
            build, File(dist, "bin/kotlinc-native").absolutePath, "sample.kt", "bridges.kt", "-p", "dynamic", "-o", "sample",
            *klibs.toTypedArray(), "-Xoverride-konan-properties=$konanProperties",
            env = mapOf("KONAN_DATA_DIR" to File(work, "konan").absolutePath),
        )
        run(build, "gcc", "-o", "driver", File("src/test/native/driver.c").absolutePath, "-I.", "-L.", "-lsample", "-lpthread")
    }

    /**
     * LD_LIBRARY_PATH lets the dynamic loader find the library in build when driver starts; a
     * non-zero exit of driver fails the test through run.
     */
    private fun job(name: String): String =
        run(build, "./driver", name, env = mapOf("LD_LIBRARY_PATH" to build.absolutePath)).trim()

    /**
     * trimIndent drops the raw string's blank first and last lines and its common indent, so the
     * expected block can be indented along with the test.
     */
    private fun assertJob(name: String, expected: String) = assertEquals(expected.trimIndent(), job(name))

    @Test
    fun `job 1 runtime - error channel, overflow handles and references`() = assertJob(
        "runtime",
        """
        fail=0
        error=1 4 boom
        again=0 -1 -
        greet=11 hello
        overflow=11 hello world
        taken=0
        squares=1
        squaresOverflow=5 0 1 4 9 16
        reversed=3
        bytesOverflow=3 3 2 1
        """,
    )

    /**
     * In lines such as greet=9 hello bob or labelOf=15 tag abc/tag abc, the first number equals
     * the length of the text that follows it.
     */
    @Test
    fun `job 2 classes - constructors, dispose and methods over every parameter and return kind`() = assertJob(
        "classes",
        """
        add=16
        half=2.50
        isEven=1 0
        greet=9 hello bob
        shout=3 HEY -1
        maybe=8 40 1
        next=1 0
        badOrdinal=1 17 index: 7, size: 3
        tagLength=3
        labelOf=15 tag abc/tag abc
        makeTag=2 #x
        tagged=2 B
        reversed=3 3 2 1
        maybeBytes=2 1 2 -1
        squares=4 0 1 4 9
        words=3 a bb ccc
        countKeys=2 x y
        countValues=2 2 1
        move=11 2
        find=1 ann 41 1 0
        """,
    )

    /**
     * title=6 calc-5 comes from Calc's title getter with base 5. steps=4 0 3 6 9 is the companion
     * steps(4), which multiplies each index by 3.
     */
    @Test
    fun `job 3 properties and companion members`() = assertJob(
        "properties",
        """
        total=42
        origin=3 4
        title=6 calc-5
        describe=6 CALC x
        describe=6 calc y
        steps=4 0 3 6 9
        instances=3
        """,
    )

    @Test
    fun `job 4 enums - name, count and an ordinal out of range`() = assertJob(
        "enums",
        """
        count=3
        name=5 GREEN
        badName=0
        error=1 17 index: 7, size: 3
        """,
    )

    @Test
    fun `job 5 top-level functions with String, List, nested-list and data-class values`() =
        assertJob("toplevel", "joinAll=6 a-bb-c\ntotal=6\nwidest=4.0\nmidpoint=2 3")

    @Test
    fun `job 6 extension function on a class receiver`() = assertJob("extensions", "triple=17")

    /**
     * Circle comes first and Square second in Shape's sealedSubclasses, matching ordinals 0 and 1.
     */
    @Test
    fun `job 7 sealed class subclass ordinals`() = assertJob("sealed", "ordinals=0 1")

    @Test
    fun `job 8 suspend methods - results, readers, exceptions and cancelling`() = assertJob(
        "suspend",
        """
        square=1 1 49
        shift=8 20
        lookup=zoe 3 0
        lookupNull=0
        rangeSmall=-5
        range=5 1 2 3 4 5
        tallySmall=-4
        tallyKeys=2 a b
        tallyValues=2 2 1
        broken=error 7 bad input
        forever=cancelled 8
        """,
    )

    /**
     * The stalled line is built from the generator's FLOW_INITIAL_CREDITS constant, so the
     * expected count follows that constant.
     */
    @Test
    fun `job 9 flow methods - items, credits past the first window, errors and cancelling`() = assertJob(
        "flows",
        """
        ticks=5 0 1 2 3 4 complete 1
        stalled=${NativeBridgeGenerator.FLOW_INITIAL_CREDITS} 0
        credited=100 0 1 2 3 4 5 6 7 complete 2
        walk= 1,2 2,2 3,2
        walkEnd=0 complete 3
        crowd=2 p1 1
        failing=1 1 error 4 pipe broke
        endless=1 cancelled
        """,
    )

    @Test
    fun `job 10 data-class lists and sets as results, parameters and properties`() = assertJob(
        "dcLists",
        """
        items=3 item0/0/0/0.5 item1/1/10/1.5 item2/2/20/2.5
        corners=3 0,0 5,0 5,5
        describe=20 a/3/3/1.5, b/0/4/2.0
        spread=8
        swatches=1 2 7
        """,
    )

    /**
     * flatSum=602 fits Store.flatSum's sum * 100 + rows.size, for example two rows that sum to 6.
     * longSum=5000000003 lies beyond the Int range. bagIds 0 2 4 and bagCounts 3 6 match
     * makeBag(3).
     */
    @Test
    fun `job 11 collection handles for data-class fields, property setters and nested lists`() = assertJob(
        "handles",
        """
        bagText=20 [7, 8, 9] {a=1, b=2}
        bagIds=3 0 2 4
        bagKeys=2 n twice
        bagCounts=2 3 6
        tags=2 x yy
        flatSum=602
        longSum=5000000003
        packText=13 [y, z] [1, 7]
        labels=2 2 0
        extra=1 0
        groups=22 {BLUE=[1, 2], RED=[3]}
        """,
    )

    @Test
    fun `job 12 function-typed parameters called back, with a parked callback error`() = assertJob(
        "callbacks",
        """
        combine=8
        parked=0
        error=1 21 kne-callback-error:42
        adopt=10 kit:7:true
        paint=25
        roll=2 ba
        announce=4
        """,
    )

    @Test
    fun `job 13 function-typed return invoked twice`() = assertJob("fnReturns", "adder=11 42\nshade=1 2\nlabeler=5 tag t")
}
