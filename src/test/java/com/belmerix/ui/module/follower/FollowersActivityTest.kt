package com.belmerix.ui.module.follower

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.get
import com.belmerix.R
import com.belmerix.executor.AppExecutors
import com.belmerix.standin.StandIn
import com.belmerix.standin.StandInServer
import com.belmerix.ui.module.follower.editFollower.EditFollowerFragment
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FollowersActivityTest {

    /**
     * A new server is started before each test and closed after it, so seeded data does not carry
     * over between tests.
     */
    private lateinit var server: StandInServer
    private val uid = StandIn.UID.toString()

    @Before
    fun setUp() {
        server = StandIn.start()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Follower ids run f0, f1 and so on, with names Follower 0, Follower 1 and so on; the tests
     * match cells and fragment arguments on these.
     */
    private fun addFollowers(count: Int) = repeat(count) {
        server.addFollower(uid, JsonObject().apply { addProperty("id", "f$it"); addProperty("name", "Follower $it") })
    }

    /**
     * The grid shows each link after the followers as an Inviting cell.
     */
    private fun addLink(link: String) =
        server.addFollowerLink(uid, JsonObject().apply { addProperty("link", link); addProperty("date", "20260105") })

    /** Server answers, database reads and what they post to the main thread, until all are done. */
    private fun settle() = repeat(5) {
        StandIn.awaitIdle()
        // The latch waits up to five seconds for a no-op task on the diskIO executor to run, which
        // gives queued database work time before the main looper is drained. The wait's result is
        // ignored.
        val disk = CountDownLatch(1)
        AppExecutors.getInstance().diskIO().execute { disk.countDown() }
        disk.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup drives create, start and resume, and settle then waits for the loading those steps
     * start.
     */
    private fun open(): FollowersActivity =
        Robolectric.buildActivity(FollowersActivity::class.java).setup().get().also { settle() }

    private fun FollowersActivity.grid() = findViewById<GridLayout>(R.id.gridLayoutFollowers)

    private fun FollowersActivity.cellName(index: Int) = ((grid()[index] as ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun FollowersActivity.cellImage(index: Int) = (grid()[index] as ViewGroup).getChildAt(0) as ImageView

    private fun FollowersActivity.status() = findViewById<TextView>(R.id.textFollowerStatus).text.toString()

    private fun FollowersActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun gridShowsFollowersThenLinksThenStandbyAndSharingPausesAndStarts() {
        addFollowers(2)
        addLink("http://127.0.0.1/invite/1")
        val activity = open()

        // There are ten cells: followers first, then links labelled Inviting, then empty names for
        // the seven unused slots.
        assertEquals(listOf("Follower 0", "Follower 1", "Inviting") + List(7) { "" }, (0 until 10).map { activity.cellName(it) })
        assertEquals("Sharing", activity.status())

        // Pausing goes through a confirmation dialog and takes effect only on its positive button.
        // Pressing again to start sharing needs no dialog.
        activity.click(R.id.buttonFollowersShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnIOSDialogPositive).performClick()
        settle()
        assertEquals("Paused", activity.status())
        assertEquals("Start sharing", activity.findViewById<TextView>(R.id.buttonFollowersShare).text)

        activity.click(R.id.buttonFollowersShare)
        assertEquals("Sharing", activity.status())
        assertEquals("Pause sharing", activity.findViewById<TextView>(R.id.buttonFollowersShare).text)
    }

    @Test
    fun tappingAFollowerOpensItsEditScreen() {
        addFollowers(1)
        val activity = open()
        // Tapping a follower cell opens EditFollowerFragment, tagged with its class's simple name,
        // with the follower's id f0 under ARG_ID.
        activity.grid()[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val edit = activity.supportFragmentManager.findFragmentByTag(EditFollowerFragment::class.java.simpleName)
        assertEquals("f0", edit!!.requireArguments().getString(EditFollowerFragment.ARG_ID))
        assertTrue(edit.isVisible)
    }

    @Test
    fun inviteOpensBelowTheLimitAndAtTenShowsTheLimitDialogAfterANewFollowerReload() {
        // Eight followers and one link fill nine of ten cells, so the invite button still opens
        // the invite fragment.
        addFollowers(8)
        addLink("http://127.0.0.1/invite/1")
        val activity = open()
        activity.click(R.id.imgFollowersRight)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("InviteFollowerFragment")!!.isVisible)

        // The second link exists only on the server until the newFollower extra is set and the
        // invite fragment is popped, which makes the screen reload. Cell 9 then holds the new
        // Inviting entry, and with all ten cells filled the invite button shows the limit dialog
        // instead.
        addLink("http://127.0.0.1/invite/2")
        activity.intent.putExtra("newFollower", true)
        activity.supportFragmentManager.popBackStackImmediate()
        settle()
        assertEquals("Inviting", activity.cellName(9))

        activity.click(R.id.imgFollowersRight)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Follower link reach limit", dialog.findViewById<TextView>(R.id.textIOSDialogTitle).text.toString())
    }

    @Test
    fun followersAvatarsAreDownloadedAndShownInTheirCells() {
        addFollowers(2)
        // Each avatar has a distinct width and height, so a bitmap's size shows which image landed
        // in which cell.
        val sizes = listOf(20 to 30, 40 to 10)
        sizes.forEachIndexed { i, (w, h) ->
            server.addAvatar("f$i", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        }
        val screen = Robolectric.buildActivity(FollowersActivity::class.java).setup().also { settle() }
        val activity = screen.get()
        // The end of the avatar download is announced with this broadcast action.
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == "com.belmerix.gp920.follower_avatar_download_complete" })
        assertEquals(sizes, (0..1).map { (activity.cellImage(it).drawable as BitmapDrawable).bitmap.run { width to height } })

        // back from the background, the reloaded cells show the followers' avatars again
        screen.pause().stop().restart().start().resume()
        settle()
        assertEquals(sizes, (0..1).map { (activity.cellImage(it).drawable as BitmapDrawable).bitmap.run { width to height } })
    }

    @Test
    fun anInviteLinksShareScreenShowsItAsAQrCode() {
        // With no followers the single link takes cell 0. Its share screen shows a QR image, which
        // ZXing decodes back to the link text.
        addLink("http://127.0.0.1/invite/1")
        val activity = open()
        activity.grid()[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val qr = (activity.findViewById<ImageView>(R.id.imgShareFollowerQRCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val source = RGBLuminanceSource(qr.width, qr.height, pixels)
        assertEquals("http://127.0.0.1/invite/1", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun cellsFillFourColumnsLeavingTheFirstSlotOfTheThirdRowEmpty() {
        // In plain four-column order cell 8 would sit under cell 4. Here it sits under cell 5 and
        // cell 9 under cell 6, leaving the third row's first slot empty, and cells 4 and 5 are
        // confirmed to be in different columns.
        val grid = open().grid()
        fun centerX(i: Int) = grid[i].left + grid[i].width / 2
        assertTrue(grid[7].top > grid[3].top)
        assertEquals(centerX(3), centerX(7))
        assertTrue(centerX(4) < centerX(5))
        assertTrue(grid[8].top > grid[7].top)
        assertEquals(centerX(5), centerX(8))
        assertEquals(centerX(6), centerX(9))
    }

    @Test
    fun serverErrorShowsTheErrorStatusAndTheNoNetworkToast() {
        addFollowers(1)
        // Only the next request fails, with status 500. The screen shows the error status, keeps
        // the status card visible and toasts the connection message.
        server.failNext(500, "down")
        val activity = open()
        assertEquals("Share error", activity.status())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardFollowersStatus).visibility)
        assertEquals("Please check connection", ShadowToast.getTextOfLatestToast())
    }
}
