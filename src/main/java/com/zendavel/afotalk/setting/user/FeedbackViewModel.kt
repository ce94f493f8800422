/*
 * Backs a feedback form: it loads lookup lists and account details, creates a support case, then
 * uploads a file and attaches its link to that case. Each list or account fetch writes to its own
 * LiveData, while every failure, and the outcomes of the case and attachment steps, go to one
 * shared status LiveData. createCase must succeed before uploadFile does anything, because the
 * upload needs the case and reply record ids it stores. Products take two chained calls: a key
 * request, then a model-list request with that key. All work runs on the IO scheduler, delivers on
 * the main thread and is disposed in onCleared.
 */
package com.zendavel.afotalk.setting.user

import timber.log.Timber
import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.remote.models.account
import com.zendavel.afotalk.data.source.remote.models.feedback.Attachment
import com.zendavel.afotalk.data.source.remote.models.feedback.AttachmentReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.ProductInfoObject
import com.zendavel.afotalk.data.source.remote.models.feedback.QcpDataObject
import com.zendavel.afotalk.data.source.remote.models.feedback.UploadFileResponse
import com.zendavel.afotalk.device.repository.DeviceRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class FeedbackViewModel(activity: Activity, private val repo: DeviceRepository) : ViewModel() {
    /**
     * Null until a createCase call succeeds; a later successful call replaces it, and uploadFile
     * and attachFileLink read its ids.
     */
    private var caseResponse: CreateCaseResponse? = null
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val accountInfo = MutableLiveData<account>()
    private val countries = MutableLiveData<List<QcpDataObject>>()
    private val timezones = MutableLiveData<List<QcpDataObject>>()
    private val products = MutableLiveData<List<ProductInfoObject>>()
    /**
     * Shared by all operations; an observer that becomes active later receives only the most
     * recent value.
     */
    private val status = MutableLiveData<FeedbackStatus>()

    /**
     * Fetches only have failure values here because their successful data arrives through their
     * own LiveData.
     */
    enum class FeedbackStatus {
        GET_COUNTRY_FAIL,
        GET_TIMEZONE_FAIL,
        GET_API_KEY_FAIL,
        GET_MODEL_FAIL,
        GET_PROFILE_FAIL,
        CREATE_CASE_SUCCESS,
        CREATE_CASE_FAIL,
        UPLOAD_FILE_FAIL,
        ATTACH_LINK_SUCCESS,
        ATTACH_LINK_FAIL
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    /*
    Create support case
     */
    fun createCase(createCaseReqBody: CreateCaseReqBody) {
        val b = repo.feedbackCreateCase(createCaseReqBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The server can report failure inside a normal response; the check ignores case,
                // so "FAIL" and "Fail" also count, and such a response is not stored.
                if (it.result.equals("fail", ignoreCase = true)) {
                    Timber.d("Create case fail")
                    status.setValue(FeedbackStatus.CREATE_CASE_FAIL)
                } else {
                    // Stored before the status is emitted, so an observer that reacts to
                    // CREATE_CASE_SUCCESS by calling uploadFile already sees the ids.
                    caseResponse = it
                    status.setValue(FeedbackStatus.CREATE_CASE_SUCCESS)
                }
            }, {
                Timber.e(it)
                status.setValue(FeedbackStatus.CREATE_CASE_FAIL)
            })
        disposables.add(b)
    }

    /*
    Get account information
    */
    fun getAccountInfo(): MutableLiveData<account> {
        return accountInfo
    }

    fun fetchAccountInfo() {
        val b = repo.getAccountInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                accountInfo.setValue(it.result)
            }, {
                Timber.e(it)
                // A failed account fetch is reported through status, and accountInfo keeps its
                // previous value.
                status.setValue(FeedbackStatus.GET_PROFILE_FAIL)
            })
        disposables.add(b)
    }

    /*
        Status observer
    */
    fun getStatus(): MutableLiveData<FeedbackStatus> {
        return status
    }


    /*
        Get country code list
    */
    fun getCountries(): MutableLiveData<List<QcpDataObject>> {
        return countries
    }

    fun fetchCountries(lang: String) {
        val b = repo.getCountry(lang)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The list is published as returned, and an empty list is published too.
                countries.setValue(it)
            }, {
                Timber.e(it)
                status.setValue(FeedbackStatus.GET_COUNTRY_FAIL)
            })
        disposables.add(b)
    }

    /*
        Get product list
    */
    fun getProducts(): MutableLiveData<List<ProductInfoObject>> {
        return products
    }

    fun fetchProducts() {
        val b = repo.getAidKey()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The raw response body is read as text and used directly as the key for the
                // model-list request.
                val apiKey = it.string()
                // Nested, so the model list is requested only after the key arrives; the two
                // failures map to GET_API_KEY_FAIL and GET_MODEL_FAIL respectively.
                disposables.add(repo.getModelList(apiKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ res ->
                        products.setValue(res.productList)
                    }, {
                        Timber.e(it)
                        status.setValue(FeedbackStatus.GET_MODEL_FAIL)
                    }))
            }, {
                Timber.e(it)
                status.setValue(FeedbackStatus.GET_API_KEY_FAIL)
            })
        disposables.add(b)
    }

    /*
        Get time zone list
    */
    fun getTimezones(): MutableLiveData<List<QcpDataObject>> {
        return timezones
    }

    fun fetchTimezones(lang: String) {
        val b = repo.getTimezone(lang)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                timezones.setValue(it)
            }, {
                Timber.e(it)
                status.setValue(FeedbackStatus.GET_TIMEZONE_FAIL)
            })
        disposables.add(b)
    }

    /*
        upload file
    */
    fun uploadFile(file: File) {
        // Proceeds only when a case exists with a non-empty case id and reply record id; otherwise
        // it just logs and emits no status, so observers get no signal.
        if (caseResponse != null && caseResponse?.caseId!! != ""
            &&
            caseResponse?.replyRecordId != "") {
            val b = repo.uploadAttachedFile(caseResponse?.caseId!!, caseResponse?.replyRecordId!!, file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Attaching starts only after the upload succeeds, passing along the upload
                    // response and the local file name.
                    attachFileLink(it, file.name)
                }, {
                    Timber.e(it)
                    status.setValue(FeedbackStatus.UPLOAD_FILE_FAIL)
                })
            disposables.add(b)
        } else {
            Timber.d("Miss Case Id or Reply Record ID")
        }
    }

    /*
        Attach link to Fb ticket
    */
    private fun attachFileLink(response: UploadFileResponse, fileName: String) {
        // Builds a one-element list holding the file name, the URL returned by the upload and an
        // empty third field.
        val tred = ArrayList<Attachment>()
        tred.add(Attachment(fileName, response.url, ""))
        // The reply record id is read from caseResponse again at this point, not captured when the
        // upload began.
        val b = repo.feedBackAttachment(AttachmentReqBody(caseResponse?.replyRecordId!!, tred))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                status.setValue(FeedbackStatus.ATTACH_LINK_SUCCESS)
            }, {
                Timber.e(it)
                status.setValue(FeedbackStatus.ATTACH_LINK_FAIL)
            })
        disposables.add(b)
    }


}
