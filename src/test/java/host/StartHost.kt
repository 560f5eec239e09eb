/*
 * Runs CastHost on a 1280 by 720 dp landscape mdpi screen with native graphics, so views render
 * real pixels.
 */
package host

import java.io.File
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command's entry: runs CastHost with -Dcast.input=<file> (screenshots under -Dcast.out). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @Test
    fun start() {
        val input = System.getProperty("cast.input")
        // Without the property the test is skipped, not failed.
        Assume.assumeTrue("no -Dcast.input", input != null)
        // Output goes to target/cast-run unless cast.out is set.
        CastHost.run(input, File(System.getProperty("cast.out", "target/cast-run")))
    }
}
