/*
 * Gets a LoadingViewModel from the app's DependencyFactory, wires its four LiveData to observers
 * tied to the view's lifecycle, and starts with checkAppVersion. continueLoading reads the stored
 * credentials and runs LoadingInitCoroutine on the IO dispatcher in the ViewModel's scope.
 */
package com.weltaren.app.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.weltaren.app.App
import com.weltaren.zuma.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loading.callbacks.LoadResultObserver
import loading.callbacks.LoadingInitCoroutine
import loading.callbacks.LoadingStateObserver
import loading.callbacks.LoadingViewModel
import widget.ProgressBarView

/** The app's start: checks the version, then logs in and loads the content with a progress bar. */
class LoadingFragment : Fragment() {
    lateinit var progressBar: ProgressBarView

    /**
     * The initializer runs only when this fragment's ViewModelStore holds no LoadingViewModel yet,
     * so a recreated fragment keeps the existing one; the cast fails if the factory yields another
     * type.
     */
    val viewModel: LoadingViewModel by lazy {
        val factory = viewModelFactory {
            initializer { (requireActivity().application as App).dependencyFactory.get() as LoadingViewModel }
        }
        ViewModelProvider(this, factory)[LoadingViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.loading_fragment, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        return view
    }

    /**
     * Observers are attached before checkAppVersion, so its results reach them; viewLifecycleOwner
     * removes them when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.loadingProgress.observe(viewLifecycleOwner, LoadingStateObserver(this, 0))
        viewModel.loadingFailed.observe(viewLifecycleOwner, LoadingStateObserver(this, 1))
        viewModel.appVersionResult.observe(viewLifecycleOwner, LoadResultObserver(this, 0))
        viewModel.contentResults.observe(viewLifecycleOwner, LoadResultObserver(this, 1))
        viewModel.checkAppVersion()
    }

    /** Logs in with the stored credentials and loads the content. */
    fun continueLoading() {
        val prefs = viewModel.prefRepository
        // The work belongs to the ViewModel's scope, so it outlives the fragment's view and is
        // cancelled only when the ViewModel is cleared.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            LoadingInitCoroutine(viewModel, prefs.username, prefs.password).run()
        }
    }
}
