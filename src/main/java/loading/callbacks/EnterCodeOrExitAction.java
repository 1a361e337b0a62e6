/*
 * Serves as the two-argument callback of an ActionListener for the error dialog that
 * LoadResultObserver shows for server codes 5004, 5005 and 5013, and returns Unit whatever key
 * arrives.
 */
package loading.callbacks;

import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.weltaren.app.ui.loading.LoadingFragment;
import com.weltaren.zuma.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import util.ArgumentChecks;

/**
 * Button handler for the enterCode/exit dialog. enterCode opens the subscription screen, exit
 * calls finish() on requireActivity(), and other keys are ignored.
 */
public final class EnterCodeOrExitAction extends Lambda implements Function2 {

    public final LoadingFragment fragment;

    public EnterCodeOrExitAction(LoadingFragment loadingFragment) {
        // Arity 2 matches the (key, view) pair that invoke receives.
        super(2);
        this.fragment = loadingFragment;
    }

    @Override
    public Object invoke(Object action, Object view) {
        String key = (String) action;
        // Only a true result from this check takes the enterCode branch; the view argument is not
        // used anywhere else.
        if (ArgumentChecks.checkParametersAndCompare(key, "action", (View) view, "<anonymous parameter 1>", key, "enterCode")) {
            NavHostFragment.findNavController(this.fragment).navigate(R.id.action_loadingFragment_to_subscriptionActivity, null, null, null);
        } else if (Intrinsics.areEqual(key, "exit")) {
            this.fragment.requireActivity().finish();
        }
        return Unit.INSTANCE;
    }
}
