/*
 * Builds the action rows of a person's sheet inside a column. A contact gets a favourite toggle,
 * whose icon and label follow p.favorite, and a remove row, with a divider between them. A
 * non-contact gets a single add row. Every row runs its callback for p first and then nulls the
 * sheet state, which closes the sheet.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.evtenia.call.Person

internal class SheetActions(
    private val p: Person,
    private val sheet: MutableState<Person?>,
    private val onFavorite: (Person) -> Unit,
    private val onRemove: (Person) -> Unit,
    private val onAdd: (Person) -> Unit,
) {
    /**
     * Each click lambda is remembered with its callback and p as keys, so the same instance is
     * reused across recompositions until one of them changes.
     */
    @Composable
    fun ColumnScope.Content(
    ) { if (p.contact) { SheetRow(
    if (p.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
    if (p.favorite) "Remove from favourites" else "Add to favourites",
    Brand.ink,
    remember(onFavorite, p) { { onFavorite(p); sheet.value = null } },
)
        HorizontalDivider(color = Brand.line) 
        SheetRow(Icons.Rounded.PersonRemove, "Remove contact", Brand.err,
            remember(onRemove, p) { { onRemove(p); sheet.value = null } }) 
            }
            else { SheetRow(Icons.Rounded.PersonAdd, "Add to contacts", Brand.indigo,
                remember(onAdd, p) { { onAdd(p); sheet.value = null } }) } }
}
