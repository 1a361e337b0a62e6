/*
 * Handles the single button of the fallback error dialog: "exit" finishes the host activity, any
 * other key is ignored, and Unit is returned.
 */
package loading.callbacks;

import android.view.View;

import com.weltaren.app.ui.loading.LoadingFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import util.ArgumentChecks;

public final class ExitAction extends Lambda implements Function2 {

    public final LoadingFragment fragment;

    public ExitAction(LoadingFragment loadingFragment) {
        super(2);
        this.fragment = loadingFragment;
    }

    @Override
    public Object invoke(Object action, Object view) {
        String key = (String) action;
        // There is no else branch, so a key other than "exit" has no effect.
        if (ArgumentChecks.checkParametersAndCompare(key, "action", (View) view, "<anonymous parameter 1>", key, "exit")) {
            this.fragment.requireActivity().finish();
        }
        return Unit.INSTANCE;
    }
}
