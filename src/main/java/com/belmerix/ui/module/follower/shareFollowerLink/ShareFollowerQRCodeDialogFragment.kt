/*
 * Reads a link and a date from the arguments and shows the link as text and as a QR code of about
 * 400 by 400 pixels, with the date in a formatted line. The button sends the link as plain text
 * through a chooser. The two-argument constructor stores both values in the arguments so they
 * survive recreation through the empty constructor.
 */
package com.belmerix.ui.module.follower.shareFollowerLink

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.belmerix.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Shows a pending invite link as text and QR code with its date and shares it through the system share sheet.
 */
class ShareFollowerQRCodeDialogFragment() : DialogFragment() {

    constructor(link: String, date: String) : this() {
        arguments = bundleOf(ARG_LINK to link, ARG_DATE to date)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_share_follower_link, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val link = requireArguments().getString(ARG_LINK)
        view.findViewById<AppCompatTextView>(R.id.textShareFollowerLink).text = link
        // The bitmap is sized from the returned matrix's own width and height rather than the 400
        // requested.
        val qr = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 400, 400)
        // Pixels are in row-major order: index i is column i % width and row i / width, so with a
        // width of 400, index 401 is column 1 of row 1.
        val pixels = IntArray(qr.width * qr.height) { if (qr[it % qr.width, it / qr.width]) Color.BLACK else Color.WHITE }
        view.findViewById<ImageView>(R.id.imgShareFollowerQRCode)
            .setImageBitmap(Bitmap.createBitmap(pixels, qr.width, qr.height, Bitmap.Config.ARGB_8888))
        view.findViewById<AppCompatTextView>(R.id.textShareFollowerDate).text =
            getString(R.string.share_follower_link_date, requireArguments().getString(ARG_DATE))
        view.findViewById<AppCompatButton>(R.id.btnShareFollowerLink).setOnClickListener {
            // The link read when the view was created is captured here, so the shared text matches
            // the text and code on screen.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(send, getString(R.string.share_follower_link_title)))
        }
    }

    companion object {
        const val ARG_LINK = "link"
        const val ARG_DATE = "date"
    }
}
