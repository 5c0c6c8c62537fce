/*
 * Shows one drone's details from the activity-scoped DroneDetailViewModel and handles the actions
 * offered on that screen. setupViews wires the click targets, then redraws every field on each
 * detail emission, caching the drone id, model name and lock status for the click handlers.
 * onClick sends the rename icons to ChangeDevNameActivity, the lock row to a radio picker that
 * posts the new status through AgsNet, and the transfer text to a two-dialog flow: confirm, scan
 * an account QR code, confirm again, then call AgsNet.transferDrone.
 */
package com.ixdenix.ags.view.fragment.drone

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.format.showToastResId
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.log.QrCodeUtil
import app.log.loadImage
import app.viewmodel2.DroneDetailViewModel
import callbacks.BaseFragment
import com.ixdenix.ags.model.FlyStatus
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.drones.ChangeDevNameActivity
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.dialog.RadioListDialog

class DroneDetailFragment : BaseFragment(LayoutIds.fragmentDroneDetail), View.OnClickListener {
    /**
     * Lock status from the latest emission; it stays 0 until data arrives and is also updated
     * after a successful lock change.
     */
    private var lockStatus: Int = 0
    private var droneId: String = ""
    private var modelName: String = ""
    private var userIsMaker: Boolean = false

    lateinit var vm: DroneDetailViewModel//设备详情

    override fun setupViews(){
        requireView().findViewById<ImageView>(ViewIds.editNameIcon).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.makerEditNameIcon).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.transferText).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.lockLayout).setOnClickListener(this)
        // Read once at setup; the observer below reads isMaker again on every emission instead of
        // using this field.
        SessionState.user?.run { userIsMaker = this.isMaker }
        // Scoped to the host activity, so this fragment shares the same DroneDetailViewModel
        // instance with anything else that uses that activity as owner.
        vm = ViewModelProvider(requireActivity()).get(DroneDetailViewModel::class.java)
        observeLiveData(vm.droneDetailLiveData) { data ->
            data ?: return@observeLiveData
            // Emissions that are null or have no staticInfo leave the screen and cached fields as
            // they were.
            val staticInfo = data.staticInfo ?: return@observeLiveData

            // Any auth value other than 1 hides both rename icons, the transfer text and the lock
            // row.
            val isAuth = 1 == staticInfo.auth // auth 为 1 时显示操作入口
            data.run {
                val isMaker = SessionState.user?.isMaker ?: false
                // A maker sees only the maker rename icon, while a non-maker sees the plain rename
                // icon and the transfer text, provided isAuth is true.
                requireView().findViewById<ImageView>(ViewIds.makerEditNameIcon).setVisibility(
                    if (isAuth && isMaker) View.VISIBLE else View.GONE
                )
                requireView().findViewById<ImageView>(ViewIds.editNameIcon).setVisibility(
                    if (isAuth && !isMaker) View.VISIBLE else View.GONE
                )
                requireView().findViewById<TextView>(ViewIds.transferText).setVisibility(
                    if (isAuth && !isMaker) View.VISIBLE else View.GONE
                )

                // Makers track the zz lock field and other users the yy one, so each role sees and
                // changes its own lock.
                lockStatus = if (isMaker) staticInfo.zzIsLock else staticInfo.yyIsLock//锁
                droneId = staticInfo.droneId
                modelName = staticInfo.modelName ?: "" //机型名称

                val droneIcon = requireView().findViewById<ImageView>(ViewIds.planImg)
                val iconUrl = staticInfo.pictureUrl
                val iconSize = ResourceIds.imageSize
                droneIcon.loadImage(iconUrl)
                //机主昵称
                requireView().findViewById<TextView>(ViewIds.accountNameText)
                    .text = staticInfo.zzAccountName
                //机厂设备号
                requireView().findViewById<TextView>(ViewIds.droneNumText)
                    .text = staticInfo.zzDroneNum ?: ""
                //机主设备名称
                requireView().findViewById<TextView>(ViewIds.droneNameText)
                    .text = staticInfo.droneName
                //飞机机型
                requireView().findViewById<TextView>(ViewIds.modelNameText)
                    .text = staticInfo.modelName ?: ""
                //锁图片和文字
                requireView().findViewById<ImageView>(ViewIds.lockImage).setImageResource(
                    if (lockStatus != 1) ResourceIds.unlockIcon else ResourceIds.lockIcon)
                // Only 1 shows the lock icon; 2 shows the "other" text but still the unlock icon,
                // and every other value shows the "none" text.
                requireView().findViewById<TextView>(ViewIds.lockText).text =
                    resources.getString(
                        when (lockStatus) {
                            1 -> StringIds.lockStatusLocked
                            2 -> StringIds.lockStatusOther
                            else -> StringIds.lockStatusNone
                        }
                    )
                //锁布局view
                requireView().findViewById<LinearLayout>(ViewIds.lockLayout).visibility =
                    if (isAuth) View.VISIBLE else View.GONE
                //设备状态
                requireView().findViewById<TextView>(ViewIds.statusText)
                    .text = when (staticInfo.status) {
                    // A status matching none of the four FlyStatus values leaves the status text
                    // empty.
                    FlyStatus.ONLINE.status -> resources.getString(StringIds.statusOnline)
                    FlyStatus.OFFLINE.status -> resources.getString(StringIds.statusOffline)
                    FlyStatus.WORK.status -> resources.getString(StringIds.statusWorking)
                    FlyStatus.LOCK.status -> resources.getString(StringIds.statusLocked)
                    else -> ""
                }
                //设备号
                requireView().findViewById<TextView>(ViewIds.droneIdText)
                    .text = staticInfo.droneId
                //时间
                requireView().findViewById<TextView>(ViewIds.activeTime)
                    .text = staticInfo.activeTime
            }
        }
    }

    override fun onClick(view: View?) {
        // The cast assumes the host is a BaseActivity, which provides openActivity and pickImage.
        val activity = activity as BaseActivity

        var droneName = ""
        // Makers edit zzDroneNum and others droneName; with no user or no loaded detail, the name
        // stays "".
        SessionState.user?.let {
            vm.droneDetailLiveData.value?.let { droneDetail ->
                droneName =
                    if (it.isMaker) droneDetail.staticInfo.zzDroneNum ?: "" else droneDetail.staticInfo.droneName ?: ""
            }
        }

        when (view?.id) {
            // Both rename branches pass the same extras and differ only in the isMaker flag.
            ViewIds.editNameIcon -> {
                activity.openActivity(ChangeDevNameActivity::class.java,
                    "extra_drone_name",
                    droneName,
                    "extra_drone_id",
                    droneId,
                    "isMaker",
                    false)
            }
            ViewIds.makerEditNameIcon -> {
                activity.openActivity(ChangeDevNameActivity::class.java,
                    "extra_drone_name",
                    droneName,
                    "extra_drone_id",
                    droneId,
                    "isMaker",
                    true)
            }
            ViewIds.lockLayout -> showLockPicker()
            // The first dialog's negative-button listener starts a scan, and a valid scan opens a
            // second dialog whose negative-button listener performs the transfer.
            ViewIds.transferText -> {// 扫码获取接收账号后确认转移设备
                val title = resources.getString(StringIds.transferPlanInfo)

                // QrCodeUtil.parseAccountResult returns null for an unusable code, which shows a
                // toast and stops the flow.
                val handleScan: (String) -> Unit = { qr ->
                    val codeInfo = QrCodeUtil.parseAccountResult(qr)
                    if (codeInfo == null) {

                        showToastResId(
                            requireContext(),
                            StringIds.invalidQrCode
                        )
                    }
                    else {
                        val accountId = codeInfo.id

                        MessageDialog(
                            requireContext(),
                            getString(
                                StringIds.transferToUser,
                                droneName,
                                modelName,
                                codeInfo.name
                            ),
                            title
                        )
                            .setNegativeListener {
                                // A non-null result from transferDrone is an error text, shown as
                                // a toast; on success the host activity is finished, since the
                                // drone no longer belongs here.
                                launchJob {
                                    val errMsg = AgsNet.transferDrone(droneId, accountId)
                                    if (errMsg != null) return@launchJob showToast(errMsg)
                                    requireActivity().finish()
                                }
                            }
                            .show()
                    }
                }

                MessageDialog(
                    requireContext(),
                    getString(
                        StringIds.transferPrompt,
                        droneName,
                        modelName
                    ),
                    title
                )
                    .setNegativeListener {
                        (this@DroneDetailFragment.activity as BaseActivity).pickImage(handleScan)
                    }
                    .show()
            }
            else -> {}
        }
    }

    /**
     * Nothing to release; views are looked up through requireView on each use.
     */
    override fun releaseResources() {}

    private fun showLockPicker() {
        // 选择新的锁定状态并提交
        val nameArr = resources.getStringArray(ArrayRes.lockName)
        val lockDialog = RadioListDialog(requireContext(), "")
        // Tags are 1-based array positions, and the current status is skipped. For example, with
        // lockStatus 1 and three names, indices 1 and 2 are added with tags "2" and "3"; with
        // lockStatus 0, every name is listed.
        nameArr.indices.forEach { index ->
            if (index != lockStatus - 1) {
                lockDialog.addItemWithTag(nameArr[index], (index+1).toString())
            }
        }
        lockDialog.setOnSelectListener { _, tag ->
            val lockNum = tag.toInt()
            launchJob{
                val errMsg = AgsNet.lockDrone(droneId, lockNum)

                // On an error, the toast is shown and lockStatus keeps its old value.
                if (errMsg != null) return@launchJob showToast(errMsg)

                // lockStatus is updated right away so the next picker skips the new status even
                // before fresh details arrive.
                lockStatus = lockNum
                vm.requestDroneDetail() // 刷新详情
            }
        }.show()
    }
}
