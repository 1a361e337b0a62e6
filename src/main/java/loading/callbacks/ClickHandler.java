/*
 * Routes a click to one of three behaviours chosen by kind, and the meaning of first and second
 * depends on that kind. Kind 0 closes the loading screen's update prompt and resumes loading. Kind
 * 1 opens a series trailer from the details screen. Any other kind asks a category adapter's
 * listener to toggle a category. LoadResultObserver builds the kind 0 handler with a holder that
 * it fills with the update dialog only after the handler exists.
 */
package loading.callbacks;

import android.view.View;

import androidx.core.os.BundleKt;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import adapters.CategoryAdapter;

import com.weltaren.app.ui.loading.LoadingFragment;
import com.weltaren.app.ui.series.details.SerieDetailsFragment;
import com.weltaren.zuma.R;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import listeners.ActionListener;

import models.Category;

import series.Serie;

import update.UpdateDialogFragment;

/** Click listener shared by several screens; {@code kind} selects which one it serves. */
public final class ClickHandler implements View.OnClickListener {

    /**
     * Holds the loading fragment for kind 0, the series for kind 1, or the category adapter for
     * any other kind; second holds the matching partner object.
     */
    public final Object first;
    public final Object second;

    /**
     * Values other than 0 and 1 all reach the category branch, so an unexpected kind still casts
     * first and second to adapter and category.
     */
    public final int kind;

    public ClickHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LoadingFragment loadingFragment = (LoadingFragment) this.first;
                // The holder is read at click time because its dialog is stored only after this
                // handler is constructed.
                Ref.ObjectRef updateFragmentRef = (Ref.ObjectRef) this.second;
                loadingFragment.getViewModel().updateHandled.setValue(true);
                loadingFragment.continueLoading();
                // The dialog is dismissed only when the holder was filled, after loading has
                // already been resumed.
                DialogFragment updateFragment = (UpdateDialogFragment) updateFragmentRef.element;
                if (updateFragment != null) {
                    updateFragment.dismiss();
                    return;
                }
                return;
            case 1:
                Serie serie = (Serie) this.first;
                SerieDetailsFragment serieDetailsFragment = (SerieDetailsFragment) this.second;
                // The series' YouTube id travels to the trailer destination under the "youtubeId"
                // key.
                NavHostFragment.findNavController(serieDetailsFragment).navigate(R.id.action_serieDetailsFragment2_to_trailerPlayerActivity2, BundleKt.bundleOf(new Pair[]{new Pair("youtubeId", serie.getYoutubeId())}), null, null);
                break;
            default:
                CategoryAdapter categoryAdapter = (CategoryAdapter) this.first;
                Category category = (Category) this.second;
                ActionListener listener = categoryAdapter.listener;
                Boolean selected = category.selected;
                // A null selected flag throws here instead of counting as false.
                Intrinsics.checkNotNull(selected);
                // The listener receives the inverted flag, so true yields false; this handler
                // leaves category.selected unchanged itself.
                listener.action.invoke(category, !selected.booleanValue());
                break;
        }
    }
}
