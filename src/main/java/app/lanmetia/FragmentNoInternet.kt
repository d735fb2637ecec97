/*
 * Shows the no-internet layout and forwards taps on its try-again button to the Interaction passed
 * to newInstance. A fragment built any other way has no listener, so its taps are ignored.
 */
package app.lanmetia

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment

class FragmentNoInternet : Fragment(R.layout.fragment_no_internet) {
    interface Interaction {
        fun onTry()
    }

    private var interaction: Interaction? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnTry).setOnClickListener { interaction?.onTry() }
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().apply { this.interaction = interaction }
    }
}
