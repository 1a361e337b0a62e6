/*
 * Handles the "retry" and "exit" buttons of the connection-error dialog. Exit finishes the host
 * activity, retry resumes loading through the fragment without rechecking the app version, and any
 * other key is ignored.
 */
package loading.callbacks;

import android.view.View;

import com.weltaren.app.ui.loading.LoadingFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import util.ArgumentChecks;

public final class RetryOrExitAction extends Lambda implements Function2 {

    public final LoadingFragment fragment;

    public RetryOrExitAction(LoadingFragment loadingFragment) {
        super(2);
        this.fragment = loadingFragment;
    }

    @Override
    public Object invoke(Object action, Object view) {
        String key = (String) action;
        // Exit is tested before retry, and only an exact "exit" key closes the activity.
        if (ArgumentChecks.checkParametersAndCompare(key, "action", (View) view, "<anonymous parameter 1>", key, "exit")) {
            this.fragment.requireActivity().finish();
        } else if (Intrinsics.areEqual(key, "retry")) {
            this.fragment.continueLoading();
        }
        // Unit is returned for every key, including ignored ones.
        return Unit.INSTANCE;
    }
}
