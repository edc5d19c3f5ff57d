/*
 * Gathers feedback text, an optional contact email, device details and stored meters into a
 * UserInfo, then drives the presenter through a generate, zip and upload chain. Each View callback
 * starts the next presenter step, and onUpload ends the chain by re-enabling sending and showing a
 * result dialog. The send button is enabled only while the feedback text is non-empty. A
 * back-press handler asks before unsent text is discarded. The binding is only usable between
 * onCreateView and onDestroyView, and initParam must run before initView so that the presenter
 * exists before any click can reach it.
 */
package com.belmerix.ui.module.ju_bao.feed_back

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.text.HtmlCompat
import androidx.navigation.fragment.findNavController
import com.belmerix.BuildConfig
import com.belmerix.R
import com.belmerix.customerservice.ui.CustomerServiceActivity
import com.belmerix.databinding.FragmentFeedBackBinding
import com.belmerix.gp920beta.database.dao.MeterDAO
import com.belmerix.gp920beta.utilities.NetworkUtil
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.base.BaseFragment
import com.belmerix.ui.module.ju_bao.JuBaoActivity
import com.belmerix.ui.module.ju_bao.feed_back.model.UserInfo
import com.belmerix.ui.module.support.ServiceInfoSupportActivity
import com.belmerix.ui.module.support.web_view.SupportWebViewActivity
import com.belmerix.utils.CountryConfig
import com.belmerix.utils.KeyboardUtils
import com.belmerix.utils.dialog.FeedbackEmailDialog
import com.belmerix.utils.dialog.SubTitleDialog
import com.belmerix.utils.extensions.showAsSimpleName
import com.belmerix.widget.LoadingViewDialog
import java.io.File
import net.lingala.zip4j.ZipFile

class FeedbackFragment : BaseFragment(), FeedbackContract.View, View.OnClickListener {

    /**
     * Assigned in initParam, which onViewCreated calls before initView registers the send click
     * listener, so no click sees it uninitialized.
     */
    private lateinit var presenter: FeedbackContract.Presenter
    private val TAG = "FeedbackFragment"
    private var _binding: FragmentFeedBackBinding? = null
    /**
     * Throws if read outside the view's lifetime, that is before onCreateView or after
     * onDestroyView has set the backing field to null.
     */
    private val binding get() = _binding!!

    /**
     * Mirrors the checkbox state. It decides whether sending first asks for an email, and it is
     * copied into UserInfo.
     */
    private var checkBoxContactMe = false
    /**
     * A new dialog is created for each send by startLoadingView and dismissed in onUpload.
     */
    private var loadingViewDialog: LoadingViewDialog? = null
    private val countryConfig: CountryConfig by lazy { CountryConfig.getInstance() }
    private val profile: Profile by lazy {
        Profile.getInstance(requireContext())
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedBackBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initParam()
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun initParam() {
        presenter = FeedbackPresenter(
            this, profile,
            getNetworkController(), Handler(requireContext().mainLooper)
        )
        // Registered with the fragment as lifecycle owner, so it only intercepts back presses
        // while this fragment is active. Empty text leaves at once; any text triggers a
        // confirmation first.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            if (isContentEmpty()) {
                popBackStack(this)
            } else {
                val alertDialog = AlertDialog.Builder(requireContext())
                alertDialog.setMessage(R.string.message_has_not_been_sent)
                alertDialog.setNegativeButton(R.string.leave) { _, _ ->
                    popBackStack(this)
                }
                // The bold "stay" button has an empty handler. It only closes the dialog, leaving
                // the callback enabled for the next back press.
                alertDialog.setPositiveButton(
                    HtmlCompat.fromHtml(
                        "<b>${getString(R.string.stay_here)}</b>",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                ) { _, _ ->
                }
                // Not cancelable, so the user has to choose leave or stay rather than tapping
                // outside.
                alertDialog.setCancelable(false)
                alertDialog.show()
            }
        }
    }

    private fun popBackStack(onBackPressedCallback: OnBackPressedCallback) {
        // Disabled before exiting so that a further back press during the exit is not caught by
        // this handler again.
        onBackPressedCallback.isEnabled = false
        presenter.exit(JuBaoActivity.intentFrom)
    }

    /**
     * Only truly empty text counts as empty. Whitespace-only text still triggers the leave
     * confirmation.
     */
    private fun isContentEmpty(): Boolean =
        binding.editFeedback.text.isNullOrEmpty()

    override fun initView() {
        binding.checkboxFeedback.setOnCheckedChangeListener { _, isChecked ->
            binding.checkboxFeedback.isChecked = isChecked
            // Read later by onClick to choose the email dialog, and by generateUserInfo.
            checkBoxContactMe = isChecked
        }

        // Starts disabled, because the watcher only enables it once text is typed.
        setBtnEnable(false)
        binding.btnSend.setOnClickListener(this)
        binding.editFeedback.addTextChangedListener(editFeedBackWatcher)
    }

    override fun onClick(v: View?) {
        // Checked before any work starts. The dialog passes leave=false, so the user stays on this
        // screen with the typed text kept.
        if (!NetworkUtil.getConnectivityEnable(requireContext())) {
            showDialog(
                R.string.upload_fail_title,
                R.string.please_check_connection,
                R.string.i_got_it,
                false
            )
            return
        }

        // When contact is requested, the email dialog's callback continues the send with the
        // entered email. Otherwise the send goes ahead with an empty email.
        if (checkBoxContactMe) {
            showInputEmailDialog()
        } else {
            startGetFeedBackInfo("")
        }
    }

    private fun setBtnEnable(enable: Boolean) {
        binding.btnSend.isEnabled = enable
    }

    private fun showInputEmailDialog() {
        val dialog =
            FeedbackEmailDialog(requireContext()) { email -> startGetFeedBackInfo(email) }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    private fun startGetFeedBackInfo(email: String) {
        // The button stays disabled until onUpload re-enables it, which blocks repeated sends
        // while one is running.
        setBtnEnable(false)
        startLoadingView()
        presenter.generateLogFiles(requireContext(), generateUserInfo(email))
    }

    private fun startLoadingView() {
        loadingViewDialog = LoadingViewDialog()
        // The loading dialog cannot be dismissed by the user. Only onUpload closes it.
        loadingViewDialog?.isCancelable = false
        loadingViewDialog?.setCanceledOnTouchOutside(false)
        loadingViewDialog?.showAsSimpleName(parentFragmentManager)
    }

    private val editFeedBackWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Enabled exactly when text is present. For example, deleting the last character
            // disables sending again.
            if (s.isNullOrEmpty()) {
                setBtnEnable(false)
            } else {
                setBtnEnable(true)
            }
        }
    }

    /**
     * Builds a snapshot for the upload from several sources: each meter from MeterDAO becomes one
     * Meter with its serial number, model and firmware; the area code comes from the presenter,
     * using the country's iso2 and, as default, its server type as text; the app version is a
     * fixed literal. The arguments are positional, so their order must match UserInfo's
     * constructor.
     */
    private fun generateUserInfo(email: String): UserInfo {
        val system = "Android ${Build.VERSION.RELEASE}"
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
        val database = MeterDAO(requireContext())
        val meterArrayList = arrayListOf<UserInfo.Meter>()
        database.getAllMeters().forEach {
            meterArrayList.add(
                UserInfo.Meter(
                    it.serialNumber, it.meterModel, it.firmwareVersion
                )
            )
        }

        return UserInfo(
            "${profile.uid}",
            system,
            model,
            "2.0.21",
            meterArrayList,
            "${binding.editFeedback.text}",
            presenter.getAreaCode(
                CountryConfig.getInstance().iso2,
                CountryConfig.getInstance().serverType.toString()
            ),
            Profile.getInstance(requireContext()).account,
            "${CountryConfig.getInstance().country.dialCode}",
            checkBoxContactMe,
            email
        ).also {
            Log.d(TAG, "generateUserInfo: $email")
        }
    }

    /**
     * Forwards each finished step of the chain to the presenter's next step: generated files are
     * zipped.
     */
    override fun onGenerated(files: List<File>) {
        presenter.zip(files)
    }

    /**
     * The finished archive is handed straight to upload.
     */
    override fun onZipped(zip: ZipFile) {
        presenter.uploadLog(zip)
    }

    /**
     * An empty errorMsg means success. Both dialogs pass leave=true, so confirming either one
     * exits the screen.
     */
    override fun onUpload(errorMsg: String) {
        binding.btnSend.isEnabled = true
        loadingViewDialog?.dismiss()
        if (errorMsg.isNotEmpty()) {
            showDialog(
                R.string.upload_fail_title,
                R.string.please_check_connection,
                R.string.i_got_it,
                true
            )
        } else {
            showDialog(
                R.string.upload_success_title,
                R.string.upload_success_thanks,
                R.string.ok,
                true
            )
        }
    }

    private fun hideKeyBoard() {
        KeyboardUtils.hideKeyboard(view, requireContext())
    }

    private fun goToCustomerService() {
        val intent = Intent(context, SupportWebViewActivity::class.java)
        if (BuildConfig.IS_CHINA) {
            val profile = Profile.getInstance(context)
            CustomerServiceActivity.intent(requireActivity(), profile.account)
        } else {
            if (countryConfig.isZenDesk()) {
                findNavController().navigate(R.id.action_navigationFeedbackFragment_to_navigationJuBaoFragment)
            } else if (countryConfig.isHasSupportURL()) {
                val intent = Intent(context, ServiceInfoSupportActivity::class.java)
                startActivity(intent)
            } else {
                val url: String = countryConfig.supportURL
                intent.putExtra("WEB_URL", url)
                intent.putExtra("WEB_TITLE", getString(R.string.service))
                startActivity(intent)
            }
        }
    }

    override fun backToJuBo() {
        // Returns to the previous destination in the navigation graph.
        findNavController().navigateUp()
    }

    override fun backToMeFragment() {
        // Hides the keyboard before finishing the host activity.
        KeyboardUtils.hideKeyboard(view, requireContext())
        activity?.finish()
    }

    /**
     * When leave is true, the positive button also exits through the presenter. Otherwise it only
     * closes the dialog.
     */
    private fun showDialog(title: Int, message: Int, btnText: Int, leave: Boolean) {
        SubTitleDialog.Builder(requireContext(), R.style.CareBaseDialogStyle)
            .setTitle(title)
            .setMessage(message, Gravity.CENTER)
            .setPositiveButton(btnText) { _, _ ->
                if (leave) presenter.exit(JuBaoActivity.intentFrom)
            }.show()
    }
}
