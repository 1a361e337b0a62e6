/*
 * Handles "retry" and "exit" from the generic error dialog that LoadingStateObserver opens when
 * its failure flag turns true. Exit finishes the host activity. Retry chooses its step from the
 * view model's appVersionResult, so the same dialog can serve a failure either before or after a
 * version result exists. Unit is returned for every key.
 */
package loading.callbacks;

import android.view.View;

import com.weltaren.app.ui.loading.LoadingFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import util.ArgumentChecks;

public final class ExitOrRetryAction extends Lambda implements Function2 {

    public final LoadingFragment fragment;

    public ExitOrRetryAction(LoadingFragment loadingFragment) {
        super(2);
        this.fragment = loadingFragment;
    }

    @Override
    public Object invoke(Object action, Object view) {
        String key = (String) action;
        // Exit is tested first; "retry" is compared only when this check is false.
        if (ArgumentChecks.checkParametersAndCompare(key, "action", (View) view, "<anonymous parameter 1>", key, "exit")) {
            this.fragment.requireActivity().finish();
        } else if (Intrinsics.areEqual(key, "retry")) {
            // Retry resumes loading when appVersionResult's value is non-null. Otherwise it reruns
            // the version check first.
            if (this.fragment.getViewModel().appVersionResult.getValue() != null) {
                this.fragment.continueLoading();
            } else {
                this.fragment.getViewModel().checkAppVersion();
            }
        }
        return Unit.INSTANCE;
    }
}
