/*
 * Handles API results for the loading screen in one of two modes set by kind. Kind 0 reads a
 * version result: when the success body reports an update, it shows an update dialog whose
 * ClickHandler resumes loading later; otherwise loading continues at once. Any other kind turns a
 * failed result into a message resource plus a list of dialog keys and a matching action, then
 * shows an ErrorDialogFragment, but only when both a list and a listener were chosen. A null
 * result is ignored in both modes.
 */
package loading.callbacks;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.navigation.fragment.NavHostFragment;

import com.weltaren.app.ui.loading.LoadingFragment;
import com.weltaren.zuma.R;

import error.ErrorDialogFragment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import listeners.ActionListener;

import data.api.ApiResult;

import response.ErrorBody;

import text.StringFormatting;

import update.UpdateDialogFragment;

import version.AppVersionData;

/** Observer of the loading screen's requests; {@code kind} selects version check or error handling. */
public final class LoadResultObserver implements Observer {

    public final LoadingFragment fragment;

    /**
     * 0 selects version handling; every other value selects error handling.
     */
    public final int kind;

    public LoadResultObserver(LoadingFragment loadingFragment, int kind) {
        this.kind = kind;
        this.fragment = loadingFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0: {
                LoadingFragment loadingFragment = this.fragment;
                ApiResult result = (ApiResult) obj;
                // A null value returns without continuing loading, so nothing happens until a real
                // result arrives.
                if (result != null) {
                    if (result instanceof ApiResult.Success) {
                        ApiResult.Success success = (ApiResult.Success) result;
                        Boolean updateAvailable = ((AppVersionData) success.body).getUpdateAvailable();
                        // A success whose body has a null updateAvailable throws here.
                        Intrinsics.checkNotNull(updateAvailable);
                        if (updateAvailable.booleanValue()) {
                            // The holder lets the ClickHandler reach the dialog built in the same
                            // statement; it is filled on the next line, before show().
                            Ref.ObjectRef updateFragmentRef = new Ref.ObjectRef();
                            DialogFragment updateFragment = new UpdateDialogFragment((AppVersionData) success.body, new ClickHandler(loadingFragment, updateFragmentRef, 0));
                            updateFragmentRef.element = updateFragment;
                            updateFragment.show(loadingFragment.getChildFragmentManager(), "Update Fragment");
                            return;
                        }
                    }
                    // Non-success results also reach this line, so a failed version request still
                    // lets loading proceed.
                    loadingFragment.continueLoading();
                }
                return;
            }
            default: {
                LoadingFragment loadingFragment = this.fragment;
                ApiResult result = (ApiResult) obj;
                if (result != null) {
                    boolean isNetworkError = result instanceof ApiResult.NetworkError;
                    if (isNetworkError) {
                        IOException iOException = ((ApiResult.NetworkError) result).error;
                        // Timeouts and refused connections show no dialog; progress 100 makes the
                        // progress observer navigate on to the home screen.
                        if ((iOException instanceof SocketTimeoutException) || (iOException instanceof ConnectException)) {
                            loadingFragment.getViewModel().setProgress(100);
                            return;
                        }
                    }
                    boolean isServerError = result instanceof ApiResult.ServerError;
                    // Stays as the message when the result is neither a server error nor a network
                    // error.
                    int messageId = R.string.activation_err_wildcard;
                    List<String> list = null;
                    ActionListener listener = null;
                    if (isServerError) {
                        ErrorBody errorBody = ((ApiResult.ServerError) result).body;
                        String code = errorBody != null ? errorBody.getCode() : null;
                        if (code != null) {
                            // The code is normalized before matching here, and again before the
                            // "6007" comparison further down.
                            String normalizedCode = StringFormatting.normalize(code);
                            // The case labels are the String hashCodes of "5004", "5005", "5006"
                            // and "5013"; each case repeats equals because distinct strings can
                            // share a hash, and any mismatch falls back to auth_error.
                            switch (normalizedCode.hashCode()) {
                                case 1626591:
                                    if (normalizedCode.equals("5004")) {
                                        messageId = R.string.auth_err_5004;
                                        break;
                                    } else {
                                        messageId = R.string.auth_error;
                                        break;
                                    }
                                case 1626592:
                                    if (normalizedCode.equals("5005")) {
                                        messageId = R.string.auth_err_5005;
                                        break;
                                    } else {
                                        messageId = R.string.auth_error;
                                        break;
                                    }
                                case 1626593:
                                    if (normalizedCode.equals("5006")) {
                                        messageId = R.string.auth_err_5006;
                                        break;
                                    } else {
                                        messageId = R.string.auth_error;
                                        break;
                                    }
                                case 1626621:
                                    if (normalizedCode.equals("5013")) {
                                        messageId = R.string.auth_err_5013;
                                        break;
                                    } else {
                                        messageId = R.string.auth_error;
                                        break;
                                    }
                                default:
                                    messageId = R.string.auth_error;
                                    break;
                            }
                        } else {
                            // A server error with no body, or a body with no code, gets the
                            // wildcard message.
                            messageId = R.string.wildcard_error;
                        }
                    } else if (isNetworkError) {
                        // Any other IOException, meaning neither a timeout nor a refused
                        // connection, gets connection_error.
                        messageId = R.string.connection_error;
                    }
                    // The buttons follow the chosen message; auth_error, wildcard_error and
                    // activation_err_wildcard all fall through to the final else.
                    if (messageId == R.string.auth_err_5004 || messageId == R.string.auth_err_5005 || messageId == R.string.auth_err_5013) {
                        list = CollectionsKt.listOf(new String[]{"enterCode", "exit"});
                        listener = new ActionListener(new EnterCodeOrExitAction(loadingFragment), 1);
                    } else if (messageId == R.string.auth_err_5006) {
                        list = CollectionsKt.listOf(new String[]{"enterCode", "retry"});
                        listener = new ActionListener(new EnterCodeOrRetryAction(loadingFragment), 1);
                    } else if (messageId == R.string.connection_error) {
                        list = CollectionsKt.listOf(new String[]{"retry", "exit"});
                        listener = new ActionListener(new RetryOrExitAction(loadingFragment), 1);
                    } else {
                        ErrorBody errorBody = isServerError ? ((ApiResult.ServerError) result).body : null;
                        // A server error with a code reaches this point only with auth_error. On
                        // this path list and listener stay null, so no dialog appears for any
                        // code: "6007" only navigates, and a code such as "7000" has no visible
                        // effect.
                        if ((errorBody != null ? errorBody.getCode() : null) != null) {
                            // server errors with a code only lead to the subscription screen for 6007
                            String code = ((ApiResult.ServerError) result).body.getCode();
                            Intrinsics.checkNotNull(code);
                            if (Intrinsics.areEqual(StringFormatting.normalize(code), "6007")) {
                                NavHostFragment.findNavController(loadingFragment).navigate(R.id.action_loadingFragment_to_subscriptionActivity, null, null, null);
                            }
                        } else {
                            // Covers server errors without a code and results that are neither
                            // server nor network errors, offering only an exit button.
                            list = CollectionsKt.listOf("exit");
                            listener = new ActionListener(new ExitAction(loadingFragment), 1);
                        }
                    }
                    if (list != null && listener != null) {
                        // The dialog is attached to the loading fragment's child fragment manager
                        // under the "Error Fragment" tag.
                        new ErrorDialogFragment(messageId, list, listener).show(loadingFragment.getChildFragmentManager(), "Error Fragment");
                    }
                }
                return;
            }
        }
    }
}
