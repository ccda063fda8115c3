/*
 * Shows a dialog where the user picks a star rating for a POI and sends it. newInstance puts the
 * POI id in the arguments and sets the delegate. When the send button is pressed, the code marks
 * the POI as rated in prefs, posts the rating through RatingRepository and watches the result. On
 * success, or on either error status, it passes the returned data to the delegate and closes the
 * dialog. On an error it also queues a RatingWorker job that waits for a network connection. While
 * the result is loading, showProgressBar and showData swap the single widget shown and turn both
 * buttons off and on.
 */
package cz.melvavan.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import cz.jalmevel.cityguide.widget.ProgressWidget
import cz.jalmevel.cityguide.widget.RatingEditWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.background.RatingWorker
import cz.melvavan.model.PoiRatingRequestBody
import cz.melvavan.repository.RatingRepository

/**
 * Rating dialog - set rating of POI via RatingEditWidget
 */
class MelvavanRatingDialog : MyBaseDynamicWidgetDialogFragment() {
    /**
     * Both buttons stay null until the dialog's show listener fills them in, so before that,
     * showProgressBar and showData only swap widgets.
     */
    var sendButton: Button? = null
    var cancelButton: Button? = null

    override var title: String = "Vaše hodnocení"
    /**
     * The same widget instance is added back by every showData call, so the chosen rating is kept
     * when the view switches to the progress bar and back.
     */
    var ratingWidget: RatingEditWidget = W.ratingEditWidget().apply {
        showTextInput = false
    }

    var ratingDelegate: IRatingDelegate? = null

    /**
     * Right after the base class loads, the rating widget is shown with both buttons enabled.
     */
    override fun loadData() {
        super.loadData()

        showData()
    }

    override fun initDialog(layout: View): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton("Odeslat", null)
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                // On button CANCEL (negative) auto close dialog - not need set OnClickListener
            }
            .create()
            .apply {
                // The send listener is set here because getButton returns the buttons only once
                // the dialog is shown. Replacing the button's click handler this way keeps the
                // dialog open until the request finishes.
                setOnShowListener {
                    sendButton = getButton(AlertDialog.BUTTON_POSITIVE)
                    cancelButton = getButton(AlertDialog.BUTTON_NEGATIVE)
                    sendButton?.setOnClickListener {
                        // If the POI_ID argument or the rating is missing, pressing send does
                        // nothing.
                        arguments?.getString(POI_ID)?.let { poi ->
                            ratingWidget?.rating?.toInt()?.let { rating ->
                                MelvavanPrefs.setRatedPois(poi)

                                // The id is kept as a string in arguments but sent as a double;
                                // for example "42" becomes 42.0, and a non-numeric id becomes
                                // null.
                                val body = PoiRatingRequestBody(
                                    poiId = poi.toDoubleOrNull(), // convert String->Double
                                    rating = PoiRatingRequestBody.Rating(value = rating)
                                )
                                val res = RatingRepository().addRating(body)
                                res.observeOnceWhenFinished(this@MelvavanRatingDialog) {
                                    when (it.status){
                                        Status.SUCCESS -> {
                                            // Load new informations about POI
                                            ratingDelegate?.ratingUpdate(it.data)

                                            // Výpis uživateli
                                            Toast.makeText(appContext, "Hodnocení bylo úspěšně odesláno", Toast.LENGTH_LONG).show()

                                            // Zavřít kontrolu
                                            this.dismiss()
                                        }
                                        // Both error statuses end the same way: the rating is
                                        // queued for a retry and the dialog still closes.
                                        Status.ERROR, Status.ERROR_CONNECTION -> {
                                            // Export pro uživatele
                                            Toast.makeText(appContext, "Děkujeme, hodnocení se odešle, jakmile bude k dispozici připojení.", Toast.LENGTH_LONG).show()

                                            // The queued job runs only when the device has a
                                            // connected network.
                                            val myConstraints = Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build()
                                            // The worker input uses the same POI_ID and RATING key
                                            // names as the dialog's companion constants.
                                            val data = Data.Builder().apply {
                                                putString(POI_ID, poi)
                                                putInt(RATING, rating)
                                            }
                                            val saveRequest = OneTimeWorkRequest.Builder(RatingWorker::class.java)
                                                .setConstraints(myConstraints)
                                                .setInputData(data.build())
                                                .build()
                                            WorkManager
                                                .getInstance(appContext)
                                                .enqueue(saveRequest)

                                            // Load new informations about POI
                                            ratingDelegate?.ratingUpdate(it.data)

                                            // Zavřít kontrolu
                                            this.dismiss()
                                        }
                                        else -> { }
                                    }

                                    // Nastavení datového spravce rozhraní
                                    if(it.status==Status.LOADING)
                                        // While the status is LOADING, both buttons are disabled
                                        // so the rating can't be sent twice. Any other status
                                        // shows the rating widget again.
                                        showProgressBar()
                                    else
                                        showData()
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Set progress bar into DynamicWidgetAdapter
     */
    fun showProgressBar() {
        val list = MyDynamicWidgetListModel()
        sendButton?.isEnabled = false
        cancelButton?.isEnabled = false
        list.add(ProgressWidget())
        // This replaces the whole adapter list, so the rating widget is hidden until showData
        // runs.
        adapter?.updateData(list)
    }

    /**
     * Display set of DynamicWidget components
     */
    fun showData() {
        val list = MyDynamicWidgetListModel()
        sendButton?.isEnabled = true
        cancelButton?.isEnabled = true
        list.add(ratingWidget)

        adapter?.updateData(list)
    }

    companion object {
        /**
         * POI_ID is used both as the arguments key and as the worker input key.
         */
        const val POI_ID = "POI_ID"
        const val RATING = "RATING"

        /**
         * Return new [MelvavanRatingDialog] with POI guid and decision call delegate
         */
        fun newInstance(id: String, ratingDelegate: IRatingDelegate): MelvavanRatingDialog {
            val mRatingDialog = MelvavanRatingDialog().apply {
                this.ratingDelegate = ratingDelegate
            }

            mRatingDialog.arguments = Bundle().apply {
                // Only the POI id goes into the arguments; the rating is read from the widget when
                // send is pressed.
                putString(POI_ID, id)
            }

            return mRatingDialog
        }
    }
}
