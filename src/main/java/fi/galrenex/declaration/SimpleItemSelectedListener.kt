/*
 * Adapts a position-only lambda to AdapterView.OnItemSelectedListener, ignoring parent, view and
 * id, and doing nothing when the selection clears.
 */
package fi.galrenex.declaration

import android.view.View
import android.widget.AdapterView

class SimpleItemSelectedListener(
    private val onSelected: (Int) -> Unit,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) = onSelected(position)

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
