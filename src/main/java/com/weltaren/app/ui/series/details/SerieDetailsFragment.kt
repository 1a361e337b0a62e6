/*
 * Inflates R.layout.serie_details_fragment, shows the Serie from the arguments, and attaches to
 * the trailer button a ClickHandler built from the serie, this fragment and 1.
 */
package com.weltaren.app.ui.series.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weltaren.zuma.R
import loading.callbacks.ClickHandler
import series.Serie

/** A serie's details, given as the "serie" argument; its trailer control opens the trailer. */
class SerieDetailsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.serie_details_fragment, container, false)
        // Throws when the fragment has no arguments or no serie under the key "serie".
        val serie = requireArguments().getSerializable("serie") as Serie
        view.findViewById<TextView>(R.id.serieName).text = serie.name
        view.findViewById<View>(R.id.trailerButton).setOnClickListener(ClickHandler(serie, this, 1))
        return view
    }
}
