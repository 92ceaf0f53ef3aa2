/*
 * Runs a firmware upgrade over BLE for the DeviceInfo passed in the intent. init parses the JSON
 * held in upgradeUrl, downloads the firmware into updateData and then sends the cancel frame.
 * Device replies arrive through EventBus under UPGRADE, and their first byte picks the next step:
 * 0 shows progress and writes the start frame, 1 streams the image, 2 shows success and 3 shows
 * failure. Packets go out one at a time, and each successful write sends the next one. The shared
 * counters curpack and pkt, plus the stop and cancel flags, decide whether that chain continues.
 * After the last packet, a finish frame carrying the checksum is written.
 */
package com.dratara.dorbero.activity

import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.dratara.dorbero.api.Config
import com.dratara.dorbero.api.EventBusCode
import com.dratara.dorbero.R
import com.dratara.dorbero.activity.base.BaseActivity
import com.dratara.dorbero.api.Dev
import com.dratara.dorbero.bean.DeviceInfo
import com.dratara.dorbero.bean.EventBusMessage
import com.dratara.dorbero.data.Failure
import com.dratara.dorbero.tool.EventBusUtils
import com.dratara.dorbero.tool.LogUtil
import com.dratara.dorbero.tool.MyTitleBar
import com.dratara.dorbero.tool.Tip
import com.dratara.dorbero.tool.logger.ILogger
import com.dorbero.ble.BleUtil
import com.dorbero.ble.version.NetUtil
import kotlin.concurrent.thread
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class UpgradeActivity : BaseActivity() {
    lateinit var mTitleBar: MyTitleBar
    lateinit var mBackTv: TextView
    lateinit var mRetryTv: TextView
    lateinit var mCircleIv: ImageView
    lateinit var mPercentageTv: TextView
    lateinit var mStatusTv: TextView
    private var animation: Animation? = null
    private var mDevice: DeviceInfo? = null
    /**
     * pkt is the total number of packets, rounded up from size/20 in prepareUpgrade. curpack is
     * the index of the next packet to send.
     */
    private var pkt: Int = 0
    private var newVersion: Float = 0f
    private var checksum: Int = 0
    private var updateData: ByteArray? = null
    private var curpack: Int = 0
    /**
     * stop is set by failureView and cleared once the start frame is written. It stops the packet
     * chain in writePack.
     */
    private var stop: Boolean = false
    /**
     * cancel is set only when leaving through the title button or the back key. It blocks both a
     * new start (reply 0) and further packets.
     */
    private var cancel: Boolean = false
    override fun getLayout() {
        setContentView(R.layout.activity_upgrade)
        mTitleBar = findViewById(R.id.upgrade_title)
        mBackTv = findViewById(R.id.mBackTv)
        mRetryTv = findViewById(R.id.mRetryTv)
        mCircleIv = findViewById(R.id.mCircleIv)
        mPercentageTv = findViewById(R.id.mPercentageTv)
        mStatusTv = findViewById(R.id.mStatusTv)

    }

    override fun setTitleBar() {

        mTitleBar.initViewsVisible(true, true, false, true, false, false)
        mTitleBar.setAppTitle(
            resources.getString(R.string.firmware_upgrade)
        )
        mTitleBar.setOnLeftButtonClickListener(object : MyTitleBar.OnLeftButtonClickListener {
            override fun onLeftButtonClick(view: View?) {
                // Setting cancel before the frame is sent means any late reply or write callback
                // will not resume the transfer.
                cancel = true
                ILogger.e("rrrrrr")
                sendUpgradeCancelData()
                onDefaultFinish()
            }
        })
    }

    override fun init() {
        animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate)
        animation!!.interpolator = LinearInterpolator()
        // upgradeUrl holds JSON text, not a plain URL. parseResult reads version, download_url and
        // checksum from it.
        mDevice = intent.getParcelableExtra(Config.DEVICE_INFO)

        Tip.showLoadDialog(mContext)
        // With no upgrade data, the screen closes the dialog and finishes without starting a
        // download.
        if (TextUtils.isEmpty(mDevice!!.upgradeUrl)) {
            Tip.closeLoadDialog()
            finish()
            return
        }
        val url = mDevice!!.upgradeUrl
        parseResult(url!!)
        mBackTv.setOnClickListener { onDefaultFinish() }
        // Retry resends the cancel frame, so the handshake that begins with a 0 reply can run
        // again from the first packet.
        mRetryTv.setOnClickListener {
            Tip.closeLoadDialog()
            sendUpgradeCancelData()
        }
    }

    override fun isRegisterEventBus(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(message: EventBusMessage<*>) {
        when (message.code) {
            EventBusCode.UPGRADE -> {
                //0x06 0xff 0x00 0x02 dx dx dx cx
                val data = message.data as ByteArray
                // Only the first byte of the payload is inspected. Values other than 0 to 3 are
                // ignored.
                when (data[0].toInt()) {

                    // A 0 reply restarts the upgrade from packet zero, unless the user has already
                    // left with cancel set.
                    0 -> if (!cancel)
                        startView()
                    1 ->
                        prepareUpgrade()
                    2 ->
                        successView()
                    3 ->
                        failureView()

                    else -> {
                    }
                }
            }
            EventBusCode.DEVICE_DISCONNECT -> {
            }
            EventBusCode.DEVICE_CONNECT -> {
                // This subscriber runs on the main thread, so the Handler posts to the main
                // looper. The cancel frame goes out 1000 ms after reconnecting.
                Handler().postDelayed({
                    sendUpgradeCancelData()
                }, 1000)
            }
            else -> {
            }
        }
    }

    /**
     * Resetting pkt and curpack here is what lets a retry after failure resend the whole image.
     * prepareUpgrade recomputes pkt later.
     */
    private fun startView() {
        pkt = 0
        curpack = 0
        mBackTv.visibility = View.INVISIBLE
        mRetryTv.visibility = View.INVISIBLE
        mStatusTv.visibility = View.VISIBLE
        mPercentageTv.visibility = View.VISIBLE
        mStatusTv.text = getString(R.string.firmware_upgrading)
        mStatusTv.setTextColor(mainColor())
        mPercentageTv.setTextColor(mainColor())
        mPercentageTv.text = "0%"
        mCircleIv.startAnimation(animation)
        mCircleIv.setBackgroundColor(mainColor())
        mCircleIv.setImageResource(R.mipmap.img_circle)
        sendUpgradeStartData()
    }

    private fun successView() {
        // Unregistering prevents any later UPGRADE or connect events from restarting the flow
        // after success. The new version is then broadcast as a Float.
        EventBusUtils.unregister(this)
        mBackTv.visibility = View.VISIBLE
        mBackTv.text = getString(R.string.ok)
        mPercentageTv.text = "100%"
        mCircleIv.setImageResource(R.mipmap.img_wanc)
        mStatusTv.text = getString(R.string.firmware_upgraded_success)
        EventBusUtils.post(EventBusMessage(EventBusCode.UPGRADE_SUCCEED, newVersion))
    }

    private fun failureView() {
        mBackTv.visibility = View.VISIBLE
        mBackTv.text = getString(R.string.back)
        mRetryTv.visibility = View.VISIBLE
        mStatusTv.text = getString(R.string.firmware_upgrade_failure)
        mStatusTv.setTextColor(redColor())
        mPercentageTv.setTextColor(redColor())
        mCircleIv.setBackgroundColor(redColor())
        mCircleIv.setImageResource(R.mipmap.img_wanc)
        // Leaving stop true means any write callback still in flight will not send another packet.
        stop = true
    }

    private fun parseResult(result: String) {
        ILogger.i("获取升级包:$result")
        val obj = JSONObject(result)
        val version = obj.getString("version")
        // A missing key or a non-numeric version or checksum throws here, before the download is
        // started.
        newVersion = version.toFloat()
        val downloadUrl = obj.getString("download_url")
        val checksum = obj.getString("checksum")
        this.checksum = checksum.toInt()
        // Every space is encoded; for example "fw v2.bin" becomes "fw%20v2.bin".
        val url = downloadUrl.replace(" ".toRegex(), "%20")
        BleUtil.getInstance().download(url, object : NetUtil.OnDownloadListener {
            override fun onDownloadSuccess(data: ByteArray?) {

                LogUtil.error("SystemFragment.java", "onDownloadSuccess 133\t: ")
                updateData = data
                Tip.closeLoadDialog()
                // The image is only stored here. Streaming begins later, when a reply with first
                // byte 1 calls prepareUpgrade.
                sendUpgradeCancelData()

            }

            override fun onDownloading(progress: Int) {
                LogUtil.error("SystemFragment.java", "onDownloading 141\t: ")
            }

            override fun onDownloadFailed() {
                try {
                    Tip.closeLoadDialog()
                    Tip.showToast(mContext,R.string.time_out)
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        })
    }

    fun sendUpgradeCancelData(){
        if (Dev.getInstance().bleDevice==null){
            return
        }
        // This flag is set here and cleared again only in onDestroy.
        MainActivity.isSendRun = true
        var data = ByteArray(10)
        data[0] = (0x0f).toByte()
        data[1] = (0x06).toByte()
        data[2] = (0xff).toByte()
        data[3] = (0x00).toByte()
        data[4] = (0x00).toByte()
        data[5] = (0x00).toByte()
        data[6] = (0x00).toByte()
        data[7] = (0x00).toByte()
        data[8] = (0xff).toByte()
        data[9] = (0xff).toByte()

        LogUtil.error("UpgradeActivity", "sendUpgradeCancelData\t206:\n")
        BleManager.getInstance().write(
            Dev.getInstance().bleDevice,
            Config.UUID_SERVICE,
            Config.UUID_WRITE,
            data,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    ILogger.e("手动取消发送成功")
                }

                override fun onWriteFailure(exception: BleException) {
                    Failure.errorToast(mContext, exception)
                    // On failure, the write is retried on a new background thread every 100 ms
                    // until it succeeds or the activity is destroyed.
                    thread {
                        SystemClock.sleep(100)
                        // Sent again only while this screen lives.
                        if (!isDestroyed) sendUpgradeCancelData()
                    }
                }
            }
        )

    }
    /**
     * This frame differs from the cancel frame in bytes 4 and 7. A failed write switches the
     * screen to the failure view.
     */
    private fun sendUpgradeStartData() {
        if (Dev.getInstance().bleDevice==null){
            return
        }
        // 准备开始升级要发指令
        var data = ByteArray(10)
        data[0] = (0x0f).toByte()
        data[1] = (0x06).toByte()
        data[2] = (0xff).toByte()
        data[3] = (0x00).toByte()
        data[4] = (0x01).toByte()
        data[5] = (0x00).toByte()
        data[6] = (0x00).toByte()
        data[7] = (0x01).toByte()
        data[8] = (0xff).toByte()
        data[9] = (0xff).toByte()


        LogUtil.error("UpgradeActivity", "sendUpgradeStartData\t226:\n")

        BleManager.getInstance().write(
            Dev.getInstance().bleDevice,
            Config.UUID_SERVICE,
            Config.UUID_WRITE,
            data,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    ILogger.e("准备开始升级发送成功")
                    // Clearing stop here lets a retry after an earlier failure stream packets
                    // again.
                    stop = false
                }

                override fun onWriteFailure(exception: BleException) {
                    Failure.errorToast(mContext, exception)
                    failureView()
                }
            }
        )
    }

    private fun prepareUpgrade() {
        // Ceiling division: a 45-byte image gives 45/20 = 2, and the remainder 5 adds one more, so
        // pkt = 3.
        pkt = updateData!!.size / 20
        if (updateData!!.size % 20 != 0)
            pkt += 1
        sendPack()
    }

    private fun sendPack() {
        // The last packet takes whatever remains. With 45 bytes, curpack 2 copies bytes 40 to 44
        // into a 5-byte array. After that, curpack becomes 3, equal to pkt, and the finish frame
        // follows.
        if (curpack == pkt - 1) {
            val pack = ByteArray(updateData!!.size - curpack * 20)
            for (i in 0 until updateData!!.size - curpack * 20) {
                pack[i] = updateData!![curpack * 20 + i]
            }

            writePack(pack)
            curpack++
            sendUpgradeFinishData()
        } else {
            // Every other packet is a full 20 bytes, starting at curpack*20.
            val pack = ByteArray(20)
            for (i in 0..19) {
                pack[i] = updateData!![curpack * 20 + i]
            }
            writePack(pack)
            curpack++
        }
        // progress stays below 100% until the device reports success
        mPercentageTv.text = (curpack * 99 / pkt).toString() + "%"
    }

    /**
     * Packets are written to UUID_VERSION_UPGRADE, while the command frames use UUID_WRITE.
     */
    private fun writePack(pack: ByteArray) {
        if (Dev.getInstance().bleDevice==null){
            return
        }
        LogUtil.error("UpgradeActivity", "writePack\t304:\n$curpack\t--\t$pkt")

        BleManager.getInstance().write(
            Dev.getInstance().bleDevice,
            Config.UUID_SERVICE,
            Config.UUID_VERSION_UPGRADE,
            pack,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    // curpack has already been incremented by sendPack. After the last packet it
                    // equals pkt, so the chain stops, and it also stops when stop or cancel is
                    // set.
                    if (curpack <= pkt - 1) {
                        if (!stop) {
                            if (!cancel)
                                sendPack()
                        }
                    }

                }

                // A failed packet write ends the transfer through failureView, which also sets
                // stop.
                override fun onWriteFailure(exception: BleException) {
                    Failure.errorToast(mContext, exception)
                    failureView()
                }
            }
        )
    }

    private fun sendUpgradeFinishData() {
        if (Dev.getInstance().bleDevice==null){
            return
        }
        var data = ByteArray(10)
        data[0] = (0x0f).toByte()
        data[1] = (0x06).toByte()
        data[2] = (0xff).toByte()
        data[3] = (0x00).toByte()
        data[4] = (0x02).toByte()
        // Worked example with checksum 1000: byte 5 is 1000/256 = 3, and byte 6 is 1001 % 256 =
        // 233 (0xE9).
        data[5] = ((checksum / 256) and 0xff).toByte()
        data[6] = ((checksum + 1) % 256).toByte()
        data[7] = (0x00).toByte()
        data[8] = (0xff).toByte()
        data[9] = (0xff).toByte()
        // byte 7 carries 1 plus the sum of bytes 2..6
        var sum = 0x01
        // Kotlin bytes are signed, but masking with 0xff gives the same result as an unsigned sum.
        // For bytes 0xff, 0, 2, 3 and 0xE9, the sum is 1 − 1 + 0 + 2 + 3 − 23 = −18, which masks
        // to 0xEE, and the unsigned sum 494 also masks to 0xEE.
        for (i in 2..6) {
            sum += data[i]
        }
        data[7] = (sum and 0xff).toByte()
        LogUtil.error("UpgradeActivity", "sendUpgradeFinishData\t304:\n")

        BleManager.getInstance().write(
            Dev.getInstance().bleDevice,
            Config.UUID_SERVICE,
            Config.UUID_WRITE,
            data,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {

                    ILogger.e("发送校验码成功")
                }

                // A failed finish frame shows the failure view, even though all packets were
                // already written.
                override fun onWriteFailure(exception: BleException) {
                    Failure.errorToast(mContext, exception)
                    failureView()
                }
            }
        )
    }

    private fun mainColor(): Int {
        return ContextCompat.getColor(mContext, R.color.blue_normal)
    }

    private fun redColor(): Int {
        return ContextCompat.getColor(mContext, R.color.red)
    }

    /**
     * The back key mirrors the title's left button: it sets cancel, sends the cancel frame,
     * finishes, and consumes the event by returning true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel = true
            sendUpgradeCancelData()
            onDefaultFinish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Clearing the flag here pairs with the isDestroyed check that stops the cancel-frame retry
     * thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainActivity.isSendRun = false
    }


}
