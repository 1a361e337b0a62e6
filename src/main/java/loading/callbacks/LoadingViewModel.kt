/*
 * Holds the repositories and LiveData that a loading screen observes: progress, a failure flag,
 * the login result and the app version result. checkAppVersion clears the failure flag. It then
 * gathers device details and the stored device id on the IO dispatcher and sends them to the
 * version service, posting the reply to appVersionResult. setProgress is how the login sequence
 * moves the progress value.
 */
package loading.callbacks

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.api.ApiResult
import data.model.error.ApiError
import data.model.login.ContentList
import data.model.update.UpdateInfo
import data.remote.OrcaService
import data.repository.audio.AudioRepository
import data.repository.auth.AuthRepository
import data.repository.livetv.LiveTvRepository
import data.repository.message.MessageRepository
import data.repository.pref.PrefRepository
import data.repository.vod.VodRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoadingViewModel(
    var orcaService: OrcaService,
    var authRepository: AuthRepository,
    var liveTvRepository: LiveTvRepository,
    var vodRepository: VodRepository,
    var messageRepository: MessageRepository,
    var audioRepository: AudioRepository,
    var prefRepository: PrefRepository
) : ViewModel() {

    /**
     * Every value is changed with postValue, so it can be set from IO coroutines. Observers may
     * see only the latest of several posts made in quick succession.
     */
    val loadingProgress = MutableLiveData(0)
    val loadingFailed = MutableLiveData(false)
    @JvmField val updateHandled = MutableLiveData(false)
    /**
     * LoadingInitCoroutine posts here only a login result that is not a success.
     */
    val contentResults = MutableLiveData<ApiResult<ContentList, ApiError>?>(null)
    @JvmField val appVersionResult = MutableLiveData<ApiResult<UpdateInfo, ApiError>?>(null)

    fun checkAppVersion() {
        // Cleared first, so a failure posted by an earlier run does not stay set while this check
        // is running.
        loadingFailed.postValue(false)

        viewModelScope.launch(Dispatchers.IO) {

            var versionName = "1.0.7-AcmeBox"
            var versionCode: Int? = 7

            var model: String? = null
            var brand: String? = null
            var manufacturer: String? = null
            var osVersion: String? = null
            var osBuild: String? = null
            // A Build read that throws leaves its field null in the version request.
            try {
                model = Build.MODEL
            } catch (_: Exception) {
            }
            try {
                brand = Build.BRAND
            } catch (_: Exception) {
            }
            try {
                manufacturer = Build.MANUFACTURER
            } catch (_: Exception) {
            }
            try {
                osVersion = Build.VERSION.RELEASE
            } catch (_: Exception) {
            }
            try {
                osBuild = Build.VERSION.SDK_INT.toString()
            } catch (_: Exception) {
            }

            val deviceId = prefRepository.getDeviceId()
            val userAgent = "AcmeBox"


            val result = orcaService.getVersionInfo(
                versionName,
                versionCode,
                model,
                brand,
                manufacturer,
                osVersion,
                osBuild,
                deviceId,
                userAgent
            )

            // Send the result to the UI
            appVersionResult.postValue(result)
        }
    }

    fun setProgress(progress: Int) {
        loadingProgress.postValue(progress)
    }
}
