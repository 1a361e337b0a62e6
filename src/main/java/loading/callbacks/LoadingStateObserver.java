/*
 * Observes the loading screen's view model in one of two modes: kind 0 receives progress values,
 * and any other kind receives a failure flag. Progress is pushed to the fragment's progress bar,
 * and a value of exactly 100 navigates to the home screen. A true flag opens a generic error
 * dialog whose retry and exit buttons are handled by ExitOrRetryAction.
 */
package loading.callbacks;

import androidx.lifecycle.Observer;
import androidx.navigation.fragment.NavHostFragment;

import com.weltaren.app.ui.loading.LoadingFragment;
import com.weltaren.zuma.R;

import error.ErrorDialogFragment;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import listeners.ActionListener;

import widget.ProgressBarView;

/** Observer of the loading screen; {@code kind} selects progress or error handling. */
public final class LoadingStateObserver implements Observer {

    public final LoadingFragment fragment;

    public final int kind;

    public LoadingStateObserver(LoadingFragment loadingFragment, int kind) {
        this.kind = kind;
        this.fragment = loadingFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                LoadingFragment loadingFragment = this.fragment;
                // A null progress value would throw when unboxed on the next use.
                Integer progress = (Integer) obj;
                ProgressBarView progressBar = loadingFragment.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(progress.intValue());
                    // Only exactly 100 navigates; 99 or 101, for example, just update the bar.
                    if (progress.intValue() == 100) {
                        NavHostFragment.findNavController(loadingFragment).navigate(R.id.action_loadingFragment_to_homeActivity, null, null, null);
                        return;
                    }
                    return;
                }
                // If the progress bar was never set, this throws an uninitialized-property error
                // instead of skipping the update.
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            default:
                LoadingFragment loadingFragment2 = this.fragment;
                Boolean failed = (Boolean) obj;
                // False does nothing, and a null flag would throw on unboxing.
                if (failed.booleanValue()) {
                    new ErrorDialogFragment(R.string.wildcard_error, CollectionsKt.listOf(new String[]{"retry", "exit"}), new ActionListener(new ExitOrRetryAction(loadingFragment2), 1)).show(loadingFragment2.getChildFragmentManager(), "Error Fragment");
                    return;
                }
                return;
        }
    }
}
