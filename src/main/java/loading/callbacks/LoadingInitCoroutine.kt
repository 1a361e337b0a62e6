/*
 * Logs the user in with device details, then loads the app's data in a fixed sequence while
 * reporting progress to the view model. Each Build read is wrapped, so a read that throws leaves
 * that field null in the request. A failed login posts its result to contentResults. A failed
 * later step posts loadingFailed and stops, leaving progress at the last value reached (20, 30,
 * 50, 65, 80 or 90). Progress reaches 100 only when all six loads succeed.
 */
package loading.callbacks

import android.os.Build
import data.api.ApiResult
import data.model.content.ContentType
import data.model.login.AuthRequest
import data.response.ServiceResponse

class LoadingInitCoroutine(
    private val viewModel: LoadingViewModel,
    private val username: String,
    private val password: String
) {

    suspend fun run() {


        var versionName: String? = null
        var model: String? = null
        var brand: String? = null
        var manufacturer: String? = null
        var osVersion: String? = null
        var osBuild: String? = null

        try {
            versionName = "1.0.7-AcmeBox"
        } catch (_: Exception) {
        }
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

        // Any field whose read threw is sent as null.
        val body = AuthRequest(
            username = username,
            password = password,
            version = versionName,
            model = model,
            brand = brand,
            manufacturer = manufacturer,
            osVersion = osVersion,
            osBuild = osBuild
        )

        val authResponse = viewModel.authRepository.login(body)

        // Every non-success login result is posted unchanged for the screen to handle, and none of
        // the loads below run.
        if (authResponse !is ApiResult.Success) {

            viewModel.contentResults.postValue(authResponse)
            return

        } else {

            viewModel.setProgress(20)

            // Steps run one after another, and each must report SUCCESS before the next starts;
            // failing at message sync leaves progress at 20.
            if (viewModel.messageRepository.sync().status != ServiceResponse.Status.SUCCESS) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(30)

            if (viewModel.liveTvRepository.load().status != ServiceResponse.Status.SUCCESS) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(50)

            if (viewModel.vodRepository.loadVodList().status != ServiceResponse.Status.SUCCESS) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(65)

            // Movies and series are loaded separately through the same call, each with its own
            // progress step.
            if (viewModel.vodRepository.loadContent(ContentType.Movie)
                    .status != ServiceResponse.Status.SUCCESS
            ) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(80)

            if (viewModel.vodRepository.loadContent(ContentType.Serie)
                    .status != ServiceResponse.Status.SUCCESS
            ) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(90)

            if (viewModel.audioRepository.load().status != ServiceResponse.Status.SUCCESS) {
                viewModel.loadingFailed.postValue(true)
                return
            }
            viewModel.setProgress(100)

        }
    }
}
